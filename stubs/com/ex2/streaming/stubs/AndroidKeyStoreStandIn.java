/*
 * STAND-IN for the device's Android Keystore, used under Robolectric, which has no
 * "AndroidKeyStore" provider. A java.security.Provider of that name with only the services that
 * DeviceKeyManager calls: the KeyStore (in memory, for the life of the process), a KeyPairGenerator
 * "EC" that takes a KeyGenParameterSpec and makes a software key pair under its alias, and a
 * KeyFactory "EC" that describes a stored key as a KeyInfo outside secure hardware. Tests and the
 * start command install it with install(); the app's code is unchanged.
 */
package com.ex2.streaming.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Imitates the Android Keystore provider with keys kept only in a process-wide map and made by
 * another registered EC provider, so no key outlives the process or sits in hardware.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    private static final class Entry {
        final KeyPair pair;
        final KeyGenParameterSpec spec;
        Entry(KeyPair pair, KeyGenParameterSpec spec) { this.pair = pair; this.spec = spec; }
    }

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in Android Keystore with software EC keys");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /** Puts this provider in place of an earlier copy; the stored keys stay. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** A certificate that only carries the public key; nothing signs it. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;
        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "PublicKeyCertificate[" + key + "]"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The stream and password are ignored, whereas Android's keystore rejects a non-null
         * stream in load.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = KEYS.get(alias);
            return entry == null ? null : entry.pair.getPrivate();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = KEYS.get(alias);
            // Android's keystore gives an X.509 certificate for a generated pair, but this one
            // only wraps the public key: its encoding is the key's own and it cannot be verified.
            return entry == null ? null : new PublicKeyCertificate(entry.pair.getPublic());
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Android records a creation date for each entry and can import keys; this stub throws for
         * both.
         */
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // A software key from the first other EC provider, on the curve that the spec names
                KeyPairGenerator software = KeyPairGenerator.getInstance("EC");
                software.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = software.generateKeyPair();
                // The spec's purposes, digests and authentication settings are only stored for
                // KeyInfo, not enforced when the key is used, as Android would.
                KEYS.put(spec.getKeystoreAlias(), new Entry(pair, spec));
                return pair;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type)
                throws InvalidKeySpecException {
            if (!KeyInfo.class.equals(type)) throw new InvalidKeySpecException("KeyInfo only");
            for (Map.Entry<String, Entry> stored : KEYS.entrySet()) {
                if (!stored.getValue().pair.getPrivate().equals(key)) continue;
                KeyGenParameterSpec spec = stored.getValue().spec;
                // The key is always reported as software and outside secure hardware, whatever the
                // spec asks.
                return type.cast(new KeyInfo(stored.getKey(), false, KeyProperties.ORIGIN_GENERATED,
                        ((ECKey) key).getParams().getOrder().bitLength(),
                        spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                        spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                        spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                        spec.getDigests(), spec.getBlockModes(),
                        spec.isUserAuthenticationRequired(),
                        spec.getUserAuthenticationValidityDurationSeconds(),
                        spec.getUserAuthenticationType(), false,
                        spec.isUserAuthenticationValidWhileOnBody(),
                        spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(),
                        spec.isInvalidatedByBiometricEnrollment(),
                        spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
                        spec.getMaxUsageCount()));
            }
            throw new InvalidKeySpecException("Not a key of this keystore");
        }
        @Override protected PublicKey engineGeneratePublic(KeySpec spec) { throw new UnsupportedOperationException(); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) { throw new UnsupportedOperationException(); }
        @Override protected Key engineTranslateKey(Key key) { throw new UnsupportedOperationException(); }
    }
}
