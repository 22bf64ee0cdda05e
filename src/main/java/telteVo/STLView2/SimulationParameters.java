package telteVo.STLView2;

import java.nio.ByteBuffer;

//class for NC simulation parameters
public class SimulationParameters {
	public int NCFileID;
	public int NumberOfVisualUpdates;
	public int ModelType;
	public int PrecisionType;
	public float Precision;

	// Writes the fields byte-swapped, in this order, into a 20-byte buffer.
	public byte [] serialize() {
		// Four ints and one float of 4 bytes each fill exactly 20 bytes, so a new field needs a
		// larger buffer.
		ByteBuffer bb = ByteBuffer.allocate(20);
        bb.putInt(ByteSwapper.swap(NCFileID));
        bb.putInt(ByteSwapper.swap(NumberOfVisualUpdates));
        bb.putInt(ByteSwapper.swap(ModelType));
        bb.putInt(ByteSwapper.swap(PrecisionType));
        bb.putFloat(ByteSwapper.swap(Precision));
		return bb.array();
	}
}
