/*
 * Feeds Main QR scan results and an NFC tag and checks which case opens. QR answers go through
 * scanAnswers, which makes the scanner intent resolvable, presses the QR button and returns a
 * SCAN_RESULT. The NFC test builds a Mifare Ultralight C Tag whose tag service returns fixed page
 * bytes, and delivers it through foreground dispatch.
 */
package com.garmeria.approval;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrNfcTest {

    @Rule
    public Stub stub = new Stub();

    @Test
    public void qrCodeWithAnElectronicNumberFillsItsFieldsAndOpensTheCase() throws Exception {
        // An ID parameter in electronic-number form opens the case through the five-part lookup.
        Main main = scanAnswers("https://example.test/verify?ID=" + LookupTest.CASE_1002);
        Intent visit = LookupTest.waitForVisit(main);
        assertEquals(LookupTest.CASE_1002, visit.getStringExtra("bizCode"));
        // The fields hold the parts of the id between its dashes; the first and fifth are checked
        // here.
        assertEquals("0f5b41ec", ((EditText) main.findViewById(R.id.edit_elec_mumber1)).getText().toString());
        assertEquals("1845f025dcf3", ((EditText) main.findViewById(R.id.edit_elec_mumber5)).getText().toString());
    }

    @Test
    public void qrCodeWithAnotherIdLooksTheRequestNumberUp() throws Exception {
        // An ID that is not in electronic-number form is looked up as a request number.
        Intent visit = LookupTest.waitForVisit(scanAnswers("ID=1001"));
        assertEquals(LookupTest.CASE_1001, visit.getStringExtra("bizCode"));
    }

    @Test
    public void qrAnswerWithoutIdShowsAToast() throws Exception {
        // An answer with no ID parameter shows its toast and starts nothing.
        Main main = scanAnswers("1001");
        assertEquals("بیز کد شناخته نشد", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutAScannerAppTheIntegratorOffersOne() throws Exception {
        // No scanner app is registered here, so pressing QR offers to install one.
        Main main = stub.launch().get();
        main.findViewById(R.id.image_button_qr).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("Install Barcode Scanner?", shadowOf(offer).getTitle());
    }

    @Test
    public void mifareUltralightCTagOpensItsCaseOnNfcTurnedOnLater() throws Exception {
        // NFC hardware and the NFC feature both exist, but NFC is off when Main starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(false);
        ActivityController<Main> controller = stub.launch();
        Main main = controller.get();
        shadowOf(adapter).setEnabled(true);
        // After NFC is turned on, a pause and resume must enable foreground dispatch for Main.
        controller.pause().resume();
        assertSame(main, shadowOf(adapter).getEnabledActivity());
        Intent dispatch = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
        assertEquals(Main.class.getName(), dispatch.getComponent().getClassName());
        // SINGLE_TOP lets the tag intent reach the running Main as a new intent instead of
        // starting a new instance.
        assertTrue((dispatch.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // The tag arrives inside the dispatch intent, together with the discovered-tag action.
        controller.newIntent(new Intent(dispatch).setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ultralightC(LookupTest.CASE_1001)));
        Intent visit = LookupTest.waitForVisit(main);
        // The bizCode arrives in upper case, as read from the tag.
        assertEquals(LookupTest.CASE_1001.toUpperCase(), visit.getStringExtra("bizCode"));
    }

    /** Launches Main with a scanner app installed, presses the QR button and gives its answer. */
    private Main scanAnswers(String contents) throws Exception {
        // Registers a resolver for the SCAN intent, so the integrator starts the scan instead of
        // offering an install.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        Main main = stub.launch().get();
        LinearLayout renewalCode = main.findViewById(R.id.nosaziCodeView);
        for (int i = 0; i < 7; i++) {
            ((EditText) renewalCode.getChildAt(i)).setText("2-13-45-12-3-0-0".split("-")[i]);
        }
        main.findViewById(R.id.image_button_qr).performClick();
        // The scan goes out as a request for a result, with the SCAN action.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scan also sits in the plain started-activity queue. Removing it here leaves that
        // queue for the visit intent that the tests read later.
        shadowOf(main).getNextStartedActivity();
        // Answers the scan as a scanner app would, with the text under SCAN_RESULT.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        return main;
    }

    /**
     * A stand-in for a Mifare Ultralight C tag whose pages 4 to 7 hold the id's bytes in the
     * order the app reads them; its tag service answers the page read.
     */
    private static Tag ultralightC(String id) throws Exception {
        // Hex byte i goes to pages[order[i]]. The first four bytes are reversed, bytes 4 and 5
        // swap, bytes 6 and 7 swap, and bytes 8 to 15 stay in place. For CASE_1001, pages 0 to 3
        // become 14 5c 42 96.
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        // The UUID round trip lower-cases the id; removing the dashes leaves 32 hex digits, one
        // pair per byte.
        String hex = UUID.fromString(id).toString().replace("-", "");
        byte[] pages = new byte[16];
        for (int i = 0; i < 16; i++) {
            pages[order[i]] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The proxy answers transceive with the page bytes, any boolean method with true and every
        // other method with null.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> method.getName().equals("transceive") ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, pages)
                        : method.getReturnType() == boolean.class ? (Object) true : null);
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        // NfcA and MifareUltralight read these extras when the tag is asked for them; IS_UL_C
        // marks the tag as Ultralight C.
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        Bundle ultralight = new Bundle();
        ultralight.putBoolean(MifareUltralight.EXTRA_IS_UL_C, true);
        // Gives the tag a 7-byte uid, the two technologies with their extras in the same order,
        // and the proxy as its tag service.
        Tag tag = new Tag(new byte[] {0x04, 1, 2, 3, 4, 5, 6}, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[] {nfcA, ultralight}, 1, 0, service);
        // Marks the tag as already connected through Mifare Ultralight, so transceive calls pass
        // the connection check.
        tag.setConnectedTechnology(TagTechnology.MIFARE_ULTRALIGHT);
        return tag;
    }
}
