/*
 * Base for activities that run full screen with no title or action bar. onCreate sets the window
 * up before calling the superclass, then hides the support action bar, sets the content view from
 * the subclass's getLayoutId and finally calls the subclass's onCreateContent with the saved
 * state. A few lifecycle callbacks only log a fixed message, and the home menu item is routed to
 * back navigation.
 */
package com.elsano.onmerise.posdaifjsdofsdf.edsufadf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.elsano.onmerise.posdaifjsdofsdf.edsufadf.ciosdaufasf.LayoutProvider;

public abstract class BaseActivity extends AppCompatActivity implements LayoutProvider {

    /**
     * The action bar is hidden before the layout is set, and onCreateContent runs last, so
     * subclasses find their views already inflated.
     */
    private void initialize(final Bundle saved) {
        this.hideActionBar();
        this.setupView(saved);
    }

    private void setupView(final Bundle saved) {
        this.setLayout();
        this.initContent(saved);
    }

    private void initContent(Bundle saved) {
        this.onCreateContent(saved);
    }

    private void setLayout() {
        this.setContentView(getLayoutId());
    }

    private int getFeatureFlag() {
        return Window.FEATURE_NO_TITLE;
    }

    private void requestFeature() {
        this.requestWindowFeature(this.getFeatureFlag());
    }

    private void applyWindowFlags() {
        this.applyFlags();
    }

    private void applyFlags() {
        // Passing the same value as flags and mask turns FLAG_FULLSCREEN on and leaves every other
        // window flag untouched.
        this.getWindow().setFlags(this.getFullscreenFlag(), this.getFullscreenFlag());
    }

    private int getFullscreenFlag() {
        return WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    private void configureWindow() {
        this.requestFeature();
        this.applyWindowFlags();
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Window features must be requested before any content is added to the window, so this
        // runs first, ahead of super.onCreate and setContentView.
        this.configureWindow();
        super.onCreate(saved);
        this.initialize(saved);

    }

    private void hideActionBar() {
        final ActionBar actionBar = this.getSupportActionBar();
        // A theme without an action bar gives null, and there is nothing to hide.
        if (actionBar != null) actionBar.hide();
    }

    /**
     * Subclass hook called once per onCreate, after setContentView, with the saved state bundle,
     * which is null on a fresh start.
     */
    protected abstract void onCreateContent(Bundle saved);

    private void logReenter() {
        Log.d(getLogTag(),
                getReenterMessage());
    }

    private String getReenterMessage() {
        return "onActivityReenter";
    }

    private String getLogTag() {
        return "dsfsadf";
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        logReenter();
    }

    private void logAttachFragment() {
        Log.d(getFragmentLogTag(),
                getAttachFragmentMessage());


    }

    // Attaching fragment
    private String getAttachFragmentMessage() {
        return "onAttachFragment";
    }

    private String getFragmentLogTag() {
        return "dsfsadf";
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        this.logAttachFragment();
    }

    private void logAttachedToWindow() {
        Log.d(getWindowLogTag(),
                getAttachedMessage());
    }

    private String getWindowLogTag() {
        return "dsfsadf";
    }

    private String getAttachedMessage() {
        return "onAttachedToWindow";
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.logAttachedToWindow();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();

        // The Up/home button acts like Back; returning true marks the item as consumed, while
        // other items get the default handling.
        if (itemId == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
