/*
 * The start: shows the activation status, the device code and the package tier, and offers the
 * jobs as buttons: online activation, a recovery code, the update catalog (one button per entry,
 * which downloads and installs it), and a heartbeat. Leftover downloads are cleaned up on create.
 */
package com.ex2.streaming.media;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {
    private TextView status;
    private String statusHead = "";
    private LinearLayout catalog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OtaClient.cleanupDownloads(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        EditText recoveryCode = new EditText(this);
        recoveryCode.setHint("รหัสกู้สิทธิ์");
        catalog = new LinearLayout(this);
        catalog.setOrientation(LinearLayout.VERTICAL);
        root.addView(status);
        root.addView(button("เปิดใช้งานออนไลน์",
                v -> DeviceActivationClient.activate(this, state -> show(state.message))));
        root.addView(recoveryCode);
        root.addView(button("ใช้รหัสกู้สิทธิ์", v -> DeviceActivationClient.redeemRecoveryCode(
                this, recoveryCode.getText().toString(), state -> show(state.message))));
        root.addView(button("ตรวจสอบอัปเดต", v -> OtaClient.loadCatalog(this, this::showCatalog)));
        root.addView(catalog);
        root.addView(button("ส่งสัญญาณชีพ", v -> OtaClient.sendHeartbeat(
                this, (ok, message, lastSeenAt) -> show(message))));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        show("");
    }

    /** A button that shows the working text, then starts its job. */
    private Button button(String label, View.OnClickListener job) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> {
            show("กำลังดำเนินการ…");
            job.onClick(v);
        });
        return button;
    }

    private void showCatalog(OtaClient.Result result) {
        catalog.removeAllViews();
        show(result.message);
        if (!result.ok) return;
        for (OtaClient.Entry entry : result.catalog.entries) {
            catalog.addView(button(entry.name + " " + entry.versionName,
                    v -> OtaClient.downloadAndInstall(this, entry,
                            (message, done, total, indeterminate) -> showUnderStatus(indeterminate
                                    ? message : message + " " + done + "/" + total),
                            answer -> show(answer.message))));
        }
    }

    /** The status text: activation state, device code and tier, then the latest answer. */
    private void show(String answer) {
        DeviceIdentity.Snapshot identity = DeviceIdentity.read(this);
        statusHead = DeviceActivationClient.read(this, identity).message
                + "\nรหัสเครื่อง: " + identity.deviceCode
                + "\nแพ็กเกจ: " + DeviceActivationClient.packageTier(this);
        showUnderStatus(answer);
    }

    /**
     * Replaces only the answer under the last status read; download progress comes every 256 KiB,
     * too often to sign with the device key and verify the licence each time.
     */
    private void showUnderStatus(String answer) {
        status.setText(statusHead + (answer.isEmpty() ? "" : "\n" + answer));
    }
}
