/*
 * Checks the update step of the app's start against the stub server's repository: an installed
 * version code of 0 leads to a download of the repository apk, and 1 does not. An install screen
 * is started only when the installed signature matches the downloaded archive's. installed sets
 * both package infos through Robolectric's package manager, and start then reruns onCreate with
 * AsyncTask work run inline.
 */
package com.garmeria.approval;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String REPOSITORY_APK = "stubs/data/repository/Approval-1.0.apk";

    @Rule
    public Stub stub = new Stub();

    private final ApprovalApp app = (ApprovalApp) RuntimeEnvironment.getApplication();
    private final File apk = new File(Environment.getExternalStorageDirectory(), "download/Approval-1.0.apk");

    @Test
    public void newerVersionIsDownloadedAndOfferedWhenItsSignatureMatches() throws Exception {
        installed(1, signatureOf(REPOSITORY_APK));
        start();
        // Version code 1 is not treated as older than the repository apk, so nothing was
        // downloaded.
        assertFalse(apk.exists());

        installed(0, signatureOf(REPOSITORY_APK));
        start();
        // The saved file must equal the repository file byte for byte, so a truncated or altered
        // download fails here.
        assertArrayEquals(Files.readAllBytes(Paths.get(REPOSITORY_APK)), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // NEW_TASK is needed because the install is started from the Application context, not from
        // an activity.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void apkSignedByAnotherKeyIsNotOffered() throws Exception {
        // A signature that differs from the repository apk's: the download still happens, but no
        // install screen is started.
        installed(0, new Signature("30820122"));
        start();
        assertTrue(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The installed app's version and signature. Robolectric's package manager cannot parse an
     * apk, so it is handed the downloaded archive's info: the package and the signature of the
     * repository's apk, read from its jar signature.
     */
    private void installed(int versionCode, Signature signature) throws Exception {
        // Edits in place the package info Robolectric holds for the app, so the app's later
        // package manager lookups see this version code and signature.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = versionCode;
        installed.signatures = new Signature[] {signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {signatureOf(REPOSITORY_APK)};
        // Registered under the download's path, so the app's archive-info lookup for that file
        // gets this info, carrying the repository signature.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }

    private static Signature signatureOf(String path) throws Exception {
        // Opened with verification on. An unsigned AndroidManifest.xml entry would leave
        // getCertificates null and fail at index 0.
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                while (in.read() != -1) {
                    // a jar entry's certificates are known once it is read to its end
                }
            }
            // The first signer's certificate in DER form, which is what Android's Signature wraps.
            return new Signature(manifest.getCertificates()[0].getEncoded());
        }
    }

    /** The app's start, with its update check and the download it starts run on this thread. */
    private void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric already ran onCreate once before the test. Calling it again reruns the
        // update check with the package info just set.
        app.onCreate();
    }
}
