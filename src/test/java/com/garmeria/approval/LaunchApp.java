/*
 * Prints what happened during start-up instead of asserting anything: the stub's port, the
 * application and welcome dialog classes, the view tree of the first screen, whether Main kept a
 * cookie, and the permissions it requested.
 */
package com.garmeria.approval;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The start command (README.md): the stub server, then the launcher activity Main under
 * Robolectric, the app's host here. Prints the first screen and the sign-in's outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Rule
    public Stub stub = new Stub();

    @Test
    public void start() throws Exception {
        System.out.println("Stub server on http://localhost:" + stub.server.port());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Dialog welcome = ShadowDialog.getLatestDialog();
        System.out.println("Welcome dialog: " + welcome.getClass().getName());
        // Waits until the welcome dialog has closed, so the printed screen and cookie reflect the
        // state after it.
        Stub.waitFor(() -> !welcome.isShowing());
        System.out.println("First screen (" + main.getClass().getName() + "):");
        print(main.findViewById(android.R.id.content), "  ");
        // authCookie is private to Main, so reflection reads it; a null value is reported as a
        // failed sign-in.
        Field cookie = Main.class.getDeclaredField("authCookie");
        cookie.setAccessible(true);
        Object kept = cookie.get(main);
        // The count covers every toast shown so far, reported as error toasts.
        System.out.println(kept != null ? "Sign-in succeeded; cookie kept: " + kept : "Sign-in failed (" + ShadowToast.shownToastCount() + " error toast)");
        // Lists the permissions in the last request Main made, joined with commas.
        System.out.println("Permission asked: " + String.join(",", org.robolectric.Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    /**
     * Prints one line per view, depth first, indented two spaces per level: the simple class name,
     * then #id when set, then the text and any hint for TextViews, e.g. EditText
     * #edit_text_request_id "".
     */
    private static void print(View view, String indent) {
        // Views without an id print no #id part, so no resource lookup is made for NO_ID.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = " \"" + textView.getText() + "\"" + (textView.getHint() == null ? "" : " hint \"" + textView.getHint() + "\"");
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
