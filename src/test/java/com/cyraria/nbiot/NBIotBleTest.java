/*
 * Checks NBIotBle.init against a ScopeServer on a free local port that answers every request with
 * HTTP 403. init's outcome shows up in the log only later, so the tests wait for log lines, then
 * count the requests the server saw and inspect the shared permission list.
 */
package com.cyraria.nbiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ScopeServer;

@RunWith(RobolectricTestRunner.class)
public class NBIotBleTest {

    public ScopeServer server;

    @Before
    public void setUp() throws Exception {
        server = ScopeServer.start();
        System.setProperty("nbiot.scope.url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("nbiot.scope.url");
    }

    /**
     * Polls the Robolectric log every 100 ms for about ten seconds, and fails the test if the text
     * never shows up.
     */
    public static void awaitLog(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text))) return;
            Thread.sleep(100);
        }
        throw new AssertionError("not logged: " + text);
    }

    @Test
    public void refusedScopeClearsPermissions() throws Exception {
        // A permission is added first so the test can see the refusal empty the list rather than
        // leave it as it was.
        NBIotBle.getInstance().permissionList.add(1);

        NBIotBle.getInstance().init("secret", "operator", true);
        awaitLog("Error Code:403");

        assertEquals(1, server.requests());
        assertTrue(NBIotBle.getInstance().permissionList.isEmpty());
    }

    @Test
    public void emptySecretOrOperatorCodeSendsNothing() throws Exception {
        // An empty secret or operator code is rejected with a log line and no request, so the
        // valid init afterwards must be the only request the server counts.
        NBIotBle.getInstance().init("", "operator", true);
        NBIotBle.getInstance().init("secret", "", true);
        awaitLog("secretKey can't be empty");
        awaitLog("operatorCode can't be empty");

        // a valid init afterwards is the only request the server sees
        NBIotBle.getInstance().init("secret", "operator", true);
        awaitLog("Error Code:403");
        assertEquals(1, server.requests());
    }
}
