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

/** D1 and D2: the service started as a user starts it, in its own JVM and config folder. */
public class ServiceMainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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

    private File configFolder(int port) throws Exception {
        File dir = folder.newFolder();
        Files.writeString(dir.toPath().resolve("connector.xml"), "<connector><SERVERPORT>" + port
                + "</SERVERPORT><CONNECTION_TYPE>IP</CONNECTION_TYPE><IPADDRESS>127.0.0.1:" + ServiceTestSupport.freePort()
                + "</IPADDRESS><LOG_PATH>logs</LOG_PATH><LOG_TYPE>VERBOSE</LOG_TYPE></connector>");
        return dir;
    }

    private static String log(File dir) throws Exception {
        StringBuilder text = new StringBuilder();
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
            process.destroy();
        }

        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertTrue(log(dir).contains("stop OK"));
    }

    @Test
    public void busyPortStopsTheServiceWithAMessage() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            File dir = configFolder(busy.getLocalPort());
            Process process = start(dir);

            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            assertTrue(log(dir).contains("HTTP server cannot bind to port! Service stopped."));
        }
    }
}
