/*
 * Drives the archive folder screen against the stub server. Given a domain and a code, it gets the
 * archive's file list and shows one folder per title plus one holding all files; a folder's click
 * opens the documents screen. caller builds the launching intent after a real HTTP sign-in,
 * because the stub serves the file list only with its session cookie. Other tests cover a failed
 * code lookup, missing extras, and leaving the screen while the lookup is still pending.
 */
package com.garmeria.archive;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.garmeria.approval.Stub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArchiveGroupTest {

    @Rule
    public Stub stub = new Stub();

    @Test
    public void foldersPerTitleWithCountsOpenTheirDocuments() throws Exception {
        ArchiveGroupActivity groups = Robolectric.buildActivity(ArchiveGroupActivity.class, caller("ApprovalCertificate", "2-13-45-12-3-0-0")).setup().get();
        GridView grid = groups.findViewById(R.id.grid1);
        // Three folders appear once the list arrives: one per title and the one with the total.
        Stub.waitFor(() -> grid.getChildCount() == 3);
        Set<String> labels = new HashSet<>();
        // map ends as the index of the folder titled "نقشه". Adapter items are bare titles while
        // labels add counts, and the test does not fix grid order, hence the search and the sets.
        int map = -1;
        for (int i = 0; i < 3; i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString());
            map = "نقشه".equals(grid.getAdapter().getItem(i)) ? i : map;
        }
        // The counts trace the stub's files for this code: two titled "نقشه" and one "پروانه", so
        // the third folder totals 2 + 1 = 3.
        assertEquals(new HashSet<>(Arrays.asList("نقشه (2)", "پروانه (1)", "همه اسناد (3)")), labels);

        grid.performItemClick(grid.getChildAt(map), map, map);
        Intent documents = shadowOf(groups).getNextStartedActivity();
        assertEquals(ArchiveActivity.class.getName(), documents.getComponent().getClassName());
        // Only the clicked folder's file names are passed, in the stub's file order.
        assertEquals(Arrays.asList("A1001-1.jpg", "A1001-2.jpg"), documents.getStringArrayListExtra(ArchiveActivity.ARG_IMAGE_NAMES));
        assertEquals("2-13-45-12-3-0-0", documents.getStringExtra(ArchiveActivity.ARG_BIZ_CODE));
        // The caller's print setting is passed on unchanged.
        assertEquals("1", documents.getStringExtra(ArchiveActivity.PRINT_CONFIG));
    }

    @Test
    public void buildingPoliceUsesTheCodeAsTheArchiveCode() throws Exception {
        // The test expects this domain's code to go to the archive service as the archive code.
        // The stub's files for it have one title, so two folders appear.
        ArchiveGroupActivity groups = Robolectric.buildActivity(ArchiveGroupActivity.class, caller("BuildingPolice", "0f5b41ec-4746-4308-ab8e-1845f025dcf3")).setup().get();
        GridView grid = groups.findViewById(R.id.grid1);
        Stub.waitFor(() -> grid.getChildCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("گزارش", "همه اسناد")), new HashSet<>(Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1))));
    }

    @Test
    public void failingCodeLookUpOrMissingExtrasShowAToastAndClose() throws Exception {
        // For a code in no case, the stub's GIS service answers 404, which the screen reports with
        // this toast before finishing.
        ArchiveGroupActivity unknown = Robolectric.buildActivity(ArchiveGroupActivity.class, caller("ApprovalCertificate", "9-9-9-9-9-9-9")).setup().get();
        Stub.waitFor(unknown::isFinishing);
        assertEquals("خطای دریافت کد آرشیو", ShadowToast.getTextOfLatestToast());

        ArchiveGroupActivity bare = Robolectric.buildActivity(ArchiveGroupActivity.class).setup().get();
        // With no extras at all, the screen finishes during setup itself, with nothing to wait
        // for.
        assertTrue(bare.isFinishing());
        assertEquals("Params Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheCodeIsFetchedClosesItsDialogAndGoesNoFurther() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are queued, not run, so the lookup is still pending when the screen is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ArchiveGroupActivity> controller = Robolectric.buildActivity(ArchiveGroupActivity.class, caller("ApprovalCertificate", "2-13-45-12-3-0-0")).setup();
        Dialog fetching = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // Destroying the screen dismisses its progress dialog.
        assertFalse(fetching.isShowing());
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Running the held lookup afterwards and draining the looper shows no further dialog.
        assertSame(fetching, ShadowDialog.getLatestDialog());
    }

    /** The extras a caller's screen gives, with the cookie of a sign-in to the stub server. */
    private static Intent caller(String domain, String code) throws Exception {
        // Signs in straight to the stub server, whose login accepts any non-empty user name,
        // password and credential.
        HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:18090/auth/json/Login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("{\"username\":\"a\",\"password\":\"b\",\"customCredential\":\"c\"}".getBytes("UTF-8"));
        // getHeaderField sends the request. For ".ASPXAUTH=token; Path=/", the first part is the
        // cookie pair the stub's signed-in routes check.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        return new Intent(RuntimeEnvironment.getApplication(), ArchiveGroupActivity.class)
                .putExtra(ArchiveGroupActivity.ARG_ARCHIVE_SERVICE, "http://localhost:18090/archive/json/getimages/")
                .putExtra(ArchiveGroupActivity.ARG_ARCHIVE_BIZ_CODE_SERVICE, "http://localhost:18090/gis/GetArchiveBizCode?pNosaziCode=")
                .putExtra(ArchiveGroupActivity.ARG_IMAGE_PROVIDER, "http://localhost:18090/images/GetImage")
                .putExtra(ArchiveGroupActivity.ARG_DOMAIN_NAME, domain)
                .putExtra(ArchiveGroupActivity.ARG_PROFILE_ID, "0")
                .putExtra(ArchiveGroupActivity.ARG_BIZ_CODE, code)
                .putExtra(ArchiveGroupActivity.ARG_COOKIE, cookie)
                .putExtra(ArchiveGroupActivity.ARG_PRINT_CONFIG, "1");
    }
}
