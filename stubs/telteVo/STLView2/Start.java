/*
 * The start under Robolectric, which stands for the Android host here: opens STLViewActivity the
 * way a file manager does (a VIEW intent for the STL file named by -Dstl, or the plain launcher
 * start without one), plays the GL thread's part with GLStandIn and prints what the screen
 * shows. Its helpers serve the tests too.
 */
package telteVo.STLView2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String file = System.getProperty("stl", "");
		Intent intent = file.isEmpty() ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
		STLViewActivity activity = launch(intent);
		GLStandIn frame = frame(activity);

		System.out.println("title: " + activity.getTitle());
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				System.out.println("dialog: " + ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage());
			}
		}
		System.out.println("frame: " + frame.calls("glDrawElements").size() + " mesh draws, "
				+ frame.meshTriangles() + " triangles");
	}

	/** Starts the activity with the intent and waits for the model it opens. */
	public static STLViewActivity launch(Intent intent) throws InterruptedException {
		STLViewActivity activity = Robolectric.buildActivity(STLViewActivity.class, intent).setup().get();
		waitForLoads();
		return activity;
	}

	/** Runs the main looper until no AsyncMeshLoader thread is left and its result is handed on. */
	public static void waitForLoads() throws InterruptedException {
		do {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		} while (loading());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether an AsyncMeshLoader thread still runs. */
	public static boolean loading() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				if (element.getClassName().equals(AsyncMeshLoader.class.getName())) return true;
			}
		}
		return false;
	}

	public static OpenGLRenderer renderer(STLViewActivity activity) {
		FrameLayout frameMain = (FrameLayout) activity.findViewById(R.id.frameMain);
		return ((MySurfaceView) frameMain.getChildAt(0)).getRenderer();
	}

	/** Plays the GL thread: a landscape surface and one frame drawn on it. */
	public static GLStandIn frame(STLViewActivity activity) {
		OpenGLRenderer renderer = renderer(activity);
		GLStandIn device = new GLStandIn();
		renderer.onSurfaceCreated(device.gl, null);
		renderer.onSurfaceChanged(device.gl, 1280, 720);
		renderer.onDrawFrame(device.gl);
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}
}
