/*
 * Drives Main's lookup, by request number and by five-part electronic number, against the stub
 * server. It checks the intent that opens the visit screen and the tabs that screen builds.
 * CommissionTest and QrNfcTest reuse the static helpers: lookUp types a number and presses send,
 * waitForVisit polls until Main starts an activity, and tabs reads each tab's content intent.
 */
package com.garmeria.approval;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.garmeria.archive.ArchiveActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    /**
     * The bizCode values the stub gives for requests 1001 and 1002.
     */
    static final String CASE_1001 = "96425c14-59fa-4434-acc2-26d67fbe1c94";
    static final String CASE_1002 = "0f5b41ec-4746-4308-ab8e-1845f025dcf3";

    @Rule
    public Stub stub = new Stub();

    @Test
    public void requestNumberOpensTheVisitScreenWithDocumentsAndMap() throws Exception {
        Main main = stub.launch().get();
        Intent visit = lookUp(main, "1001");
        assertEquals(main_visit.class.getName(), visit.getComponent().getClassName());

        main_visit screen = Robolectric.buildActivity(main_visit.class, visit).setup().get();
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // Without the comision setting, the visit screen adds no menu items.
        assertEquals(0, menu.size());
        List<Intent> tabs = tabs(screen);
        // Tab 0 is the document archive and tab 1 is the map.
        assertEquals(2, tabs.size());
        Intent documents = tabs.get(0);
        assertEquals(ArchiveActivity.class.getName(), documents.getComponent().getClassName());
        assertEquals(Arrays.asList("A1001-1.jpg", "A1001-2.jpg", "A1001-3.jpg"), documents.getStringArrayListExtra(ArchiveActivity.ARG_IMAGE_NAMES));
        // The image service address points at the stub on port 18090.
        assertEquals("http://localhost:18090/images/GetImage", documents.getStringExtra(ArchiveActivity.ARG_IMAGE_PROVIDER));
        assertEquals(CASE_1001, documents.getStringExtra(ArchiveActivity.ARG_BIZ_CODE));
        Intent map = tabs.get(1);
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        // The map tab gets the district as DISTRICT1, which is 2 for request 1001.
        assertEquals("2", map.getStringExtra("DISTRICT1"));
        assertEquals(CASE_1001, map.getStringExtra("bizCode"));
    }

    @Test
    public void electronicNumberOpensTheVisitScreenThroughProcessInfo() throws Exception {
        Main main = stub.launch().get();
        // The five dash-separated parts of the code fill the five electronic-number fields in
        // order; for CASE_1002 the first part is "0f5b41ec".
        String[] parts = CASE_1002.split("-");
        int[] fields = {R.id.edit_elec_mumber1, R.id.edit_elec_mumber2, R.id.edit_elec_mumber3, R.id.edit_elec_mumber4, R.id.edit_elec_mumber5};
        for (int i = 0; i < 5; i++) {
            ((EditText) main.findViewById(fields[i])).setText(parts[i]);
        }
        main.findViewById(R.id.button_send_elec_code).performClick();
        Intent visit = waitForVisit(main);
        assertEquals(CASE_1002, visit.getStringExtra("bizCode"));
        assertEquals("5", visit.getStringExtra("district"));
        // The result extra carries the stub's document list as JSON text, with NidFile and Title
        // in each entry.
        assertEquals("[{\"NidFile\":\"A1002-1.jpg\",\"Title\":\"پروانه\"},{\"NidFile\":\"A1002-2.jpg\",\"Title\":\"گواهی\"}]", visit.getStringExtra("result"));
    }

    @Test
    public void unknownNumberOrDistrictZeroShowsAToastAndOpensNothing() throws Exception {
        Main main = stub.launch().get();
        // 9999 is unknown to the stub and 1003 has district 0. Both must end in a toast with no
        // activity started.
        for (String request : new String[] {"9999", "1003"}) {
            // The count is read before each click, so the wait below needs a new toast from this
            // request.
            int toasts = ShadowToast.shownToastCount();
            ((EditText) main.findViewById(R.id.edit_text_request_id)).setText(request);
            main.findViewById(R.id.button_send).performClick();
            Stub.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void caseWithoutFilesOrWithAnUnreadableListShowsItsToast() throws Exception {
        Intent visit = lookUp(stub.launch().get(), "1004");
        // Covers the stub's own result for 1004 and the text "null", which does not parse as a
        // list. Both must give the same toast.
        for (String result : new String[] {visit.getStringExtra("result"), "null"}) {
            // Clearing the toasts first makes the latest toast belong to this run.
            ShadowToast.reset();
            Robolectric.buildActivity(main_visit.class, new Intent(visit).putExtra("result", result)).setup();
            assertEquals("سندی برای این پرونده یافت نشد", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void districtListsReachTheLastDistrict() throws Exception {
        // Each entry has the form name#district#url, with entries separated by spaces. The
        // district 2 entry comes last, after one for district 1.
        stub.setting("config.archive.service", "a#1#http://localhost:1/archive b#2#http://localhost:18090/archive");
        stub.setting("config.srvsc_json.service", "a#1#http://localhost:1/gis b#2#http://localhost:18090/gis");
        Intent visit = lookUp(stub.launch().get(), "1001");
        Intent documents = tabs(Robolectric.buildActivity(main_visit.class, visit).setup().get()).get(0);
        // The document tab's service address comes from the district 2 entry, with the
        // GetArchiveBizCode path and an empty pNosaziCode parameter.
        assertEquals("http://localhost:18090/gis/GetArchiveBizCode?pNosaziCode=", documents.getStringExtra(ArchiveActivity.ARG_SC_JSON));
    }

    /** The content of each tab, in order (Robolectric's TabHost keeps the tabs' specs). */
    static List<Intent> tabs(main_visit screen) {
        List<Intent> intents = new ArrayList<>();
        // tabSpecs is a private field of Robolectric's TabHost shadow, so reflection reads it.
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(screen.getTabHost()), "tabSpecs");
        for (TabHost.TabSpec spec : specs) {
            intents.add(shadowOf(spec).getContentAsIntent());
        }
        return intents;
    }

    /**
     * Fills the request-number field and presses send, then returns the intent Main starts.
     */
    static Intent lookUp(Main main, String request) throws Exception {
        ((EditText) main.findViewById(R.id.edit_text_request_id)).setText(request);
        main.findViewById(R.id.button_send).performClick();
        return waitForVisit(main);
    }

    static Intent waitForVisit(Main main) throws Exception {
        // peek leaves the intent queued while polling; get then removes and returns it, so a later
        // call sees the next one.
        Stub.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }
}
