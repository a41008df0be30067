package com.a.a.a;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Stand-in for the page transformer b_2 of an outside library whose names were scrambled and which
 * can't be had. A page fades and shrinks as it moves away from the centre: at position 0 it is
 * whole, at -1 or 1 (a full page off) it is transparent and at 80 % of its size.
 */
public class b_2 implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.8f;

    @Override
    public void transformPage(View page, float position) {
        final float distance = Math.min(Math.abs(position), 1f);
        final float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setAlpha(1f - distance);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
