package io.github.galronia.testmu.selenium;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.AiService;
import standins.DbGateway;
import standins.HarProxy;
import standins.VariablesService;

/**
 * Starts the stand-ins from stubs/ in-process, on the loopback ports that AUTOMIND_URL and
 * ATMS_URL name (set by the build), and the hub (Debian's chromedriver) as a process.
 */
final class StandInServers {
    /** The AI service's answers, keyed by intent; tests add the rows they need. */
    static final Map<String, Map<String, Object>> AI_TABLE = new ConcurrentHashMap<>();

    private static HttpServer automind;
    private static HttpServer atms;
    private static HarProxy harProxy;
    private static String hubUrl;

    private StandInServers() {
    }

    static synchronized void startAutomind() {
        if (automind == null) {
            automind = server(System.getenv("AUTOMIND_URL"));
            new AiService(AI_TABLE).register(automind);
            new DbGateway().register(automind);
        }
    }

    /** Leaves nothing listening on AUTOMIND_URL's port. */
    static synchronized void stopAutomind() {
        if (automind != null) {
            automind.stop(0);
            automind = null;
        }
    }

    static synchronized void startVariables(Map<String, Object> variables, Map<String, String> totpSeeds) {
        if (atms == null) {
            atms = server(System.getenv("ATMS_URL"));
            new VariablesService(variables, totpSeeds).register(atms);
        }
    }

    static synchronized void startHarProxy() throws IOException {
        if (harProxy == null) {
            harProxy = new HarProxy();
            harProxy.start(8181);
        }
    }

    /** Configures a cloud run on the local hub, with the given extra Chrome arguments. */
    static synchronized void configureCloud(List<Object> chromeArgs) throws Exception {
        if (hubUrl == null) {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            String driver = System.getenv().getOrDefault("SE_CHROMEDRIVER", "chromedriver");
            Process hub = new ProcessBuilder(driver, "--port=" + port).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(hub::destroy));
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            hubUrl = "http://127.0.0.1:" + port;
        }
        TestMu.configure(Map.of("run_target", "cloud", "lt_hub_url", hubUrl, "username", "u", "accesskey", "k",
                "chrome_options", chromeArgs));
    }

    /** Back to a local run, with no cloud username/accesskey. */
    static void configureLocal() {
        TestMu.configure(Map.of("run_target", "local", "username", "", "accesskey", ""));
    }

    private static HttpServer server(String url) {
        try {
            return standins.StandIns.server(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
