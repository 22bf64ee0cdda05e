package telteVo.STLView2;

import android.view.ScaleGestureDetector;

/**
 * Turns pinch gestures into camera zoom. A step that spreads the fingers by a factor f moves the
 * eye to 1/f of its distance: OpenGLRenderer.zoom moves it by relativePos/50 of the distance.
 */
public class GestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private final MySurfaceView view;

    public GestureListener(MySurfaceView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        view.Zoom(50f * (1f / detector.getScaleFactor() - 1f));
        return true;
    }
}
