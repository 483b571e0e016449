/*
 * Runs the web remote end to end. The test enables WebService on a free port, with user "user" and
 * password "pass" in the preferences, and talks to it over HTTPS through a client that accepts any
 * certificate. It checks that a request without credentials gets 401 and that the page shows the
 * stream state. Posted start and stop actions must flip StreamService.isStreaming and show a
 * toast. After a restart the server must present a chosen .p12 certificate, and it must close its
 * port once web access is switched off. request() and awaitServer() share the subject field, which
 * the trust manager sets during each handshake. tearDown resets the static flags that the test
 * changes.
 */
package com.bridalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The port is picked per test, and request() always connects to it.
     */
    private int port;
    /**
     * Holds the subject of the last certificate the server presented; it is overwritten on every
     * handshake.
     */
    private String subject;

    /** GETs the page over HTTPS, or POSTs the form when given one, accepting any certificate and noting its subject; returns the status and body. */
    private String request(String form, boolean credentials) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // Accepts any chain, so the server's own certificate passes, and it records the subject of
        // the first certificate, which is the server's own.
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
                subject = chain[0].getSubjectX500Principal().getName();
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        // Accepts every host name, because the certificate subject is not the address 127.0.0.1.
        connection.setHostnameVerifier((host, session) -> true);
        if (credentials) {
            // Sends "user:pass" in Base64, matching the prefWebUser and prefWebPass values that
            // the test stores.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()));
        }
        if (form != null) {
            // Writing a body makes the connection send a POST. The raw form string is sent with no
            // content type set.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes());
        }
        int status = connection.getResponseCode();
        // For a status other than 200, getInputStream throws, so the error stream is read. When
        // there is no error stream the result is just the status, for example "401".
        InputStream body = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        return status + (body == null ? "" : " " + new String(body.readAllBytes()));
    }

    /** Waits for the server to answer with the given certificate subject. */
    private void awaitServer(String expectedSubject) throws Exception {
        // Allows up to 100 tries 100 ms apart, about 10 seconds. A ConnectException means nothing
        // is listening yet. An answer signed under another subject comes from the old server, so
        // the loop keeps waiting for that one too.
        for (int k = 0; k < 100; k++) {
            try {
                request(null, false);
                if (expectedSubject.equals(subject)) return;
            } catch (ConnectException notYet) {
            }
            Thread.sleep(100);
        }
        fail("no server with " + expectedSubject);
    }

    @After
    public void tearDown() {
        StreamService.isStreaming = false;
        WebService.enabledSetting = false;
        WebService.applyEnabledSetting();
        WebService.enabledSetting = true;
        WebService.applyEnabledSetting();
    }

    @Test
    public void webRemoteShowsTheStateAndStartsAndStopsTheStream() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed at once so that
        // the server can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StreamService.isStreaming = false;
        WebService.enabledSetting = true;
        WebService.applyEnabledSetting();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefWebAccess", true)
                .putString("prefWebPort", String.valueOf(port)).putString("prefWebUser", "user")
                .putString("prefWebPass", "pass").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the screen asks for the web service more than once, and Android hands each start to the one service.
        ServiceController<? extends Service> web = StreamServiceTest.startNext(WebService.class);
        // The loop drains every queued start. Any start left in the queue would be read at the
        // later check that expects the StreamService start.
        for (Intent again; (again = shadowOf(app).getNextStartedService()) != null; ) web.withIntent(again).startCommand(0, 2);
        // CN=BridaLia is the subject of the built-in certificate.
        awaitServer("CN=BridaLia");
        assertTrue(WebService.isRunning);

        String refused = request(null, false);
        assertTrue(refused, refused.startsWith("401"));
        String page = request(null, true);
        assertTrue(page, page.startsWith("200") && page.contains("Streaming: off"));

        page = request("action=start", true);
        // The reply to the start action carries the one-second refresh markup, so the page reloads
        // to show the new state.
        assertTrue(page, page.contains(app.getString(R.string.html_refresh_1sec)));
        // The start takes effect on the main thread, so that thread is run before the flag and the
        // toast are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StreamService.isStreaming);
        assertEquals("Streaming remotely started", ShadowToast.getTextOfLatestToast());
        assertEquals(StreamService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(request(null, true).contains("Streaming: on"));

        request("action=stop", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StreamService.isStreaming);
        assertEquals("Streaming remotely stopped", ShadowToast.getTextOfLatestToast());

        // A chosen .p12 file with its password replaces the built-in certificate after a restart.
        Files.copy(getClass().getResourceAsStream("/chosen.p12"),
                Environment.getExternalStorageDirectory().toPath().resolve("chosen.p12"), StandardCopyOption.REPLACE_EXISTING);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefCertFile", "chosen.p12")
                .putString("prefCertPass", "secret").commit();
        main.startWebService(true);
        StreamServiceTest.startNext(WebService.class);
        // Waiting for the new subject, not for any answer, proves that the restarted server loaded
        // chosen.p12 with the password "secret".
        awaitServer("CN=Chosen");

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefWebAccess", false).commit();
        // Reloading with prefWebAccess set to false is what stops the server; isRunning drops at
        // once even though the socket may still answer.
        main.loadSettings(false);
        assertFalse(WebService.isRunning);
        // The port closes once the server's thread leaves accept(), which may still take one connection.
        for (int k = 0; k < 50; k++) {
            try {
                request(null, true);
            } catch (ConnectException stopped) {
                return;
            } catch (IOException closing) {
            }
            Thread.sleep(100);
        }
        fail("still serving");
    }
}
