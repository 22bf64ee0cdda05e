/*
 * A GLSurfaceView that owns one OpenGLRenderer, passes model, display-option and camera calls
 * through to it, and turns touch input into camera moves. Frames are drawn only on request.
 * Scroll, Rotate and Zoom request a frame themselves, but the option toggles and setters do not,
 * so their callers must call redraw afterwards. Touch handling keeps the previous pointer position
 * between events to get per-event deltas, and every event is also fed to a ScaleGestureDetector
 * backed by a GestureListener.
 */
package telteVo.STLView2;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class MySurfaceView extends GLSurfaceView {

    private final OpenGLRenderer renderer;
    private boolean firstTime = true;
    private final ScaleGestureDetector gesturesZoom;
    private float lastX;
    private float lastY;

    public MySurfaceView(Activity parent) {
        super(parent);

        renderer = new OpenGLRenderer(this);
        setRenderer(renderer);
        // With RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender; GLSurfaceView
        // requires setRenderer to have been called before this.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // The listener is given this view so its callbacks can act on it.
        GestureListener listener = new GestureListener(this);
        gesturesZoom = new ScaleGestureDetector(getContext(), listener);
    }

    public void addMesh(Mesh mesh) {
        renderer.addMesh(mesh);
    }

    public void setNCClient(NCClient ncClient) {
        renderer.setNCClient(ncClient);
    }

    public void clearModels() {
        renderer.clearModels();
    }
    public void clearNCModels(){
        renderer.clearNCModels();
    }
    public ModelStats getModelStats(){
        return renderer.getModelStats();
    }
    public boolean getOrtho() {
        return renderer.getOrtho();
    }
    public void toggleOrtho() {
        renderer.toggleOrtho();
    }
    public boolean getCheckerboard() {
        return renderer.getCheckerboard();
    }
    /**
     * The renderer exposes a setter rather than a toggle for the checkerboard, so the current
     * state is read and its negation written back.
     */
    public void toggleCheckboard() {
        renderer.setCheckerboard(!getCheckerboard());
    }
    public boolean getSmoothShading() {
        return renderer.getSmoothShading();
    }
    public void toggleSmoothShading() {
        renderer.toggleSmoothShading();
    }
    public void setBackColor(int color) {
        renderer.setBackColor(color);
    }
    public void setLastMeshColor(int color) {
        renderer.setLastMeshColor(color);
    }
    public void resetCamera() {
        renderer.resetCamera();
    }
    public OpenGLRenderer getRenderer(){
        return renderer;
    }
    /**
     * This only schedules a frame; the drawing itself happens later on the GL thread.
     */
    public void redraw() {
        requestRender();
    }

    public void Scroll(float distanceX, float distanceY) {
        renderer.scroll(distanceX, distanceY);
        redraw();
    }

    public void Rotate(float x, float y) {
        renderer.rotate(x, y);
        redraw();
    }

    public void Zoom(float factor) {
        renderer.zoom(factor);
        redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The scale detector sees every event first, and its result is the return value unless a
        // case below sets true.
        boolean ret = gesturesZoom.onTouchEvent(e);

        float x = e.getX();
        float y = e.getY();
        // The very first event has no previous position, so no delta is computed for it. After
        // that, dx and dy are measured from the last event: a move from x=100 to x=110 gives
        // dx=10, which a one-finger drag turns into a rotation of 4.1.
        if (!firstTime) {
            float dx = x - lastX;
            float dy = y - lastY;

            int count = e.getPointerCount();

            // getAction is compared against plain constants here, so pointer-down and pointer-up
            // events for extra fingers match no case and keep the detector's result.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ret = true;
                    break;

                case MotionEvent.ACTION_UP:
                    ret = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // One finger rotates at 0.41 per pixel, and two fingers pan at 0.75 per pixel
                    // with X negated. Three or more fingers move nothing but still consume the
                    // event.
                    if (count == 1) {
                        Rotate(dx * 0.41f, 0.41f * dy);
                    } else if (count == 2) {
                        Scroll(-dx * 0.75f, dy * 0.75f);
                    }

                    ret = true;
                    break;
            }
        }
        // The position is saved on every event, down and up included, so the first MOVE of a
        // gesture is measured from its touch-down point.
        firstTime = false;
        lastX = x;
        lastY = y;

        return ret;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The renderer is told only after the view's own size bookkeeping has run.
        renderer.sizeChanged();
    }

    /**
     * Indices 0 to 6 each give the renderer two fixed vectors and the value 600: 0 and 1, 2 and 3,
     * and 4 and 5 are opposite directions along Z, Y and X, and 6 is a diagonal. Index 7 restores
     * the default camera, and any other index is ignored.
     */
    public void setPerspective(int perspective) {
        switch (perspective) {
            case 0:
                renderer.setCamera(new Point3d(0f, 0f, 1f), new Point3d(0f, 1f, 0f), 600);
                break;
            case 1:
                renderer.setCamera(new Point3d(0f, 0f, -1f), new Point3d(0f, -1f, 0f), 600);
                break;
            case 2:
                renderer.setCamera(new Point3d(0f, -1f, 0f), new Point3d(0f, 0f, 1f), 600);
                break;
            case 3:
                renderer.setCamera(new Point3d(0f, 1f, 0f), new Point3d(0f, 0f, 1f), 600);
                break;
            case 4:
                renderer.setCamera(new Point3d(-1f, 0f, 0f), new Point3d(0f, 0f, 1f), 600);
                break;
            case 5:
                renderer.setCamera(new Point3d(1f, 0f, 0f), new Point3d(0f, 0f, 1f), 600);
                break;
            case 6:
                renderer.setCamera(new Point3d(1f, -1f, 1f), new Point3d(-1f, 1f, 2f), 600);
                break;
            case 7:
                renderer.resetCamera();
                break;
        }
    }
}
