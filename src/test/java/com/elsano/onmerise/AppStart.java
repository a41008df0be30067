/*
 * Besides what the class comment says, it first lists the alarms that the Application set during
 * its creation. The walk shares state only through the variable intent. Each pass resolves it,
 * builds, draws and saves that activity, and then replaces it with the first intent the activity
 * started.
 */
package com.elsano.onmerise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * The start: runs the app in its host, Robolectric, as Android would. Robolectric creates the
 * manifest's Application; this starts the launcher activity that the package manager names, then
 * each activity of the app that the running screen starts, printing each screen and saving it as a
 * PNG under target/. It asserts nothing, and the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // No activity exists yet, so these alarms come only from Application creation. Each
        // alarm's saved intent is assumed to name an explicit component.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("Alarm: type " + alarm.getType() + " (RTC_WAKEUP is " + AlarmManager.RTC_WAKEUP
                    + "), first at " + new Date(alarm.getTriggerAtMs()) + ", every " + alarm.getIntervalMs()
                    + " ms, to " + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo target;
        // The condition resolves the intent on each pass. A null intent (nothing was started) or a
        // null ResolveInfo (no matching activity) ends the walk.
        while (intent != null && (target = app.getPackageManager().resolveActivity(intent, 0)) != null) {
            // asSubclass throws ClassCastException if the resolved class is not an Activity.
            Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the window has a
            // laid-out size before it is drawn.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen: " + type.getName() + " (intent flags 0x" + Integer.toHexString(intent.getFlags()) + ")");

            View decor = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has zero width or height, and that would end
            // the whole walk.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The directory target must already exist, or FileOutputStream throws
            // FileNotFoundException. The file is named by simple class name, so a screen shown
            // twice overwrites its PNG.
            File png = new File("target", type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

            // The lookup runs on every screen, and only screens that hold this view report the URL
            // and extra headers that the shadow last recorded.
            WebView webView = activity.findViewById(R.id.siajdf_sdaf);
            if (webView != null) {
                ShadowWebView web = shadowOf(webView);
                System.out.println("  web view loads " + web.getLastLoadedUrl()
                        + " with headers " + web.getLastAdditionalHttpHeaders());
            }
            // This returns and removes the first intent the activity started, so any later intents
            // from that screen are never followed.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Reaching here with a non-null intent means it resolved to no activity.
        if (intent != null) {
            System.out.println("Started outside the app, not followed: " + intent);
        }
    }
}
