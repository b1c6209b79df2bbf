/*
 * Starts a local HTTP server that serves a one-page greeter form, then drives it in a browser
 * through TestMu: it types a name, clicks the button and reads back the greeting that the page's
 * onclick writes into #out. The server must start before the run, because the URL the run opens is
 * built from the server's bound port. The server is stopped in a finally block, so it closes
 * whether or not the run throws.
 */
package examples;

import com.sun.net.httpserver.HttpServer;

import io.github.galronia.testmu.selenium.TestMu;
import io.github.galronia.testmu.selenium.internal.Selector;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Serves a small greeting page and drives it through TestMu on a local headless Chrome. */
public final class Example {
    private static final String PAGE = "<!doctype html><title>Greeter</title>"
            + "<input id='name'> <button id='greet' onclick=\"document.getElementById('out').textContent ="
            + " 'Hello, ' + document.getElementById('name').value + '!'\">Greet</button><p id='out'></p>";

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back from getAddress
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TestMu.configure(Map.of("run_target", "local"));
            TestMu.run(driver -> TestMu.step("greet a visitor", step -> {
                TestMu.navigate(driver, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
                TestMu.type(driver, List.of(new Selector("#name", false)), "Ada", "name field");
                TestMu.click(driver, List.of(new Selector("//button[@id='greet']", true)), "greet button");
                // The three nulls ask for no attribute, no regex and no return type, so the
                // element's visible text is read as it stands.
                Object greeting = TestMu.textualQuery(driver, List.of(new Selector("#out", false)), null, null, null,
                        "greeting");
                System.out.println("Page title: " + TestMu.getTitle(driver));
                System.out.println("Read back: " + greeting);
            }));
        } finally {
            server.stop(0);
        }
    }
}
