/*
 * Checks how DeviceActivationClient.read turns the status stored in the ota_activation_v1
 * preferences into a state and message. The tests write that status directly instead of going
 * through a server call. They also show that a stored approval whose licence does not verify reads
 * as an error, while the stored status is left unchanged.
 */
package com.ex2.streaming.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationStatusTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestDevice.prepare();
        prefs = context.getSharedPreferences("ota_activation_v1", Context.MODE_PRIVATE);
    }

    private DeviceActivationClient.State readWithStatus(String status) {
        // commit writes synchronously, so the read on the next line sees the new status.
        prefs.edit().putString("status", status).commit();
        return DeviceActivationClient.read(context, DeviceIdentity.read(context));
    }

    @Test
    public void storedStatusGivesStateAndMessage() {
        // Each row gives the stored status, the expected state status and the expected message.
        // Both an empty status and an unknown one fall back to not_registered, and no row counts
        // as verified.
        String[][] cases = {
                {"pending", "pending", "ส่งคำขอแล้ว · รอผู้ดูแลอนุมัติ"},
                {"revoked", "revoked", "สิทธิ์เครื่องนี้ถูกระงับ"},
                {"recovery_pending", "recovery_pending", "ส่งคำขอกู้สิทธิ์แล้ว · รอผู้ดูแลอนุมัติ"},
                {"", "not_registered", "พร้อมลงทะเบียนออนไลน์"},
                {"something_else", "not_registered", "พร้อมลงทะเบียนออนไลน์"},
        };
        for (String[] c : cases) {
            DeviceActivationClient.State state = readWithStatus(c[0]);
            assertEquals(c[0], c[1], state.status);
            assertEquals(c[2], state.message);
            assertFalse(state.verified);
        }
    }

    @Test
    public void storedApprovalWithUnverifiedLicenseIsAnError() {
        // The payload and signature are present but cannot verify, so read reports error. It still
        // leaves the stored approved status in place.
        prefs.edit()
                .putString("license_payload_json", "{\"schema\":1}")
                .putString("license_signature_der_b64", "MEUCIQ==")
                .commit();
        DeviceActivationClient.State state = readWithStatus("approved");
        assertEquals("error", state.status);
        assertFalse(state.verified);
        assertEquals("approved", prefs.getString("status", ""));
    }
}
