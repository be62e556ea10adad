/*
 * Exercises the forced upgrade path. The server's minimum version is set to 2.00 before the device
 * starts, so launch shows the version-too-low dialog and isThreadRunning stays 0. upgrade()
 * confirms that dialog, waits for the download dialog to close and compares the downloaded file
 * with the server's update file byte for byte. downloadedPackage sets the signature the shadow
 * package manager reports for that file. An install intent is expected when that signature matches
 * the installed app's and not when it differs, and a failed download ends with a toast.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.ralvitec.common.UpdateManager;
import com.ralvitec.packet.NetInterface;

import mainserver.MainServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Both downloadedPackage and upgrade use this path, so the signature set for it applies to the
     * file the download writes.
     */
    static final File APK = new File(AppHost.CARD, "学校.apk");

    @BeforeClass
    public static void newDevice() throws Exception {
        MainServer.minVersion = "2.00";
        AppHost.newDevice(null, null);
    }

    // The package that the device reads from the downloaded file.
    static void downloadedPackage(String signature) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(pm).setPackageArchiveInfo(APK.getPath(), info);
    }

    static void upgrade() throws Exception {
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("对不起，您的版本过低，请升级!", shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the next latest dialog is
        // the download dialog and not the notice.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        // The download dialog closing marks the end of the download, so the file comparison runs
        // only after it.
        AppHost.waitUntil("the download", () -> !download.isShowing(), 20000);
        assertArrayEquals(Files.readAllBytes(new File(MainServer.updateFile).toPath()), Files.readAllBytes(APK.toPath()));
    }

    @Test
    public void oldVersionDownloadsAndInstallsOnlyThisAppSignedLikeIt() throws Exception {
        HomePageActivity home = AppHost.launch();
        AppHost.waitUntil("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals(0, NetInterface.isThreadRunning);

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo own = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Giving the installed app the signature 0a0b0c lets the first download match it.
        own.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(pm).installPackage(own);
        downloadedPackage("0a0b0c");
        upgrade();
        // With matching signatures the app starts an ACTION_VIEW intent on the file as a package
        // archive.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + APK.getPath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        downloadedPackage("0d0e0f");
        new UpdateManager(home).checkUpdate();
        upgrade();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a download that fails closes its dialog and says so
        MainServer.updateFile = "missing.apk";
        new UpdateManager(home).checkUpdate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.waitUntil("the failed download", () -> !download.isShowing(), 20000);
        assertEquals("对不起，升级包下载失败，请稍候再试！", ShadowToast.getTextOfLatestToast());
    }
}
