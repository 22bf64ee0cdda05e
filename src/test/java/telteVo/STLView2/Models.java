package telteVo.STLView2;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** STL files for the tests, and the drawer and chooser taps that the jobs start from. */
class Models {
	static final float[][] TETRA = {
			{0, 0, 0, 10, 0, 0, 0, 10, 0}, {0, 0, 0, 0, 10, 0, 0, 0, 10},
			{0, 0, 0, 0, 0, 10, 10, 0, 0}, {10, 0, 0, 0, 0, 10, 0, 10, 0}};
	static final float[][] CUBE = new float[12][];

	static {
		int[][] quads = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
		for (int q = 0; q < 6; q++) {
			float[][] c = new float[4][];
			for (int k = 0; k < 4; k++) {
				int i = quads[q][k];
				c[k] = new float[] {(i >> 2) * 10, ((i >> 1) & 1) * 10, (i & 1) * 10};
			}
			CUBE[2 * q] = concat(c[0], c[1], c[2]);
			CUBE[2 * q + 1] = concat(c[0], c[2], c[3]);
		}
	}

	static float[] concat(float[] a, float[] b, float[] c) {
		return new float[] {a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]};
	}

	/** The triangles moved by dx along x and dy along y. */
	static float[][] moved(float[][] triangles, float dx, float dy) {
		float[][] moved = new float[triangles.length][];
		for (int t = 0; t < triangles.length; t++) {
			moved[t] = triangles[t].clone();
			for (int v = 0; v < 9; v += 3) {
				moved[t][v] += dx;
				moved[t][v + 1] += dy;
			}
		}
		return moved;
	}

	static File file(String name) {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		return f;
	}

	static File ascii(String name, float[][] triangles) throws IOException {
		File f = file(name);
		try (PrintWriter w = new PrintWriter(f)) {
			w.println("solid " + name);
			for (float[] t : triangles) {
				w.println(" facet normal 0 0 0\n  outer loop");
				for (int v = 0; v < 9; v += 3) w.println("   vertex " + t[v] + " " + t[v + 1] + " " + t[v + 2]);
				w.println("  endloop\n endfacet");
			}
			w.println("endsolid " + name);
		}
		return f;
	}

	/** A binary STL whose header states faceCount faces. */
	static File binary(String name, float[][] triangles, int faceCount) throws IOException {
		File f = file(name);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			out.write(new byte[80]);
			out.writeInt(Integer.reverseBytes(faceCount));
			for (float[] t : triangles) {
				for (int i = 0; i < 3; i++) out.writeInt(0);
				for (float v : t) out.writeInt(Integer.reverseBytes(Float.floatToIntBits(v)));
				out.writeShort(0);
			}
		}
		return f;
	}

	static File binary(String name, float[][] triangles) throws IOException {
		return binary(name, triangles, triangles.length);
	}

	/** A zip holding the file as one stored entry, its size in the local header. */
	static File zip(String name, File content) throws IOException {
		byte[] data = Files.readAllBytes(content.toPath());
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry(content.getName());
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		File f = file(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			out.putNextEntry(entry);
			out.write(data);
		}
		return f;
	}

	/** A zip as written to a stream: deflated, the entry's size only after its data. */
	static File streamedZip(String name, File content) throws IOException {
		File f = file(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			out.putNextEntry(new ZipEntry(content.getName()));
			out.write(Files.readAllBytes(content.toPath()));
		}
		return f;
	}

	static STLViewActivity open(File f) throws InterruptedException {
		return Start.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void drawer(STLViewActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The view that the dialog shown last was given, such as the chooser's list. */
	static View content() {
		return ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
	}

	static ListView list() {
		return (ListView) content();
	}

	/** Taps the row of that name in the list shown last. */
	static void tap(String name) {
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Option) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Drawer entry 0 or 1, then the file picked in the chooser, loaded. */
	static void choose(STLViewActivity activity, int entry, String name) throws InterruptedException {
		drawer(activity, entry);
		tap(name);
		Start.waitForLoads();
	}

	/** The Model Stats message after a frame. */
	static String stats(STLViewActivity activity) {
		Start.frame(activity);
		drawer(activity, 3);
		return shadowOf(dialog()).getMessage().toString();
	}
}
