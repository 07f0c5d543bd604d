/*
 * Starts the app's startup activity under Robolectric by running a single JUnit test from main,
 * then prints the visible texts of its window and of any showing dialog, and the class of an
 * activity it started. The printed screen is the product. A failure is printed with its trace and
 * turns into exit code 1.
 */
package com.galrero.pbmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrero.pbmobile.startup.PbStartupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches PbStartupActivity (and so PbApplication) under Robolectric, the host of
 * this app, and prints what the screen shows: the texts of the activity's views and of any showing
 * dialog. Run with `mvn -q test-compile exec:java`.
 */
public class AppStart {

    public static void main(String[] args) {
        // Same setting as the test runs (surefire's argLine).
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore runs the nested class with its Robolectric runner, so the activity gets an
        // Android environment without a device.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("START FAILED: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves non-daemon threads behind; the JVM ends only through System.exit.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() {
            // setup takes the activity through create, start, post-create, resume and visible
            // before it is returned.
            Activity activity = Robolectric.buildActivity(PbStartupActivity.class).setup().get();
            // Runs the tasks posted to the main looper during startup, so the views and dialogs
            // they create are on screen before anything is printed.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("==== Screen: " + activity.getClass().getSimpleName() + " ====");
            printTexts(activity.getWindow().getDecorView(), "  ");

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("==== Dialog ====");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
            // Only one started activity is reported, the first that getNextStartedActivity yields.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("==== Opened: " + next.getComponent().getShortClassName() + " ====");
            }
            System.out.println("==== End ====");
        }

        private static void printTexts(View view, String indent) {
            // An invisible view hides its whole subtree, so nothing under it is printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Buttons and edit fields are TextView subclasses, so their texts print here too. A
            // click listener marks the line as a button, and inner line breaks keep the indent.
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    String kind = view.hasOnClickListeners() ? "[button] " : "";
                    System.out.println(indent + kind + text.toString().replace("\n", "\n" + indent));
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i), indent);
                }
            }
        }
    }
}
