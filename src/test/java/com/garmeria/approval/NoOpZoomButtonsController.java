package com.garmeria.approval;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * osmdroid's MapView calls ZoomButtonsController, whose Robolectric shadow skips the constructor
 * and so throws; this shadow lets the map run.
 */
@Implements(ZoomButtonsController.class)
public class NoOpZoomButtonsController {
    @Implementation protected void __constructor__(View ownerView) {}
    @Implementation protected void setZoomInEnabled(boolean enabled) {}
    @Implementation protected void setZoomOutEnabled(boolean enabled) {}
    @Implementation protected void setVisible(boolean visible) {}
    @Implementation protected boolean isVisible() { return false; }
    @Implementation protected boolean onTouch(View v, MotionEvent event) { return false; }
    @Implementation protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {}
}
