/*
 * Checks DeviceIdentity.read with the system properties that TestDevice.prepare sets. A complete
 * identity gives a stable device code, a 64-hex-digit fingerprint and a key that signs and
 * verifies. An empty vehicle id, or the text null, leaves the identity incomplete. A changed boot
 * serial is reported as a mismatch from then on.
 */
package com.ex2.streaming.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestDevice.prepare();
    }

    @Test
    public void completeIdentityHasCodeAndWorkingKey() throws Exception {
        DeviceIdentity.Snapshot first = DeviceIdentity.read(context);
        assertTrue(first.complete);
        assertFalse(first.mismatch);
        assertTrue(first.error, first.keySignVerifyOk);
        assertFalse(first.keyInsideSecureHardware);
        // The code is EX2 followed by four groups of four characters and one group of two, drawn
        // from digits and the letters other than I, L, O and U.
        assertTrue(first.deviceCode, first.deviceCode.matches(
                "EX2(-[0-9A-HJKMNP-TV-Z]{4}){4}-[0-9A-HJKMNP-TV-Z]{2}"));
        assertTrue(first.fingerprint.matches("[0-9A-F]{64}"));
        // keyId is the first 16 characters of the device key's public key hash.
        assertEquals(DeviceKeyManager.publicKeyHash().substring(0, 16), first.keyId);

        DeviceIdentity.Snapshot second = DeviceIdentity.read(context);
        assertEquals(first.deviceCode, second.deviceCode);
        assertFalse(second.mismatch);

        // Case and surrounding blanks do not change the identity
        ShadowSystemProperties.override("persist.aauto.vehicle.id", "  vin-1 ");
        assertEquals(first.fingerprint, DeviceIdentity.read(context).fingerprint);
    }

    @Test
    public void missingVehicleIdWaits() {
        // An empty value and the literal text null both count as missing, and activation then
        // reports identity_wait.
        for (String missing : new String[] {"", "null"}) {
            ShadowSystemProperties.override("persist.aauto.vehicle.id", missing);
            DeviceIdentity.Snapshot identity = DeviceIdentity.read(context);
            assertFalse(identity.complete);
            assertEquals("IDENTITY_SOURCES_NOT_READY", identity.error);
            assertEquals("identity_wait", DeviceActivationClient.read(context, identity).status);
        }
    }

    @Test
    public void changedSourcesAreAMismatch() {
        DeviceIdentity.read(context);
        ShadowSystemProperties.override("ro.boot.serialno", "SN-BOOT-2");
        DeviceIdentity.Snapshot identity = DeviceIdentity.read(context);
        assertTrue(identity.mismatch);
        assertEquals("identity_mismatch", DeviceActivationClient.read(context, identity).status);
        // A third read still reports mismatch, so reading again with the new serial does not clear
        // it.
        assertTrue(DeviceIdentity.read(context).mismatch);
    }
}
