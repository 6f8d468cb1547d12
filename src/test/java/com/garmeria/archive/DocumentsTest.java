/*
 * Exercises the documents screen, its full-size image screen and printing against the stub
 * server's image provider. A grid fragment shows thumbnails, and a click swaps in a pager fragment
 * at that position. A long press on a page opens MagnifyActivity with an image url, whose print
 * item saves a JPEG under external storage and opens it in a viewer. The other tests cover a page
 * that fails after the pager is left, and print before any image has loaded.
 */
package com.garmeria.archive;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.garmeria.approval.Stub;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Rule
    public Stub stub = new Stub();

    @Test
    public void gridPagerMagnifyAndPrint() throws Exception {
        Intent documents = new Intent().putStringArrayListExtra(ArchiveActivity.ARG_IMAGE_NAMES, new ArrayList<>(Arrays.asList("A1001-1.jpg", "A1001-2.jpg", "A1001-3.jpg")))
                .putExtra(ArchiveActivity.ARG_IMAGE_PROVIDER, "http://localhost:18090/images/GetImage")
                .putExtra(ArchiveActivity.ARG_DOMAIN_NAME, "ApprovalCertificate")
                .putExtra(ArchiveActivity.ARG_BIZ_CODE, "96425c14-59fa-4434-acc2-26d67fbe1c94");
        // setClass changes documents in place, so reusing it below to rebuild the screen still
        // names ArchiveActivity.
        ActivityController<ArchiveActivity> controller = Robolectric.buildActivity(ArchiveActivity.class, documents.setClass(RuntimeEnvironment.getApplication(), ArchiveActivity.class)).setup();
        ArchiveActivity archive = controller.get();
        GridView grid = (GridView) archive.getFragmentManager().findFragmentByTag("grid_tag").getView();
        // The adapter size comes at once from the names in the extras. The views and bitmaps
        // arrive later, hence the wait.
        assertEquals(3, grid.getAdapter().getCount());
        Stub.waitFor(() -> grid.getChildCount() == 3 && loaded((ImageView) grid.getChildAt(2).findViewById(R.id.image)));
        // 120 is the stub server's small width, so the grid asked for a thumbnail, not ZoomLevel
        // -1.
        assertEquals(120, ((BitmapDrawable) ((ImageView) grid.getChildAt(2).findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // Fragment transactions are committed asynchronously, so this runs the swap to the pager
        // now.
        archive.getFragmentManager().executePendingTransactions();
        Fragment pager = archive.getFragmentManager().findFragmentByTag("pager_tag");
        ViewPager pages = (ViewPager) pager.getView();
        // The pager opens at the clicked position, the third document.
        assertEquals(2, pages.getCurrentItem());
        // the page of the current item is made first, and each page is added in front
        Stub.waitFor(() -> pages.getChildCount() == 2 && loaded((ImageView) pages.getChildAt(1).findViewById(R.id.image)));
        longPress(pages.getChildAt(1).findViewById(R.id.image));
        Intent magnify = shadowOf(archive).getNextStartedActivity();
        // a screen made again from its saved state (turned) keeps the pager that was open
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        ArchiveActivity turned = Robolectric.buildActivity(ArchiveActivity.class, documents).setup(state).get();
        assertEquals("pager_tag", turned.getFragmentManager().findFragmentById(R.id.container).getTag());
        assertEquals(MagnifyActivity.class.getName(), magnify.getComponent().getClassName());
        // The url names the long-pressed file, the third in the list, at zoom level 3.
        assertTrue(magnify.getStringExtra("url").contains("FName=A1001-3.jpg&ZoomLevel=3&"));

        MagnifyActivity full = Robolectric.buildActivity(MagnifyActivity.class, magnify).setup().get();
        ImageView photo = full.findViewById(R.id.photo_v_magnify);
        Stub.waitFor(() -> loaded(photo));
        // The stub server gives a 640-wide image only for ZoomLevel -1, so this screen fetched the
        // full-size image rather than the url's zoom 3.
        assertEquals(640, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        shadowOf(full).clickMenuItem(R.id.print);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "SafaArchive").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // Java bytes are signed, so each is masked with 0xFF before joining: FF D8 gives (0xFF <<
        // 8) | 0xD8 = 0xFFD8, the JPEG start-of-image marker. The stub served a PNG, so printing
        // re-encoded it.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        Intent viewer = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // This is a content URI under the app's provider authority, not a file URI, and it carries
        // a read grant so the viewer can open it.
        assertEquals(Uri.parse("content://com.garmeria.approval.provider/SafaArchive/" + saved[0].getName()), viewer.getData());
        assertEquals("image/*", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pageThatFailsAfterItsScreenIsLeftShowsNothing() throws Exception {
        // With the server stopped, every image request fails to connect.
        stub.server.stop();
        Intent documents = new Intent(RuntimeEnvironment.getApplication(), ArchiveActivity.class)
                .putStringArrayListExtra(ArchiveActivity.ARG_IMAGE_NAMES, new ArrayList<>(Arrays.asList("A1001-1.jpg")))
                .putExtra(ArchiveActivity.ARG_IMAGE_PROVIDER, "http://localhost:18090/images/GetImage");
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, documents).setup().get();
        GridView grid = (GridView) archive.getFragmentManager().findFragmentByTag("grid_tag").getView();
        // The thumbnail's progress view going away marks the end of its failed load.
        Stub.waitFor(() -> grid.getChildCount() == 1 && grid.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.GONE);
        // Pausing the image loader holds new load tasks, so the page's load is still waiting when
        // the pager is left.
        ImageLoader.getInstance().pause();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        archive.getFragmentManager().executePendingTransactions();
        ViewPager pages = (ViewPager) archive.getFragmentManager().findFragmentByTag("pager_tag").getView();
        Stub.waitFor(() -> pages.getChildCount() == 1);
        View loading = pages.getChildAt(0).findViewById(R.id.loading);
        // Leaves the pager while its load is held.
        archive.getFragmentManager().popBackStackImmediate();
        int toasts = ShadowToast.shownToastCount();
        // Resuming lets the held load fail after its fragment has gone. The spinner is then
        // hidden, but no toast is added.
        ImageLoader.getInstance().resume();
        Stub.waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void printBeforeTheImageHasLoadedShowsItsToast() throws Exception {
        stub.server.stop();
        // With the server stopped, no image ever arrives for this url.
        Intent magnify = new Intent(RuntimeEnvironment.getApplication(), MagnifyActivity.class)
                .putExtra("url", "http://localhost:18090/images/GetImage?FName=A1001-1.jpg&ZoomLevel=3&BizCode=x&DomainName=ApprovalCertificate&R=");
        MagnifyActivity full = Robolectric.buildActivity(MagnifyActivity.class, magnify).setup().get();
        shadowOf(full).clickMenuItem(R.id.print);
        // Print with no loaded image gives this toast.
        assertEquals("Image Error", ShadowToast.getTextOfLatestToast());
    }

    /** PhotoView takes a long press from its gesture detector, so the touch itself is given. */
    private static void longPress(View view) {
        // Both events share one down time, so they form a single gesture. A second of main-looper
        // time between them lets the long-press timeout fire.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static boolean loaded(ImageView image) {
        // Counts an image as loaded once it shows a bitmap that is not 48 wide. The stub server's
        // images are 120 or 640 wide, so either one counts.
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 48;
    }
}
