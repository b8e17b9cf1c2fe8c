/*
 * Completes the pending response for a command once a device acknowledges it with CMD_OK or
 * rejects it with CMD_FAIL. Both handlers build a PacketKey from the packet id and the device usn
 * and look up the waiting subject in the shared DevicePacketsSubject. When a subject is found, a
 * new thread waits briefly for an observer, emits one map and completes the subject. A CMD_OK
 * carries bol_response set to true, and a CMD_FAIL carries the name of the error decoded from its
 * info byte.
 */
package com.dordelia.uprox.consoleunified.services.network.servers.incoming.processors;

import com.dordelia.uprox.consoleunified.domain.p54.MessageP54;
import com.dordelia.uprox.consoleunified.domain.p54.constants.M8648Error;
import com.dordelia.uprox.consoleunified.services.network.helpers.DevicePacketsSubject;
import com.dordelia.uprox.consoleunified.services.network.helpers.PacketKey;
import com.dordelia.uprox.consoleunified.utils.Lazy;

import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

/**
 * Handles CMD_OK and CMD_FAIL replies from devices by passing the result to the subject
 * that waits for the response to the matching packet.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class MainCommandProcessorImpl implements IMainCommandProcessor {
    /**
     * Caps the observer wait at 50 polls of 10 ms, so a reply is emitted after about 500 ms at
     * most.
     */
    private static final int COUNT_OF_REQUESTS_FOR_SUBSCRIBER = 50;
    private final DevicePacketsSubject devicePacketsSubject;

    @Override
    public void processOk(MessageP54 messageP54) {
        if (messageP54 == null || messageP54.getMessageP54Information() == null) {
            log.error("We can't process empty CMD_OK");
            return;
        }

        log.trace("Received CMD_OK from device {} with packet id {}", Lazy.of(() -> messageP54.getMessageP54Information().getUsn()), Lazy.of(messageP54::getPacketId));
        Subject<Map<String, Object>> subject = devicePacketsSubject.getSubjectForResponse(new PacketKey(messageP54.getPacketId(), messageP54.getMessageP54Information().getUsn()));
        // A missing subject means nothing is waiting for this packet id and usn pair, so the
        // acknowledgement is dropped.
        if (subject == null) {
            return;
        }
        // Runs on its own thread so the caller is not held for up to 500 ms of polling.
        new Thread(() -> {
            Map<String, Object> map = new HashMap<>();
            map.put("bol_response", Boolean.TRUE);

            // Gives a subscriber time to attach before the value goes out; once the wait ends the
            // value is emitted whether or not one did.
            subjectSubscriberWait(subject);
            subject.onNext(map);
            // Completing after a single value makes each subject carry exactly one response.
            subject.onComplete();
        }).start();
    }

    @Override
    public void processFail(MessageP54 messageP54) {
        log.trace("Received CMD_FAIL");
        if (messageP54 == null || messageP54.getMessageP54Information() == null) {
            log.trace("Can't process empty CMD_FAIL");
            return;
        }
        byte[] info = messageP54.getMessageP54Information().getInfo();
        M8648Error error;
        // Only a single info byte is decoded; null, empty or longer info all give ERROR_UNKNOWN.
        if (info == null || info.length != 1) {
            error = M8648Error.ERROR_UNKNOWN;
        } else {
            error = M8648Error.getById(info[0]);
        }
        log.trace("From device {} with packet id {} and error {}", Lazy.of(() -> messageP54.getMessageP54Information().getUsn()), Lazy.of(messageP54::getPacketId), error);
        PacketKey key = new PacketKey(messageP54.getPacketId(), messageP54.getMessageP54Information().getUsn());

        Subject<Map<String, Object>> subject = devicePacketsSubject.getSubjectForResponse(key);
        if (subject == null) {
            log.trace("Subject is empty for key {} ", key);
            return;
        }
        new Thread(() -> {
            Map<String, Object> map = new HashMap<>();
            // The key "error", rather than "bol_response", is what tells a subscriber that the
            // command failed.
            map.put("error", error.toString());
            subjectSubscriberWait(subject);
            subject.onNext(map);
            subject.onComplete();
        }).start();
    }

    /**
     * Waits up to 50 times 10 ms for a subscriber to appear on the subject.
     */
    private void subjectSubscriberWait(Subject<Map<String, Object>> subject) {
        int subscribersWaitTime = COUNT_OF_REQUESTS_FOR_SUBSCRIBER;
        // Stops as soon as an observer appears or the counter reaches zero; an observer that
        // attaches during the third sleep ends the wait after about 30 ms.
        while (!subject.hasObservers() && subscribersWaitTime > 0) {
            try {
                Thread.sleep(10);
                subscribersWaitTime--;
            } catch (InterruptedException e) {
                subscribersWaitTime--;
                return;
            } catch (Throwable e) {
                subscribersWaitTime--;
                throw e;
            }
        }
    }
}
