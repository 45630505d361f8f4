/*
 * Runs QueryScopeTask against a local HTTP server that replies on any path with the current answer
 * string, encrypted by EncryptionUtil. The task is pointed at the server through the
 * nbiot.scope.url system property, and the listener turns its outcome into a single string in
 * result. The test covers a refusal carried in the answer's code and message, and an otherwise
 * successful answer whose nonce does not match.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.HttpRequestListener;
import com.cyraria.nbiot.util.EncryptionUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueryScopeTaskTest {

    public HttpServer server;
    public String answer;
    public String result;

    /**
     * Success is recorded as "success" followed by the scope list, and failure as the code and
     * message joined by a space.
     */
    public HttpRequestListener listener = new HttpRequestListener() {
        @Override
        public void requestSuccess(List<Integer> scope) {
            result = "success " + scope;
        }

        @Override
        public void requestFail(int errorCode, String errorMsg) {
            result = errorCode + " " + errorMsg;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The request body is drained before replying. The answer field is read at request time,
        // so each run sees the value set just before it.
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = EncryptionUtil.getInstance().encrypt(answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 lets the system pick a free port, and the real one is read back to build the URL.
        System.setProperty("nbiot.scope.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("nbiot.scope.url");
    }

    @Test
    public void refusals() {
        answer = "{\"code\":7,\"msg\":\"operator unknown\"}";
        // run() is called on the test thread, so result is set by the time it returns.
        new QueryScopeTask("operator", "secret", listener).run();
        assertEquals("7 operator unknown", result);

        // the answer must carry back the nonce that was sent
        answer = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"nonce\":-1}}";
        new QueryScopeTask("operator", "secret", listener).run();
        // The mismatch is reported with the permission-verify-failed code and message, not with
        // the answer's own code 0.
        assertEquals(CommandResultEnum.RESULT_PERMISSION_VERIFY_FAILED.getCode() + " "
                + CommandResultEnum.RESULT_PERMISSION_VERIFY_FAILED.getMsg(), result);
    }
}
