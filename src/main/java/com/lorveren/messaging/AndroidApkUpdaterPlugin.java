/*
 * Gives the web layer, through Capacitor, four actions: read the installed version, check whether
 * this app may install packages, open the system screen that grants that permission, and download
 * and install a self-update APK. downloadAndInstall checks its arguments and the install
 * permission on the calling thread. It then passes the work to a single-thread executor, which
 * streams the APK into a fixed cache file while hashing it and capping its size. The worker checks
 * the SHA-256, package name and version code, then hands a FileProvider URI to the system
 * installer on the UI thread. Any failure deletes the partial file and rejects the call with a
 * message from getUpdateFailureMessage.
 */
package com.lorveren.messaging;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "AndroidApkUpdater")
public class AndroidApkUpdaterPlugin extends Plugin {

    private static final String UPDATE_HOST = "app-updates.example";
    /**
     * 100 MiB, or 104,857,600 bytes, applied both to the advertised Content-Length and to the
     * bytes actually read.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * One thread means concurrent update requests run one after another, so they never write the
     * shared cache file at the same time.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void getInstalledAppInfo(final PluginCall call) {
        try {
            final PackageManager packageManager = getContext().getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            // From API 28 getLongVersionCode is used, which also carries versionCodeMajor; older
            // releases only have the int field.
            final long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            final String installerPackageName;
            // From API 30 the installer comes from getInstallSourceInfo; either way it may be
            // null, and it is passed to JS unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installerPackageName = packageManager.getInstallSourceInfo(getContext().getPackageName()).getInstallingPackageName();
            } else {
                installerPackageName = packageManager.getInstallerPackageName(getContext().getPackageName());
            }

            final JSObject payload = new JSObject();
            payload.put("versionCode", versionCode);
            // A null versionName becomes an empty string, so JS always receives a string.
            payload.put("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName);
            payload.put("installerPackageName", installerPackageName);
            call.resolve(payload);
        } catch (PackageManager.NameNotFoundException error) {
            call.reject("Could not read the installed Kindred version.");
        }
    }

    @PluginMethod
    public void canInstallPackages(final PluginCall call) {
        // Below API 26 there is no per-app install permission, so installs count as allowed.
        final boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
        final JSObject payload = new JSObject();
        payload.put("allowed", allowed);
        call.resolve(payload);
    }

    @PluginMethod
    public void openInstallSettings(final PluginCall call) {
        // Already allowed means there is nothing to open. Otherwise the call resolves right after
        // the settings screen starts, without waiting for the user's choice, so callers must check
        // again with canInstallPackages.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls()) {
            call.resolve();
            return;
        }

        Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
        );
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void downloadAndInstall(final PluginCall call) {
        final String url = call.getString("url");
        final String sha256 = call.getString("sha256");
        // Read raw so that any JSON number type is accepted; a string or a missing key fails the
        // instanceof Number test.
        final Object rawVersionCode = call.getData().opt("versionCode");
        if (url == null
                || sha256 == null
                || !(rawVersionCode instanceof Number)
                || !sha256.matches("(?i)[a-f0-9]{64}")) {
            call.reject("The Android update details are invalid.");
            return;
        }
        Number rawNumber = (Number) rawVersionCode;
        long expectedVersionCode = rawNumber.longValue();
        // Rejects zero, negatives and fractions: 12.5 gives longValue 12, and 12.5 != 12.0, so it
        // is refused.
        if (expectedVersionCode <= 0L || rawNumber.doubleValue() != expectedVersionCode) {
            call.reject("The Android update details are invalid.");
            return;
        }
        // Checked before any network access; the final URL is checked again after redirects.
        if (!isTrustedUpdateUrl(url)) {
            call.reject("The Android update URL is not trusted.");
            return;
        }
        // Checked up front so that nothing is downloaded when Android would block the install
        // anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext().getPackageManager().canRequestPackageInstalls()) {
            call.reject("Allow installs from Kindred in Android settings before updating.");
            return;
        }

        // The call is settled later, from this worker thread or the UI thread, not from the plugin
        // method.
        downloadExecutor.execute(() -> {
            // Stays null until a path is chosen, so the cleanup in catch only touches a file this
            // run created.
            File apkFile = null;
            try {
                final File updateDirectory = new File(getContext().getCacheDir(), "updates");
                if (!updateDirectory.isDirectory() && !updateDirectory.mkdirs()) {
                    throw new IllegalStateException("Could not create the update cache.");
                }
                apkFile = new File(updateDirectory, "kindred-update.apk");
                // A fixed file name means each update replaces the one left by an earlier run.
                if (apkFile.exists() && !apkFile.delete()) {
                    throw new IllegalStateException("Could not replace the cached update.");
                }

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(90_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try {
                    // getResponseCode completes any redirects, so getURL now gives the final
                    // location, and that location must pass the same host and path check.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                            || !isTrustedUpdateUrl(connection.getURL().toString())) {
                        throw new IllegalStateException("The update download returned an unexpected response.");
                    }
                    // An unknown length gives -1 and passes here; the read loop still enforces the
                    // cap.
                    if (connection.getContentLengthLong() > MAX_APK_BYTES) {
                        throw new IllegalStateException("The update package is too large.");
                    }

                    long total = 0;
                    byte[] buffer = new byte[64 * 1024];
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(apkFile)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // The count is checked before hashing or writing, so the chunk that
                            // crosses the cap is never stored.
                            if (total > MAX_APK_BYTES) {
                                throw new IllegalStateException("The update package is too large.");
                            }
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                        // Forces the bytes onto storage before the file is parsed and handed to
                        // the installer.
                        output.getFD().sync();
                    }
                } finally {
                    connection.disconnect();
                }

                // toHex yields lowercase, and equalsIgnoreCase also accepts an uppercase hash from
                // the caller.
                final String actualSha256 = toHex(digest.digest());
                if (!actualSha256.equalsIgnoreCase(sha256)) {
                    throw new IllegalStateException("The downloaded update did not pass its integrity check.");
                }

                // Reconfirm the APK identity at the point where Android is handed the package.
                PackageManager packageManager = getContext().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
                // Null means the file could not be parsed as an APK; the package must also be this
                // app's own package.
                if (packageInfo == null || !getContext().getPackageName().equals(packageInfo.packageName)) {
                    throw new IllegalStateException("The downloaded file is not a Kindred update.");
                }
                long downloadedVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode()
                        : packageInfo.versionCode;
                // The version must equal exactly the versionCode the caller passed, not just be
                // newer.
                if (downloadedVersionCode != expectedVersionCode) {
                    throw new IllegalStateException("The downloaded update version does not match its manifest.");
                }

                // A content URI is required because file URIs cannot be shared with other apps on
                // newer Android. The authority must match a FileProvider declared under this name.
                Uri apkUri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        apkFile
                );
                Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; NEW_TASK is there
                // because the intent is built outside the UI flow.
                installIntent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK
                );

                final Activity activity = getActivity();
                // The call resolves once the installer screen opens, not when installation
                // finishes.
                activity.runOnUiThread(() -> {
                    try {
                        activity.startActivity(installIntent);
                        call.resolve();
                    } catch (Exception error) {
                        Log.e("KindredUpdate", "Android could not open the package installer.", error);
                        call.reject("Android could not open the package installer.");
                    }
                });
            } catch (Exception error) {
                // Runs for every failure, including a failed hash or version check, so no rejected
                // APK stays in the cache.
                if (apkFile != null && apkFile.exists() && !apkFile.delete()) {
                    Log.w("KindredUpdate", "Could not remove an incomplete update package.");
                }
                Log.e("KindredUpdate", "Could not download or validate the update package.", error);
                call.reject(getUpdateFailureMessage(error));
            }
        });
    }

    /**
     * Order matters: IllegalStateException messages are this class's own user-facing texts and
     * take precedence. IOException covers network errors and timeouts.
     */
    private static String getUpdateFailureMessage(Exception error) {
        if (error instanceof IllegalStateException && error.getMessage() != null) {
            return error.getMessage();
        }
        if (error instanceof IOException) {
            return "The APK download failed. Check your connection and try again.";
        }
        if (error instanceof SecurityException) {
            return "Android blocked the install. Allow Kindred to install apps in Android settings.";
        }
        // For example, an unexpected NullPointerException yields "The update failed during
        // NullPointerException. Try again."
        return "The update failed during " + error.getClass().getSimpleName() + ". Try again.";
    }

    /**
     * Requires https, the fixed host and the exact APK path; a malformed URL returns false instead
     * of throwing.
     */
    private static boolean isTrustedUpdateUrl(String value) {
        try {
            URL url = new URL(value);
            return "https".equalsIgnoreCase(url.getProtocol())
                    && UPDATE_HOST.equalsIgnoreCase(url.getHost())
                    && url.getPath().equals("/updates/kindred-latest.apk");
        } catch (Exception error) {
            return false;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints as "ff".
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts a download still in progress.
        downloadExecutor.shutdownNow();
        super.handleOnDestroy();
    }
}
