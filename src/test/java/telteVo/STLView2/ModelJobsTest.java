/*
 * Robolectric tests for the model jobs: opening a file from a file intent or a media URI, the Load
 * and Add chooser, clearing, stats, read errors, the remote file list, parameter serialization and
 * how STLReader builds meshes. Each test drives the activity through the Models helpers and waits
 * for background loads with Start.waitForLoads. It then checks toasts, dialogs, drawer state or
 * the GL calls that Start.frame records. The expected triangle counts follow from the helper
 * shapes: TETRA has 4 triangles and CUBE has 12.
 */
package telteVo.STLView2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telteVo.STLView2.Models.*;

@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest {

	/** The device's media store: answers the DATA column of any content URI with one path. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * A test sets this before it registers the provider and launches the activity. It is
		 * static because Robolectric creates the provider instance itself from the class.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI, projection and selection are ignored. Every query gets a single-row cursor
			// whose DATA column holds path, so any content URI resolves to that one file.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Files.FileColumns.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Renders every adapter row, blank padding rows included, and joins its two text fields as
	 * "name|data". A whole chooser list can then be compared in one assertion.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.fileName)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.fileData)).getText());
		}
		return rows;
	}

	@Test
	public void openWithAFilePathLoadsThatFile() throws Exception {
		// The controller is only created, not started, so the drawer can be checked while the load
		// named by the intent is still pending.
		ActivityController<STLViewActivity> controller = Robolectric.buildActivity(STLViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(ascii("tetra.stl", TETRA)))).create();
		// Model Stats, Options and About wait for this load too
		ListAdapter drawer = ((ListView) controller.get().findViewById(R.id.left_drawer)).getAdapter();
		// Position 4 is Options. It stays disabled until the load has finished.
		assertFalse(drawer.isEnabled(4));
		controller.start().postCreate(null).resume().visible();
		Start.waitForLoads();
		STLViewActivity activity = controller.get();

		assertTrue(drawer.isEnabled(4));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mesh created in"));
		assertEquals(4, Start.frame(activity).meshTriangles());
	}

	@Test
	public void openWithAMediaStoreUriLoadsTheFileItNames() throws Exception {
		// The cube is written as a binary STL, and its path is what the provider will report for
		// the content URI.
		MediaStoreStandIn.path = binary("cube.stl", CUBE).getAbsolutePath();
		// Registered under the authority "media", the same as the content URI below, so the
		// activity's lookup of that URI reaches this provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("content://media/external/file/7"), "application/sla");

		STLViewActivity activity = Start.launch(intent);

		assertEquals(12, Start.frame(activity).meshTriangles());
	}

	@Test
	public void loadModelListsTheFolderAndLoadsThePickedFile() throws Exception {
		// Builds a models folder with two subfolders, three STL files and a text file. big.stl is
		// made 2621440 bytes long, which is 2.5 × 1024 × 1024, so its row shows 2.5 MB.
		STLViewActivity activity = open(binary("first.stl", CUBE));
		file("models/b/x.stl").createNewFile();
		file("models/a/y.stl").createNewFile();
		ascii("models/tetra.stl", TETRA);
		binary("models/Cube.STL", CUBE);
		file("models/notes.txt").createNewFile();
		try (RandomAccessFile big = new RandomAccessFile(file("models/big.stl"), "rw")) {
			big.setLength(2621440);
		}
		// The saved directory is a file path, and the chooser opens in that file's folder, the
		// storage root, where "models" appears as a row.
		activity.getPreferences(0).edit().putString("STLDirectory", file("first.stl").getPath()).commit();

		drawer(activity, 0);
		tap("models");
		assertEquals("Select a file in \"" + file("models").getPath() + "\"", shadowOf(dialog()).getTitle());
		// Expected order: the parent link, then folders, then files sorted ignoring case, so
		// Cube.STL sits between big.stl and tetra.stl. notes.txt is not listed, and blank rows
		// fill the list to ten. Cube.STL is binary, 80 + 4 + 12 × 50 = 684 bytes, shown as 0.7 kB.
		assertEquals(Arrays.asList(FileChooserView.PARENTDIR + "| ", "a|Folder", "b|Folder",
				"big.stl|Size: 2.5 MB", "Cube.STL|Size: 0.7 kB", "tetra.stl|Size: 0.5 kB",
				" | ", " | ", " | ", " | "), rows(list()));

		tap("tetra.stl");
		// Checked straight after the pick, before the load is waited for: the progress panel is up
		// and the chooser has closed.
		View progress = activity.findViewById(R.id.tableProgress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals("Add Model", ((TextView) activity.findViewById(R.id.progressText)).getText());
		assertFalse(dialog().isShowing());
		Start.waitForLoads();

		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mesh created in"));
		// After a load, the picked file's path is saved as STLDirectory, so the next chooser opens
		// beside it.
		assertEquals(file("models/tetra.stl").getPath(), activity.getPreferences(0).getString("STLDirectory", null));
		assertEquals(4, Start.frame(activity).meshTriangles());
	}

	@Test
	public void theChooserOpensInExternalStorageAndClimbsToTheParent() throws Exception {
		// No STLDirectory is saved here, so the chooser starts in external storage.
		STLViewActivity activity = Start.launch(new Intent(Intent.ACTION_MAIN));
		File root = Environment.getExternalStorageDirectory();

		drawer(activity, 0);
		assertEquals("Select a file in \"" + root.getAbsolutePath() + "\"", shadowOf(dialog()).getTitle());
		tap(FileChooserView.PARENTDIR);
		assertEquals("Select a file in \"" + root.getParent() + "\"", shadowOf(dialog()).getTitle());
		// A blank padding row does nothing, and the dialog stays open.
		tap(" ");
		assertTrue(dialog().isShowing());
	}

	@Test
	public void addModelKeepsTheModelsShown() throws Exception {
		STLViewActivity activity = open(ascii("tetra.stl", TETRA));
		binary("cube.stl", CUBE);
		activity.getPreferences(0).edit().putString("STLDirectory", file("tetra.stl").getPath()).commit();

		// Add (entry 1) keeps the tetrahedron, giving 4 + 12 = 16 triangles. Load (entry 0) then
		// replaces all models with the cube's 12.
		choose(activity, 1, "cube.stl");

		assertEquals(16, Start.frame(activity).meshTriangles());
		choose(activity, 0, "cube.stl");
		assertEquals(12, Start.frame(activity).meshTriangles());

		// the box takes in both models, (-5,0,0)..(10,15,10), and the camera turns on its middle
		ascii("moved.stl", moved(TETRA, -5, 5));
		choose(activity, 1, "moved.stl");
		// The moved tetrahedron spans x -5..5 and y 5..15. The box midpoint is ((-5 + 10) / 2, (0
		// + 15) / 2, (0 + 10) / 2) = (2.5, 7.5, 5).
		Point3d center = Start.renderer(activity).getCenter();
		assertEquals(2.5f, center.X, 0);
		assertEquals(7.5f, center.Y, 0);
		assertEquals(5f, center.Z, 0);

		// an Add picked before the Load is handed on: each adds its own model
		drawer(activity, 0);
		// This starts a Load of tetra.stl, and the loop below waits until it is running.
		tap("tetra.stl");
		while (Start.loading()) Thread.sleep(5);
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		// Add (position 1) is picked while the Load is still running. The scene ends with the
		// tetrahedron's 4 triangles and the cube's 12.
		tap("cube.stl");
		Start.waitForLoads();
		assertEquals(16, Start.frame(activity).meshTriangles());
	}

	@Test
	public void clearModelsEmptiesTheScene() throws Exception {
		STLViewActivity activity = open(binary("cube.stl", CUBE));
		// A frame is drawn first so the cube is in GL before Clear Models (entry 2) runs.
		Start.frame(activity);

		drawer(activity, 2);

		assertEquals(0, Start.frame(activity).meshTriangles());
		// stats draws a frame and opens entry 3, and every figure reads zero after the clear.
		assertEquals("Vertex Count:\t\t\t0\nTriangle Count:\t\t0\nMemory Footprint:\t0.0 kB", stats(activity));
	}

	@Test
	public void modelStatsGivesTheCountsAndFootprintAndWaitsForTheLoad() throws Exception {
		STLViewActivity activity = open(ascii("tetra.stl", TETRA));
		binary("cube.stl", CUBE);
		activity.getPreferences(0).edit().putString("STLDirectory", file("tetra.stl").getPath()).commit();

		// 12 vertices (no two faces within 35 degrees), 4 triangles: 24 + 288 + 288 bytes
		assertEquals("Vertex Count:\t\t\t12\nTriangle Count:\t\t4\nMemory Footprint:\t0.6 kB", stats(activity));

		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		drawer(activity, 1);
		tap("cube.stl");
		// While the Add runs, entries 0 to 2 stay enabled at full alpha. Entries 3 to 5 (Model
		// Stats, Options, About) are disabled and drawn at 0.4 alpha.
		for (int i = 0; i < 6; i++) {
			assertEquals(i < 3, list.getAdapter().isEnabled(i));
			assertEquals(i < 3 ? 1f : 0.4f, list.getAdapter().getView(i, null, list).getAlpha(), 0f);
		}
		Start.waitForLoads();
		assertTrue(list.getAdapter().isEnabled(3));
		// Once the cube is added, the totals are 12 + 24 vertices and 4 + 12 triangles.
		assertTrue(stats(activity).startsWith("Vertex Count:\t\t\t36\nTriangle Count:\t\t16\n"));
	}

	@Test
	public void aFileThatCannotBeReadShowsTheErrorDialog() throws Exception {
		// The header states 1000 faces, but only CUBE's 12 follow, so the read fails.
		STLViewActivity activity = open(binary("bad.stl", CUBE, 1000));

		String message = shadowOf(dialog()).getMessage().toString();
		// The message holds the reason and then the stack. Passing it as the first argument prints
		// the whole text if the check fails.
		assertTrue(message, message.startsWith("Error!\nReason:\n\nInvalid face count!\n\nStack:\njava.io.IOException"));
		assertEquals(0, Start.frame(activity).meshTriangles());
	}

	@Test
	public void remoteFileViewListsTheFilesSortedAndPicksOne() throws Exception {
		STLViewActivity activity = Start.launch(new Intent(Intent.ACTION_MAIN));
		ArrayList<RemoteFile> files = new ArrayList<RemoteFile>();
		for (String name : new String[] {"wheel.stl", "axle.stl"}) {
			RemoteFile f = new RemoteFile();
			f.setFileName(name);
			// Each size is the name length × 400000. For axle.stl, 8 gives 3200000 bytes, 3.05 ×
			// 1024 × 1024, shown as 3.1 MB. For wheel.stl, 9 gives 3600000 bytes, 3.43 MB, shown
			// as 3.4 MB.
			f.setFileSize(name.length() * 400000);
			files.add(f);
		}
		// An array so the anonymous listener can change the count.
		final int[] clicks = {0};
		RemoteFileView view = new RemoteFileView();
		view.setRemoteFiles(files);

		view.show(activity, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clicks[0]++;
			}
		});

		assertEquals("Select a remote file", shadowOf(dialog()).getTitle());
		// Rows sort by name, so axle.stl comes first even though wheel.stl was added first.
		assertEquals(Arrays.asList("axle.stl|Size: 3.1 MB", "wheel.stl|Size: 3.4 MB"), rows(list()).subList(0, 2));
		// The two files plus eight blank rows make ten.
		assertEquals(10, list().getAdapter().getCount());
		tap(" ");
		// A blank row selects nothing and does not call the listener.
		assertNull(view.getSelectedFile());
		assertEquals(0, clicks[0]);
		tap("wheel.stl");
		// The selection is the same object that was passed in: wheel.stl, at index 0 of files.
		assertSame(files.get(0), view.getSelectedFile());
		assertEquals(1, clicks[0]);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void simulationParametersSerializeEachFieldByteSwappedInOrder() {
		SimulationParameters p = new SimulationParameters();
		// Four distinct bytes make their order in the output visible.
		p.NCFileID = 0x01020304;
		p.NumberOfVisualUpdates = 5;
		p.ModelType = -2;
		p.PrecisionType = 7;
		p.Precision = 0.25f;

		// Reading little-endian undoes the swap, so each field reads back as it was set, in
		// declaration order.
		ByteBuffer bytes = ByteBuffer.wrap(p.serialize()).order(ByteOrder.LITTLE_ENDIAN);

		// Five 4-byte fields make 20 bytes.
		assertEquals(20, bytes.capacity());
		// This absolute get leaves the position at 0. The lowest byte, 04, comes first, which
		// shows the ints are written little-endian.
		assertEquals(4, bytes.get(0));
		assertEquals(0x01020304, bytes.getInt());
		assertEquals(5, bytes.getInt());
		assertEquals(-2, bytes.getInt());
		assertEquals(7, bytes.getInt());
		assertEquals(0.25f, bytes.getFloat(), 0f);
	}

	/**
	 * Reads the file with STLReader and prepares the mesh against a GLStandIn context so its stats
	 * are filled. Returns {vertex count, triangle count}.
	 */
	private static int[] counts(File f) throws Exception {
		STLReader reader = new STLReader();
		reader.readFile(f.getPath());
		Mesh mesh = reader.getMesh();
		mesh.prepare(new GLStandIn().gl);
		ModelStats stats = mesh.getModelStats();
		return new int[] {stats.vertexCount, stats.triangleCount};
	}

	@Test
	public void asciiBinaryAndZippedFilesGiveTheSameModel() throws Exception {
		Start.launch(new Intent(Intent.ACTION_MAIN));
		// 24 vertices and 12 triangles match six sides of four corners each. The cube's 90 degree
		// edges lie past the 35 degree limit for sharing vertices.
		int[] expected = {24, 12};

		assertTrue(Arrays.equals(expected, counts(ascii("cube.stl", CUBE))));
		assertTrue(Arrays.equals(expected, counts(binary("cube.bin", CUBE))));
		// zip has the entry size in the local header, while streamedZip gives it only after the
		// data. Both layouts must give the same model.
		assertTrue(Arrays.equals(expected, counts(zip("cube.zip", file("cube.bin")))));
		assertTrue(Arrays.equals(expected, counts(streamedZip("streamed.zip", file("cube.bin")))));
	}

	/** The vertices and normals that a frame hands to GL after the mesh's indices. */
	private static FloatBuffer[] meshBuffers(STLViewActivity activity) {
		// Each recorded call's arguments, where index 2 is the uploaded buffer.
		List<Object[]> buffers = Start.frame(activity).calls("glBufferData");
		for (int i = 0; i < buffers.size(); i++) {
			// The first ShortBuffer upload is taken as the index buffer. The two uploads after it
			// are read as vertices, then normals.
			if (buffers.get(i)[2] instanceof ShortBuffer) {
				return new FloatBuffer[] {(FloatBuffer) buffers.get(i + 1)[2], (FloatBuffer) buffers.get(i + 2)[2]};
			}
		}
		throw new AssertionError("no mesh drawn");
	}

	/** Two triangles over the edge (10,0,0)-(0,10,0), the second raised by h at (10,10). */
	private static float[][] tent(float h) {
		// The second triangle's normal is the cross product (0,10,h) × (-10,10,0) = (-10h, -10h,
		// 100).
		return new float[][] {{0, 0, 0, 10, 0, 0, 0, 10, 0}, {10, 0, 0, 10, 10, h, 0, 10, 0}};
	}

	@Test
	public void sharedVerticesMergeAndAverageTheirNormalsWithin35Degrees() throws Exception {
		// 19.5 degrees between the faces: the edge's two vertices are shared
		STLViewActivity activity = open(ascii("flat.stl", tent(2.5f)));
		// For h = 2.5, the second normal is (-0.25, -0.25, 1) with length sqrt(1.125). Its cosine
		// to the first normal (0, 0, 1) is 1/sqrt(1.125) ≈ 0.943, about 19.5 degrees.
		FloatBuffer[] buffers = meshBuffers(activity);
		FloatBuffer vertices = buffers[0];
		FloatBuffer normals = buffers[1];
		// 12 floats make 4 vertices of 3, because the two edge vertices are shared.
		assertEquals(12, vertices.capacity());
		float[] n2 = {-0.25f, -0.25f, 1};
		float length = (float) Math.sqrt(1.125f);
		// The expected shared normal is the sum of both unit normals, then normalised by
		// averageLength.
		float[] average = {-0.25f / length, -0.25f / length, 1 + 1 / length};
		float averageLength = (float) Math.sqrt(average[0] * average[0] * 2 + average[2] * average[2]);
		for (int v = 0; v < 4; v++) {
			float x = vertices.get(3 * v), y = vertices.get(3 * v + 1);
			// The edge vertices have x + y = 10. (0,0) belongs only to the first face and (10,10)
			// only to the second.
			boolean shared = x + y == 10;
			boolean first = x + y < 10;
			for (int k = 0; k < 3; k++) {
				float expected = shared ? average[k] / averageLength : first ? (k == 2 ? 1 : 0) : n2[k] / length;
				assertEquals(expected, normals.get(3 * v + k), 1e-4f);
			}
		}

		// 54.7 degrees: a sharp edge keeps each face's vertices apart
		activity = open(ascii("sharp.stl", tent(10)));
		// For h = 10, the normal is (-1, -1, 1) with cosine 1/sqrt(3), 54.7 degrees. The result is
		// 6 vertices × 3 = 18 floats.
		assertEquals(18, meshBuffers(activity)[0].capacity());
	}

	@Test
	public void aModelPastTheIndexLimitIsSplitIntoChunks() throws Exception {
		// 10923 triangles of 3 indices give 32769 indices.
		float[][] triangles = new float[10923][];
		for (int i = 0; i < triangles.length; i++) {
			triangles[i] = new float[] {i * 10, 0, 0, i * 10 + 5, 0, 0, i * 10, 5, 0};
		}
		STLViewActivity activity = open(binary("big.stl", triangles));

		List<Object[]> draws = Start.frame(activity).calls("glDrawElements");

		assertEquals(2, draws.size());
		// The first draw takes 32766 indices, which is 10922 triangles. The second draws the last
		// triangle's 3.
		assertEquals(32766, draws.get(0)[1]);
		assertEquals(3, draws.get(1)[1]);
	}
}
