/*
 * Starts the app as a launcher would, with Robolectric as its host: asks for the package's launch
 * intent, builds and shows that activity, and prints the component and the page its WebView opened.
 * Run with `mvn -q test -Dtest=Start`.
 */
package app.mandi.estudo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Builds, starts and resumes the activity that the package's launch intent names. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> a = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(a, i).setup();
    }

    @Test
    public void start() throws Exception {
        MainActivity a = (MainActivity) launch().get();
        System.out.println("started " + a.getComponentName().flattenToShortString());
        System.out.println("showing " + Shadows.shadowOf(a.web).getLastLoadedUrl());
    }
}
