package telteVo.STLView2;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * Client of an NC machining simulation. The renderer draws the meshes of its result beside the
 * STL meshes and is told through the listener when the simulation's bounding box is known.
 */
public class NCClient {

	public interface OnBoundingBoxSetListener {
		void onBoundingBoxSet(Point3d boundingBoxMin, Point3d boundingBoxMax);
	}

	private final ArrayList<Mesh> meshes = new ArrayList<Mesh>();
	private OnBoundingBoxSetListener boundingBoxSetListener;
	private boolean cancelled = false;

	public void setBoundingBoxSetListener(OnBoundingBoxSetListener listener) {
		boundingBoxSetListener = listener;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Returns the buffer names of every mesh for the caller to delete, as Mesh.cleanUp does.
	 */
	public ArrayList<Integer> cleanUp() {
		ArrayList<Integer> unusedVBOs = new ArrayList<Integer>();
		for (Mesh mesh : meshes) {
			unusedVBOs.addAll(mesh.cleanUp());
		}
		meshes.clear();
		return unusedVBOs;
	}

	public ModelStats getModelStats() {
		ModelStats stats = new ModelStats();
		for (Mesh mesh : meshes) {
			stats.add(mesh.getModelStats());
		}
		return stats;
	}

	public void prepare(GL11 gl) {
		for (Mesh mesh : meshes) {
			mesh.prepare(gl);
		}
	}

	public void draw(GL11 gl) {
		for (Mesh mesh : meshes) {
			mesh.draw(gl);
		}
	}
}
