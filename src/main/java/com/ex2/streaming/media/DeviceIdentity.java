/*
 * Derives a stable device code and fingerprint from system properties, remembers the first
 * fingerprint seen in app-private preferences, and checks the hardware-backed signing key. read()
 * is the single entry point. It normalizes four properties and requires three sources to be
 * present. It hashes them with SHA-256 into a hex fingerprint and a grouped Base32 display code.
 * It compares the result with the stored fingerprint, then uses the code to build a challenge for
 * DeviceKeyManager.getOrCreate. Any failure yields an incomplete Snapshot carrying an error string
 * instead of throwing.
 */
package com.ex2.streaming.media;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

final class DeviceIdentity {
    private static final String NAMESPACE = "EX2-ENT-CENTER/DEVICE-ID/V1";
    private static final String PREFS = "device_identity_v1";
    private static final String FINGERPRINT = "fingerprint_sha256";
    // Crockford-style Base32 alphabet (no I, L, O, U)
    private static final char[] B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

    /**
     * Immutable result of read(); when complete is false, all strings except error are empty and
     * all flags are false.
     */
    static final class Snapshot {
        final boolean complete;
        final boolean mismatch;
        final String deviceCode;
        final String fingerprint;
        final String keyId;
        final boolean keyInsideSecureHardware;
        final boolean keySignVerifyOk;
        final String error;
        Snapshot(
                boolean complete,
                boolean mismatch,
                String code,
                String fingerprint,
                String keyId,
                boolean keyInsideSecureHardware,
                boolean keySignVerifyOk,
                String error
        ) {
            this.complete = complete;
            this.mismatch = mismatch;
            this.deviceCode = code;
            this.fingerprint = fingerprint;
            this.keyId = keyId;
            this.keyInsideSecureHardware = keyInsideSecureHardware;
            this.keySignVerifyOk = keySignVerifyOk;
            this.error = error;
        }
    }

    static Snapshot read(Context c) {
        try {
            // Every value is trimmed and upper-cased, so differences in case or surrounding
            // whitespace between reads do not change the fingerprint.
            String build = normalize(property("persist.device.real.serialno"));
            String oem = normalize(property("persist.aauto.vehicle.id"));
            String hal = normalize(property("ro.serialno"));
            String boot = normalize(property("ro.boot.serialno"));
            // Picks the first non-empty value from build, then boot, then hal, so build wins
            // whenever it is set.
            String physical = !empty(build) ? build : !empty(boot) ? boot : hal;
            // Both oem and boot must be non-empty on their own, whichever source supplied
            // physical; otherwise no hash, preference or key work happens.
            boolean complete = !empty(physical) && !empty(oem) && !empty(boot);
            if (!complete) return new Snapshot(false,false,"","", "", false,false,"IDENTITY_SOURCES_NOT_READY");
            // The NUL separators keep field boundaries fixed, so ("AB","C") and ("A","BC") produce
            // different material and different digests.
            byte[] material = (NAMESPACE + "\0" + physical + '\0' + oem + '\0' + boot)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] digest = sha256(material);
            String fp = hex(digest);
            String code = displayCode(digest);
            SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String old = prefs.getString(FINGERPRINT, "");
            // Mismatch is true only when an earlier fingerprint exists and differs; a first run
            // reports false.
            boolean mismatch = !empty(old) && !old.equals(fp);
            // The fingerprint is written only when none is stored and is never overwritten, so
            // once sources change every later read keeps reporting mismatch; apply() saves
            // asynchronously.
            if (empty(old)) {
                prefs.edit()
                        .putString(FINGERPRINT, fp)
                        .putLong("first_seen_ms", System.currentTimeMillis())
                        .apply();
            }
            // The challenge depends only on the display code, so the same device always signs the
            // same bytes.
            byte[] challenge = sha256((NAMESPACE + "/KEY-PROOF/" + code).getBytes(StandardCharsets.UTF_8));
            DeviceKeyManager.Snapshot key = DeviceKeyManager.getOrCreate(challenge);
            // Takes the first 16 hex characters of the 64-character public-key hash as a short key
            // id; an empty hash (key failure) stays empty.
            String keyId = key.publicKeyHash.length() >= 16 ? key.publicKeyHash.substring(0,16) : key.publicKeyHash;
            // The identity counts as complete even if the key check failed; key problems show up
            // only through the key flags and error.
            return new Snapshot(
                    true,
                    mismatch,
                    code,
                    fp,
                    keyId,
                    key.insideSecureHardware,
                    key.signVerifyOk,
                    key.error
            );
        } catch (Exception e) {
            // Reports just the exception's simple class name, for example
            // "NoSuchAlgorithmException".
            return new Snapshot(false,false,"","", "", false,false,e.getClass().getSimpleName());
        }
    }

    // Reads a system property via reflection, falling back to the getprop binary.
    private static String property(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getDeclaredMethod("get", String.class, String.class);
            get.setAccessible(true);
            // Passing "" as the default means an unset property returns "" rather than null.
            return (String) get.invoke(null, key, "");
        } catch (Throwable ignored) {}
        Process process = null;
        try {
            // Used only when the reflective call throws; any failure here also collapses to "".
            process = new ProcessBuilder("/system/bin/getprop", key)
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            while ((read = process.getInputStream().read(buffer)) >= 0) out.write(buffer,0,read);
            process.waitFor();
            return out.toString("UTF-8").trim();
        } catch (Throwable e) {
            return "";
        } finally {
            // destroy also closes the process's streams.
            if (process != null) process.destroy();
        }
    }

    // "EX2-XXXX-XXXX-XXXX-XXXX-CC": 10 digest bytes in Base32 groups plus a 2-char check.
    private static String displayCode(byte[] digest) throws Exception {
        // 10 bytes are 80 bits, exactly 16 Base32 characters, which the loop splits into four
        // groups of four.
        String payload = base32(Arrays.copyOf(digest, 10));
        // Two hash bytes (16 bits) encode to four characters; keeping the first two leaves only
        // the top 10 bits as the check.
        String check = base32(Arrays.copyOf(sha256(concat(digest, "CHECK".getBytes(StandardCharsets.UTF_8))), 2)).substring(0,2);
        StringBuilder out = new StringBuilder("EX2");
        for (int i = 0; i < payload.length(); i += 4) {
            out.append('-').append(payload, i, Math.min(i + 4, payload.length()));
        }
        out.append('-').append(check);
        return out.toString();
    }

    private static String base32(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        int value = 0;
        int bits = 0;
        for (byte b: bytes) {
            // Bytes feed in most-significant-bit first, and each 5-bit chunk is emitted as soon as
            // it is available; only the low bits still pending are ever read, so higher bits
            // shifted out of the int do not matter.
            value = (value << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                out.append(B32[(value >> (bits -= 5)) & 31]);
            }
        }
        // Leftover bits are zero-padded on the right; for {0xFF}, 11111 gives 'Z' and the
        // remaining 111 padded to 11100 (28) gives 'W', so the result is "ZW".
        if (bits > 0) out.append(B32[(value << (5 - bits)) & 31]);
        return out.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b,0,r,a.length,b.length);
        return r;
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Two uppercase hex digits per byte, so a SHA-256 digest becomes 64 characters;
        // DeviceKeyManager uses the same format.
        for (byte b: bytes) out.append(String.format(Locale.US,"%02X", b & 0xFF));
        return out.toString();
    }

    private static String normalize(String v) {
        return v == null ? "" : v.trim().toUpperCase(Locale.US);
    }

    private static boolean empty(String v) {
        // The literal "NULL" in any case counts as empty, just like null or blank values.
        return v == null || v.trim().isEmpty() || "NULL".equalsIgnoreCase(v.trim());
    }

    private DeviceIdentity() {}
}
