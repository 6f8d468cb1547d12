/*
 * Launches the main screen against the stub server and checks what sign-in sent and kept, and the
 * permission requests that follow. The Stub rule starts the server before each test. The first
 * test decrypts the recorded login body's fields with decrypt. The second test stops the server
 * first, so sign-in fails.
 */
package com.garmeria.approval;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.util.Base64;

import org.apache.http.cookie.Cookie;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dmax.dialog.SpotsDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public Stub stub = new Stub();

    @Test
    public void launchSignsInWithEncryptedCredentialsThenAsksForLocationAndStorage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApprovalApp);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome instanceof SpotsDialog);
        // Sign-in runs off the main thread, so waitFor runs the main looper until the welcome
        // dialog is hidden, which is the same end-of-sign-in condition Stub.launch uses.
        Stub.waitFor(() -> !welcome.isShowing());

        assertEquals(1, stub.server.logins.size());
        String login = stub.server.logins.get(0);
        String credential = field(login, "customCredential");
        // The credential's first comma-separated part seeds the IV. For a credential "u1,Mobile…",
        // uid is "u1", and both fields below decrypt with it.
        String uid = credential.split(",")[0];
        assertTrue(credential.startsWith(uid + ",Mobile"));
        assertEquals("approval", decrypt(field(login, "username"), "YOUR_ENCRYPTION_KEY", uid));
        // The password is encrypted under a key equal to its own plain text, and the username
        // under the fixed key string above.
        assertEquals("approval", decrypt(field(login, "password"), "approval", uid));
        assertEquals(0, ShadowToast.shownToastCount());
        // Main keeps the session cookie in a private field, read here by reflection. Its name is
        // the one the stub server's login sets.
        Cookie kept = ReflectionHelpers.getField(main, "authCookie");
        assertEquals(".ASPXAUTH", kept.getName());

        ShadowActivity.PermissionsRequest location = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, location.requestedPermissions);
        // Granting location is what moves Main on to ask for storage.
        main.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void noSignInServiceShowsTheErrorToastAndGoesOn() throws Exception {
        // With the server stopped before launch, sign-in cannot connect. The test still expects
        // one toast, a hidden dialog and the location request.
        stub.server.stop();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Stub.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    private static String field(String json, String key) throws Exception {
        return new org.json.JSONObject(json).getString(key);
    }

    private static String decrypt(String text, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the SHA-256 digest of the key string (32 bytes, an AES-256 key) and the IV is
        // the MD5 digest of iv (16 bytes, one AES block), so strings of any length fit either.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv.getBytes("UTF-8"))));
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
    }
}
