/*
 * Loads an STL file into a Mesh on a background thread and reports the result through a completion
 * handler. StartThread runs run on a new thread, which stores either the mesh or the caught
 * exception and then calls the handler, on the owner's UI thread when an owner is given. Set the
 * handler before StartThread, since run reads it only at the end.
 */
package telteVo.STLView2;

import android.app.Activity;

public class AsyncMeshLoader implements Runnable {

	private final Activity owner;
	private final String fileName;
	private Exception error;

	private Mesh mesh;

	private ThreadCompletedHandler completedHandler = null;

	public AsyncMeshLoader(Activity owner, String fileName) {
		this.owner = owner;
		this.fileName = fileName;
	}

	public Mesh getMesh() {
		return mesh;
	}

	public Exception getError() {
		return error;
	}

	public void setCompletedHandler(ThreadCompletedHandler handler) {
		completedHandler = handler;
	}

	public void StartThread() {
		// create the new thread
		Thread t = new Thread(this);
		// start the thread
		t.start();
	}

	@Override
	public void run() {
		try {
			// Replaces the default handler for every thread of the process, so uncaught throwables
			// on any thread go to the activity's handler.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					STLViewActivity.handleUncaughtException(thread, throwable);
				}
			});

			STLReader reader = new STLReader();
			reader.readFile(fileName);
			mesh = reader.getMesh();
		} catch (Exception exp) {
			error = exp;
		} finally {
			if (completedHandler != null) {
				if (owner != null) {
					owner.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							completedHandler.runOnCompleted(AsyncMeshLoader.this, error);
						}});
				} else {
					completedHandler.runOnCompleted(this, error);
				}
			}
		}
	}

}
