/*
 * Checks that the device monitor reports a serial link appearing under /dev and then disappearing.
 * A socat pseudo-terminal pair linked as /dev/ttyUSB90 is created and then stopped while a
 * listener records "+" and "-" events with the port name, and the monitor must report itself
 * stopped at the end. The test needs socat installed and write access to /dev.
 */
package ru.galtatra.communication;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import ru.galtatra.parameters.DeviceParameters;

/**
 * Serial devices appearing and disappearing under /dev (a socat pty linked as /dev/ttyUSB90).
 * This machine runs no udev daemon, so the monitor is shown the way it runs without libudev: the
 * inotify watch on /dev.
 */
public class DeviceMonitorTest {

    @Test
    public void ptyLinkedUnderDevIsReportedConnectedThenDisconnected() throws Exception {
        System.setProperty("jna.platform.library.path", "/nonexistent");
        // Events are added by the monitor's thread and read by waitFor on the test thread, so a
        // thread-safe list is used.
        List<String> events = new CopyOnWriteArrayList<>();
        DeviceMonitor monitor = DeviceMonitorFactory.create();
        monitor.addListener(new DeviceEventListener() {
            @Override
            public void onDeviceConnected(DeviceParameters.Connection connection, String comPort) {
                events.add("+" + comPort);
            }

            @Override
            public void onDeviceDisconnected(DeviceParameters.Connection connection, String comPort) {
                events.add("-" + comPort);
            }
        });
        monitor.start();
        try {
            // The pause gives the monitor time to set up its watch, so the creation of the link is
            // not missed.
            Thread.sleep(500);
            Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB90", "pty,raw,echo=0").start();
            waitFor(events, "+/dev/ttyUSB90");
            // Stopping socat and waiting for it to exit removes the pty; the test then expects the
            // disconnect event.
            socat.destroy();
            socat.waitFor();
            waitFor(events, "-/dev/ttyUSB90");
        } finally {
            // Stopping in finally releases the watch even when a wait times out.
            monitor.stop();
        }
        assertTrue(!monitor.isRunning());
    }

    private static void waitFor(List<String> events, String event) throws InterruptedException {
        // Polls every 100 ms for up to 10 seconds; a failure message lists the events seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event)) {
            assertTrue(events.toString(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
