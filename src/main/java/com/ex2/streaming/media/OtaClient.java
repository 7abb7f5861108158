/*
 * Fetches a server-signed catalog of installable apps, downloads a chosen APK, checks it and hands
 * it to an installer, and sends heartbeats, all as JSON POSTs to one fixed host. Every public
 * entry point queues blocking work on one shared single-thread executor, so catalog loads,
 * downloads, cleanups and heartbeats run strictly one after another, and each posts its outcome to
 * the main looper. Each authenticated request first obtains a fresh challenge through proof, which
 * signs it with the device key and returns a body that the caller can extend. Downloads go into a
 * per-job folder under the cache's verified-apks directory and are removed afterwards, whether the
 * install succeeds or fails.
 */
package com.ex2.streaming.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ex2.streaming.ApkInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OtaClient {
    private static final String API = "https://updates.vendor-service.example";
    private static final String TAG = "EX2OTA";
    /**
     * Caps any JSON or error body taken in by read at 4 MiB; a larger reply aborts with
     * RESPONSE_TOO_LARGE rather than growing the buffer.
     */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    /**
     * Upper bound on the decoded size of a catalog icon, enforced in validIcon.
     */
    private static final int MAX_ICON_BYTES = 128 * 1024;
    /**
     * Largest APK size, 512 MiB, that a catalog entry may declare; the streamed download is also
     * held to the entry's own size.
     */
    private static final long MAX_APK_BYTES = 512L * 1024L * 1024L;
    /**
     * One worker thread is shared by every operation, so a long download delays any catalog load
     * or heartbeat queued behind it.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * All callbacks and progress updates are posted here, so listeners run on the main thread even
     * though the work ran on WORKER.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Callback { void done(Result result); }
    /**
     * done and total are byte counts; when indeterminate is true the numbers are only a rough
     * position, such as 0 of size while preparing.
     */
    interface ProgressCallback { void update(String message, long done, long total, boolean indeterminate); }
    interface HeartbeatCallback { void done(boolean ok, String message, long lastSeenAt); }

    static void loadCatalog(Context context, Callback callback) {
        // The application context is captured so the queued task does not keep the caller's
        // context alive.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            Result result;
            try {
                // Any exception while fetching or validating, including a rejected signature or
                // one bad entry, yields a failed Result whose message comes from friendly; catalog
                // is set only on success.
                result = new Result(true, "ตรวจสอบรายการออนไลน์สำเร็จ", loadCatalogBlocking(app));
            } catch (Exception error) {
                result = new Result(false, friendly(error), null);
            }
            final Result finalResult = result;
            MAIN.post(() -> callback.done(finalResult));
        });
    }

    /**
     * Runs OtaDownloadCleanup on the verified-apks directory in the background and only logs the
     * count; there is no callback, so callers cannot wait for it.
     */
    static void cleanupDownloads(Context context) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            int deleted = cleanupDownloadedApksBlocking(app);
            if (deleted > 0) Log.i(TAG, "Removed " + deleted + " downloaded OTA file(s)");
        });
    }

    /**
     * Overload without progress reporting; report ignores a null listener.
     */
    static void downloadAndInstall(Context context, Entry entry, Callback callback) {
        downloadAndInstall(context, entry, null, callback);
    }

    static void downloadAndInstall(Context context, Entry entry, ProgressCallback progress,
                                   Callback callback) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            Result result;
            try {
                // Returning normally means an installer accepted the APK, so the success text is
                // set only after that call.
                downloadAndInstallBlocking(app, entry, progress);
                result = new Result(true, "ติดตั้งสำเร็จ", null);
            } catch (Exception error) {
                Log.e(TAG, "OTA failed for " + entry.id, error);
                result = new Result(false, friendly(error), null);
            }
            final Result finalResult = result;
            MAIN.post(() -> callback.done(finalResult));
        });
    }

    /** Reports the installed version code to the server using a signed access challenge. */
    static void sendHeartbeat(Context context, HeartbeatCallback callback) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            boolean ok;
            String message;
            long lastSeenAt = 0L;
            try {
                // Uses this package's own installed version code, which proof adds to the request
                // only because the action is heartbeat.
                PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                JSONObject proof = proof(app, "heartbeat", installed.getLongVersionCode());
                JSONObject response = requestJson("POST", "/v1/heartbeat", proof);
                ok = response.optBoolean("ok", false);
                lastSeenAt = response.optLong("lastSeenAt", 0L);
                // Both conditions must hold; otherwise the thrown code becomes the message passed
                // to the callback.
                if (!ok || lastSeenAt <= 0L) {
                    throw new IllegalStateException("HEARTBEAT_RESPONSE_INVALID");
                }
                message = "HEARTBEAT_OK";
            } catch (Exception error) {
                ok = false;
                // Unlike the other operations, the heartbeat reports the raw exception message or
                // class name, not friendly's localized text.
                message = error.getMessage() == null
                        ? error.getClass().getSimpleName()
                        : error.getMessage();
            }
            boolean finalOk = ok;
            String finalMessage = message;
            long finalLastSeenAt = lastSeenAt;
            MAIN.post(() -> callback.done(finalOk, finalMessage, finalLastSeenAt));
        });
    }

    /**
     * Returns 0 when the package is not installed or the lookup fails, which
     * downloadAndInstallBlocking treats as nothing installed, so any positive version may proceed.
     */
    static long installedVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (Exception ignore) {
            return 0L;
        }
    }

    /**
     * Times are epoch milliseconds read from the signed payload; loadCatalogBlocking passes
     * entries as an unmodifiable list.
     */
    static final class Catalog {
        final long generatedAt;
        final long expiresAt;
        final List<Entry> entries;
        Catalog(long generatedAt, long expiresAt, List<Entry> entries) {
            this.generatedAt = generatedAt;
            this.expiresAt = expiresAt;
            this.entries = entries;
        }
    }

    /**
     * Values have passed loadCatalogBlocking's checks: sha256 is 64 uppercase hex digits, while
     * certificateSha256, abi and the icon are checked only for type app and may be empty for type
     * self.
     */
    static final class Entry {
        final String id;
        final String type;
        final String name;
        final String packageName;
        final long versionCode;
        final String versionName;
        final long size;
        final String sha256;
        final String certificateSha256;
        final String abi;
        final String iconPngBase64;
        final String releaseNotes;
        final String releaseNotesEn;
        Entry(String id, String type, String name, String packageName, long versionCode,
              String versionName, long size, String sha256, String certificateSha256, String abi,
              String iconPngBase64, String releaseNotes, String releaseNotesEn) {
            this.id = id; this.type = type; this.name = name; this.packageName = packageName;
            this.versionCode = versionCode; this.versionName = versionName; this.size = size;
            this.sha256 = sha256; this.certificateSha256 = certificateSha256; this.abi = abi;
            this.iconPngBase64 = iconPngBase64; this.releaseNotes = releaseNotes;
            this.releaseNotesEn = releaseNotesEn;
        }
    }

    /**
     * message is user-facing text; catalog is non-null only for a successful catalog load.
     */
    static final class Result {
        final boolean ok;
        final String message;
        final Catalog catalog;
        Result(boolean ok, String message, Catalog catalog) {
            this.ok = ok; this.message = message; this.catalog = catalog;
        }
    }

    private static Catalog loadCatalogBlocking(Context context) throws Exception {
        // A signed challenge is obtained first; the reply is an envelope whose payloadJson and
        // signatureDerB64 go to verifyServerSignedJson, and only the object it returns is read
        // afterwards.
        JSONObject envelope = requestJson("POST", "/v1/catalog", proof(context, "catalog"));
        JSONObject catalog = DeviceActivationClient.verifyServerSignedJson(
                envelope.getString("payloadJson"), envelope.getString("signatureDerB64"));
        // optInt returns 0 when schema is absent, so a missing schema is rejected too.
        if (catalog.optInt("schema") != 1) {
            throw new SecurityException("CATALOG_SCHEMA_INVALID");
        }
        long generatedAt = catalog.optLong("generatedAt", 0L);
        long expiresAt = catalog.optLong("expiresAt", 0L);
        long now = System.currentTimeMillis();
        // Expiry must lie in the future but no more than an hour ahead; with now at 1,000,000 ms,
        // expiresAt of 3,600,000 passes, 3,700,000 is the latest accepted and 3,700,001 fails.
        if (generatedAt <= 0L || expiresAt <= now || expiresAt > now + 3_600_000L) {
            throw new SecurityException("CATALOG_TIME_INVALID");
        }
        JSONArray apps = catalog.getJSONArray("apps");
        // More than 64 apps rejects the catalog before any entry is parsed.
        if (apps.length() > 64) throw new SecurityException("CATALOG_TOO_LARGE");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject item = apps.getJSONObject(i);
            String id = item.optString("id", "");
            String type = item.optString("type", "");
            String name = item.optString("displayName", "");
            String packageName = item.optString("packageName", "");
            String versionName = item.optString("versionName", "");
            // Uppercased so the later comparison with hex's uppercase output is exact.
            String sha256 = item.optString("sha256", "").toUpperCase();
            String certificateSha256 = item.optString("certificateSha256", "").toUpperCase();
            String abi = item.optString("abi", "");
            String icon = item.optString("iconPngBase64", "");
            String releaseNotes = item.optString("releaseNotes", "");
            String releaseNotesEn = item.optString("releaseNotesEn", "");
            long versionCode = item.optLong("versionCode", 0L);
            long size = item.optLong("size", 0L);
            // A single bad entry rejects the whole catalog. The id must start with a lowercase
            // letter or digit and be at most 64 characters; packageName needs at least two
            // dot-separated segments, so com.example passes and example fails.
            if (!id.matches("[a-z0-9][a-z0-9._-]{0,63}")
                    || (!"self".equals(type) && !"app".equals(type))
                    || name.isEmpty() || name.length() > 100
                    || !packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
                    || versionCode <= 0 || size <= 0 || size > MAX_APK_BYTES
                    || !sha256.matches("[0-9A-F]{64}")
                    || releaseNotes.length() > 2000
                    || releaseNotesEn.length() > 2000) {
                throw new SecurityException("CATALOG_ENTRY_INVALID");
            }
            // A self entry may only describe this app's own package.
            if ("self".equals(type) && !context.getPackageName().equals(packageName)) {
                throw new SecurityException("CATALOG_SELF_PACKAGE_INVALID");
            }
            // App entries must also carry a signer hash, an abi token and a valid icon, since the
            // download path checks the signer only when a hash is present.
            if ("app".equals(type)
                    && (!certificateSha256.matches("[0-9A-F]{64}")
                    || !abi.matches("[a-zA-Z0-9._-]{1,32}")
                    || !validIcon(icon))) {
                throw new SecurityException("CATALOG_APP_IDENTITY_INVALID");
            }
            entries.add(new Entry(id, type, name, packageName, versionCode,
                    versionName, size, sha256, certificateSha256, abi, icon,
                    releaseNotes, releaseNotesEn));
        }
        return new Catalog(generatedAt, expiresAt, Collections.unmodifiableList(entries));
    }

    /**
     * Downloads the APK once, verifies its hash and signer, then tries the vehicle
     * installer before falling back to an Android package installer session.
     */
    private static void downloadAndInstallBlocking(
            Context context, Entry entry, ProgressCallback progress) throws Exception {
        Log.i(TAG, "Begin id=" + entry.id
                + " version=" + entry.versionCode + " size=" + entry.size);
        report(progress, "กำลังเตรียมดาวน์โหลด", 0, entry.size, true);
        // The version check runs before any network traffic; with version 7 installed, an entry of
        // version 7 fails with NO_NEWER_VERSION while version 8 proceeds.
        long installed = installedVersion(context, entry.packageName);
        if (installed > 0 && entry.versionCode <= installed) {
            throw new IllegalStateException("NO_NEWER_VERSION");
        }
        // Leftovers from earlier jobs are removed before free space is measured.
        cleanupDownloadedApksBlocking(context);
        File baseDirectory = new File(context.getCacheDir(), "verified-apks");
        if (!baseDirectory.exists() && !baseDirectory.mkdirs()) {
            throw new IllegalStateException("DOWNLOAD_DIRECTORY_FAILED");
        }
        // Require room for twice the APK size plus a 64 MiB margin.
        long requiredSpace = entry.size * 2L + 64L * 1024L * 1024L;
        // For a 100 MiB APK this demands 264 MiB usable on the cache volume.
        if (baseDirectory.getUsableSpace() < requiredSpace) {
            throw new IllegalStateException("NOT_ENOUGH_SPACE");
        }

        // The folder name joins versionCode and the current time, for example job-ota-42-<millis>;
        // mkdir rather than mkdirs fails if that folder already exists, so two jobs never share
        // it.
        File jobDirectory = new File(baseDirectory, "job-ota-"
                + entry.versionCode + "-" + System.currentTimeMillis());
        if (!jobDirectory.mkdir()) throw new IllegalStateException("DOWNLOAD_DIRECTORY_FAILED");
        File downloaded = new File(jobDirectory, "1.apk");
        try {
            Log.i(TAG, "Requesting private download grant");
            report(progress, "กำลังตรวจสิทธิ์ดาวน์โหลด", 0, entry.size, true);
            // The proof action names the asset, and assetId is added to the returned challenge
            // body before it is posted.
            JSONObject body = proof(context, "download:" + entry.id);
            body.put("assetId", entry.id);
            HttpURLConnection connection = open("POST", "/v1/download", body);
            int status = connection.getResponseCode();
            // For 4xx and 5xx the error stream is read, otherwise the input stream, and
            // serverError prefers the server's error field.
            if (status < 200 || status >= 300) {
                String response = read(status >= 400 ? connection.getErrorStream()
                        : connection.getInputStream());
                connection.disconnect();
                throw new IllegalStateException(serverError(response, status));
            }
            // getContentLengthLong returns -1 when the length is unknown, so the header is
            // compared only when present; the streamed count is enforced separately.
            long contentLength = connection.getContentLengthLong();
            if (contentLength >= 0 && contentLength != entry.size) {
                connection.disconnect();
                throw new SecurityException("DOWNLOAD_SIZE_MISMATCH");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            long lastReported = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(downloaded)) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    total += count;
                    // Aborts as soon as the stream passes the declared size, before the excess
                    // bytes are hashed or written.
                    if (total > entry.size) throw new SecurityException("DOWNLOAD_TOO_LARGE");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                    // Progress is posted about every 256 KiB, roughly every eighth full 32 KiB
                    // read, plus once on reaching the exact final size.
                    if (total == entry.size || total - lastReported >= 256 * 1024) {
                        report(progress, "กำลังดาวน์โหลด", total, entry.size, false);
                        lastReported = total;
                    }
                }
            } finally {
                connection.disconnect();
            }
            report(progress, "กำลังตรวจสอบความถูกต้องและลายเซ็น", entry.size, entry.size, true);
            // total != size catches a stream that ended early, since the loop only guards against
            // too many bytes.
            if (total != entry.size || !hex(digest.digest()).equals(entry.sha256)) {
                throw new SecurityException("DOWNLOAD_HASH_MISMATCH");
            }
            // The signer check runs only when the entry carries a certificate hash;
            // archiveCertificate also requires the archive's package name and version code to
            // match the entry.
            if (!entry.certificateSha256.isEmpty()
                    && !archiveCertificate(context, downloaded, entry)
                    .equals(entry.certificateSha256)) {
                throw new SecurityException("APK_CERTIFICATE_MISMATCH");
            }
            Log.i(TAG, "APK verified; trying the vehicle installer first");
            // The vehicle installer gets the same verified file; its status messages are logged
            // and forwarded as indeterminate progress.
            boolean installedByVehicle = ApkInstaller.tryVerifiedOtaInstall(
                    context, entry.packageName, entry.versionCode,
                    Collections.singletonList(downloaded),
                    message -> {
                        Log.i(TAG, message);
                        report(progress, message, entry.size, entry.size, true);
                    });
            // The fallback needs the app's install permission; without it the job fails with
            // INSTALL_PERMISSION_REQUIRED, which friendly maps to its own message.
            if (!installedByVehicle) {
                if (!ApkInstaller.allowInstall(context)) {
                    throw new SecurityException("INSTALL_PERMISSION_REQUIRED");
                }
                Log.i(TAG, "Vehicle installer unavailable; submitting Android install session");
                report(progress, "กำลังส่งให้ตัวติดตั้ง Android", entry.size, entry.size, true);
                ApkInstaller.installFiles(context, entry.packageName,
                        entry.versionCode, Collections.singletonList(downloaded));
            }
            Log.i(TAG, "Android install session submitted");
            report(progress, "ติดตั้งสำเร็จ", entry.size, entry.size, false);
        } finally {
            // Runs on success and failure alike: the APK and job folder are deleted, and the base
            // folder only when nothing else remains in it.
            downloaded.delete();
            jobDirectory.delete();
            if (baseDirectory.isDirectory()) {
                File[] remaining = baseDirectory.listFiles();
                if (remaining != null && remaining.length == 0) baseDirectory.delete();
            }
        }
    }

    /**
     * Returns the count from OtaDownloadCleanup.clean; the public cleanup and every download call
     * this on the worker thread.
     */
    private static int cleanupDownloadedApksBlocking(Context context) {
        return OtaDownloadCleanup.clean(new File(context.getCacheDir(), "verified-apks"));
    }

    private static void report(ProgressCallback progress, String message, long done,
                               long total, boolean indeterminate) {
        // A null listener means progress is simply dropped.
        if (progress == null) return;
        MAIN.post(() -> progress.update(message, done, total, indeterminate));
    }

    /**
     * Overload for non-heartbeat actions; version 0 keeps versionCode out of the request.
     */
    private static JSONObject proof(Context context, String action) throws Exception {
        return proof(context, action, 0L);
    }

    private static JSONObject proof(
            Context context, String action, long versionCode) throws Exception {
        // The verified license supplies installationId; a failure here aborts before any challenge
        // is requested.
        JSONObject license = DeviceActivationClient.verifiedLicense(context, DeviceIdentity.read(context));
        JSONObject request = new JSONObject();
        request.put("installationId", license.getString("installationId"));
        request.put("action", action);
        if ("heartbeat".equals(action) && versionCode > 0L) {
            request.put("versionCode", versionCode);
        }
        // Each proof costs one extra round trip; messageBase64 is decoded and signed with the
        // device key, and only challengeId plus the signature are returned for the caller to
        // extend.
        JSONObject challenge = requestJson("POST", "/v1/access-challenge", request);
        byte[] message = Base64.decode(challenge.getString("messageBase64"), Base64.DEFAULT);
        JSONObject response = new JSONObject();
        response.put("challengeId", challenge.getString("challengeId"));
        response.put("signatureDerB64", DeviceKeyManager.signDerBase64(message));
        return response;
    }

    private static JSONObject requestJson(String method, String path, JSONObject body)
            throws Exception {
        // The connection is closed before parsing; an empty body becomes an empty object, so a
        // bare non-2xx status still yields HTTP_<status>, for example HTTP_503.
        HttpURLConnection connection = open(method, path, body);
        int status = connection.getResponseCode();
        String response = read(status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        JSONObject object = response.isEmpty() ? new JSONObject() : new JSONObject(response);
        if (status < 200 || status >= 300) {
            throw new IllegalStateException(object.optString("error", "HTTP_" + status));
        }
        return object;
    }

    private static HttpURLConnection open(String method, String path, JSONObject body)
            throws Exception {
        // Paths are appended to the fixed API base; connect timeout is 15 s, read timeout 60 s,
        // and response caching is off.
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        // Writing the body sends the request here; the caller must read the response and
        // disconnect.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static String read(InputStream stream) throws Exception {
        // getErrorStream may return null, which is read as an empty body.
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                // Checked before writing, so the buffer never grows past MAX_RESPONSE_BYTES.
                if (output.size() + count > MAX_RESPONSE_BYTES) {
                    throw new IllegalStateException("RESPONSE_TOO_LARGE");
                }
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    private static boolean validIcon(String base64) {
        // Oversized text is rejected before decoding to bound the work; the decoded icon must then
        // be 8 to MAX_ICON_BYTES bytes long and begin with a fixed eight-byte signature.
        if (base64.isEmpty() || base64.length() > 174772) {
            return false;
        }
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            return data.length >= 8 && data.length <= MAX_ICON_BYTES
                    && (data[0] & 255) == 137 && data[1] == 80
                    && data[2] == 78 && data[3] == 71 && data[4] == 13
                    && data[5] == 10 && data[6] == 26 && data[7] == 10;
        } catch (IllegalArgumentException ignore) {
            // Base64.decode throws IllegalArgumentException on malformed input, which counts as an
            // invalid icon.
            return false;
        }
    }

    private static String serverError(String body, int status) {
        try {
            // Falls back to HTTP_<status> when the body is empty or not JSON.
            return new JSONObject(body).optString("error", "HTTP_" + status);
        } catch (Exception ignore) {
            return "HTTP_" + status;
        }
    }

    private static String archiveCertificate(
            Context context, File apk, Entry entry) throws Exception {
        // Parses the downloaded archive without installing it, asking for both the newer and the
        // legacy signer data.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(
                apk.getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        if (packageInfo == null || !entry.packageName.equals(packageInfo.packageName)
                || packageInfo.getLongVersionCode() != entry.versionCode) {
            throw new SecurityException("APK_IDENTITY_MISMATCH");
        }
        // Prefers the content signers from signingInfo and falls back to the legacy signatures
        // array when signingInfo is absent.
        Signature[] signatures = packageInfo.signingInfo == null
                ? packageInfo.signatures
                : packageInfo.signingInfo.getApkContentsSigners();
        // Exactly one signer is required, so an APK with several signers fails.
        if (signatures == null || signatures.length != 1) {
            throw new SecurityException("APK_CERTIFICATE_INVALID");
        }
        // The hash covers the signer certificate's encoded bytes, giving uppercase hex comparable
        // to certificateSha256.
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 255 maps a negative byte into 0..255, so byte -1 becomes FF rather than a
        // sign-extended value.
        for (byte item : bytes) out.append(String.format("%02X", item & 255));
        return out.toString();
    }

    private static String friendly(Exception error) {
        // Matching is by substring, top to bottom; DOWNLOAD_HASH_MISMATCH contains HASH and gets
        // the security-check prefix, while unmatched codes get the generic failure prefix followed
        // by the raw message.
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        if (message.contains("NO_NEWER_VERSION")) return "แอปที่ติดตั้งเป็นเวอร์ชันล่าสุดแล้ว";
        if (message.contains("INSTALL_PERMISSION")) return "Android ยังไม่อนุญาตให้แอปนี้ติดตั้ง APK";
        if (message.contains("Unable to resolve host")) return "เชื่อมต่ออินเทอร์เน็ตไม่ได้";
        if (message.contains("HASH") || message.contains("SIGNATURE") || message.contains("CERTIFICATE")
                || message.contains("IDENTITY") || message.contains("CATALOG")
                || message.contains("DEVICE_NOT_AUTHORIZED")) {
            return "ตรวจสอบความปลอดภัยไม่ผ่าน: " + message;
        }
        return "ดำเนินการ OTA ไม่สำเร็จ: " + message;
    }

    /**
     * Private constructor: all members are static, so no instance is ever created.
     */
    private OtaClient() {}
}
