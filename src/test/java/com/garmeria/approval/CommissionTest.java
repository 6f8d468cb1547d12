/*
 * Checks, under Robolectric and against the stub server, that with the comision setting at "is" a
 * looked-up case carries its commission code to the visit screen. It also checks that the visit
 * screen's menu then adds the commission document tab, and that a case with no commission code
 * still opens.
 */
package com.garmeria.approval;

import android.content.Intent;

import com.garmeria.archive.ArchiveActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommissionTest {

    /**
     * The commission code the stub gives for request 1001; request 1002 has none.
     */
    static final String COMMISSION_1001 = "413996f0-82bd-4543-8d5f-6ade6fb1c223";

    @Rule
    public Stub stub = new Stub();

    @Test
    public void commissionDocumentsComeWithTheCaseAndTheirMenuAddsTheirTabOnce() throws Exception {
        stub.setting("comision", "is");
        Intent visit = LookupTest.lookUp(stub.launch().get(), "1001");
        assertEquals(COMMISSION_1001, visit.getStringExtra("bizCodeCom"));

        main_visit screen = Robolectric.buildActivity(main_visit.class, visit).setup().get();
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.archiveCom));
        // The documents and map tabs already exist before the menu is used.
        assertEquals(2, LookupTest.tabs(screen).size());
        shadowOf(screen).clickMenuItem(R.id.archiveCom);
        // The second click must not add another tab: three tabs are expected below, not four.
        shadowOf(screen).clickMenuItem(R.id.archiveCom);
        List<Intent> tabs = LookupTest.tabs(screen);
        assertEquals(3, tabs.size());
        // The new third tab lists the commission's own images and code, not those of the case.
        assertEquals(Arrays.asList("C1001-1.jpg", "C1001-2.jpg"), tabs.get(2).getStringArrayListExtra(ArchiveActivity.ARG_IMAGE_NAMES));
        assertEquals(COMMISSION_1001, tabs.get(2).getStringExtra(ArchiveActivity.ARG_BIZ_CODE));
    }

    @Test
    public void caseWithoutCommissionCodeShowsItsToastAndStillOpens() throws Exception {
        stub.setting("comision", "is");
        Intent visit = LookupTest.lookUp(stub.launch().get(), "1002");
        // The toast about the commission code is shown, and the visit screen still opens with the
        // case's own code.
        assertEquals("کد درخواست کومیسیون معتبر نیست", ShadowToast.getTextOfLatestToast());
        assertEquals(LookupTest.CASE_1002, visit.getStringExtra("bizCode"));
        // The extra holds the text "null", not a null reference.
        assertEquals("null", visit.getStringExtra("bizCodeCom"));
    }
}
