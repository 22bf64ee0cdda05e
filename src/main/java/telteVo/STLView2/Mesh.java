/*
 * Holds triangle geometry split into chunks of index, vertex and normal arrays and turns them into
 * OpenGL ES buffer objects. The constructor only computes the bounding box; prepare must run on
 * the GL thread before draw or drawNormals show anything, uploading one index, vertex, normal and
 * normal-line buffer per chunk, reporting progress to the activity, then clearing the source
 * lists. cleanUp hands the buffer names back and empties the per-chunk arrays. getModelStats reads
 * the counts that prepare fills.
 */
package telteVo.STLView2;

import android.graphics.Color;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Mesh {

	/**
	 * Rounds to RGB (102, 128, 255).
	 */
	public static final int DEFAULTCOLOR = Color.rgb(Math.round(255.0f*0.4f),Math.round(255.0f*0.5f),Math.round(255.0f*1.0f));
	
	/**
	 * Shared by all meshes; toggling it affects only drawNormals, not what prepare builds.
	 */
	private static boolean showNormals = false;

	private short[] indexCount;
	private int[] vertexCount;
	private int[] normalCount;
	private int[] lineCount;

	private int meshColor = DEFAULTCOLOR;
	public boolean drawTransformed = true;

	private int[] indexVBOs;
	private int[] vertexVBOs;
	private int[] normalVBOs;
	private int[] lineVBOs;

	private boolean isPrepared = false;

	/**
	 * Start at opposite extremes so the first vertex sets both corners; with no vertices they stay
	 * there.
	 */
	public final Point3d MeshMin = new Point3d(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
	public final Point3d MeshMax = new Point3d(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

	private final float[] meshDiffuse = new float[4];
	/**
	 * Wraps meshDiffuse, so setColor's writes show through this buffer without rewrapping; alpha
	 * stays 1.
	 */
	private final FloatBuffer meshDiffuseBuffer;

	private final Vector<short[]> indicesList;
	private final Vector<float[]> verticesList;
	private final Vector<float[]> normalsList;

	public Mesh(Vector<short[]> indices, Vector<float[]> vertices, Vector<float[]> normals) {
		meshDiffuse[0] = Color.red(DEFAULTCOLOR) / 255.0f;
		meshDiffuse[1] = Color.green(DEFAULTCOLOR) / 255.0f;
		meshDiffuse[2] = Color.blue(DEFAULTCOLOR) / 255.0f;
		meshDiffuse[3] = 1.0f;
		meshDiffuseBuffer = FloatBuffer.wrap(meshDiffuse);
		((Buffer) meshDiffuseBuffer).position(0);

		indicesList = indices;
		verticesList = vertices;
		normalsList = normals;

		for (float[] chunk : vertices) {
			// Each chunk is a flat x, y, z sequence, so its length must be a multiple of 3.
			for (int i = 0; i < chunk.length; i += 3) {
				float x = chunk[i];
				float y = chunk[i + 1];
				float z = chunk[i + 2];
				CheckVertex(x, y, z);
			}
		}
	}

	public static boolean getNormals() {
		return showNormals;
	}

	public static void toggleNormals() {
		showNormals = !showNormals;
	}

	public static void logGLError(int line, int subline, GL11 gl) {
		int errorCode = gl.glGetError();
		if (errorCode != GL10.GL_NO_ERROR) {
			String errorString = errorCode + "";
			switch (errorCode) {
			case GL10.GL_INVALID_ENUM:
				errorString = "GL_INVALID_ENUM";
				break;
			case GL10.GL_INVALID_VALUE:
				errorString = "GL_INVALID_VALUE";
				break;
			case GL10.GL_INVALID_OPERATION:
				errorString = "GL_INVALID_OPERATION";
				break;
			case GL10.GL_STACK_OVERFLOW:
				errorString = "GL_STACK_OVERFLOW";
				break;
			case GL10.GL_STACK_UNDERFLOW:
				errorString = "GL_STACK_UNDERFLOW";
				break;
			case GL10.GL_OUT_OF_MEMORY:
				errorString = "GL_OUT_OF_MEMORY";
				break;
			}

			String text = "GL Error " + line;
			if (subline >= 0) text += "." + subline;

			Logger.Log(text + ": " + errorString);

			// Reads and drops one more pending error flag after logging.
			gl.glGetError();
		}
	}

	public static void logGLError(int line, GL11 gl) {
		logGLError(line, -1, gl);
	}

	/**
	 * isPrepared stays set, so prepare does not rebuild and draw then loops zero times; the caller
	 * is left to delete the returned buffer names.
	 */
	public ArrayList<Integer> cleanUp() {
		ArrayList<Integer> unusedVBOs = new ArrayList<Integer>();

		if (indexVBOs != null) for (int n : indexVBOs) unusedVBOs.add(n);
		if (vertexVBOs != null) for (int n : vertexVBOs) unusedVBOs.add(n);
		if (normalVBOs != null) for (int n : normalVBOs) unusedVBOs.add(n);
		if (lineVBOs != null) for (int n : lineVBOs) unusedVBOs.add(n);

		indexVBOs = new int[] {};
		vertexVBOs = new int[] {};
		normalVBOs = new int[] {};
		lineVBOs = new int[] {};

		indexCount = new short[]{};
		vertexCount = new int[]{};
		normalCount = new int[]{};
		lineCount = new int[]{};
		
		return unusedVBOs;
	}

	public void setColor(int color) {
		meshColor = color;
		meshDiffuse[0] = Color.red(meshColor) / 255.0f;
		meshDiffuse[1] = Color.green(meshColor) / 255.0f;
		meshDiffuse[2] = Color.blue(meshColor) / 255.0f;
	}

	public void prepare(GL11 gl) {
		if (!isPrepared) {
			int N = indicesList.size();

			// Three passes of N steps each (lines, indices, vertices with normals); with N = 2 the
			// reported steps are 0, 17, 33, 50, 67 and 83 percent, then 100 at the end.
			int total = N*3;
			int progress = 0;
			
			indexCount = new short[N];
			vertexCount = new int[N];
			normalCount = new int[N];
			lineCount = new int[N];		

			reportProgressText("Allocating Memory");

			reportProgress(0);
			
			// This local shadows the static toggle, so normal lines are always built here; the
			// static flag only gates drawing.
			boolean showNormals = true;//DEBUG CODE
			long duration = 0L;
			if (showNormals) {
				// Line length scales with the bounding-box diagonal computed in the constructor: a
				// diagonal of 100 gives segments 3.5 times the normal's length.
				float mult = 0.035f * MeshMax.subtract(MeshMin).getLength();

				lineVBOs = new int[N];
				gl.glGenBuffers(lineVBOs.length, lineVBOs, 0);

				for (int i = 0; i < indicesList.size(); ++i) {

					float[] tempVertices = verticesList.get(i);
					// Normals are read at the same offsets as vertices, so each normal chunk must
					// be at least as long as its vertex chunk.
					float[] tempNormals = normalsList.get(i);

					long start = SystemClock.elapsedRealtime();

					// Two endpoints per vertex: the vertex itself and the vertex pushed along its
					// normal.
					float[] temp = new float[tempVertices.length * 2];
					int k = 0;

					for (int q = 0; q < tempVertices.length; q += 3) {
						float x = tempVertices[q];
						float y = tempVertices[q + 1];
						float z = tempVertices[q + 2];

						float xn = tempNormals[q];
						float yn = tempNormals[q + 1];
						float zn = tempNormals[q + 2];

						temp[k++] = x;
						temp[k++] = y;
						temp[k++] = z;
						temp[k++] = x + mult * xn;
						temp[k++] = y + mult * yn;
						temp[k++] = z + mult * zn;
					}

					FloatBuffer buffer = FloatBuffer.wrap(temp);
					((Buffer) buffer).position(0);

					// Counts points, not lines: 3 vertices give 18 floats, 6 points, 3 segments.
					lineCount[i] = buffer.capacity() / 3;

					gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, lineVBOs[i]);
					// Byte size is float count times 4.
					gl.glBufferData(GL11.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GL11.GL_STATIC_DRAW);
					
					long end = SystemClock.elapsedRealtime();
					duration += end - start;
					
					int inPercent = Math.round(100.0f*progress/total);
					
					reportProgress(inPercent);
					progress++;
				}

			}

			indexVBOs = new int[N];
			gl.glGenBuffers(indexVBOs.length, indexVBOs, 0);

			for (int i = 0; i < indicesList.size(); ++i) {
				short[] inds = indicesList.get(i);

				// draw and getModelStats read these counts.
				indexCount[i] = (short) inds.length;

				ShortBuffer indexBuffer = ShortBuffer.wrap(inds);
				((Buffer) indexBuffer).position(0);

				gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVBOs[i]);
				// Two bytes per index, matching GL_UNSIGNED_SHORT in draw.
				gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexCount[i] * 2, indexBuffer, GL11.GL_STATIC_DRAW);
			
				int inPercent = Math.round(100.0f*progress/total);
				
				reportProgress(inPercent);
				progress++;
			}
			// Source data is dropped after upload, so a mesh is uploaded once; later calls are
			// skipped through isPrepared.
			indicesList.clear();

			vertexVBOs = new int[N];
			normalVBOs = new int[N];

			gl.glGenBuffers(vertexVBOs.length, vertexVBOs, 0);
			gl.glGenBuffers(normalVBOs.length, normalVBOs, 0);

			for (int i = 0; i < verticesList.size(); ++i) {

				float[] tempVertices = verticesList.get(i);
				float[] tempNormals = normalsList.get(i);

				vertexCount[i] = tempVertices.length / 3;
				normalCount[i] = tempNormals.length / 3;				

				FloatBuffer vertexBuffer = FloatBuffer.wrap(tempVertices);
				FloatBuffer normalBuffer = FloatBuffer.wrap(tempNormals);

				((Buffer) vertexBuffer).position(0);
				((Buffer) normalBuffer).position(0);

				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVBOs[i]);
				gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertexCount[i] * 3 * 4, vertexBuffer, GL11.GL_STATIC_DRAW);

				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalVBOs[i]);
				gl.glBufferData(GL11.GL_ARRAY_BUFFER, normalCount[i] * 3 * 4, normalBuffer, GL11.GL_STATIC_DRAW);

				int inPercent = Math.round(100.0f*progress/total);
				
				reportProgress(inPercent);
				progress++;
			}
			verticesList.clear();
			normalsList.clear();

			// Unbinds so later client-array calls do not read from these buffers.
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

			reportProgress(100);
			reportProgressFinished();
			
			isPrepared = true;
		}
	}

	public void draw(GL11 gl) {
		if (isPrepared) {
			// Sets the diffuse color for both faces from the current color.
			gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_DIFFUSE, meshDiffuseBuffer);

			gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
			gl.glDisableClientState(GL11.GL_COLOR_ARRAY);

			// Chunk i pairs vertex, normal and index buffer i; unsigned-short indices limit each
			// chunk to 65536 addressable vertices.
			for (int i = 0; i < indexCount.length; ++i) {

				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVBOs[i]);
				gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalVBOs[i]);
				gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);

				gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVBOs[i]);
				gl.glDrawElements(GL11.GL_TRIANGLES, indexCount[i], GL11.GL_UNSIGNED_SHORT, 0);
			}

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

			gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);

		}
	}

	public void drawNormals(GL11 gl) {
		if (showNormals) {

			// Null before prepare and empty after cleanUp; both skip drawing.
			if (lineCount != null && lineCount.length > 0) {
				// Lighting is off so the lines keep their flat green, and is turned back on after.
				gl.glDisable(GL11.GL_LIGHTING);
				gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
				gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
				gl.glColor4f(0, 1, 0, 1);

				for (int i = 0; i < lineCount.length; ++i) {
					gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, lineVBOs[i]);
					gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

					gl.glDrawArrays(GL11.GL_LINES, 0, lineCount[i]);
				}

				gl.glEnable(GL11.GL_LIGHTING);
				gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);

			}
		}

		// Runs even when normals are hidden.
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	public ModelStats getModelStats() {
		ModelStats stats = new ModelStats();

		for (short x : indexCount)
			stats.triangleCount += x;
		// Each triangle uses three indices, e.g. 300 indices give 100 triangles.
		stats.triangleCount /= 3;

		for (int x : vertexCount)
			stats.vertexCount += x;

		// E.g. 100 triangles and 150 vertices give 600 + 3600 + 3600 = 7800 bytes.
		stats.memoryFootprint = (stats.triangleCount * 3 * 2) + //geometry
				(stats.vertexCount * 3 * 4 * 2) + //vertices & normals
				(stats.vertexCount * 2 * 3 * 4); //lines for display (2 endpoints with 3 coordinates of 4 bytes each)
		
		return stats;
	}

	private void CheckVertex(float x, float y, float z) {
		if (x < this.MeshMin.X) this.MeshMin.X = x;
		if (y < this.MeshMin.Y) this.MeshMin.Y = y;
		if (z < this.MeshMin.Z) this.MeshMin.Z = z;

		if (x > this.MeshMax.X) this.MeshMax.X = x;
		if (y > this.MeshMax.Y) this.MeshMax.Y = y;
		if (z > this.MeshMax.Z) this.MeshMax.Z = z;

	}
	
	private void reportProgressText(String text) {
		STLViewActivity.progressTextChanged(text);
	}
	
	private void reportProgress(int progress){
		STLViewActivity.progressChanged(this, progress);
	}
	
	private void reportProgressFinished(){
		STLViewActivity.progressFinished();
	}
	
}
