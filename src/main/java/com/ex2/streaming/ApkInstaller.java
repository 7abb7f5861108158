/*
 * Hands verified APK files to Android's PackageInstaller. installFiles writes them into one session
 * and commits it; the session's status comes back through a broadcast to this app, and a status
 * that asks for the user's action opens the system's confirmation screen. tryVerifiedOtaInstall is
 * the vehicle's installer: on the head unit the app is privileged and holds INSTALL_PACKAGES, so the
 * same session is committed with no user action; without that permission it opens no session and
 * returns false.
 */
package com.ex2.streaming;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

public final class ApkInstaller {
    /** Whether Android lets this app ask for package installs. */
    public static boolean allowInstall(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Writes every file into one session for packageName and commits it; returns once the
     * session is committed, before the install itself has finished.
     */
    public static void installFiles(Context context, String packageName, long versionCode,
                                    List<File> files) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            for (File file : files) {
                try (InputStream input = new FileInputStream(file);
                     OutputStream output = session.openWrite(file.getName(), 0, file.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
                    session.fsync(output);
                }
            }
            // The status arrives as a broadcast to this app only; the receiver stays until the
            // session ends, since a user-action status is followed by the final one.
            String action = context.getPackageName() + ".INSTALL_STATUS." + sessionId;
            context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_FAILURE);
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            receiverContext.startActivity(
                                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } else {
                        receiverContext.getApplicationContext().unregisterReceiver(this);
                    }
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            PendingIntent status = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(action).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(status.getIntentSender());
        }
    }

    /**
     * The vehicle's installer: commits the session without user action when this app holds
     * INSTALL_PACKAGES, reporting each step to the listener; returns false otherwise.
     */
    public static boolean tryVerifiedOtaInstall(Context context, String packageName,
                                                long versionCode, List<File> files,
                                                Consumer<String> listener) throws IOException {
        if (context.checkSelfPermission(Manifest.permission.INSTALL_PACKAGES)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        listener.accept("ตัวติดตั้งของรถ: กำลังเขียนไฟล์ลง session");
        installFiles(context, packageName, versionCode, files);
        listener.accept("ตัวติดตั้งของรถ: ส่ง session ให้ระบบติดตั้งแล้ว");
        return true;
    }

    private ApkInstaller() {}
}
