package ru.galtatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.galtatra.ServiceTestSupport;
import ru.galtatra.protocol.http.ServiceHttpNanoServerTest;
import stubs.PosTerminal;

/** The service started as a user starts it, in its own JVM and config folder. */
public class ServiceMainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The command has five fixed entries followed by args from index 5: the running JDK's java
     * binary, the test classpath and user.home set to dir. For example, start(dir, "--version")
     * builds six entries. Merging stderr into stdout lets the version test read everything from
     * one stream.
     */
    private Process start(File dir, String... args) throws Exception {
        String[] command = new String[5 + args.length];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "-Duser.home=" + dir;
        command[4] = ServiceMain.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    }

    /**
     * Defaults to VERBOSE logging and a terminal port that was free when chosen, with nothing
     * listening on it.
     */
    private File configFolder(int port) throws Exception {
        return configFolder(port, ServiceTestSupport.freePort(), "<LOG_TYPE>VERBOSE</LOG_TYPE>");
    }

    private File configFolder(int port, int terminalPort, String more) throws Exception {
        File dir = folder.newFolder();
        Files.writeString(dir.toPath().resolve("connector.xml"), config(port, terminalPort, more));
        return dir;
    }

    private static String config(int port, int terminalPort, String more) {
        return "<connector><SERVERPORT>" + port + "</SERVERPORT><CONNECTION_TYPE>IP</CONNECTION_TYPE><IPADDRESS>127.0.0.1:"
                + terminalPort + "</IPADDRESS><LOG_PATH>logs</LOG_PATH>" + more + "</connector>";
    }

    /** Waits for the started service to answer GET, then posts a payment of terminal tid. */
    private static String pay(int port, String tid) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // There is a 20 second deadline. Any IOException, such as a refused connection while the
        // JVM starts, is retried every 200 ms until the assertion fails after the deadline.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
                        HttpResponse.BodyHandlers.ofString());
                break;
            } catch (java.io.IOException e) {
                assertTrue("the service did not start", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
        // This send is outside the retry loop, so a failure of the payment itself propagates
        // instead of being retried.
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).header("Accept", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(ServiceTestSupport.request("0", "100", "25", "1", "27", tid))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String log(File dir) throws Exception {
        StringBuilder text = new StringBuilder();
        // Every file in logs is read, so a check with contains or indexOf covers all of them,
        // whatever order listFiles returns.
        for (File file : new File(dir, "logs").listFiles()) {
            text.append(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @Test
    public void versionIsPrintedWithoutStartingTheServer() throws Exception {
        File dir = folder.newFolder();
        Process process = start(dir, "--version");

        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        // Trimming drops the line break after the printed text, and exit value 0 shows the option
        // ends the program normally.
        assertEquals("Service version 2.0.15.4", new String(process.getInputStream().readAllBytes()).trim());
        assertEquals(0, process.exitValue());
    }

    @Test
    public void serviceStartsFromItsConfigAndStopsOnExit() throws Exception {
        int port = ServiceTestSupport.freePort();
        File dir = configFolder(port);
        Process process = start(dir);
        try {
            HttpClient client = HttpClient.newHttpClient();
            String body = null;
            long end = System.currentTimeMillis() + 20000;
            // Unlike pay, this loop simply ends at the deadline with body still null, and the
            // assertion below reports that.
            while (body == null && System.currentTimeMillis() < end) {
                try {
                    body = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
                            HttpResponse.BodyHandlers.ofString()).body();
                } catch (java.io.IOException e) {
                    Thread.sleep(200);
                }
            }
            assertTrue(body, body != null && body.contains("WORK"));
        } finally {
            // Destroying in finally stops a failed assertion from leaving the service JVM running.
            // The exit and the "stop OK" log line then show that its shutdown path ran.
            process.destroy();
        }

        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertTrue(log(dir).contains("stop OK"));
    }

    @Test
    public void busyPortStopsTheServiceWithAMessage() throws Exception {
        // Holding this socket open keeps its port taken for the whole test, so the service
        // configured on it cannot bind and must exit on its own within 30 s.
        try (ServerSocket busy = new ServerSocket(0)) {
            File dir = configFolder(busy.getLocalPort());
            Process process = start(dir);

            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            assertTrue(log(dir).contains("HTTP server cannot bind to port! Service stopped."));
        }
    }

    @Test
    public void terminalWithItsOwnFolderUsesItsOwnSettings() throws Exception {
        int port = ServiceTestSupport.freePort();
        // Two terminals on any free ports: common is named in the top-level config and own only in
        // the T5 folder's config.
        try (PosTerminal common = PosTerminal.tcp(0); PosTerminal own = PosTerminal.tcp(0)) {
            File dir = configFolder(port, common.getPort(), "");
            File terminalFolder = new File(dir, "T5");
            terminalFolder.mkdir();
            // Same service port as the top-level config, but terminal T5's folder points at the
            // own terminal instead of the common one.
            Files.writeString(terminalFolder.toPath().resolve("connector.xml"), config(port, own.getPort(), ""));
            Process process = start(dir);
            try {
                assertTrue(pay(port, "T5").contains("<field id=\"27\">T5</field>"));
                assertTrue(pay(port, "T6").contains("<field id=\"27\">T6</field>"));
            } finally {
                process.destroy();
                process.waitFor(20, TimeUnit.SECONDS);
            }
            // T5's payment reaches only its own terminal, exactly once, while T6, which has no
            // folder, falls back to the common terminal.
            assertEquals("T5", own.requests.get(0).get(PosTerminal.TERMINAL_ID));
            assertEquals(1, own.requests.size());
            assertEquals("T6", common.requests.get(0).get(PosTerminal.TERMINAL_ID));
        }
    }

    @Test
    public void editedConfigRestartsTheServiceWithTheNewSettings() throws Exception {
        int port = ServiceTestSupport.freePort();
        try (PosTerminal before = PosTerminal.tcp(0); PosTerminal after = PosTerminal.tcp(0)) {
            File dir = configFolder(port, before.getPort(), "<CONFIG_WATCHER>ON</CONFIG_WATCHER>");
            Process process = start(dir);
            try {
                pay(port, "T1");
                int newPort = ServiceTestSupport.freePort();
                // Rewriting the watched file with a new service port and terminal; pay(newPort)
                // keeps polling until the restarted service answers there.
                Files.writeString(dir.toPath().resolve("connector.xml"),
                        config(newPort, after.getPort(), "<CONFIG_WATCHER>ON</CONFIG_WATCHER>"));
                pay(newPort, "T2");
            } finally {
                process.destroy();
                process.waitFor(20, TimeUnit.SECONDS);
            }
            String log = log(dir);
            // Two "stop OK" lines are expected, the first from the restart and the last from
            // destroy.
            assertTrue(log.indexOf("stop OK") < log.lastIndexOf("stop OK"));
            assertEquals("T1", before.requests.get(0).get(PosTerminal.TERMINAL_ID));
            assertEquals("T2", after.requests.get(0).get(PosTerminal.TERMINAL_ID));
        }
    }

    @Test
    public void logTypeFiltersLinesAndLogPathChoosesTheirFolder() throws Exception {
        int port = ServiceTestSupport.freePort();
        // ERROR-only logging with a clear time of 10; both files below are dated 20 days back.
        File dir = configFolder(port, ServiceTestSupport.freePort(), "<LOG_TYPE>ERROR</LOG_TYPE><LOG_CLEARTIME>10</LOG_CLEARTIME>");
        File old = new File(dir, "logs/dc_2000-01-01.log");
        File notALogFolder = new File(dir, "dc_2000-01-01.log");
        for (File file : new File[] {old, notALogFolder}) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "old");
            assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20)));
        }
        Process process = start(dir);
        pay(port, "T1");
        // The aged file under logs must disappear while the service runs.
        ServiceHttpNanoServerTest.waitFor(() -> !old.exists());
        process.destroy();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));

        // The same-named file outside the logs folder is left alone, and it is the only .log in
        // dir itself.
        assertTrue(notALogFolder.exists());
        assertEquals(1, dir.list((folder, name) -> name.endsWith(".log")).length);

        String log = log(dir);
        assertTrue(log, log.contains(" E [") && log.contains("stop OK"));
        // Lines are marked by a level letter before " [": E lines and the shutdown line remain,
        // while I, D and V lines are filtered out.
        assertTrue(log, !log.contains(" I [") && !log.contains(" D [") && !log.contains(" V ["));
    }
}
