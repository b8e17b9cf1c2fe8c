/*
 * Result the decoders return after reading the reply to a sent event.
 */
package com.dordelia.uprox.consoleunified.services.utility;

public enum CSRResponse {
  OK, FAIL, SHOULD_BE_RESENTED
}
