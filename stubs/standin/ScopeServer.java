package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's scope server, the maker's licence check: operator code and SDK secret in,
 * permitted functions out. It is not rebuilt: this one, on 127.0.0.1 and a free port, refuses
 * every request with HTTP 403 and has no way to grant.
 */
public class ScopeServer {

    public static final String PATH = "/api/v2/app/ble-sdk/query/scope";

    public final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();

    public ScopeServer(HttpServer server) {
        this.server = server;
    }

    public static ScopeServer start() throws IOException {
        ScopeServer scopeServer = new ScopeServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        scopeServer.server.createContext(PATH, exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                body.readAllBytes();
            }
            scopeServer.requests.incrementAndGet();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        scopeServer.server.start();
        return scopeServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }
}
