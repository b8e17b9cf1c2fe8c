/*
 * Keeps one RxJava subject per key. getSubject creates a PublishSubject on first request,
 * getSubjectForResponse returns only an existing subject or null, and removeSubject drops it.
 * Subclasses fix the key and item types.
 */
package com.dordelia.uprox.consoleunified.services.network.helpers;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseSubject<K, V> {
    private final ConcurrentHashMap<K, V> responses = new ConcurrentHashMap<>(1000);

    public Subject<V> getSubject(K key) {
        if(!responses.containsKey(key)) {
            // If two threads race here, putIfAbsent keeps the first subject, so both get the same
            // one.
            responses.putIfAbsent( key, (V) PublishSubject.create());
        }
        return (Subject<V>) responses.get(key);
    }

    public Subject<V> getSubjectForResponse(K key) {
        if(!responses.containsKey(key)) {
            return null;
        }
        return (Subject<V>) responses.get(key);
    }

    public void removeSubject(K key) {
        responses.remove(key);
    }
}
