/*
 * Manages one EC P-256 signing key in the Android Keystore under ALIAS. getOrCreate creates the
 * key on first use. It reports whether the key lives in secure hardware and proves it can sign
 * with a sign-then-verify round trip. The other methods only read the existing key: they export
 * the public key, hash it, or sign a request body. They throw IDENTITY_KEY_MISSING instead of
 * creating the key, so getOrCreate must have succeeded first. Every method opens the keystore and
 * calls load(null) before use, as the AndroidKeyStore provider requires.
 */
package com.ex2.streaming.media;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

final class DeviceKeyManager {
    static final String ALIAS = "ex2_ota_identity_p256_v1";

    /**
     * Result of getOrCreate(); on any exception existed, insideSecureHardware and signVerifyOk are
     * false, publicKeyHash is empty, and error holds the exception class name.
     */
    static final class Snapshot {
        final boolean existed;
        final boolean insideSecureHardware;
        final boolean signVerifyOk;
        final String publicKeyHash;
        final String error;
        Snapshot(
                boolean existed,
                boolean insideSecureHardware,
                boolean signVerifyOk,
                String publicKeyHash,
                String error
        ) {
            this.existed = existed;
            this.insideSecureHardware = insideSecureHardware;
            this.signVerifyOk = signVerifyOk;
            this.publicKeyHash = publicKeyHash;
            this.error = error;
        }
    }

    static Snapshot getOrCreate(byte[] challenge) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Records whether the key was already there before this call, so callers can tell a
            // first creation from reuse.
            boolean existed = store.containsAlias(ALIAS);
            if (!existed) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // The key may only sign and verify with SHA-256 and needs no user authentication,
                // so signing works without any unlock prompt.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(false)
                        .build();
                generator.initialize(spec);
                generator.generateKeyPair();
                // Reloads the store after generation so the lookups below see the new entry.
                store.load(null);
            }
            PrivateKey privateKey = (PrivateKey) store.getKey(ALIAS, null);
            Certificate certificate = store.getCertificate(ALIAS);
            KeyFactory factory = KeyFactory.getInstance(
                    privateKey.getAlgorithm(), "AndroidKeyStore");
            // KeyInfo is read through the keystore's own KeyFactory; it is the only way here to
            // learn whether the private key sits in secure hardware.
            KeyInfo info = factory.getKeySpec(privateKey, KeyInfo.class);
            // Sign and verify the challenge to prove the key pair is usable
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            signer.update(challenge);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            // Verification uses the public key from the stored certificate, so success shows the
            // certificate and the private key belong to the same pair.
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(challenge);
            // Hashes the X.509 SubjectPublicKeyInfo encoding; this matches publicKeyHash(), and
            // DeviceIdentity shortens it to a key id.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getPublicKey().getEncoded());
            return new Snapshot(
                    existed,
                    info.isInsideSecureHardware(),
                    verifier.verify(signature),
                    DeviceIdentity.hex(hash),
                    ""
            );
        } catch (Exception e) {
            return new Snapshot(false,false,false,"",
                    e.getClass().getSimpleName());
        }
    }

    static String publicKeySpkiBase64() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Certificate certificate = store.getCertificate(ALIAS);
        // A null certificate means getOrCreate has not created the key yet.
        if (certificate == null) throw new IllegalStateException("IDENTITY_KEY_MISSING");
        // NO_WRAP keeps the output on one line with no inserted newlines.
        return android.util.Base64.encodeToString(
                certificate.getPublicKey().getEncoded(),
                android.util.Base64.NO_WRAP
        );
    }

    static String publicKeyHash() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Certificate certificate = store.getCertificate(ALIAS);
        if (certificate == null) throw new IllegalStateException("IDENTITY_KEY_MISSING");
        // Gives the same 64-character uppercase hex value as getOrCreate's publicKeyHash.
        return DeviceIdentity.hex(MessageDigest.getInstance("SHA-256")
                .digest(certificate.getPublicKey().getEncoded()));
    }

    static String signDerBase64(byte[] body) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        PrivateKey key = (PrivateKey) store.getKey(ALIAS, null);
        if (key == null) throw new IllegalStateException("IDENTITY_KEY_MISSING");
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(body);
        // SHA256withECDSA produces an ASN.1 DER-encoded signature, which is sent here as
        // single-line Base64.
        return android.util.Base64.encodeToString(
                signer.sign(),
                android.util.Base64.NO_WRAP
        );
    }

    private DeviceKeyManager() {}
}
