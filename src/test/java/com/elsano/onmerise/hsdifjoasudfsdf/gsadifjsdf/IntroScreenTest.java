/*
 * Robolectric tests of IntroActivity. The first test starts the activity the way a home-screen
 * launch would, then checks three things: the pager shows four images in a fixed order, it uses
 * the b_2 transformer with reverse drawing order, and the activity goes on to start
 * WebViewActivity. The second test applies a no-action-bar theme before the activity is created
 * and checks that the layout still inflates under it.
 */
package com.elsano.onmerise.hsdifjoasudfsdf.gsadifjsdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.a.a.a.b_2;
import com.elsano.onmerise.R;
import com.elsano.onmerise.ui.web.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode gives the decoded bitmaps real pixels, so the getPixel comparisons below
 * compare actual image content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroScreenTest {

    @Test
    public void launcherShowsFourImagesInOrderThenStartsTheWebScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher entry, so
        // this line also depends on the manifest.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();

        ViewPager pager = intro.findViewById(R.id.sadufisd);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(4, adapter.getCount());
        int[] drawables = {R.drawable.sauihdfsdf_sadfsdf, R.drawable.sduaiyfsf_sadf, R.drawable.sadhbjfsd_sdfsa,
                R.drawable.suaidhfsdf};
        for (int position = 0; position < drawables.length; position++) {
            // instantiateItem returns the page as a ViewGroup; the image view is looked up inside
            // it by id.
            ImageView image = ((ViewGroup) adapter.instantiateItem(pager, position)).findViewById(R.id.sdiofuaf);
            // The ImageView holds its own drawable instance, so the check compares the top-left
            // pixel with a freshly loaded copy of the expected resource instead of comparing
            // objects.
            BitmapDrawable expected = (BitmapDrawable) context.getDrawable(drawables[position]);
            assertEquals(expected.getBitmap().getPixel(0, 0),
                    ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        }
        // ViewPager exposes no getters for its transformer or drawing order, so both are read from
        // private support-library fields by name.
        assertTrue(ReflectionHelpers.getField(pager, "mPageTransformer") instanceof b_2);
        assertEquals(2, (int) ReflectionHelpers.getField(pager, "mDrawingOrder")); // DRAW_ORDER_REVERSE

        // This reads the first intent the activity started, and it is null if none was started.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // assertEquals on the whole flag word means FLAG_ACTIVITY_CLEAR_TOP must be the only flag
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }

    @Test
    public void screensStartUnderAThemeWithoutAnActionBar() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class);
        // The theme is set before setup() so that it is already in force when onCreate inflates
        // the layout.
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        IntroActivity intro = controller.setup().get();
        assertNull(intro.getSupportActionBar());
        assertNotNull(intro.findViewById(R.id.sadufisd));
    }
}
