/*
 * Loads an STL model from a path into a Mesh: readFile sniffs the file as a zip archive, ASCII
 * text or binary data and dispatches to the matching reader, and a zip's first entry is parsed as
 * binary STL. Both parsers deduplicate vertices per chunk through a HashMap, emit short indices,
 * and sum facet normals into each stored vertex's normal with Index as the sum count. Chunks then
 * share normals across neighbours in mergeNormals and are flattened by mergePoints into float
 * arrays. Progress and timing go to STLViewActivity as the file is read.
 */
package telteVo.STLView2;

import android.os.SystemClock;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class STLReader
{
	/**
	 * Cap on indices per chunk, below the short maximum of 32767, so every index and vertex number
	 * in a chunk fits a signed short.
	 */
	private final int        INDEXLIMIT   = 32766;
	
	private Mesh             mesh;

	public Mesh getMesh()
	{
		return mesh;
	}

	/**
	 * Replaces the previous mesh; it stays null if a reader throws.
	 */
	public void readFile(String fileName) throws IOException
	{
		mesh = null;

		reportProgressText("Reading STL File");

		FileReader fr = new FileReader(fileName);
		char[] b = new char[10];
		@SuppressWarnings("unused")
		int n = fr.read(b);
		fr.close();

		// a binary STL has an 80 byte header, a 4 byte facet count and 50 bytes per facet
		boolean isASCIIfile = false;
		File f = new File(fileName);
		// For a binary file the length must equal 84 + 50 * count, e.g. 2 facets give 184 bytes;
		// any other length marks the file as ASCII.
		if (f.length() > 80) {
			InputStream is = new FileInputStream(f);
			is.skip(80);
			byte[] temp = new byte[4];
			n = is.read(temp);
			is.close();
			ByteBuffer bb = ByteBuffer.wrap(temp);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int triCount = bb.getInt();
			isASCIIfile = triCount * 50 + 84 != f.length();
		}

		// "PK" followed by bytes 3 and 4 is the zip local file header signature, checked before
		// the ASCII test, so an archive is never parsed as text. A "solid" prefix alone is not
		// enough, since binary headers may start with it too.
		if ((b[0] == 'P') && (b[1] == 'K') && (b[2] == 3) && (b[3] == 4)) {
			mesh = ReadZipFile(fileName);
		} else if (isASCIIfile && new String(b).toLowerCase().startsWith("solid")) {
			mesh = readASCIIFile(fileName);
		} else {
			mesh = readBinaryFile(fileName);
		}
	}
	
	/**
	 * Only the coordinates after "vertex" and the text after "normal" are parsed; other keywords
	 * affect nothing but the facet count used to size the output lists.
	 */
	private Mesh readASCIIFile(String fileName) throws IOException
	{
		long time = SystemClock.elapsedRealtime();
		long length = (new File(fileName)).length();
		long index = 0;

		FileReader fr = new FileReader(fileName);
		BufferedReader br = new BufferedReader(fr, 512 * 1024);

		// Three parallel per-chunk lists: indices, a map from vertex to its short number, and
		// vertices in number order; element j of each belongs to chunk j.
		Vector<Vector<Short>> indicesList = new Vector<Vector<Short>>();
		Vector<HashMap<Point3d,Short>> mapList = new Vector<HashMap<Point3d,Short>>(INDEXLIMIT);
		Vector<Vector<Point3d>> vectorList = new Vector<Vector<Point3d>>();
		
		indicesList.add(new Vector<Short>(INDEXLIMIT));
		mapList.add(new HashMap<Point3d,Short>(INDEXLIMIT));
		vectorList.add(new Vector<Point3d>(INDEXLIMIT));
		
		int j = 0;

		int faceCount = 0;
		int elapsed = 0;
		String s;
		
		// The three vertices are reused for every facet and all point to one normal object, so
		// addVectors copies a vertex only when it is new.
		Point3d v1 = new Point3d();
		Point3d v2 = new Point3d();
		Point3d v3 = new Point3d();
		Point3d normal = new Point3d();
		normal.Index = 1;
		v1.Normal = normal;
		v2.Normal = normal;
		v3.Normal = normal;

		Point3d[] points = {v1,v2,v3};

		while ((s = br.readLine()) != null) {
			elapsed    += s.length() + 1;
			s           = s.trim();
			
			if (s.startsWith("facet"))
				faceCount++;
			// The parsed file normal is overwritten by calcNormal when the facet's three vertices
			// give a non-degenerate normal.
			int p = s.indexOf("normal");
			if (p >= 0) {
				if (!parseVector(normal, s.substring(p+6)))
				{
					throw new IOException("Could not parse normal!");
				}
			}
			// Assumes the next two lines are the facet's other two "vertex" lines and strips their
			// six-character keyword.
			if (s.startsWith("vertex")) {
				String t1 = s.substring(6);
				s = br.readLine();
				elapsed += s.length() + 1;
				s = s.trim();
				String t2 = s.substring(6);
				s = br.readLine();
				elapsed += s.length() + 1;
				s = s.trim();
				String t3 = s.substring(6);

				if (!parseVector(v1,t1))
				{
					throw new IOException("Could not parse vector 1!");
				}
				if (!parseVector(v2,t2))
				{
					throw new IOException("Could not parse vector 2!");
				}
				if (!parseVector(v3,t3))
				{
					throw new IOException("Could not parse vector 3!");
				}

				calcNormal(v1, v2, v3, normal);
				// Opens a new chunk once the current one holds 32766 indices; the check runs
				// before each facet's three indices are added.
				if (indicesList.get(j).size() >= INDEXLIMIT)
				{
					indicesList.add(new Vector<Short>(INDEXLIMIT));
					mapList.add(new HashMap<Point3d,Short>(INDEXLIMIT));
					vectorList.add(new Vector<Point3d>(INDEXLIMIT));

					j++;
				}

				Vector<Short> currInd = indicesList.get(j);
				HashMap<Point3d,Short> currMap = mapList.get(j);
				Vector<Point3d> vectors = vectorList.get(j);
				addVectors(currMap, vectors, currInd, points);
			}
			// Percentage of characters consumed, counting one per line break.
			index = (int) (((float) elapsed / (float) length) * 100.0f);
			reportProgress((int) index);
		}
		br.close();

		mergeNormals(mapList);

		Vector<float[]> verticesList = new Vector<float[]>(faceCount / INDEXLIMIT);
		Vector<float[]> normalsList = new Vector<float[]>(faceCount / INDEXLIMIT);

		reportProgressText("Merging Data");
		reportProgress(0);
		for (int i = 0; i < vectorList.size(); i++)
		{
			Vector<Point3d> vectors = vectorList.get(i);
			float[] vertices = new float[vectors.size() * 3];
			float[] normals = new float[vectors.size() * 3];
			mergePoints(vectors, vertices, normals);
			verticesList.add(vertices);
			normalsList.add(normals);
			int progress = Math.round(i * 100.0f / mapList.size());
			reportProgress(progress);
		}

		Vector<short[]> indicesShortList = new Vector<short[]>();
		for (Vector<Short> vi : indicesList) {
			short[] arr = new short[vi.size()];

			j = 0;
			for (short i : vi) {
			    arr[j++] = i;
			}
			indicesShortList.add(arr);
		}
		
		time = SystemClock.elapsedRealtime() - time;
		STLViewActivity.showToast("Mesh created in: " + time + " ms", Toast.LENGTH_LONG);

		return new Mesh(indicesShortList, verticesList, normalsList);
	}

	/**
	 * Splits on runs of spaces after turning tabs into spaces; any count other than three fields
	 * returns false, while a bad number throws NumberFormatException.
	 */
	private boolean parseVector(Point3d v, String s)
	{
		boolean ok = false;
		s = s.trim();
		s = s.replace('\t', ' ');
		String[] coords = s.split("[ ]+");
		if (coords.length == 3)
		{
			v.X = Float.parseFloat(coords[0]);
			v.Y = Float.parseFloat(coords[1]);
			v.Z = Float.parseFloat(coords[2]);
			ok = true;
		}
		return ok;
	}

	/**
	 * length bounds the face count and scales the progress bar, so it must be the byte size of the
	 * STL data in the stream.
	 */
	private Mesh readBinaryStream(InputStream is, int length) throws IOException
	{
		long time = SystemClock.elapsedRealtime();
		
		int maxSize = 512 * 1024;
		int bufferSize = Math.min(length, maxSize);
		
		BufferedInputStream bis = new BufferedInputStream(is, bufferSize);
		DataInputStream dis = new DataInputStream(bis);

		int headerSize = 80;
		int fileIndex = headerSize;
		bis.skip(headerSize);
		// The count is stored little-endian but DataInputStream reads big-endian, hence the swap.
		int faceCount = ByteSwapper.swap(dis.readInt());
		fileIndex += 4;
		// Rejects counts that cannot fit in the bytes after the 84-byte header, computed in long
		// to avoid int overflow.
		if (faceCount < 0 || (long) faceCount * 50 > (long) length - fileIndex)
		{
			throw new IOException("Invalid face count!");
		}
		Vector<short[]> indicesList = new Vector<short[]>(faceCount / INDEXLIMIT);
		Vector<HashMap<Point3d,Short>> mapList = new Vector<HashMap<Point3d,Short>>();
		Vector<Vector<Point3d>> vectorList = new Vector<Vector<Point3d>>();
		
		// Chunk arrays are sized to the indices still to come, e.g. 20000 facets give 32766, and
		// at facet 10922 a second array of min(9078 * 3, 32766) = 27234.
		indicesList.add(new short[Math.min(faceCount * 3, INDEXLIMIT)]);
		mapList.add(new HashMap<Point3d,Short>(INDEXLIMIT));
		vectorList.add(new Vector<Point3d>(INDEXLIMIT));

		int j = 0;
		short indicesIdx = 0;
		int lastProgress = 0;

		Point3d v1 = new Point3d();
		Point3d v2 = new Point3d();
		Point3d v3 = new Point3d();
		Point3d normal = new Point3d();
		normal.Index = 1;
		v1.Normal = normal;
		v2.Normal = normal;
		v3.Normal = normal;

		Point3d[] points = {v1,v2,v3};
		ByteBuffer bb;
		long timeSpent = 0;
		
		bb = null;
		// Starting at the buffer size forces a read before the first facet; 5000 bytes hold
		// exactly 100 facet records of 50 bytes.
		int bufferIndex = 5000;
		byte[] bytes = new byte[bufferIndex];
		for (int i = 0; i < faceCount; i++)
		{
			if (bufferIndex >= bytes.length)
			{
				if (bis.read(bytes) < 0)
				{
					throw new IOException("Unexpected end of file!");
				}
				bb = ByteBuffer.wrap(bytes);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bufferIndex = 0;
			}
			
			// Each record is a 12-byte normal at nx, three 12-byte vertices and a 2-byte attribute
			// skipped below.
			int nx = bufferIndex;
			bufferIndex += 12;
			fileIndex += 12;
			v1.Load(bb, bufferIndex);
			bufferIndex += 12;
			fileIndex += 12;
			v2.Load(bb, bufferIndex);
			bufferIndex += 12;
			fileIndex += 12;
			v3.Load(bb, bufferIndex);
			bufferIndex += 12;
			fileIndex += 12;
			// The file's stored normal is used only when the vertices are degenerate.
			if (!calcNormal(v1, v2, v3, normal))
			{
				normal.Load(bb, nx);
			}

			long time1 = SystemClock.elapsedRealtime();
			if (indicesIdx >= INDEXLIMIT)
			{
				int remaining = (faceCount - i) * 3;
				indicesList.add(new short[Math.min(remaining, INDEXLIMIT)]);
				mapList.add(new HashMap<Point3d,Short>(INDEXLIMIT));
				vectorList.add(new Vector<Point3d>(INDEXLIMIT));
				indicesIdx = 0;
				j++;
			}
			timeSpent += SystemClock.elapsedRealtime() - time1;
			
			short[] currInd = indicesList.get(j);
			HashMap<Point3d,Short> currMap = mapList.get(j);
			Vector<Point3d> vectors = vectorList.get(j);
			indicesIdx = addVectors(currMap, vectors, currInd, indicesIdx, points);
			
			// Progress is reported only when the rounded percentage rises, limiting callbacks to
			// about 100.
			bufferIndex += 2;
			fileIndex += 2;
			int progress = Math.round((fileIndex * 100.0f) / length);
			if (progress > lastProgress)
			{
				lastProgress = progress;
				reportProgress(progress);
			}
		}
		
		long time1 = SystemClock.elapsedRealtime();
		mergeNormals(mapList);
		long mergeVectors  = SystemClock.elapsedRealtime() - time1;
		
		Vector<float[]> verticesList = new Vector<float[]>(faceCount / INDEXLIMIT);
		Vector<float[]> normalsList = new Vector<float[]>(faceCount / INDEXLIMIT);

		reportProgressText("Merging Data");
		reportProgress(0);
		time1 = SystemClock.elapsedRealtime();
		for (int i = 0; i < vectorList.size(); i++)
		{
			Vector<Point3d> vectors = vectorList.get(i);
			float[] vertices = new float[vectors.size() * 3];
			float[] normals = new float[vectors.size() * 3];
			mergePoints(vectors, vertices, normals);
			verticesList.add(vertices);
			normalsList.add(normals);
			int progress = Math.round(i * 100.0f / mapList.size());
			reportProgress(progress);
		}
		long mergePoints  = SystemClock.elapsedRealtime() - time1;

		time = SystemClock.elapsedRealtime() - time;
		STLViewActivity.showToast("Mesh created in: " + time + " ms", Toast.LENGTH_LONG);

		return new Mesh(indicesList, verticesList, normalsList);
	}

	private Mesh readBinaryFile(String fileName) throws IOException
	{
		File f = new File(fileName);
		InputStream is = new FileInputStream(f);
		try {
			return readBinaryStream(is,(int)f.length());
		} finally {
			is.close();
		}
	}
	
	/**
	 * Only the first entry of the archive is read, and always as binary STL.
	 */
	private Mesh ReadZipFile(String fileName) throws IOException
	{
		// The central directory gives the entry's size also when its local header leaves it out.
		ZipFile zip = new ZipFile(fileName);
		try {
			ZipEntry entry = zip.entries().nextElement();

			return readBinaryStream(zip.getInputStream(entry),(int)entry.getSize());
		} finally {
			zip.close();
		}
	}

	/**
	 * Computes the unit normal of the triangle from the cross product of its edges v1→v2 and
	 * v1→v3, so winding order fixes its direction; returns false and leaves normal untouched for
	 * zero-area or NaN results.
	 */
	private boolean calcNormal(Point3d v1, Point3d v2, Point3d v3, Point3d normal)
	{
		boolean ret = false;
		float x0 = v2.X - v1.X, y0 = v2.Y - v1.Y, z0 = v2.Z - v1.Z;
		float x1 = v3.X - v1.X, y1 = v3.Y - v1.Y, z1 = v3.Z - v1.Z;
		float x, y, z;
		x = y0 * z1 - z0 * y1;
		y = z0 * x1 - x0 * z1;
		z = x0 * y1 - x1 * y0;
		float len = x * x + y * y + z * z;

		if (len > Float.MIN_NORMAL) {
			len = (float) (1.0 / Math.sqrt(len));
			x *= len;
			y *= len;
			z *= len;

			if (!Float.isNaN(x) && !Float.isNaN(y) && !Float.isNaN(z)) {
				normal.X = x;
				normal.Y = y;
				normal.Z = z;
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * Appends the facet's three indices at indicesIdx and returns the advanced position. A new
	 * vertex is copied with the next map number; a repeat reuses its number and folds v's normal
	 * into the stored point's normal, counting the addition in Index.
	 */
	private short addVectors(HashMap<Point3d,Short> map, Vector<Point3d> vectorList, short[] indices, short indicesIdx, Point3d[] vectors)
	{
		for (Point3d v : vectors) {
			long time1 = SystemClock.elapsedRealtime();
			Short index = map.get(v);
			duration2 += SystemClock.elapsedRealtime() - time1;
			if (index == null) {
				Point3d p = new Point3d(v);
				p.Index = (short)map.size();
				map.put(p, p.Index);
				vectorList.add(p);
				indices[indicesIdx++] = p.Index;
			} else {
				// Picks whichever of Point3d.LastV1 and LastV2 is not v to receive the normal.
				Point3d p = (Point3d.LastV1 == v) ? Point3d.LastV2 : Point3d.LastV1;
					
				indices[indicesIdx++] = index;

				p.Normal.addThis(v.Normal);
				p.Normal.Index++;
			}
		}
		
		return indicesIdx;
	}
	/**
	 * Accumulated milliseconds spent in map lookups by the array-based addVectors.
	 */
	long duration2 = 0;
	
	/**
	 * List-based twin of the array version used by the ASCII reader; indices are appended, so no
	 * position is tracked.
	 */
	private void addVectors(HashMap<Point3d,Short> map, Vector<Point3d> vectorList, Vector<Short> indices, Point3d[] vectors)
	{
		for (Point3d v : vectors) {
			Short index = map.get(v);
			if (index == null) {
				Point3d p = new Point3d(v);
				p.Index = (short)map.size();
				map.put(p, p.Index);
				vectorList.add(p);
				indices.add(p.Index);
			} else {
				indices.add(index);
				if (v != Point3d.LastV1) {
					Point3d.LastV1.Normal.addThis(v.Normal);
					Point3d.LastV1.Normal.Index++;
				} else {
					Point3d.LastV2.Normal.addThis(v.Normal);
					Point3d.LastV2.Normal.Index++;
				}
			}
		}
	}

	/**
	 * Walks each pair of neighbouring chunks; for a vertex present in both, the two normal objects
	 * are summed and the later chunk's point is pointed at the first's normal.
	 */
	private void mergeNormals(Vector<HashMap<Point3d,Short>> mapList)
	{
		for (int j = 0; j < mapList.size() - 1; j++)
		{
			for (Point3d p1 : mapList.get(j).keySet())
			{
				HashMap<Point3d, Short> hm2 = mapList.get(j+1);
				Short index = hm2.get(p1);
				Point3d v = (Point3d.LastV1 == p1) ? Point3d.LastV2 : Point3d.LastV1;
				// The identity check keeps an already shared normal from being added to itself
				// again.
				if (index != null && v.Normal != p1.Normal)
				{
					p1.Normal.addThis(v.Normal);
					p1.Normal.Index += v.Normal.Index;
					v.Normal = p1.Normal;
				}
			}
		}
	}

	/**
	 * Writes each vertex and its averaged, normalized normal as consecutive x, y, z triples in
	 * chunk order.
	 */
	private void mergePoints(Vector<Point3d> vectors, float[] vertices, float[] normals)
	{
		int p = 0;
		for (Point3d pt : vectors) {
			if (pt == null)
				throw new RuntimeException("No vector found!");
			// Resetting Index to 1 after dividing keeps a normal shared by several points from
			// being divided again when reached through another point.
			if (pt.Normal.Index > 1) {
				pt.Normal.multiplyThis(1.0f/pt.Normal.Index);
				pt.Normal.Index = 1;
			}
			pt.Normal.normalize();
			vertices[p + 0] = pt.X;
			vertices[p + 1] = pt.Y;
			vertices[p + 2] = pt.Z;
			normals[p + 0] = pt.Normal.X;
			normals[p + 1] = pt.Normal.Y;
			normals[p + 2] = pt.Normal.Z;
			p += 3;
		}
	}

	private void reportProgressText(String t)
	{
		STLViewActivity.progressTextChanged(t);
	}

	/**
	 * Passes this reader along with the percentage to STLViewActivity.
	 */
	private void reportProgress(int progress)
	{
		STLViewActivity.progressChanged(this,progress);
	}
}
