package ru.galtatra.connector.dcserviceandroid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ru.galtatra.ServiceTestSupport;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.xml.Config;

import static org.robolectric.Shadows.shadowOf;

/** The app's saved settings and its service as Android starts them, for the Robolectric tests. */
final class AndroidTestSupport {

    /** The HTTP server object of the app is kept across starts, so the tests use one port. */
    static final int PORT = ServiceTestSupport.freePort();

    private AndroidTestSupport() {
    }

    /** Writes the app's config file as the settings screen does. */
    static void saveConfig(String... nameValues) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidContextProvider.getInstance().setContext(context);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("SERVERPORT", String.valueOf(PORT));
        params.put("WAITPACKET", "5");
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        Config config = new Config();
        config.setParams(params);
        try (OutputStream out = context.openFileOutput(context.getString(R.string.config_file_name), Context.MODE_PRIVATE)) {
            config.writeStream(out);
        }
    }

    /** A payment request of terminal A1 to the app's running service; its answer as XML. */
    static String pay(String amount) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + "/"))
                .header("Accept", "text/xml").header("Content-Type", "text/xml; charset=windows-1251")
                .POST(HttpRequest.BodyPublishers.ofString(ServiceTestSupport.request("0", amount, "25", "1", "27", "A1")))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Starts the service that the app asked for with startForegroundService. */
    static ServiceController<BackgroundService> startRequestedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || !BackgroundService.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("BackgroundService was not started: " + intent);
        }
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
    }
}
