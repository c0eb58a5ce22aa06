/*
 * Walks the app from its launcher intent. Each screen is built and set up by Robolectric, given
 * time to settle, and its visible texts are printed under its class name. Every activity that
 * screen starts is then built the same way.
 */
package club.seltavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): Robolectric hosts the app and opens the manifest's launcher activity,
 * MainActivity, with the stand-in server up, then follows the screens it opens and prints them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends Screens {

    @Test
    public void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        print(screen);
        // getNextStartedActivity removes each recorded start as it returns it, so the chain ends
        // once a screen starts nothing new.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                next = shadowOf(app).getNextStartedActivity()) {
            try {
                // The class is loaded from the intent's component, so whichever screen was started
                // is the one built; an unknown class name fails the test.
                screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            settle();
            print(screen);
        }
    }

    private void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + texts);
    }

    private void collect(View view, StringBuilder texts) {
        // A hidden or gone view drops its whole subtree, so texts under an invisible layout never
        // print.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, and each kept one goes on its own indented line after the
        // screen's name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
