/*
 * Saves a changed setting and asks the server to restart itself through the API. It then polls
 * until the running system reports the saved value, and counts a failed connection while the
 * server is down as not yet.
 */
package com.dordelia.uprox.consoleunified.rest;

import static com.dordelia.uprox.consoleunified.TestServer.api;
import static org.assertj.core.api.Assertions.assertThat;

import com.dordelia.uprox.consoleunified.TestServer;

import org.junit.jupiter.api.Test;

class RestartTest {

    @Test
    void savedSettingsAreInForceAfterARestart() throws Exception {
        TestServer.start("[Account]\nprefixOn=false\n");
        api("PUT", "/api/settings/section/key?section=Account&key=prefixOn&value=true");
        api("POST", "/api/settings/save_to_file");

        assertThat(api("GET", "/api/server/utils/restart").path("result").asBoolean()).isTrue();

        String prefixOn = null;
        // Up to 120 polls half a second apart give the restart a minute before the assertion
        // fails.
        for (int i = 0; i < 120 && !"true".equals(prefixOn); i++) {
            Thread.sleep(500);
            try {
                prefixOn = api("GET", "/api/settings/section/key?section=Account&key=prefixOn").at("/result/value_in_the_system").asText();
            } catch (java.io.IOException serverDown) {
                prefixOn = null;
            }
        }
        assertThat(prefixOn).isEqualTo("true");
    }
}
