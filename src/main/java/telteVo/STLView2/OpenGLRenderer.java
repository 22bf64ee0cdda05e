/*
 * Renders STL meshes and an NC model in an Android GLSurfaceView using OpenGL ES 1.1 buffer
 * objects, drawn over a gradient background with a translucent checkerboard floor and labelled
 * axes. Public methods change shared fields (the camera's eye, ctr and upDir, the bounding box and
 * the display flags) and request a render. onDrawFrame runs on the GL thread and consumes the
 * dirty flags sceneChanged, patternChanged and backgroundChanged, rebuilding the projection, floor
 * or background only when flagged. viewPort is filled by onSurfaceChanged and read by the
 * background, the projection and the scroll math. Buffer names released by a mesh's or the
 * client's cleanUp wait in a static list until the next frame deletes them.
 */
package telteVo.STLView2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class OpenGLRenderer implements GLSurfaceView.Renderer {

	//DEFINITIONS
	final int[] textures = new int[1]; 
	/**
	 * Scratch output for pbase_Plane; each box corner overwrites it during a projection update.
	 */
	final Point3d basePoint = new Point3d();
	/**
	 * Origin x, y, width and height in pixels, as set by onSurfaceChanged; all zero until then.
	 */
	private final int[] viewPort = new int[4];

    /**
     * Degrees-to-radians factor; the angles handled by rotate are in degrees.
     */
    private final double MW_D2R = Math.PI / 180;
    
    /**
     * Diffuse color of light 0, applied by initLight.
     */
    private final float[] diffuse = {0.9f, 0.9f, 0.9f, 1.0f };
    
    /**
     * Material that initLight sets on both faces every frame; a shininess of 128 is the top of the
     * range OpenGL ES accepts.
     */
    private final float[] front_mat_ambient = { 0.1f, 0.1f, 0.1f, 1.0f };
    private final float[] front_mat_diffuse = { 0.1f, 0.1f, 0.9f, 1.0f };
    private final float[] front_mat_specular = { 1.0f, 1.0f, 1.0f, 1.0f };
    private final float front_mat_shininess[] = { 128.0f };
    
    /**
     * Cells per side of the floor: 20 x 20 = 400 cells, 200 in each color buffer.
     */
    private final int patternNum = 20;
    
	private final GLSurfaceView parentView;

	/**
	 * Meshes in draw order; setLastMeshColor targets the last one.
	 */
	private final ArrayList<Mesh> meshes = new ArrayList<Mesh>();
	/**
	 * Eight points reused by UpdateProjectionMatrix to hold the bounding box corners.
	 */
	private final Point3d[] boxCorners;
	/**
	 * Static, so shared by every renderer instance: buffer names handed back by cleanUp wait here
	 * until onDrawFrame, which runs with a current GL context, deletes them.
	 */
	private static final ArrayList<Integer> unusedVBOs = new ArrayList<Integer>();
	private NCClient ncClient;
	public boolean showAxes = true;
	/**
	 * Null means the axes buffer has not been built in the current GL context.
	 */
	private int[] axesVBOs;
	/**
	 * offset1 and offset2 count floats, not vertices, so drawAxes divides them by 3.
	 */
	int offset0 = 0, offset1 = 0, offset2 = 0;
	/**
	 * Starting camera before any model is loaded; resetCamera replaces all three from the bounding
	 * box.
	 */
	private Point3d eye = new Point3d(1447.0f, 1061.0f, 244.0f);
	private Point3d ctr = new Point3d(19.0f, 0, 244.0f);
	private Point3d upDir = new Point3d(0, 0, 1.0f);
	/**
	 * Filled by UpdateProjectionMatrix.
	 */
	private float aspect = 0;
	private float nearPlane = 0;
	private float farPlane = 0;
	/**
	 * Set by camera changes; onDrawFrame rebuilds the projection only while it is true, then
	 * clears it.
	 */
	private boolean sceneChanged = false;
	/**
	 * Multiplicative factor that scales only the orthographic extent; the zoom method also moves
	 * the eye, which is what changes a perspective view.
	 */
	private float zoom = 1.0f;
	private boolean useOrtho = false;
	/**
	 * When true, StartOGL deletes and regenerates the gradient buffers.
	 */
	private boolean backgroundChanged = false;
	/**
	 * Scene extents used for the floor size and height, the camera reset and the near/far planes;
	 * defaults to 0..500 on each axis until a model sets it.
	 */
	private Point3d boundingBoxMin = new Point3d(0, 0, 0);
	private Point3d boundingBoxMax = new Point3d(500, 500, 500);
	/**
	 * Its red, green and blue set the clear color and the bottom edge of the gradient; alpha is
	 * not used.
	 */
	private int backColor = Color.rgb(100, 100, 150);
	/**
	 * True at start so that the first frame showing the floor builds it.
	 */
	private boolean patternChanged = true;
	private boolean showCheckerboard = true;
	private boolean isSmoothShading = true;
	private boolean rotationInhibited = false;
	/**
	 * Index 0 holds the dark cells, index 1 the light ones.
	 */
	private int[] patternVBOs;
	/**
	 * Index 0 holds four 2D vertices, index 1 their four RGBA colors.
	 */
	private int[] backgroundVBOs;

	public OpenGLRenderer(GLSurfaceView parent) 
	{
		// The view is used only to request renders.
		this.parentView = parent;

		boxCorners = new Point3d[8];
		for (int i = 0; i < boxCorners.length; i++)
			boxCorners[i] = new Point3d();
	}

	/**
	 * Query the eye vector.
	 * 
	 */
	public Point3d getEye() {
		// Returns the field itself; rotate, scroll, zoom and the setCamera methods reassign eye,
		// so a reference taken earlier may no longer be the camera's eye afterwards.
		return eye;
	}

	/**
	 * Set the eye vector.
	 * 
	 */
	public void setEye(Point3d eye) {
		// Copies the components into the current eye point; nothing here sets sceneChanged or
		// requests a render.
		this.eye.X = eye.X;
		this.eye.Y = eye.Y;
		this.eye.Z = eye.Z;
	}

	/**
	 * Query the center vector.
	 * 
	 */
	public Point3d getCenter() {
		return ctr;
	}

	/**
	 * Set the center vector.
	 * 
	 */
	public void setCenter(Point3d center) {
		// The same copy-in as setEye, also without marking the scene changed.
		this.ctr.X = center.X;
		this.ctr.Y = center.Y;
		this.ctr.Z = center.Z;		
	}

	/**
	 * Query the up vector.
	 * 
	 */
	public Point3d getUp() {
		return upDir;
	}

	/**
	 * Add a mesh to the 3D scene
	 * 
	 * @param mesh The mesh to be added
	 * 
	 */
	public void addMesh(Mesh mesh) {
		meshes.add(mesh);
		// Set when either corner of the box moves; only then are the floor and the camera reset.
		boolean bbUpdated = false;
		// The box grows per axis to take in the mesh. The first mesh always replaces the box, which
		// drops the initial 0..500 default or a box left over from models that were cleared; the
		// box then keeps references to that mesh's points.
		if (mesh.MeshMin.X < boundingBoxMin.X || 
				mesh.MeshMin.Y < boundingBoxMin.Y || 
				mesh.MeshMin.Z < boundingBoxMin.Z ||
				meshes.size() == 1)			
		{
			// Example: after the default box, a first mesh spanning (-10,0,5)..(20,30,40) becomes
			// the box exactly; a second mesh with min (-20,5,0) lowers X and Z, giving min
			// (-20,0,0).
			boundingBoxMin = meshes.size() == 1 ? mesh.MeshMin : new Point3d(Math.min(mesh.MeshMin.X, boundingBoxMin.X),
					Math.min(mesh.MeshMin.Y, boundingBoxMin.Y), Math.min(mesh.MeshMin.Z, boundingBoxMin.Z));
			bbUpdated = true;
		}
		if (mesh.MeshMax.X > boundingBoxMax.X || 
				mesh.MeshMax.Y > boundingBoxMax.Y || 
				mesh.MeshMax.Z > boundingBoxMax.Z ||
				meshes.size() == 1)			
		{
			boundingBoxMax = meshes.size() == 1 ? mesh.MeshMax : new Point3d(Math.max(mesh.MeshMax.X, boundingBoxMax.X),
					Math.max(mesh.MeshMax.Y, boundingBoxMax.Y), Math.max(mesh.MeshMax.Z, boundingBoxMax.Z));
			bbUpdated = true;
		}
		if (bbUpdated) {
			// The floor depends on the box, so it is rebuilt on the next frame and the camera is
			// refitted to the new box.
			patternChanged = true;
			resetCamera();
		}
		// Requested even when the box is unchanged, so that the new mesh appears.
		parentView.requestRender();
	}

	public void setNCClient(NCClient ncClient) {
		// Removes all meshes and any earlier client, so the NC model replaces the whole scene.
		clearModels();
		this.ncClient = ncClient;
		this.ncClient.setBoundingBoxSetListener(new NCClient.OnBoundingBoxSetListener() {
			@Override
			public void onBoundingBoxSet(Point3d boundingBoxMin,
					Point3d boundingBoxMax) {
				// The client's box replaces the renderer's box outright instead of being merged
				// the way addMesh merges.
				OpenGLRenderer.this.boundingBoxMin = boundingBoxMin;
				OpenGLRenderer.this.boundingBoxMax = boundingBoxMax;
				patternChanged = true;
				resetCamera();
			}
		});
		parentView.requestRender();
	}

	/**
	 * Marks the background gradient for rebuilding after the view size changed.
	 * 
	 */
	public void sizeChanged() {
		backgroundChanged = true;
	}

	/**
	 * Set the default camera and position
	 * 
	 */
	public void resetCamera() {
		// adjust eye location and the center
		Point3d ctr = boundingBoxMax.subtract(boundingBoxMin).multiply(0.5f);
		// The eye starts at four times the max corner, but only its distance from the center
		// survives, because setCamera then places it along (1,-1,1).
		Point3d p = boundingBoxMax.multiply(4.0f);
		this.ctr = boundingBoxMin.add(ctr);
		this.eye = p;
		this.upDir = new Point3d(0, 0, 1.0f);
		// Example for a 0..100 box: center (50,50,50), eye (400,400,400), distance 606.2, so the
		// target eye is (400,-300,400) with up (-1,1,2), which is perpendicular to (1,-1,1); the 1
		// ms length makes the move nearly instant.
		setCamera(new Point3d(1, -1, 1), new Point3d(-1, 1, 2), 1);
		sceneChanged = true;
		parentView.requestRender();
	}

	/**
	 * Redraws the current scene.
	 * 
	 */
	public void redraw() {
		parentView.requestRender();
	}

	/**
	 * Builds the floor as two buffers, one per checker color. The buffer names are generated once
	 * per GL context, and their contents are replaced on each rebuild.
	 */
	private void resetChessPattern(GL11 gl) {
		if (patternVBOs == null) {
			patternVBOs = new int[2];
			gl.glGenBuffers(patternVBOs.length,
					patternVBOs, 0);
		}
		ArrayList<Float> firstList = new ArrayList<Float>();
		ArrayList<Float> secondList = new ArrayList<Float>();
		
		// The floor is centered on the world origin, not on the box, and reaches 1.5 times the
		// box's largest absolute coordinate: a 0..100 box gives maxExtent 150 and 15-unit cells
		// spanning -150..150.
		float maxExtent = Math.max(Math.abs(boundingBoxMin.X), Math.abs(boundingBoxMin.Y));
		maxExtent = Math.max(maxExtent, Math.abs(boundingBoxMin.Z));
		maxExtent = Math.max(maxExtent, Math.abs(boundingBoxMax.X));
		maxExtent = Math.max(maxExtent, Math.abs(boundingBoxMax.Y));
		maxExtent = Math.max(maxExtent, Math.abs(boundingBoxMax.Z));
		
		maxExtent *= 1.5f;
		float step = 2 * maxExtent / patternNum;
		// Taking the min and then the max with 0.1 always yields 0.1, so the floor sits 0.1 below
		// the bottom of the box.
		float delta = Math.min(0.1f, Math.abs(boundingBoxMin.Z * 1.1f));
		delta = Math.max(0.1f, delta);
		float z = boundingBoxMin.Z - delta;
		for (int y = 0; y < patternNum; y ++) {
			// Even rows start at x=1 and odd rows at x=0, so this list holds the cells where x+y
			// is odd; the second loop takes the even ones.
			for (int x = (y % 2 == 0) ? 1 : 0; x < patternNum; x += 2) {
				float x0 = -maxExtent + x * step;
				float y0 = -maxExtent + y * step; 
				float x1 = x0;
				float y1 = y0 + step;
				float x2 = x1 + step;
				float y2 = y0;
				float x3 = x2;
				float y3 = y1;
				
				// Two triangles per cell: top-left, bottom-left, bottom-right, then top-left,
				// bottom-right, top-right.
				firstList.add(x1);
				firstList.add(y1);
				firstList.add(z);

				firstList.add(x0);
				firstList.add(y0);
				firstList.add(z);

				firstList.add(x2);
				firstList.add(y2);
				firstList.add(z);

				firstList.add(x1);
				firstList.add(y1);
				firstList.add(z);

				firstList.add(x2);
				firstList.add(y2);
				firstList.add(z);

				firstList.add(x3);
				firstList.add(y3);
				firstList.add(z);
			}
		}
		for (int y = 0; y < patternNum; y ++) {
			for (int x = (y % 2 == 0) ? 0: 1; x < patternNum; x += 2) {
				float x0 = -maxExtent + x * step;
				float y0 = -maxExtent + y * step; 
				float x1 = x0;
				float y1 = y0 + step;
				float x2 = x1 + step;
				float y2 = y0;
				float x3 = x2;
				float y3 = y1;
				
				secondList.add(x1);
				secondList.add(y1);
				secondList.add(z);

				secondList.add(x0);
				secondList.add(y0);
				secondList.add(z);

				secondList.add(x2);
				secondList.add(y2);
				secondList.add(z);

				secondList.add(x1);
				secondList.add(y1);
				secondList.add(z);

				secondList.add(x2);
				secondList.add(y2);
				secondList.add(z);
				
				secondList.add(x3);
				secondList.add(y3);
				secondList.add(z);
			}
		}

		// 4 bytes per float; glBufferData reads from a direct buffer in native byte order.
		ByteBuffer bb = ByteBuffer.allocateDirect(firstList.size() * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		for (Float f : firstList) {
			fb.put(f);
		}
		fb.position(0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
				patternVBOs[0]);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, firstList.size() * 4, fb,
				GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

		
		bb = ByteBuffer.allocateDirect(secondList.size() * 4);
		bb.order(ByteOrder.nativeOrder());
		fb = bb.asFloatBuffer();
		for (Float f : secondList) {
			fb.put(f);
		}
		fb.position(0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
				patternVBOs[1]);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, secondList.size() * 4, fb,
				GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Clears the NCClient model from the 3D scene
	 * 
	 */
	public void clearNCModels() {
		if (ncClient != null) {
			unusedVBOs.addAll(ncClient.cleanUp());
			ncClient = null;
		}
		parentView.requestRender();
	}
	
	/**
	 * Clears all STL and NCClient models from the 3D scene
	 * 
	 */
	public void clearModels() {
		// Names are only queued here; deletion waits for onDrawFrame, where a GL context is
		// current.
		for (Mesh mesh : meshes) {
			unusedVBOs.addAll(mesh.cleanUp());
		}
		meshes.clear();
		if (ncClient != null) {
			unusedVBOs.addAll(ncClient.cleanUp());
			ncClient = null;
		}
		// The bounding box is left as it was; the next addMesh replaces it because it then sees a
		// single mesh.
		showAxes = true;
		parentView.requestRender();
	}

	/**
	 * Computes and returns the stats for the 3D scene.
	 * 
	 * @return an ModelStats object containing current memory footprint, the count of triangles, and vertex count.
	 * @see ModelStats
	 * 
	 */
	public ModelStats getModelStats() {
		ModelStats stats = new ModelStats();
		for (Mesh mesh: meshes) {
			stats.add(mesh.getModelStats());
		}
		if (ncClient != null) {
			stats.add(ncClient.getModelStats());
		}
		return stats;
	}

	public boolean getOrtho() { return useOrtho; }

	/**
	 * Makes the projection orthogonal if current projection is perspective, or makes it perspective originally was orthogonal.
	 * 
	 */
	public void toggleOrtho() {
		useOrtho = !useOrtho;
		sceneChanged = true;
		parentView.requestRender();
	}

	public boolean getCheckerboard() { return showCheckerboard; }

	/**
	 * Sets the checker board visibility state/
	 * 
	 * @param value A boolean indicating whether the checker board should be visible (true) or not (false).
	 */
	public void setCheckerboard(boolean value) {
		// A render is requested only on an actual change.
		if (showCheckerboard != value) {
			showCheckerboard = value;
			parentView.requestRender();
		}
	}

	/**
	 * The gradient buffers hold the color, so they have to be rebuilt, not just the clear color.
	 */
	public void setBackColor(int color) {
		backColor = color;
		backgroundChanged = true;
		parentView.requestRender();
	}

	public boolean getSmoothShading() { return isSmoothShading; }

	public void toggleSmoothShading() {
		isSmoothShading = !isSmoothShading;
		parentView.requestRender();
	}

	/**
	 * Does nothing when no mesh is loaded.
	 */
	public void setLastMeshColor(int color) {
		if (meshes.size() > 0) {
			Mesh lastMesh = meshes.get(meshes.size() - 1);
			lastMesh.setColor(color);
			parentView.requestRender();
		}
	}
	
	/**
	 * Enable or disable the rotation
	 * 
	 */	
	public void inhibitRotation(boolean inhibited) { this.rotationInhibited = inhibited; }
	
	/**
	 * Rotate the camera / models
	 * 
	 */	
	public void rotate(float dx, float dy)  {
		// Screen dy turns the eye about the right axis and the negated dx about the up axis, each
		// value taken as degrees.
		if (!rotationInhibited) {
			float newXAngle = dy;
			float newYAngle = -dx;
			float newZAngle = 0.0f;
			rotate(newXAngle, newYAngle, newZAngle);
		}
	}
	
	/**
	 * Stores new Point3d objects built from the arguments; ctr is kept and no animation runs.
	 */
	public void setCamera(Point3d eye, Point3d up) 
	{
		this.eye = new Point3d(eye);
		this.upDir = new Point3d(up);
		sceneChanged = true;		
		parentView.requestRender();
	}

	/**
	 * Scrolls the camera along relative x or y axis.
	 * 
	 * @param relativePosX a relative x value (left / right scroll)
	 * @param relativePosY a relative y value (up / down scroll)
	 */
	public void scroll(float relativePosX, float relativePosY) {
		// Nothing here requests a render; the pan shows on the next requested frame, for example
		// after redraw().
		sceneChanged = true;

		Point3d pos = eye;
		Point3d cnt = ctr;
		Point3d curY = upDir;
		// up x (eye - ctr) points to the screen's right, so curX and curY span the view plane.
		Point3d curX = curY.CrossProduct(pos.subtract(cnt));

		curX.normalize();
		curY.normalize();

		curX = curX.multiply(relativePosX);
		curY = curY.multiply(relativePosY);

		float scaleFactor;
		// Pixels are converted to world units at the target distance by dividing by the smaller
		// viewport side: at distance 1000 in a 1080x1920 view the scale is 1000/1080 = 0.926, so
		// 100 pixels pan 92.6 units.
		if (viewPort[2] > viewPort[3]) {			
			Point3d temp = pos.subtract(cnt);
			temp = temp.multiply((1.0f/viewPort[3]));
			scaleFactor = temp.getLength();
		} else {
			Point3d temp = pos.subtract(cnt);
			temp = temp.multiply(1.0f/viewPort[2]);
			scaleFactor = temp.getLength();
		}
		curX = curX.multiply(scaleFactor);
		curY = curY.multiply(scaleFactor);

		// Eye and center move by the same offset, so the view direction is unchanged.
		Point3d move = curX.add(curY);
		eye = pos.add(move);
		ctr = cnt.add(move);
	}

	/**
	 * Orbits the eye around ctr at a fixed distance using the camera's own axes; as with scroll,
	 * no render is requested here.
	 */
	private void rotate(float newXAngle, float newYAngle, float newZAngle) 
	{
		sceneChanged = true;

		Point3d cnt = ctr;
		Point3d pos = eye;
		Point3d curY = upDir;
		Point3d curX = curY.CrossProduct(pos.subtract(cnt));
		curX.normalize();
		curY.normalize();
		// With curX pointing right and curY up, curZ = curX x curY points from ctr toward the eye.
		Point3d curZ = curX.CrossProduct(curY);

		float sinXAngle, cosXAngle, sinYAngle, cosYAngle, sinZAngle, cosZAngle;
		Point3d newupD;

		// Rotation around z axis
		if (Math.abs(newZAngle) > 0.001)
		{
			// Rolls the up vector about the view axis; the public rotate passes 0 here, and angles
			// under 0.001 degrees are skipped.
			sinZAngle = (float) Math.sin(MW_D2R * newZAngle);
			cosZAngle = (float) Math.cos(MW_D2R * newZAngle);
			Point3d xComp = curX.multiply(sinZAngle);
			Point3d yComp = curY.multiply(cosZAngle);
			upDir = (xComp.add(yComp)).normalized();
		}

		// Rotation around x axis
		if (Math.abs(newXAngle) > 0.001)
		{
			sinXAngle = (float) Math.sin(MW_D2R * newXAngle);
			cosXAngle = (float) Math.cos(MW_D2R * newXAngle);
			// curZ is a unit vector, so this is simply the eye's distance from ctr.
			float curZCoordinate = (curZ.multiply( pos.subtract(cnt).getLength())).getLength();
			Point3d zComp = curZ.multiply(cosXAngle);
			Point3d yComp = curY.multiply(sinXAngle);
			Point3d viewDir = (zComp.add( yComp));
			// Example: at 90 degrees cos is 0 and sin is 1, so the eye moves to ctr plus up times
			// the distance, straight above the target.
			eye = cnt.add(viewDir.multiply(curZCoordinate));

			// viewDir x curX is perpendicular to both the new view direction and the right axis,
			// so the later y turn, which mixes viewDir with curX, leaves this up valid without
			// another update.
			newupD = viewDir.CrossProduct(curX);
			newupD.normalize();
			upDir = newupD;
			// the y rotation below turns on from the tilted view
			curZ = viewDir;
		}

		// Rotation around y axis
		if (Math.abs(newYAngle) > 0.001)
		{
			sinYAngle = (float) Math.sin(MW_D2R * newYAngle);
			cosYAngle = (float) Math.cos(MW_D2R * newYAngle);

			// The distance comes from the eye as it was before this call, so a combined x and y
			// turn keeps the orbit radius.
			float curZCoordinate = (curZ.multiply( pos.subtract(cnt).getLength())).getLength();
			Point3d zComp = curZ.multiply(cosYAngle);
			Point3d xComp = curX.multiply(sinYAngle);
			Point3d viewDir = zComp.add(xComp);
			// Positive angles swing the eye toward curX, the screen's right.
			eye = cnt.add(viewDir.multiply(curZCoordinate));
		}
	}

	/**
	 * Zoom in/out the camera to the model scene.
	 * 
	 */
	public void zoom(float relativePos) {
		// Example: relativePos 4 multiplies the orthographic extent by 1.1.
		zoom = (1.0f + relativePos * 0.025f) * zoom;
		sceneChanged = true;

		Point3d diff = eye.subtract(ctr);
		// Each unit steps one fiftieth of the eye distance: at distance 1000 and relativePos 4 the
		// eye moves 80 units away from ctr; negative values bring it closer.
		float s = diff.getLength() / 50f;

		Point3d cameraDirection = eye.subtract(ctr);//Get camera direction - vector from eyePos to eyeLookAt
		cameraDirection.normalize();
		eye = eye.add(cameraDirection.multiply(relativePos).multiply(s));
	}

	/**
	 * Animates the eye toward ctr plus viewDirection scaled to the current eye distance, and the
	 * up vector toward newUp, over animLength milliseconds; a busy loop blocks the calling thread,
	 * updating eye and upDir and requesting a render on each pass.
	 */
	public void setCamera(Point3d viewDirection, Point3d newUp, int animLength) {
		Point3d initialPosition, initialUp;
		Point3d newPosition;
		Point3d diffUp, diffEyeToScene;

		viewDirection.normalize();

		Point3d focalPoint = ctr;
		initialPosition = eye;
		initialUp = upDir;

		// Only the direction of viewDirection matters; its length is replaced by the current
		// distance.
		float dist = initialPosition.subtract(focalPoint).getLength();
		viewDirection.multiplyThis(dist);
		newPosition = focalPoint.add(viewDirection);

		Point3d initialEyeToScene = initialPosition.subtract(focalPoint);
		Point3d finalEyeToScene = newPosition.subtract(focalPoint);

		Point3d diff = newPosition.subtract(initialPosition);
		diffUp = newUp.subtract(initialUp);
		diffEyeToScene = finalEyeToScene.subtract(initialEyeToScene);

		if (diffUp.getLengthSq() > 0)
			diffUp.normalize();
		if (diffEyeToScene.getLengthSq() > 0)
			diffEyeToScene.normalize();

		float d = diffUp.multiply(diffEyeToScene);
		// If the up change and the eye change point the same way (normalized dot within 0.01 of
		// 1), the move is split into two calls of half the length. The first call receives the
		// midpoint of the two eye offsets from ctr as its view direction and a coordinate axis as
		// up.
		if (Math.abs(d - 1) < 0.01f) {
			Point3d intermediatePosition = new Point3d();
			Point3d intermediateUp = new Point3d();

			intermediatePosition.X = (finalEyeToScene.X + initialEyeToScene.X) / 2.f;
			intermediatePosition.Y = (finalEyeToScene.Y + initialEyeToScene.Y) / 2.f;
			intermediatePosition.Z = (finalEyeToScene.Z + initialEyeToScene.Z) / 2.f;

			if (Math.abs(diffUp.X) < 0.01f)
			{
				intermediateUp.X += 1.0f;

				setCamera(intermediatePosition, intermediateUp, animLength / 2);
				setCamera(finalEyeToScene, newUp, animLength / 2);
			}
			else if (Math.abs(diffUp.Y) < 0.01f)
			{
				intermediateUp.Y += 1.0f;

				setCamera(intermediatePosition, intermediateUp, animLength / 2);
				setCamera(finalEyeToScene, newUp, animLength / 2);
			}
			else
			{
				intermediateUp.Z += 1.0f;

				setCamera(intermediatePosition, intermediateUp, animLength / 2);
				setCamera(finalEyeToScene, newUp, animLength / 2);
			}
			return;
		}
		// An eye move under 0.01 units ends here without touching upDir, even if newUp differs.
		float moveDistance = (float) (Math.sqrt(diff.getLengthSq()));
		if (Math.abs(moveDistance) < 0.01f)
			return;

		// Counts the axes on which the eye moves less than 0.01; a count of 2 means exactly one
		// coordinate changes.
		int sameAxisCount = 0;
		if (Math.abs(diff.X) < 0.01f)
			sameAxisCount++;
		if (Math.abs(diff.Y) < 0.01f)
			sameAxisCount++;
		if (Math.abs(diff.Z) < 0.01f)
			sameAxisCount++;

		long startTime = SystemClock.elapsedRealtime();
		float interpS = 0;
		float interpL = 0;
		float ctime;
		do {
			// Clamped so that the last pass lands exactly at t = animLength, where interpL is 1
			// and interpS is 0.
			ctime = SystemClock.elapsedRealtime() - startTime;
			if (ctime > animLength)
				ctime = animLength;
			interpL = ctime / animLength;

			// this will produce a cosine wave for the interpolation value
			// coefficient to arrive to the new position in a nice smooth way
			interpS = (float) ((Math.cos((float) Math.PI * ctime / animLength) + 1.0f) / 2.0f);
			Point3d intermediatePos = new Point3d();
			Point3d intermediateUp = new Point3d();

			// if only one coordinate changes, swing the other one along a cosine wave,
			// otherwise interpolate each changing coordinate smoothly
			if (sameAxisCount == 2) {
				if (Math.abs(diff.X) < 0.01f) // same X
				{
					// cos(2*pi*t/T) is 1 at both ends and -1 at half time, so this coordinate
					// starts and ends at its initial value and passes through its mirror image
					// midway.
					intermediatePos.X = (float) Math.cos(2 * ctime * (float) Math.PI / animLength)
							* initialPosition.X;
					intermediatePos.Y = initialPosition.Y * (1 - interpL)
							+ newPosition.Y * interpL;
					intermediatePos.Z = initialPosition.Z * (1 - interpL)
							+ newPosition.Z * interpL;
				} else
				{
					intermediatePos.X = initialPosition.X * (1 - interpL)
							+ newPosition.X * interpL;
					intermediatePos.Y = (float) Math.cos(2 * ctime * (float) Math.PI / animLength)
							* initialPosition.Y;
					intermediatePos.Z = initialPosition.Z * (1 - interpL)
							+ newPosition.Z * interpL;
				}
			} else {
				if (Math.abs(diff.X) < 0.01f) // same X
					intermediatePos.X = initialPosition.X;
				else
					intermediatePos.X = initialPosition.X * interpS + newPosition.X
							* (1 - interpS);

				if (Math.abs(diff.Y) < 0.01f) // same Y
					intermediatePos.Y = initialPosition.Y;
				else
					intermediatePos.Y = initialPosition.Y * interpS + newPosition.Y
							* (1 - interpS);

				if (Math.abs(diff.Z) < 0.01f) // same Z
					intermediatePos.Z = initialPosition.Z;
				else
					intermediatePos.Z = initialPosition.Z * interpS + newPosition.Z
							* (1 - interpS);
			}

			// The up vector is interpolated linearly and not renormalized; only its direction
			// matters to gluLookAt.
			intermediateUp.X = initialUp.X * (1 - interpL) + newUp.X * interpL;
			intermediateUp.Y = initialUp.Y * (1 - interpL) + newUp.Y * interpL;
			intermediateUp.Z = initialUp.Z * (1 - interpL) + newUp.Z * interpL;

			Point3d p3dViewerDir = intermediatePos.subtract(ctr);
			
			// gluLookAt needs an up vector that is not parallel to the view direction, so steps
			// whose cross product is shorter than 0.01 are skipped and the previous camera stays.
			if (p3dViewerDir.CrossProduct(intermediateUp).getLength() > 0.01f) {
				eye = intermediatePos;
				upDir = intermediateUp;
				sceneChanged = true;
				parentView.requestRender();
			}
		} while (ctime < animLength);
	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig config) 
	{
		// Buffer objects need the GL11 interface of an OpenGL ES 1.1 context.
		GL11 gl = (GL11) gl10;
		
		gl.glEnable(GL11.GL_DEPTH_TEST);
		gl.glDepthFunc(GL11.GL_LEQUAL);
		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);

		//initialize lighting
		this.initLight(gl);

		// A new context holds none of the old buffer names, so the floor, axes and background are
		// built again.
		axesVBOs = null;
		patternVBOs = null;
		backgroundVBOs = null;
		patternChanged = true;
	}

	/**
	 * Builds a reflection texture from a drawable and sets up the texture combiner: GL_INTERPOLATE
	 * weights source 0 (the texture) by source 2 (the constant alpha 0.25), giving 0.25 * texture
	 * + 0.75 * incoming color.
	 */
	private void loadTextures(GL11 gl) {
		//Get the texture from the Android resource directory
		Bitmap bitmap = BitmapFactory.decodeResource(STLViewActivity.instance.getResources(), R.drawable.reflection);    
		 
		//...and bind it to our array
		gl.glGenTextures(textures.length, textures, 0);	
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textures[0]);
		             
		//create linear mipmapped texture
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
		// Set before the image upload so that the mipmap levels sampled by GL_LINEAR_MIPMAP_LINEAR
		// are generated from it.
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
		
		// Use Android GLUtils to specify a two-dimensional texture image from our bitmap 
		GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
		// Each glGetError call returns and clears the pending error; the value is not kept.
		gl.glGetError();
		
		//Clean up
		bitmap.recycle();
		
		gl.glTexEnvfv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_COLOR, 
	            FloatBuffer.wrap(new float[]{0.0f, 0.0f, 0.0f, 0.25f}));
	    gl.glGetError();

	    gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
	    gl.glGetError();
	    gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL11.GL_INTERPOLATE);
	    gl.glGetError();
	    gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_TEXTURE);
	    gl.glGetError();
	    gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
	    gl.glGetError();
	    gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_PREVIOUS);
	    gl.glGetError();
	    gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
	    gl.glGetError();
	    gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC2_RGB, GL11.GL_CONSTANT);
	    gl.glGetError();
	    gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND2_RGB, GL11.GL_SRC_ALPHA);
	    gl.glGetError();
	    
	    GL11ExtensionPack gl11ep = (GL11ExtensionPack)gl;
	    gl.glGetError();
	    // Texture coordinates come from reflection mapping, so the texture follows the view
	    // instead of the mesh surface.
	    gl11ep.glTexGeni(GL11ExtensionPack.GL_TEXTURE_GEN_STR, GL11ExtensionPack.GL_TEXTURE_GEN_MODE, GL11ExtensionPack.GL_REFLECTION_MAP);
	    gl.glGetError();
	    gl.glEnable(GL11ExtensionPack.GL_TEXTURE_GEN_STR);
	    gl.glGetError();
	}

	@Override
	public void onDrawFrame(GL10 gl10) 
	{ 
		GL11 gl = (GL11) gl10;

		// StartOGL clears the frame, draws the background and leaves one modelview matrix pushed,
		// which EndOGL pops at the end of the frame.
		this.StartOGL(gl);

		// Lighting and material are set again on every frame.
		this.initLight(gl);
		gl.glDisable(GL11.GL_CULL_FACE);
		gl.glEnable(GL11.GL_DEPTH_TEST);

		// Buffers freed by cleanUp are deleted here, on the GL thread where the context is
		// current.
		if (unusedVBOs.size() > 0) {
			int[] buff = new int[unusedVBOs.size()];
			for (int i = 0; i < buff.length; i++)
				buff[i] = unusedVBOs.get(i);
			IntBuffer b = IntBuffer.wrap(buff);
			gl.glDeleteBuffers(buff.length, b);
			unusedVBOs.clear();
		}

		if (sceneChanged) {
			sceneChanged = false;
			// Uses the viewport size stored by onSurfaceChanged.
			this.UpdateProjectionMatrix(gl, viewPort[2], viewPort[3]);
		}

		if (isSmoothShading)
			gl.glShadeModel(GL11.GL_SMOOTH);
		else
			gl.glShadeModel(GL11.GL_FLAT);

		// Render model relative to the model's local coordinate system
		gl.glPushMatrix();

		// Meshes not flagged drawTransformed are drawn with lighting off under a fixed view from
		// (0, dist, 0) toward the origin with Z up; only the camera distance carries over, so
		// rotating or panning does not move them.
		gl.glDisable(GL11.GL_LIGHTING);
		gl.glColor4f(0,0,0,1);

		float dist = ctr.subtract(eye).getLength();
		GLU.gluLookAt(gl, 0, dist, 0, 0, 0, 0, 0, 0, 1);

		for(Mesh mesh : meshes) {
			if (!mesh.drawTransformed) {		
				mesh.prepare(gl);
				mesh.draw(gl);
			}
		}



		gl.glPopMatrix();

		// Applied inside the matrix pushed by StartOGL, so EndOGL undoes the camera transform.
		this.SetCamera(gl);
		
		gl.glEnable(GL11.GL_LIGHTING);
		// Render model relative to the model's local coordinate system
		gl.glPushMatrix();

		// Meshes flagged drawTransformed are drawn lit, in camera space.
		Iterator<Mesh> iter = meshes.iterator();
		
		while (iter.hasNext()) {
			Mesh mesh = iter.next();
			if (mesh.drawTransformed) {
				mesh.prepare(gl);
				mesh.draw(gl);
			}
		}

		// Normals are drawn for every mesh, whatever its flag.
		iter = meshes.iterator();
		while (iter.hasNext()) {
			Mesh mesh = iter.next();
			mesh.drawNormals(gl);
		}

		gl.glPopMatrix();

		// Drawn after the pop, still under the camera transform from SetCamera.
		if (ncClient != null) {
			ncClient.prepare(gl);
			ncClient.draw(gl);
		}

		gl.glDisable(GL11.GL_CULL_FACE);
		gl.glDisable(GL11.GL_LIGHTING);
		gl.glShadeModel(GL11.GL_SMOOTH);

		if (showCheckerboard) { 
			// draw pattern ground

			gl.glEnable(GL11.GL_BLEND);
			// Depth writes are off so the translucent floor (alpha 0.1) does not hide geometry
			// drawn after it, while the floor itself is still depth-tested against the meshes.
			gl.glDepthMask(false);
			gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

			// Rebuilt here because buffer uploads need the GL context; other methods only set the
			// flag.
			if (patternChanged) {
				resetChessPattern(gl);
				patternChanged = false;
			}

			if (patternVBOs != null) {
				gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
				gl.glDisableClientState(GL11.GL_COLOR_ARRAY);

				
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
						patternVBOs[0]);
				gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
				gl.glColor4f(0.3f, 0.3f, 0.3f, 0.1f);
				// 20 * 20 * 6 / 2 = 1200 vertices: 200 cells of two triangles each, per color.
				gl.glDrawArrays(GL11.GL_TRIANGLES, 0, patternNum * patternNum * 6 / 2);

				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
						patternVBOs[1]);
				gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
				gl.glColor4f(0.95f, 0.95f, 0.95f, 0.1f);
				gl.glDrawArrays(GL11.GL_TRIANGLES, 0, patternNum * patternNum * 6 / 2);
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			}

			gl.glDisable(GL11.GL_BLEND);
			gl.glDepthMask(true);
		}

		if (showAxes) {
			drawAxes(gl);
		}
		
		this.EndOGL(gl);
	}

	private void addVertex(ArrayList<Float> vertices, float x, float y, float z) {
		vertices.add(x); vertices.add(y); vertices.add(z);  		
	}
	
	/**
	 * Draws red X, green Y and blue Z axes at the world origin, each with ticks every 10 units, an
	 * arrowhead and strokes forming the axis letter past the tip.
	 */
	private void drawAxes(GL10 gl10) {			
		GL11 gl = (GL11) gl10;

		// Built once per GL context. offset1 and offset2 are set only in this block and reused on
		// later frames.
		if (axesVBOs == null) {

		    // S is the half-length of each axis and M the tick spacing; neither depends on the
		    // model size.
		    int S = 500; 
		    int M = 10; 
		    float x = 0; 
		    float y = 0; 
		    float z = 0; 
		    
			ArrayList<Float> vertices = new ArrayList<Float>();
			
		    addVertex(vertices, x + S, y, z); addVertex(vertices, x - S, y, z);

		    // 49 ticks on each side, two vertices each, reaching 1 unit above and below the axis.
		    for (int i = M; i < S; i += M)  { addVertex(vertices, x + i, y, z+1.0f); addVertex(vertices, x + i, y, z-1.0f); }
		    for (int i = -M; i > -S; i -= M){ addVertex(vertices, x + i, y, z+1.0f); addVertex(vertices, x + i, y, z-1.0f); }
		    
		    // Two crossing strokes beyond the tip form the letter, then two strokes from (S-2,
		    // +/-2) back to the tip form the arrowhead.
		    addVertex(vertices, x + S + 5.0f, y, z + 2.0f); addVertex(vertices, x + S + 5.0f + 4.0f, y, z - 2.0f);
		    addVertex(vertices, x + S + 5.0f, y, z - 2.0f); addVertex(vertices, x + S + 5.0f + 4.0f, y, z + 2.0f);
		    addVertex(vertices, x + S - 2.0f, y, z + 2.0f); addVertex(vertices, x + S, y, z);  
		    addVertex(vertices, x + S - 2.0f, y, z - 2.0f); addVertex(vertices, x + S, y, z);
		    
		    // X section: 2 + 98 + 98 + 8 = 206 vertices, so offset1 = 618 floats.
		    offset1 = vertices.size();

		    addVertex(vertices, x, y + S, z); addVertex(vertices, x , y - S, z);  

		    for (int i = M; i < S; i += M) {addVertex(vertices, x , y + i, z + 1.0f); addVertex(vertices, x, y + i, z-1.0f);}
		    for (int i = -M; i > -S; i -= M){addVertex(vertices, x , y + i, z + 1.0f); addVertex(vertices, x, y + i, z - 1.0f);}

		    addVertex(vertices, x, y + S + 5.0f, z + 2.0f); addVertex(vertices, x, y + S + 5.0f + 2.0f, z + 0.0f);
		    addVertex(vertices, x, y + S + 5.0f + 4.0f, z + 2.0f); addVertex(vertices, x, y + S + 5.0f + 2.0f, z + 0.0f);
		    addVertex(vertices, x, y + S + 5.0f + 2.0f, z + 0.0f); addVertex(vertices, x, y + S + 5.0f + 2.0f, z - 2.0f);
		    addVertex(vertices, x, y + S - 2.0f, z + 2.0f); addVertex(vertices, x, y + S, z);  
		    addVertex(vertices, x, y + S - 2.0f, z - 2.0f); addVertex(vertices, x, y + S, z);

		    // The Y section adds 208 vertices, so offset2 = 618 + 624 = 1242 floats.
		    offset2 = vertices.size();

		    addVertex(vertices, x, y, z + S); addVertex(vertices, x, y, z - S);  

		    // Z ticks stick out along Y instead of Z.
		    for (int i = M; i < S; i += M) {addVertex(vertices, x , y + 1.0f, z + i); addVertex(vertices, x, y - 1.0f, z + i);}
		    for (int i = -M; i > -S; i -= M){addVertex(vertices, x , y + 1.0f, z + i); addVertex(vertices, x, y - 1.0f, z + i);}

		    addVertex(vertices, x, y + 0.0f, z + S + 5.0f + 2.0f); addVertex(vertices, x, y + 4.0f, z + S + 5.0f + 2.0f);
		    addVertex(vertices, x, y + 4.0f, z + S + 5.0f + 2.0f); addVertex(vertices, x, y + 0.0f, z + S + 5.0f - 2.0f);
		    addVertex(vertices, x, y + 0.0f, z + S + 5.0f - 2.0f); addVertex(vertices, x, y + 4.0f, z + S + 5.0f - 2.0f);
		    addVertex(vertices, x, y + 2.0f, z + S - 2.0f); addVertex(vertices, x, y, z + S);  
		    addVertex(vertices, x, y - 2.0f, z + S - 2.0f); addVertex(vertices, x, y, z + S);
		
		    
	        ByteBuffer ibb = ByteBuffer.allocateDirect(vertices.size() * 4);
	        ibb.order(ByteOrder.nativeOrder());
	        FloatBuffer buff = ibb.asFloatBuffer();
	        for (int i = 0; i < vertices.size(); i++) {
	        	buff.put(vertices.get(i));
	        }
	        buff.position(0);
			axesVBOs = new int[1];
			gl.glGenBuffers(axesVBOs.length,
					axesVBOs, 0);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
					axesVBOs[0]);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.size() * 4, buff,
					GL11.GL_STATIC_DRAW);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

		}
		
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
				axesVBOs[0]);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		
		// The Y and Z sections hold the same number of vertices, 208.
		gl.glColor4f(0.8f, 0.0f, 0.0f, 1.0f);  gl.glDrawArrays(GL11.GL_LINES, 0, offset1 / 3);
		// Y is drawn from vertex 206 and Z from vertex 414, 208 vertices each.
		gl.glColor4f(0.0f, 0.8f, 0.0f, 1.0f);  gl.glDrawArrays(GL11.GL_LINES, offset1 / 3, (offset2 - offset1) / 3);
		gl.glColor4f(0.0f, 0.0f, 0.8f, 1.0f);  gl.glDrawArrays(GL11.GL_LINES, offset2 / 3, (offset2 - offset1) / 3);

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		// Stored for scroll, the background quad and later projection updates.
		viewPort[0] = 0; viewPort[1] = 0; viewPort[2] = width; viewPort[3] = height;

		gl.glViewport(viewPort[0], viewPort[1], viewPort[2], viewPort[3]);

		// The projection is refitted at once for the new aspect ratio.
		UpdateProjectionMatrix(gl, width, height);
	}

	/**
	 * Clears the frame and draws the background gradient in screen pixels with its own projection,
	 * restores both matrices, then pushes the modelview once more for EndOGL.
	 */
	private void StartOGL(GL11 gl ) 
	{
		gl.glShadeModel(GL11.GL_SMOOTH);

		gl.glClearColor(Color.red(backColor) / 255.f, 
				Color.green(backColor) / 255.f, 
				Color.blue(backColor) / 255.f, 
				1.0f);

		gl.glClear(GL11.GL_COLOR_BUFFER_BIT 
				| GL11.GL_DEPTH_BUFFER_BIT| GL11.GL_STENCIL_BUFFER_BIT);

		// The gradient buffers hold the viewport size and the color, so a flagged change replaces
		// both buffers.
		if (backgroundChanged && backgroundVBOs != null) {
			IntBuffer b = IntBuffer.wrap(backgroundVBOs);
			gl.glDeleteBuffers(backgroundVBOs.length, b);
			backgroundVBOs = null;
		}
		if (backgroundVBOs == null) {
			backgroundVBOs = new int[2];
			gl.glGenBuffers(backgroundVBOs.length,
					backgroundVBOs, 0);

			ByteBuffer bb = ByteBuffer.allocateDirect(8 * 4);
			bb.order(ByteOrder.nativeOrder());
			FloatBuffer vertexBuffer = bb.asFloatBuffer();

			bb = ByteBuffer.allocateDirect(16 * 4);
			bb.order(ByteOrder.nativeOrder());
			FloatBuffer colorBuffer = bb.asFloatBuffer();

			// Strip order is top-left (0,h), bottom-left (0,0), top-right (w,h), bottom-right
			// (w,0) in pixels; vertices at y = h get backColor and those at y = 0 get white.
			float x0 = 0, y0 = viewPort[3], x1 = 0, y1 = 0,
					x2 = viewPort[2], y2 = viewPort[3], x3 = viewPort[2], y3 = 0;
			float[] white = { 1.0f, 1.0f, 1.0f, 1.0f };
			float[] gradient = { Color.red(backColor) / 255.f, 
					Color.green(backColor) / 255.f, 
					Color.blue(backColor) / 255.f, 
					1.0f };
			vertexBuffer.put(x0);
			vertexBuffer.put(y0);
			colorBuffer.put(gradient);
			vertexBuffer.put(x1);
			vertexBuffer.put(y1);
			colorBuffer.put(white);
			vertexBuffer.put(x2);
			vertexBuffer.put(y2);
			colorBuffer.put(gradient);
			vertexBuffer.put(x3);
			vertexBuffer.put(y3);
			colorBuffer.put(white);
			vertexBuffer.position(0);
			colorBuffer.position(0);

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
					backgroundVBOs[0]);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer,
					GL11.GL_STATIC_DRAW);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
					backgroundVBOs[1]);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, colorBuffer.capacity() * 4, colorBuffer,
					GL11.GL_STATIC_DRAW);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}


		// Depth test is off so the quad never occludes the scene, and lighting is off so the
		// vertex colors show unchanged.
		gl.glDisable(GL11.GL_DEPTH_TEST);
		gl.glDisable(GL11.GL_LIGHTING);
		
		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		GLU.gluOrtho2D(gl, 0, viewPort[2], 0, viewPort[3]);
		
		// Flips Y: after translating by -h and scaling by -1, a vertex at y ends up at h - y, so y
		// = h lands on the bottom edge; backColor is at the bottom and white at the top.
		gl.glScalef(1, -1, 1);
		gl.glTranslatef(0, -viewPort[3], 0);
		
		gl.glMatrixMode(GL11.GL_MODELVIEW); 
		gl.glPushMatrix();
		gl.glLoadIdentity();		

		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
				backgroundVBOs[0]);
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,
				backgroundVBOs[1]);
		gl.glColorPointer(4, GL11.GL_FLOAT, 0, 0);


		// Four vertices make two triangles covering the viewport.
		gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		
		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL11.GL_MODELVIEW); 
		gl.glPopMatrix();
		
		gl.glMatrixMode(GL11.GL_MODELVIEW); 
		// This push is matched by the pop in EndOGL at the end of onDrawFrame.
		gl.glPushMatrix();
		
		gl.glEnable(GL11.GL_DEPTH_TEST);
		
		
		// With color material off, glColor calls do not change the material used by lit meshes.
		gl.glDisable(GL11.GL_COLOR_MATERIAL);				

		
	}
	
	/**
	 * Sets the material on both faces and enables two-sided lighting and light 0 with a near-white
	 * diffuse color; called on surface creation and at the start of every frame.
	 */
	private void initLight(GL10 gl)
	{
	    // Set up the lighting
	    gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT, FloatBuffer.wrap(front_mat_ambient));
	    gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_SHININESS, FloatBuffer.wrap(front_mat_shininess));
	    gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_SPECULAR, FloatBuffer.wrap(front_mat_specular));
	    gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_DIFFUSE, FloatBuffer.wrap(front_mat_diffuse));
	    gl.glMaterialf(GL11.GL_FRONT_AND_BACK, GL11.GL_SHININESS, front_mat_shininess[0]);
	    
	    // Two-sided lighting lights back faces with flipped normals, which matters because
	    // onDrawFrame disables face culling.
	    gl.glLightModelf(GL11.GL_LIGHT_MODEL_TWO_SIDE, GL11.GL_TRUE);
	    
	    gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, FloatBuffer.wrap(diffuse));
	    gl.glEnable(GL11.GL_LIGHTING);
	    gl.glEnable(GL11.GL_LIGHT0);
	    
	}
	
	/**
	 * Pops the modelview pushed at the end of StartOGL; the two must stay paired or the stack
	 * grows each frame.
	 */
	private void EndOGL(GL10 gl) 
	{
		gl.glPopMatrix();
	}
	
	/**
	 * Multiplies the look-at transform onto the current modelview matrix.
	 */
	private void SetCamera(GL10 gl) 
	{
		GLU.gluLookAt(gl, this.eye.X, this.eye.Y, this.eye.Z, 
						  this.ctr.X, this.ctr.Y, this.ctr.Z, 
						  this.upDir.X, this.upDir.Y, this.upDir.Z);
	}	

	/**
	 * Fits the near and far planes to the bounding box as seen from the eye, then loads an
	 * orthographic or perspective projection and leaves the modelview matrix current.
	 */
	private void UpdateProjectionMatrix(GL10 gl, float width, float height) 
	{
		aspect = width / height;

		float maxDist = -Float.MAX_VALUE;
		float minDist = Float.MAX_VALUE;

		// Fallback planes, kept when no box is set.
		nearPlane = 0.1f;
		farPlane = 5000.f;

		if (boundingBoxMin != null && boundingBoxMax != null) {
			// the 8 corners of the box
			float x0 = boundingBoxMin.X, y0 = boundingBoxMin.Y, z0 = boundingBoxMin.Z;
			float x1 = boundingBoxMax.X, y1 = boundingBoxMax.Y, z1 = boundingBoxMax.Z;
			boxCorners[0].X = x0;
			boxCorners[0].Y = y0;
			boxCorners[0].Z = z0;

			boxCorners[1].X = x1;
			boxCorners[1].Y = y0;
			boxCorners[1].Z = z0;

			boxCorners[2].X = x0;
			boxCorners[2].Y = y1;
			boxCorners[2].Z = z0;

			boxCorners[3].X = x1;
			boxCorners[3].Y = y1;
			boxCorners[3].Z = z0;

			boxCorners[4].X = x0;
			boxCorners[4].Y = y0;
			boxCorners[4].Z = z1;

			boxCorners[5].X = x1;
			boxCorners[5].Y = y0;
			boxCorners[5].Z = z1;

			boxCorners[6].X = x0;
			boxCorners[6].Y = y1;
			boxCorners[6].Z = z1;

			boxCorners[7].X = x1;
			boxCorners[7].Y = y1;
			boxCorners[7].Z = z1;

			// Unit vector from ctr toward the eye; pbase_Plane measures each corner's depth along
			// it.
			Point3d dircenter = eye.subtract(ctr);
			dircenter.normalize();

			// Example: with corner depths from 900 to 1100 along the view axis, near becomes 450
			// and far 2200; a corner behind the eye counts as depth 0.1, which pulls near down to
			// 0.05.
			for (int i = 0; i < 8; i++) {
				float distp = this.pbase_Plane(eye, dircenter, boxCorners[i],
						basePoint);
				if (distp >= 0) {
					if (maxDist < distp)
						maxDist = distp;
					if (minDist > distp)
						minDist = distp;
				} else {
					if (maxDist < nearPlane)
						maxDist = nearPlane;
					if (minDist > nearPlane)
						minDist = nearPlane;
				}
			}

			if (maxDist > -Float.MAX_VALUE && minDist < Float.MAX_VALUE) {
				nearPlane = minDist / 2.f;
				farPlane = maxDist * 2.f;
			}
		}

		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glLoadIdentity();

		if (useOrtho) {
			// The orthographic half-width is 2.8 times the largest X or Y extent, times zoom, and
			// the half-height is that divided by aspect: coordinates up to 100 in a 0.5 aspect
			// view give 280 by 560. Z extents are ignored.
			float max1 = Math.max(Math.abs(boundingBoxMin.X), Math.abs(boundingBoxMin.Y));
			float max2 = Math.max(Math.abs(boundingBoxMax.X), Math.abs(boundingBoxMax.Y));

			float diff = Math.max(max1, max2) * 2.8f;
			gl.glOrthof(-diff * zoom, 
					diff * zoom, 
					-diff * zoom / aspect, 
					diff * zoom / aspect, 
					nearPlane, 
					farPlane);
		}
		else {
			// 40 degree vertical field of view.
			GLU.gluPerspective(gl, 40.0f, aspect, nearPlane, farPlane);
		}
		gl.glMatrixMode(GL11.GL_MODELVIEW);
	}

	// Projects P onto the plane through PLV0 with normal PLn; returns the distance or -1 if behind
	private float pbase_Plane( Point3d P, Point3d PLn, Point3d PLV0, Point3d B ) 
	{ 
		float  f; 
		Point3d sv = P.subtract(PLV0);

		// sb = -(n . (P - PLV0)) / (n . n); dividing by n . n keeps the result right for a normal
		// that is not unit length.
		float sn = -(PLn.multiply(sv));
		float sd = PLn.multiply(PLn); 
		float sb = sn / sd; 

		// A positive sb means PLV0 lies beyond P along the normal, which is behind the camera when
		// the normal points from ctr toward the eye.
		if( sb > 0 ) 
		{ 
			B.X = 0.f; 
			B.Y = 0.f; 
			B.Z = 0.f; 
			f   =-1.f; 
		} 
		else 
		{ 
			Point3d temp = P.add(PLn.multiply(sb)); 
			B.X = temp.X;
			B.Y = temp.Y;
			B.Z = temp.Z;
			// Equals |sb| times the length of the normal, the distance from P to the plane; with a
			// unit normal, a corner 900 units deep gives f = 900.
			f   = P.subtract(B).getLength();
		} 

		return( f ); 
	} 
	

}
