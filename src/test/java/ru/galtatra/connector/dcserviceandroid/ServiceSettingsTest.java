package ru.galtatra.connector.dcserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.AndroidUtils;

/** The settings screen, its rows, the connection-dependent rows, Save and its IP check. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {

    private ServiceSettings screen;

    @Before
    public void open() throws Exception {
        // Written before the activity is built, so the screen opens on these values.
        AndroidTestSupport.saveConfig("CONNECTION_TYPE", "IP", "IPADDRESS", "127.0.0.1:47000");
        screen = Robolectric.buildActivity(ServiceSettings.class).setup().get();
    }

    private View row(String name) {
        // findViewWithTag searches the table's whole view tree, so a row is found by parameter
        // name wherever it sits.
        return screen.findViewById(R.id.settings_main_tableLayout).findViewWithTag(name);
    }

    @Test
    public void rowsFollowTheConnectionTypeAndSaveWritesTheConfig() {
        LinearLayout rows = screen.findViewById(R.id.settings_main_tableLayout);
        assertEquals(13, rows.getChildCount()); // shown parameters that have a control
        assertEquals(View.VISIBLE, row("IPADDRESS").getVisibility());
        assertEquals(View.GONE, row("BLUETOOTH_NAME").getVisibility());

        Spinner connection = (Spinner) row("CONNECTION_TYPE");
        // Selecting by enum ordinal assumes the spinner lists connections in Connection order;
        // idling the looper delivers the selection callback that swaps the IP row for the
        // Bluetooth row.
        connection.setSelection(DeviceParameters.Connection.BT.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row("IPADDRESS").getVisibility());
        assertEquals(View.VISIBLE, row("BLUETOOTH_NAME").getVisibility());

        ((EditText) row("BLUETOOTH_NAME")).setText("PAX-BT");
        ((EditText) row("WAITACK")).setText("7");
        screen.findViewById(R.id.saveSettingsButton).performClick();

        ServiceParameters saved = new ServiceParameters();
        AndroidUtils.readConfig(saved);
        assertEquals(DeviceParameters.Connection.BT, saved.getConnection());
        assertEquals("PAX-BT", saved.getBluetoothName());
        assertEquals(Integer.valueOf(7), saved.getWaitACK());
        // The server port was never edited, yet Save still stores AndroidTestSupport.PORT for it.
        assertEquals(Integer.valueOf(AndroidTestSupport.PORT), saved.getServerPort());
    }

    @Test
    public void invalidIpAddressIsRefusedAndTheOldSettingsStay() {
        ((EditText) row("IPADDRESS")).setText("not an address");
        ((EditText) row("WAITACK")).setText("9");
        screen.findViewById(R.id.saveSettingsButton).performClick();

        // The toast text is the only sign shown to the user that Save was refused.
        assertEquals("Error format", ShadowToast.getTextOfLatestToast());
        ServiceParameters saved = new ServiceParameters();
        AndroidUtils.readConfig(saved);
        // The leading slash is how the stored address prints; the value is the one written in
        // open().
        assertEquals("/127.0.0.1:47000", saved.getIpAddress().toString());
        // 5 rather than the typed 9 shows that no field from the refused form was saved.
        assertEquals(Integer.valueOf(5), saved.getWaitACK());
        assertTrue(saved.getConnection() == DeviceParameters.Connection.IP);
    }
}
