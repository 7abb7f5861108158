/*
 * Tracks whether this device has been approved online and whether its stored license holds.
 * activate and redeemRecoveryCode run on one background thread: they register the device key once
 * through a signed challenge, ask the server for the current status, and post a State back on the
 * main thread. An approved license is stored with its signature in private preferences under the
 * "status" key. read, verifiedLicense and the feature checks never touch the network: they
 * re-verify that stored license against the embedded EC public key and the current DeviceIdentity
 * snapshot on every call.
 */
package com.ex2.streaming.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Online device activation: registers the device key with the server and verifies
 * the server-signed license stored on the device.
 */
final class DeviceActivationClient {
    /**
     * Name of the private preferences file holding request_id, status, the license payload and
     * signature, and timestamps; every method here reads and writes this one file.
     */
    private static final String PREFS = "ota_activation_v1";
    private static final String API = System.getProperty("ex2.activation.api", "https://activation-api.example");
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo EC key, decoded on each verification; only payloads
     * signed by the matching private key pass verifyServerSignedJson.
     */
    private static final String LICENSE_PUBLIC_SPKI = "MFkwEwKODsZWic2NQMYTLqYXuk8HSYsSQvIUsVpCBT6lXpmIDwi1wMNjxpB+HtTNwSBAwM/R77ttv8U3NQCm14gJAd4Nm1T8wjX8kn5Xnn/TrF1s/3UmGrqWRB==";

    /**
     * A single thread runs the network tasks one at a time in submission order, so two activation
     * or recovery tasks never register or write status at the same moment.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted through this handler, so Callback.done always runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Callback { void done(State state); }

    /**
     * Immutable result shown to the caller; verified is true only when a stored or fresh license
     * passed verifyLicense.
     */
    static final class State {
        final String status;
        final String message;
        final boolean verified;

        State(String status, String message, boolean verified) {
            this.status = status;
            this.message = message;
            this.verified = verified;
        }
    }

    /**
     * Checks run from identity to stored status, so an incomplete or mismatched identity wins over
     * any saved approval; the messages are user-facing text.
     */
    static State read(Context context, DeviceIdentity.Snapshot identity) {
        if (!identity.complete) {
            return new State("identity_wait", "กำลังรอข้อมูลประจำเครื่อง", false);
        }
        if (identity.mismatch) {
            return new State("identity_mismatch", "รหัสเครื่องไม่ตรงกับค่าที่บันทึกไว้", false);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String status = prefs.getString("status", "");
        if ("recovery_pending".equals(status)) {
            return recoveryPending();
        }
        // A stored "approved" status is not trusted by itself: the license is re-verified, and any
        // failure, including expiry, turns the result into "error" without changing the stored
        // status.
        if ("approved".equals(status)) {
            try {
                verifyLicense(context, identity,
                        prefs.getString("license_payload_json", ""),
                        prefs.getString("license_signature_der_b64", ""));
                return new State("approved", "เปิดใช้งานออนไลน์แล้ว · ใบอนุญาตถูกต้อง", true);
            } catch (Exception ignored) {
                return new State("error", "ใบอนุญาตที่บันทึกไว้ตรวจสอบไม่ผ่าน", false);
            }
        }
        if ("pending".equals(status)) return new State("pending", "ส่งคำขอแล้ว · รอผู้ดูแลอนุมัติ", false);
        if ("revoked".equals(status)) return new State("revoked", "สิทธิ์เครื่องนี้ถูกระงับ", false);
        // An empty or unknown stored status, such as before the first registration, reads as not
        // registered.
        return new State("not_registered", "พร้อมลงทะเบียนออนไลน์", false);
    }

    /**
     * Throws instead of returning a state, so callers get a payload only when identity, stored
     * status and license signature all pass.
     */
    static JSONObject verifiedLicense(Context context, DeviceIdentity.Snapshot identity) throws Exception {
        if (!identity.complete || identity.mismatch) throw new SecurityException("IDENTITY_NOT_VERIFIED");
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!"approved".equals(prefs.getString("status", ""))) throw new SecurityException("DEVICE_NOT_APPROVED");
        return verifyLicense(context, identity, prefs.getString("license_payload_json", ""), prefs.getString("license_signature_der_b64", ""));
    }

    /**
     * Every call rebuilds the identity and re-verifies the signature; any exception on that path
     * counts as not having the feature.
     */
    static boolean hasFeature(Context context, String featureId) {
        if (featureId == null || featureId.isEmpty()) return false;
        try {
            JSONObject license = verifiedLicense(context, DeviceIdentity.read(context));
            JSONArray features = license.optJSONArray("features");
            if (features == null) return false;
            for (int i = 0; i < features.length(); i++) {
                String feature = features.optString(i);
                // "full" grants every feature id: with features ["full"], hasFeature(ctx,
                // "export") is true, while with ["standard"] it is false.
                if ("full".equals(feature) || featureId.equals(feature)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * True when the verified license lists at least one of the four access features; an empty or
     * missing features array gives false.
     */
    static boolean hasActivatedAccess(Context context) {
        try {
            JSONObject license = verifiedLicense(context, DeviceIdentity.read(context));
            JSONArray features = license.optJSONArray("features");
            if (features == null) return false;
            for (int i = 0; i < features.length(); i++) {
                String feature = features.optString(i);
                if ("full".equals(feature)
                        || "activation".equals(feature)
                        || "standard".equals(feature)
                        || "premium".equals(feature)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Both checks verify the license separately, so premium means the features list contains
     * "premium" or "full".
     */
    static boolean isPremium(Context context) {
        return hasFeature(context, "premium") || hasFeature(context, "full");
    }

    static String packageTier(Context context) {
        return isPremium(context) ? "premium" : "standard";
    }

    // Same check as activation access.
    static boolean hasFullAccess(Context context) {
        return hasActivatedAccess(context);
    }

    /**
     * Verifies the exact UTF-8 bytes of the payload string before parsing it, so the JSON must be
     * kept byte-for-byte as received; a re-serialized copy would fail the check.
     */
    static JSONObject verifyServerSignedJson(String payloadJson, String signatureDerB64) throws Exception {
        if (payloadJson == null || payloadJson.isEmpty() || signatureDerB64 == null || signatureDerB64.isEmpty()) {
            throw new SecurityException("SIGNED_PAYLOAD_EMPTY");
        }
        // The signature is expected in DER form, as ECDSA signatures from this provider are; a raw
        // r||s signature fails to verify.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(LICENSE_PUBLIC_SPKI, Base64.DEFAULT))));
        verifier.update(payloadJson.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(signatureDerB64, Base64.DEFAULT))) {
            throw new SecurityException("SERVER_SIGNATURE_INVALID");
        }
        return new JSONObject(payloadJson);
    }

    /**
     * The application context is captured so the queued task holds no reference to a shorter-lived
     * context such as an Activity; every failure becomes an "error" state instead of escaping the
     * thread.
     */
    static void activate(Context context, Callback callback) {
        Context appContext = context.getApplicationContext();
        WORKER.execute(() -> {
            State state;
            try { state = activateBlocking(appContext); }
            catch (Exception e) { state = new State("error", friendly(e), false); }
            final State result = state;
            MAIN.post(() -> callback.done(result));
        });
    }

    /** Submits a recovery code to the server; the local state stays pending until it is approved. */
    static void redeemRecoveryCode(Context context, String codeInput, Callback callback) {
        Context appContext = context.getApplicationContext();
        WORKER.execute(() -> {
            State state;
            try {
                DeviceIdentity.Snapshot identity = DeviceIdentity.read(appContext);
                if (!identity.complete || identity.mismatch || !identity.keySignVerifyOk)
                    throw new SecurityException("IDENTITY_NOT_VERIFIED");
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String requestId = prefs.getString("request_id", "");
                // A device without a stored request id registers first, so a recovery code can be
                // redeemed even before any activation attempt.
                if (requestId.isEmpty()) requestId = register(appContext, identity, prefs);
                JSONObject proof = recoveryProof(requestId, "recovery-redeem");
                proof.put("code", codeInput);
                request("POST", "/v1/recovery/redeem", proof);
                // Written only after the redeem request returned a 2xx response; request throws on
                // any other code, which skips this write.
                prefs.edit().putString("status", "recovery_pending").apply();
                state = recoveryPending();
            } catch (Exception e) { state = new State("error", friendly(e), false); }
            final State result = state;
            MAIN.post(() -> callback.done(result));
        });
    }

    /**
     * Identity problems throw with codes that friendly shows as the generic online-failure text,
     * since none contains CHALLENGE, SIGNATURE or LICENSE.
     */
    private static State activateBlocking(Context context) throws Exception {
        DeviceIdentity.Snapshot identity = DeviceIdentity.read(context);
        if (!identity.complete) throw new IllegalStateException("IDENTITY_NOT_READY");
        if (identity.mismatch) throw new IllegalStateException("IDENTITY_MISMATCH");
        if (!identity.keySignVerifyOk) throw new IllegalStateException("IDENTITY_KEY_FAILED");

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String requestId = prefs.getString("request_id", "");
        if (requestId.isEmpty()) requestId = register(context, identity, prefs);

        // Polls the server with the stored request id; this method can be called repeatedly while
        // waiting for approval.
        JSONObject status = request("GET", "/v1/activation?id=" + URLEncoder.encode(requestId, "UTF-8"), null);
        String value = status.optString("status", "");
        if ("approved".equals(value)) {
            JSONObject signed = status.getJSONObject("license");
            String payload = signed.getString("payloadJson");
            String signature = signed.getString("signatureDerB64");
            // The fresh license is verified before it is stored, so a bad server response leaves
            // the previous stored state untouched.
            verifyLicense(context, identity, payload, signature);
            prefs.edit()
                    .putString("status", "approved")
                    .putString("license_payload_json", payload)
                    .putString("license_signature_der_b64", signature)
                    .putLong("verified_at", System.currentTimeMillis())
                    .apply();
            return new State("approved", "เปิดใช้งานออนไลน์แล้ว · ใบอนุญาตถูกต้อง", true);
        }
        // A response with no status is treated as still waiting.
        if (value.isEmpty()) value = "pending";
        // A pending request that the server marks as recovery is kept as recovery_pending, so read
        // shows the recovery message until approval.
        if ("pending".equals(value) && status.optBoolean("recoveryPending", false)) {
            prefs.edit().putString("status", "recovery_pending").apply();
            return recoveryPending();
        }
        // Any other value is stored as-is and becomes the state's status with the waiting message;
        // only "revoked" gets its own text.
        prefs.edit().putString("status", value).putLong("verified_at", System.currentTimeMillis()).apply();
        if ("revoked".equals(value)) return new State("revoked", "สิทธิ์เครื่องนี้ถูกระงับ", false);
        return new State(value, "ส่งคำขอแล้ว · รอผู้ดูแลอนุมัติ", false);
    }

    private static State recoveryPending() {
        return new State("recovery_pending", "ส่งคำขอกู้สิทธิ์แล้ว · รอผู้ดูแลอนุมัติ", false);
    }

    /**
     * Gets a one-time challenge for this request id and purpose and signs its bytes with the
     * device key; callers add their own fields to the returned proof.
     */
    private static JSONObject recoveryProof(String requestId, String purpose) throws Exception {
        JSONObject challengeIn = new JSONObject().put("installationId", requestId).put("action", purpose);
        JSONObject challenge = request("POST", "/v1/access-challenge", challengeIn);
        byte[] message = Base64.decode(challenge.getString("messageBase64"), Base64.DEFAULT);
        return new JSONObject()
                .put("challengeId", challenge.getString("challengeId"))
                .put("signatureDerB64", DeviceKeyManager.signDerBase64(message));
    }

    /**
     * Two-step registration: the first call sends the identity, public key and app version and
     * receives a challenge, and the signed challenge then completes registration and returns the
     * request id.
     */
    private static String register(Context context, DeviceIdentity.Snapshot identity,
                                   SharedPreferences prefs) throws Exception {
        long versionCode = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        JSONObject init = new JSONObject();
        init.put("fingerprint", identity.fingerprint);
        init.put("deviceCode", identity.deviceCode);
        init.put("publicKeySpki", DeviceKeyManager.publicKeySpkiBase64());
        init.put("packageName", context.getPackageName());
        init.put("versionCode", versionCode);

        JSONObject challenge = request("POST", "/v1/challenge", init);
        byte[] message = Base64.decode(challenge.getString("messageBase64"), Base64.DEFAULT);
        JSONObject complete = new JSONObject();
        complete.put("challengeId", challenge.getString("challengeId"));
        complete.put("signatureDerB64", DeviceKeyManager.signDerBase64(message));

        JSONObject registered = request("POST", "/v1/register", complete);
        String id = registered.getString("requestId");
        // Saving the id means later calls skip registration and poll or recover with the same
        // request.
        prefs.edit().putString("request_id", id)
                .putString("status", registered.optString("status", "pending"))
                .putLong("registered_at", System.currentTimeMillis())
                .apply();
        return id;
    }

    /**
     * Binds the license to this app and device: package name, fingerprint, device code and the
     * hash of the current device key must all match the signed payload.
     */
    private static JSONObject verifyLicense(Context context, DeviceIdentity.Snapshot identity,
                                            String payloadJson, String signatureDerB64) throws Exception {
        if (payloadJson.isEmpty() || signatureDerB64.isEmpty()) throw new SecurityException("LICENSE_EMPTY");
        JSONObject payload = verifyServerSignedJson(payloadJson, signatureDerB64);
        // optInt returns 0 for a missing schema, so a payload without "schema": 1 is rejected.
        if (payload.optInt("schema") != 1) throw new SecurityException("LICENSE_SCHEMA_INVALID");

        if (!context.getPackageName().equals(payload.optString("packageName")))
            throw new SecurityException("LICENSE_PACKAGE_MISMATCH");
        if (!identity.fingerprint.equals(payload.optString("fingerprint")))
            throw new SecurityException("LICENSE_DEVICE_MISMATCH");
        if (!identity.deviceCode.equals(payload.optString("deviceCode")))
            throw new SecurityException("LICENSE_CODE_MISMATCH");
        if (!DeviceKeyManager.publicKeyHash().equals(payload.optString("keyHash")))
            throw new SecurityException("LICENSE_KEY_MISMATCH");
        // A missing or null expiresAt means no expiry; with expiresAt 1000 and a current time of
        // 2000 the license is rejected.
        if (!payload.isNull("expiresAt") && payload.optLong("expiresAt", 0L) < System.currentTimeMillis())
            throw new SecurityException("LICENSE_EXPIRED");
        return payload;
    }

    /**
     * Sends an optional JSON body and parses the reply as a JSON object; an empty reply body
     * becomes an empty object.
     */
    private static JSONObject request(String method, String path, JSONObject body) throws Exception {
        URL url = new URL(API + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Error replies are read from the error stream so the server's JSON error message can be
        // reported.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        String text = read(stream);
        connection.disconnect();
        JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        // The message is the server's "error" field, or "HTTP_" plus the code, e.g. "HTTP_503" for
        // an empty 503 reply.
        if (code < 200 || code >= 300) throw new IllegalStateException(json.optString("error", "HTTP_" + code));
        return json;
    }

    /**
     * A null stream, which getErrorStream can return, yields an empty string; the stream is always
     * closed.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int value;
            while ((value = input.read(buffer)) >= 0) output.write(buffer, 0, value);
            return output.toString("UTF-8");
        }
    }

    /**
     * Maps exception messages to user-facing text by substring: "SERVER_SIGNATURE_INVALID"
     * contains SIGNATURE and takes the security branch, while "HTTP_503" takes the generic one.
     */
    private static String friendly(Exception e) {
        String message = e.getMessage() == null || e.getMessage().isEmpty()
                ? e.getClass().getSimpleName() : e.getMessage();
        if (message.contains("Unable to resolve host")) return "เชื่อมต่ออินเทอร์เน็ตไม่ได้";
        if (message.contains("CHALLENGE") || message.contains("SIGNATURE") || message.contains("LICENSE"))
            return "ตรวจสอบความปลอดภัยไม่ผ่าน: " + message;
        return "เชื่อมระบบออนไลน์ไม่สำเร็จ: " + message;
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private DeviceActivationClient() {}
}
