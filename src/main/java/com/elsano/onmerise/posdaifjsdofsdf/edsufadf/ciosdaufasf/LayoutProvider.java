/*
 * Declares one method returning an int layout id, which BaseActivity passes to setContentView.
 */
package com.elsano.onmerise.posdaifjsdofsdf.edsufadf.ciosdaufasf;

public interface LayoutProvider {

    int getLayoutId();
}
