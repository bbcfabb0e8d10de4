/*
 * Parses connector.xml text with xml.Config into a key-to-string map and hands it to
 * ServiceParameters.fill, then checks each typed getter; a second test writes a map with
 * Config.writeStream and reads it back with a new Config.
 */
package ru.galtatra.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.Test;

import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

/** connector.xml as xml.Config reads and writes it, and the fill rules of the parameters. */
public class ParametersFillTest {

    @Test
    public void configValuesFillTheParametersAndBadValuesKeepTheOldOnes() throws Exception {
        // IPADDRESS and WAITACK hold values the fill cannot use, so the test expects what a fresh
        // object holds; TRIPLEACK "on" must read as true and AUTO_SEARCH "OFF" as false.
        String xml = "<connector><SERVERPORT>9100</SERVERPORT><CONNECTION_TYPE>COM</CONNECTION_TYPE>"
                + "<IPADDRESS>terminal.local</IPADDRESS><IPADDRESSGUI>127.0.0.1:7000</IPADDRESSGUI><TRIPLEACK>on</TRIPLEACK>"
                + "<AUTO_SEARCH>OFF</AUTO_SEARCH><WAITACK>soon</WAITACK><LOG_TYPE>ERROR</LOG_TYPE><LOG_PATH></LOG_PATH></connector>";
        ServiceParameters parameters = new ServiceParameters();

        parameters.fill(new Config(new ByteArrayInputStream(xml.getBytes())).getParams());

        assertEquals(Integer.valueOf(9100), parameters.getServerPort());
        assertEquals(DeviceParameters.Connection.COM, parameters.getConnection());
        // A host name that is not an address leaves the IP address equal to that of a new
        // DeviceParameters, so the value is kept.
        assertEquals(new DeviceParameters().getIpAddress(), parameters.getIpAddress());
        assertEquals(new InetSocketAddress("127.0.0.1", 7000), parameters.getIpAddressGUI());
        assertTrue(parameters.isTripleACK());
        assertFalse(parameters.isAutoSearch());
        // 5 is what the unparsable WAITACK "soon" must leave; the fill does not throw on it.
        assertEquals(Integer.valueOf(5), parameters.getWaitACK());
        assertEquals(Log.LogLevel.ERROR, parameters.getLogType());
        // An empty element gives an empty string, not null.
        assertEquals("", parameters.getLogPath());
    }

    @Test
    public void writtenConfigReadsBackTheSameValues() throws Exception {
        Config config = new Config();
        // The Cyrillic value checks that text outside ASCII survives the write and the reread.
        config.setParams(Map.of("SERVERPORT", "9200", "BLUETOOTH_NAME", "Терминал"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        config.writeStream(out);

        assertEquals(Map.of("SERVERPORT", "9200", "BLUETOOTH_NAME", "Терминал"),
                new Config(new ByteArrayInputStream(out.toByteArray())).getParams());
    }
}
