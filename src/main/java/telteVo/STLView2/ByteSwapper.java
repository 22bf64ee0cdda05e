package telteVo.STLView2;

/**
 * Reverses the byte order of 4-byte values. STL files are little-endian, while DataInputStream
 * reads and ByteBuffer writes big-endian by default.
 */
public class ByteSwapper {

	public static int swap(int value) {
		return Integer.reverseBytes(value);
	}

	public static float swap(float value) {
		return Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(value)));
	}
}
