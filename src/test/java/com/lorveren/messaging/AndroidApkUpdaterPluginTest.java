/*
 * Drives the AndroidApkUpdater plug-in through MainActivity under Robolectric, calling its methods
 * by name and reading each call's result future. setUp builds the activity, reads the test APK
 * named by the kindred.apk property and starts a local HTTPS server; every request is counted in
 * requests and then handed to whatever handler reply holds, so a test can change the response
 * between or even during calls. call lets the main looper run until the future is done, and
 * resolved and rejection read it as a value or a failure message. The tests cover install info,
 * the install permission, the settings screen, the verified download and install, its rejection
 * paths, and rejections that must happen before any request reaches the server.
 */
package com.lorveren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class AndroidApkUpdaterPluginTest {

    /**
     * The only path the plug-in accepts: the same host with another file name is rejected as
     * untrusted.
     */
    private static final String UPDATE_PATH = "/updates/kindred-latest.apk";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpsServer server;
    /**
     * Incremented on the server's thread and read on the test thread; a test asserts 0 to show
     * that the plug-in rejected without reaching the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The served APK; its SHA-256 is the hash a valid call passes, and its manifest version is 1.
     */
    private byte[] apk;
    /**
     * Replaced by tests to serve errors or redirects, and a handler may replace it from inside
     * itself, so the next request gets a different answer.
     */
    private HttpHandler reply;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps this across tests: every test starts from the device default, not allowed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // setup() takes the activity through onCreate, so BridgeActivity has created the plug-ins
        // before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        apk = Files.readAllBytes(Paths.get(System.getProperty("kindred.apk")));
        reply = serve(200, apk);

        // The update server: app-updates.example is this machine by the hosts file in surefire's
        // argLine, and its key is the trust store given there.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        // The trust store file also serves as the server's key store, so the certificate the
        // server presents is one the client already trusts.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server asks for no client
        // certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The root context matches every path, so requests to other paths, such as a redirect
        // target, are also counted and go to reply.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            reply.handle(exchange);
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getInstalledAppInfoGivesTheManifestVersionAndInstaller() throws Exception {
        // No install source is recorded yet, so the call must reject with this message.
        assertEquals("Could not read the installed Kindred version.", rejection(call("getInstalledAppInfo", "{}")));

        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        JSObject store = resolved(call("getInstalledAppInfo", "{}"));
        // Version code 1 and name "1.0" come from the manifest that Robolectric loads.
        assertEquals(1L, store.getLong("versionCode"));
        assertEquals("1.0", store.getString("versionName"));
        assertEquals("com.android.vending", store.getString("installerPackageName"));

        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, null);
        JSObject sideloaded = resolved(call("getInstalledAppInfo", "{}"));
        assertEquals(1L, sideloaded.getLong("versionCode"));
        // A null installer leaves the key out entirely rather than storing null.
        assertFalse(sideloaded.has("installerPackageName"));
    }

    @Test
    public void canInstallPackagesReportsThePermission() throws Exception {
        // setUp reset the permission to false, so the first answer is not allowed.
        assertFalse(resolved(call("canInstallPackages", "{}")).getBoolean("allowed"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(resolved(call("canInstallPackages", "{}")).getBoolean("allowed"));
    }

    @Test
    public void openInstallSettingsOpensTheScreenOnlyWhenInstallsAreNotAllowed() throws Exception {
        resolved(call("openInstallSettings", "{}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The data URI names this app's package, so the screen opens for Kindred itself.
        assertEquals(Uri.parse("package:com.lorveren.messaging"), intent.getData());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        resolved(call("openInstallSettings", "{}"));
        // With installs allowed the call still resolves but starts no activity, so
        // getNextStartedActivity gives null.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadAndInstallOpensTheInstallerOnTheVerifiedApk() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        resolved(download(url(), sha256(apk), "1"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is handed over as a content URI from the app's FileProvider, under the updates
        // cache folder.
        assertEquals("content://com.lorveren.messaging.fileprovider/updates/kindred-update.apk",
                intent.getData().toString());
        // The installer can read the content URI only with this grant.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadAndInstallRejectsBeforeFetching() throws Exception {
        String invalid = "The Android update details are invalid.";
        // Malformed details in turn: no url, a hash too short for SHA-256, a fractional version
        // code and a zero one.
        assertEquals(invalid, rejection(call("downloadAndInstall", "{\"sha256\": \"" + sha256(apk) + "\", \"versionCode\": 1}")));
        assertEquals(invalid, rejection(download(url(), "abc", "1")));
        assertEquals(invalid, rejection(download(url(), sha256(apk), "12.5")));
        assertEquals(invalid, rejection(download(url(), sha256(apk), "0")));

        String untrusted = "The Android update URL is not trusted.";
        // Untrusted in turn: plain http, another host, and another path on the trusted host.
        assertEquals(untrusted, rejection(download("http://app-updates.example" + UPDATE_PATH, sha256(apk), "1")));
        assertEquals(untrusted, rejection(download("https://elsewhere.example" + UPDATE_PATH, sha256(apk), "1")));
        assertEquals(untrusted, rejection(download("https://app-updates.example/updates/other.apk", sha256(apk), "1")));

        // Every detail is valid here, but installs are still not allowed after setUp, so this
        // check also comes before the download.
        assertEquals("Allow installs from Kindred in Android settings before updating.",
                rejection(download(url(), sha256(apk), "1")));
        assertEquals(0, requests.get());
    }

    @Test
    public void failedDownloadsRejectAndLeaveNoFile() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The hash of a single zero byte cannot match the served APK's hash.
        assertFailed("The downloaded update did not pass its integrity check.", sha256(new byte[1]), "1");
        // The hash matches, but the APK's manifest says 1 while the call claims 2.
        assertFailed("The downloaded update version does not match its manifest.", sha256(apk), "2");

        // The APK body is still sent, so only the status makes this fail.
        reply = serve(404, apk);
        assertFailed("The update download returned an unexpected response.", sha256(apk), "1");

        // A redirect is followed, but it must land on the trusted URL again.
        reply = exchange -> {
            exchange.getResponseHeaders().add("Location", "/updates/other.apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            reply = serve(200, apk);
        };
        assertFailed("The update download returned an unexpected response.", sha256(apk), "1");
    }

    @Test
    public void destroyingTheActivityStopsTheDownloadWorker() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Destroying runs BridgeActivity.onDestroy, which calls handleOnDestroy on each plug-in.
        controller.pause().stop().destroy();

        // The message is not checked, only that the call ends as a rejection and no request is
        // made.
        rejection(download(url(), sha256(apk), "1"));
        assertEquals(0, requests.get());
    }

    private void assertFailed(String message, String sha256, String versionCode) throws Exception {
        assertEquals(message, rejection(download(url(), sha256, versionCode)));
        // The updates folder must exist and be empty; list() gives null for a missing folder,
        // which fails here with NullPointerException.
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
    }

    private static HttpHandler serve(int status, byte[] body) {
        return exchange -> {
            // The body length is announced before writing, including on error statuses.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        };
    }

    private String url() {
        return "https://app-updates.example:" + server.getAddress().getPort() + UPDATE_PATH;
    }

    private static String sha256(byte[] data) throws Exception {
        // HexFormat.of() writes lowercase, so a digest is 64 lowercase hex characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private PluginCall download(String url, String sha256, String versionCode) throws Exception {
        return call("downloadAndInstall",
                "{\"url\": \"" + url + "\", \"sha256\": \"" + sha256 + "\", \"versionCode\": " + versionCode + "}");
    }

    private PluginCall call(String method, String data) throws Exception {
        PluginCall call = new PluginCall(new JSObject(data));
        activity.callPluginMethod("AndroidApkUpdater", method, call);
        // The download worker hands its result to the main looper, which runs only when idled.
        for (int i = 0; i < 1000 && !call.getResult().isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return call;
    }

    private static JSObject resolved(PluginCall call) throws Exception {
        // A zero timeout throws TimeoutException for an unfinished call and ExecutionException for
        // a rejected one, either of which fails the test.
        return call.getResult().get(0, TimeUnit.SECONDS);
    }

    private static String rejection(PluginCall call) {
        try {
            // An unfinished future gives null and a resolved one its value, both falling through
            // to the AssertionError; a rejected one throws CompletionException wrapping the
            // Exception passed to reject.
            call.getResult().getNow(null);
        } catch (CompletionException error) {
            return error.getCause().getMessage();
        }
        throw new AssertionError("The call resolved or never finished.");
    }
}
