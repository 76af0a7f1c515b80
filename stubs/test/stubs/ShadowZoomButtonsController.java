/*
 * Stand-in for Robolectric's own ZoomButtonsController shadow, which skips the real constructor, so
 * osmdroid's MapView.setBuiltInZoomControls(true) met a null ZoomControls. Here the zoom buttons
 * are not shown at all: the three calls MapView makes do nothing. Registered in
 * robolectric.properties.
 */
package stubs;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
