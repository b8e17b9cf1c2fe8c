/*
 * Contract for getting a single unique version string as text.
 */
package com.dordelia.uprox.consoleunified.services.unique.number;

public interface IUniqueNumberService {
    String getUniqueNumberVersion();
}
