/*
 * Drives DeviceActivationClient against the ActivationServerStandIn that TestDevice.prepare
 * starts, and that server never approves a device. activate and redeem pass an AtomicReference
 * setter as the callback, and TestDevice.await runs the main looper until a state arrives. The
 * tests check four things: registration happens once and later calls only poll; a missing vehicle
 * id stops activation before any request; a recovery code reaches the server and is kept; and
 * without a licence every feature check refuses.
 */
package com.ex2.streaming.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.ex2.streaming.stubs.ActivationServerStandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private Context context;
    private SharedPreferences prefs;
    private ActivationServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestDevice.prepare();
        prefs = context.getSharedPreferences("ota_activation_v1", Context.MODE_PRIVATE);
    }

    /**
     * The state is read back through await, which runs the main looper until the callback has set
     * the reference, rather than straight after activate returns.
     */
    private DeviceActivationClient.State activate() throws Exception {
        AtomicReference<DeviceActivationClient.State> state = new AtomicReference<>();
        DeviceActivationClient.activate(context, state::set);
        return TestDevice.await(state::get);
    }

    private DeviceActivationClient.State redeem(String code) throws Exception {
        AtomicReference<DeviceActivationClient.State> state = new AtomicReference<>();
        DeviceActivationClient.redeemRecoveryCode(context, code, state::set);
        return TestDevice.await(state::get);
    }

    private DeviceActivationClient.State read() {
        return DeviceActivationClient.read(context, DeviceIdentity.read(context));
    }

    @Test
    public void activationRegistersOnceThenPolls() throws Exception {
        // Counts registrations before the call, because the server is shared across tests and may
        // already hold some.
        int registered = server.registered();
        DeviceActivationClient.State first = activate();
        assertEquals(first.message, "pending", first.status);
        assertEquals(registered + 1, server.registered());
        String requestId = prefs.getString("request_id", "");
        assertFalse(requestId.isEmpty());
        assertEquals("pending", read().status);

        // A second activate keeps the stored request_id and adds no registration. The client polls
        // the existing request instead of registering again.
        assertEquals("pending", activate().status);
        assertEquals(registered + 1, server.registered());
        assertEquals(requestId, prefs.getString("request_id", ""));
    }

    @Test
    public void activationWaitsForTheIdentity() throws Exception {
        // An empty vehicle id makes the identity incomplete. activate must answer
        // IDENTITY_NOT_READY without the server counting a single call.
        ShadowSystemProperties.override("persist.aauto.vehicle.id", "");
        int calls = server.calls();
        DeviceActivationClient.State state = activate();
        assertEquals("error", state.status);
        assertTrue(state.message, state.message.contains("IDENTITY_NOT_READY"));
        assertEquals(calls, server.calls());
    }

    @Test
    public void recoveryCodeIsSubmittedAndKept() throws Exception {
        DeviceActivationClient.State state = redeem("RC-1234");
        assertEquals(state.message, "recovery_pending", state.status);
        // The server keeps the code against the request id the client saved, so this confirms the
        // code reached it unchanged.
        assertEquals("RC-1234", server.recoveryCode(prefs.getString("request_id", "")));
        assertEquals("recovery_pending", prefs.getString("status", ""));
        assertEquals("ส่งคำขอกู้สิทธิ์แล้ว · รอผู้ดูแลอนุมัติ", read().message);
        // Activating again while a recovery is pending keeps that status instead of falling back
        // to plain pending.
        assertEquals("recovery_pending", activate().status);
        assertEquals("recovery_pending", read().status);
    }

    @Test
    public void blankRecoveryCodeIsRefused() throws Exception {
        // A code that is blank after trimming comes back as an error state, and the stored status
        // stays pending.
        DeviceActivationClient.State state = redeem("  ");
        assertEquals("error", state.status);
        assertTrue(state.message, state.message.contains("RECOVERY_CODE_INVALID"));
        assertEquals("pending", prefs.getString("status", ""));
    }

    @Test
    public void withoutLicenseNoFeatureIsGranted() throws Exception {
        // A pending device has no verified licence. verifiedLicense throws DEVICE_NOT_APPROVED,
        // each feature check answers false (even for an empty feature name), and the tier stays
        // standard.
        assertEquals("pending", activate().status);
        try {
            DeviceActivationClient.verifiedLicense(context, DeviceIdentity.read(context));
            fail();
        } catch (SecurityException e) {
            assertEquals("DEVICE_NOT_APPROVED", e.getMessage());
        }
        assertFalse(DeviceActivationClient.hasFeature(context, "premium"));
        assertFalse(DeviceActivationClient.hasFeature(context, ""));
        assertFalse(DeviceActivationClient.hasActivatedAccess(context));
        assertFalse(DeviceActivationClient.hasFullAccess(context));
        assertFalse(DeviceActivationClient.isPremium(context));
        assertEquals("standard", DeviceActivationClient.packageTier(context));
        try {
            // An empty payload and signature are refused with their own code.
            DeviceActivationClient.verifyServerSignedJson("", "");
            fail();
        } catch (SecurityException e) {
            assertEquals("SIGNED_PAYLOAD_EMPTY", e.getMessage());
        }

        // Changing the boot serial makes the identity differ from the recorded one.
        // verifiedLicense then reports IDENTITY_NOT_VERIFIED rather than the approval error.
        ShadowSystemProperties.override("ro.boot.serialno", "SN-BOOT-2");
        try {
            DeviceActivationClient.verifiedLicense(context, DeviceIdentity.read(context));
            fail();
        } catch (SecurityException e) {
            assertEquals("IDENTITY_NOT_VERIFIED", e.getMessage());
        }
    }
}
