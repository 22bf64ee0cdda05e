/*
 * Robolectric tests for the view side: start-up settings, the Options and About panels, the Set
 * View and colour dialogs, the rotation-sensor camera, touch gestures, what a frame draws, and the
 * drawer. Camera checks read the renderer's eye, ctr and up through helpers that reduce them to a
 * distance and a unit direction. That way a turn, a pan and a zoom can each be told apart. GL
 * output is checked through the calls Start.frame records. The time field gives touch events
 * rising timestamps within one test.
 */
package telteVo.STLView2;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telteVo.STLView2.Models.*;

@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {

	/**
	 * The intent carries no data, so the activity starts with no model loaded.
	 */
	private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN);

	private static int visibility(STLViewActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * The Set View, colour and gyro buttons are expected to be shown or hidden together.
	 */
	private static void assertButtons(STLViewActivity activity, int visibility) {
		assertEquals(visibility, visibility(activity, R.id.views));
		assertEquals(visibility, visibility(activity, R.id.colors));
		assertEquals(visibility, visibility(activity, R.id.gyrocam));
	}

	/**
	 * The fragment now in the main container: the 3D view, Options or About.
	 */
	private static Fragment panel(STLViewActivity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.mainFragment);
	}

	/**
	 * The length of eye minus ctr. Turns and pans keep it; zooms change it.
	 */
	private static float distance(OpenGLRenderer renderer) {
		return renderer.getEye().subtract(renderer.getCenter()).getLength();
	}

	/** The unit direction from ctr to the eye. */
	private static Point3d direction(OpenGLRenderer renderer) {
		// Scaling by 1/length makes the direction comparable across zooms.
		Point3d d = renderer.getEye().subtract(renderer.getCenter());
		d.multiplyThis(1 / d.getLength());
		return d;
	}

	private static void assertPoint(float x, float y, float z, Point3d p, float delta) {
		assertEquals(x, p.X, delta);
		assertEquals(y, p.Y, delta);
		assertEquals(z, p.Z, delta);
	}

	@Test
	public void theStartShowsTheTitleDrawerAndViewWithTheSavedFlags() throws Exception {
		// Saved before launch to check that the activity hands each flag to the renderer, or to
		// Mesh for normals.
		RuntimeEnvironment.getApplication().getSharedPreferences(STLViewActivity.PREFS_NAME, 0).edit()
				.putBoolean("pref_smooth_shading", false).putBoolean("pref_ortho", true)
				.putBoolean("pref_checkboard_visible", false).putBoolean("pref_normals_visible", true).commit();

		STLViewActivity activity = Start.launch(LAUNCHER);

		assertEquals("STL View 2.0 - powered by Sample Vendor", activity.getTitle());
		AdapterView<?> drawer = (AdapterView<?>) activity.findViewById(R.id.left_drawer);
		List<Object> entries = new ArrayList<Object>();
		for (int i = 0; i < drawer.getCount(); i++) entries.add(drawer.getItemAtPosition(i));
		// Drawer positions used in these tests: 0 Load, 1 Add, 2 Clear, 3 Stats, 4 Options, 5
		// About.
		assertEquals(Arrays.<Object>asList("Load Model", "Add Model", "Clear Models", "Model Stats", "Options", "About"), entries);
		assertTrue(((FrameLayout) activity.findViewById(R.id.frameMain)).getChildAt(0) instanceof MySurfaceView);
		assertButtons(activity, View.VISIBLE);
		OpenGLRenderer renderer = Start.renderer(activity);
		assertFalse(renderer.getSmoothShading());
		assertTrue(renderer.getOrtho());
		assertFalse(renderer.getCheckerboard());
		// The normals flag is read from Mesh statically, not from the renderer.
		assertTrue(Mesh.getNormals());
		// No dialog is shown at start.
		assertNull(dialog());
	}

	@Test
	public void optionsSwitchesFlipTheSettingsAndOnStopSavesThem() throws Exception {
		ActivityController<STLViewActivity> controller = Robolectric.buildActivity(STLViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(ascii("tetra.stl", TETRA)))).setup();
		Start.waitForLoads();
		STLViewActivity activity = controller.get();

		drawer(activity, 4);
		// Any open panel hides the three buttons.
		assertTrue(panel(activity) instanceof OptionsFragment);
		assertButtons(activity, View.INVISIBLE);
		int[] switches = {R.id.pref_smooth_shading, R.id.pref_orthographic_projection,
				R.id.pref_checkboard_visible, R.id.pref_normals_visible};
		// The switch states with nothing saved. Each click below flips one.
		boolean[] before = {true, false, true, false};
		for (int i = 0; i < 4; i++) {
			Switch s = (Switch) activity.findViewById(switches[i]);
			assertEquals(before[i], s.isChecked());
			s.performClick();
		}

		GLStandIn frame = Start.frame(activity);
		// After the flips, the frame uses flat shading and no glFrustumf (the projection is
		// orthographic). No 1200-vertex floor is drawn, and the normals are drawn as lines.
		assertTrue(frame.calls("glShadeModel").stream().anyMatch(a -> (Integer) a[0] == GL11.GL_FLAT));
		assertTrue(frame.calls("glFrustumf").isEmpty());
		assertFalse(frame.calls("glDrawArrays").stream().anyMatch(a -> (Integer) a[2] == 1200));
		// 12 vertices, a line of 2 endpoints from each
		assertTrue(frame.calls("glDrawArrays").stream().anyMatch(a -> (Integer) a[0] == GL11.GL_LINES && (Integer) a[2] == 24));

		// pause and stop save the flags, and a new launch reads them back.
		controller.pause().stop();
		OpenGLRenderer renderer = Start.renderer(Start.launch(LAUNCHER));
		assertFalse(renderer.getSmoothShading());
		assertTrue(renderer.getOrtho());
		assertFalse(renderer.getCheckerboard());
		assertTrue(Mesh.getNormals());
	}

	@Test
	public void aboutShowsOverTheViewAndItsEntryOrBackClosesIt() throws Exception {
		STLViewActivity activity = Start.launch(LAUNCHER);

		// The About entry opens its panel, and picking it again returns to the view.
		drawer(activity, 5);
		assertTrue(panel(activity) instanceof AboutFragment);
		assertEquals("STL View 2.0\npowered by Sample Vendor", ((TextView) panel(activity).getView()).getText().toString());
		assertButtons(activity, View.INVISIBLE);

		drawer(activity, 5);
		assertTrue(panel(activity) instanceof ViewFragment);
		assertButtons(activity, View.VISIBLE);

		drawer(activity, 5);
		// Back with About open closes the panel instead of finishing the activity.
		activity.onBackPressed();
		idle();
		assertTrue(panel(activity) instanceof ViewFragment);
		assertButtons(activity, View.VISIBLE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void setViewMovesTheCameraAsEachEntrySays() throws Exception {
		STLViewActivity activity = Start.launch(LAUNCHER);
		OpenGLRenderer renderer = Start.renderer(activity);
		// s is each component of the unit diagonal (1,1,1)/sqrt(3).
		float s = (float) Math.sqrt(1 / 3.0);
		// Entry i should leave the eye in direction directions[i] from ctr. The last two entries
		// share the diagonal (s, -s, s).
		float[][] directions = {{0, 0, 1}, {0, 0, -1}, {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}, {s, -s, s}, {s, -s, s}};

		for (int i = 0; i < 8; i++) {
			// Measured before each pick, so each entry is compared with the state it started from.
			float distance = distance(renderer);
			activity.findViewById(R.id.views).performClick();
			assertEquals("Set View", shadowOf(dialog()).getTitle());
			// The dialog's touchable views are the eight entries, in order.
			ArrayList<View> entries = content().getTouchables();
			assertEquals(8, entries.size());

			entries.get(i).performClick();
			idle();

			assertPoint(directions[i][0], directions[i][1], directions[i][2], direction(renderer), 1e-3f);
			// The last entry, the reset, is not held to the earlier distance, so only the first
			// seven are checked.
			if (i < 7) assertEquals(distance, distance(renderer), 1e-2f);
		}
		// Reset camera: ctr in the middle of the 0..500 box
		assertPoint(250, 250, 250, renderer.getCenter(), 0);
	}

	@Test
	public void theColourPickerColoursTheLastAddedModel() throws Exception {
		STLViewActivity activity = open(ascii("tetra.stl", TETRA));

		activity.findViewById(R.id.colors).performClick();
		idle();
		// The hue strip of the picker. Touching it at y = 0 picks hue 0.
		View hue = dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// In the check below, 0.4 is 102/255, so the diffuse colour is (1, 0.4, 0.4).
		idle();

		// hue 0 at the default saturation (0.6) and value (1): RGB (255, 102, 102)
		assertTrue(Start.frame(activity).calls("glMaterialfv").stream().anyMatch(a -> (Integer) a[1] == GL11.GL_DIFFUSE
				&& ((FloatBuffer) a[2]).get(0) == 1f && ((FloatBuffer) a[2]).get(1) == 0.4f && ((FloatBuffer) a[2]).get(2) == 0.4f));
	}

	@Test
	public void theGyroButtonTurnsTheSensorCameraOnAndOff() throws Exception {
		Start.launch(LAUNCHER);
		// The first launch finds no rotation-vector sensor and only shows a toast. The sensor is
		// then added, and a second activity is built with it.
		assertEquals("No Rotation Sensor", ShadowToast.getTextOfLatestToast());

		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(sensor);
		ActivityController<STLViewActivity> controller = Robolectric.buildActivity(STLViewActivity.class, LAUNCHER).setup();
		STLViewActivity activity = controller.get();
		OpenGLRenderer renderer = Start.renderer(activity);
		ImageButton gyro = (ImageButton) activity.findViewById(R.id.gyrocam);
		float distance = distance(renderer);

		// Turning the gyro camera on hides Set View and colours and switches the icon to gyro.
		gyro.performClick();
		assertEquals(View.INVISIBLE, visibility(activity, R.id.views));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.colors));
		assertEquals(R.drawable.gyro, shadowOf(gyro.getDrawable()).getCreatedFromResId());

		// turned a quarter about the device's x axis: its z axis points along -y
		float q = (float) Math.sqrt(0.5);
		// For a rotation vector, the first three values are the axis times the sine of half the
		// angle, and the fourth is its cosine. q is both at 45 degrees.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] {q, 0, 0, q}).build());
		assertPoint(0, -1, 0, direction(renderer), 1e-4f);
		// The sensor only turns the eye about ctr; the distance stays.
		assertEquals(distance, distance(renderer), 1e-2f);

		gyro.performClick();
		assertEquals(View.VISIBLE, visibility(activity, R.id.views));
		assertEquals(View.VISIBLE, visibility(activity, R.id.colors));
		assertEquals(R.drawable.gyrooff, shadowOf(gyro.getDrawable()).getCreatedFromResId());

		// leaving the screen lets the sensor go
		int listeners = shadowOf(sensors).getListeners().size();
		// Destroy unregisters exactly one sensor listener.
		controller.pause().stop().destroy();
		assertEquals(listeners - 1, shadowOf(sensors).getListeners().size());
	}

	/**
	 * A clock for touch(). Each event comes 20 ms after the last, so gesture detectors see time
	 * moving.
	 */
	private long time = 0;

	/** Sends a touch event with one pointer for each x, y pair. */
	private void touch(View view, int action, float... xy) {
		// One pointer per x, y pair. Ids equal indexes, so a POINTER_DOWN with index 1 adds the
		// second finger.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		time += 20;
		// Built with downTime 0, precision 1, and a touchscreen source so the view handles it as
		// finger input.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	@Test
	public void touchRotatesPansAndZooms() throws Exception {
		STLViewActivity activity = Start.launch(LAUNCHER);
		Start.frame(activity);
		MySurfaceView view = (MySurfaceView) ((FrameLayout) activity.findViewById(R.id.frameMain)).getChildAt(0);
		OpenGLRenderer renderer = view.getRenderer();
		Point3d center = new Point3d(renderer.getCenter());
		Point3d direction = direction(renderer);
		float distance = distance(renderer);
		// Pointer index 1 shifted into the action bits, for the second finger's POINTER_DOWN and
		// POINTER_UP.
		int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		// one finger turns the eye around ctr
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// A horizontal drag of 100 px.
		touch(view, MotionEvent.ACTION_MOVE, 200, 100);
		touch(view, MotionEvent.ACTION_UP, 200, 100);
		assertPoint(center.X, center.Y, center.Z, renderer.getCenter(), 0);
		assertEquals(distance, distance(renderer), 1e-1f);
		// ctr stays fixed and the distance is kept. The unit direction moves by more than 0.5.
		assertTrue(direction(renderer).subtract(direction).getLength() > 0.5f);

		// a diagonal drag turns both ways and keeps up square to the view
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 200, 200);
		touch(view, MotionEvent.ACTION_UP, 200, 200);
		// The dot product of up and the direction is 0.
		assertEquals(0, renderer.getUp().multiply(direction(renderer)), 1e-3f);
		assertEquals(distance, distance(renderer), 1e-1f);

		// two fingers move eye and ctr together
		direction = direction(renderer);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | pointer1, 100, 100, 300, 100);
		// Both fingers move 50 px down together, which pans.
		touch(view, MotionEvent.ACTION_MOVE, 100, 150, 300, 150);
		touch(view, MotionEvent.ACTION_POINTER_UP | pointer1, 100, 150, 300, 150);
		touch(view, MotionEvent.ACTION_UP, 100, 150);
		assertTrue(renderer.getCenter().subtract(center).getLength() > 10);
		// The pan moves ctr by more than 10 but keeps the eye's direction and distance.
		assertPoint(direction.X, direction.Y, direction.Z, direction(renderer), 1e-4f);
		assertEquals(distance, distance(renderer), 1e-1f);

		// spreading the fingers from 500 to 800 apart brings the eye to 5/8 of its distance, pinching them back to 500 restores it
		touch(view, MotionEvent.ACTION_DOWN, 200, 300);
		// The fingers start 400 apart. The first move spreads them to 500, the next to 800.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | pointer1, 200, 300, 600, 300);
		touch(view, MotionEvent.ACTION_MOVE, 150, 300, 650, 300);
		touch(view, MotionEvent.ACTION_MOVE, 0, 300, 800, 300);
		// The expected distance counts from the 500 span. By GestureListener each step scales the
		// distance by old span/new span, and 500/800 = 0.625.
		assertEquals(distance * 500 / 800, distance(renderer), 1e-1f);
		touch(view, MotionEvent.ACTION_MOVE, 150, 300, 650, 300);
		// Going back to 500 scales by 800/500, which undoes the 0.625.
		assertEquals(distance, distance(renderer), 1e-1f);
	}

	@Test
	public void aFrameDrawsTheBackgroundModelFloorAndWholeAxes() throws Exception {
		STLViewActivity activity = open(ascii("tetra.stl", TETRA));

		GLStandIn frame = Start.frame(activity);

		List<String> draws = new ArrayList<String>();
		// Each draw is recorded as "mode first count". GL_TRIANGLE_STRIP is 5, GL_TRIANGLES 4 and
		// GL_LINES 1.
		for (Object[] a : frame.calls("glDrawArrays")) draws.add(a[0] + " " + a[1] + " " + a[2]);
		// background strip, the floor's two colours, then the x, y and z axes (206, 208 and 208 vertices)
		assertEquals(Arrays.asList("5 0 4", "4 0 1200", "4 0 1200", "1 0 206", "1 206 208", "1 414 208"), draws);
		assertEquals(1, frame.calls("glDrawElements").size());
		// 12 indices are the tetrahedron's 4 triangles.
		assertEquals(12, frame.calls("glDrawElements").get(0)[1]);

		// a new GL context: the floor (1200 vertices a colour) and the axes (622) are built in it again
		List<Object> sizes = new ArrayList<Object>();
		// a[1] is the upload size in bytes: 1200 × 12 is 1200 vertices × 3 floats × 4 bytes.
		for (Object[] a : Start.frame(activity).calls("glBufferData")) sizes.add(a[1]);
		assertTrue(sizes.containsAll(Arrays.asList(1200 * 12, 622 * 12)));

		// orthographic: the view takes in the side farthest from the origin, x down to -200
		RuntimeEnvironment.getApplication().getSharedPreferences(STLViewActivity.PREFS_NAME, 0).edit()
				.putBoolean("pref_ortho", true).commit();
		activity = open(binary("long.stl", new float[][] {{-200, 0, 0, 10, 0, 0, 0, 10, 10}}));
		List<Object[]> ortho = Start.frame(activity).calls("glOrthof");
		// glOrthof's second argument is the right edge. It is expected at 2.8 times the model's
		// reach of 200 along -x.
		assertEquals(2.8f * 200, (Float) ortho.get(ortho.size() - 1)[1], 1e-2f);
	}

	/** Draws the window as the device does while the drawer slides, with the clock moving. */
	private static void settle(STLViewActivity activity) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms, about one second, each drawn so the drawer's slide runs to its end.
		for (int i = 0; i < 60; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			decor.draw(canvas);
			idle();
		}
	}

	@Test
	public void homeOpensAndClosesTheDrawerAndBackFinishes() throws Exception {
		STLViewActivity activity = Start.launch(LAUNCHER);
		DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View drawer = activity.findViewById(R.id.left_drawer);

		// Home toggles the drawer: the first click opens it and the second closes it.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		settle(activity);
		assertTrue(layout.isDrawerOpen(drawer));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		settle(activity);
		assertFalse(layout.isDrawerOpen(drawer));

		// With the drawer closed and no panel open, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
