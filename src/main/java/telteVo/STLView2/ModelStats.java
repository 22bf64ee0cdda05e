package telteVo.STLView2;

/**
 * Filled by Mesh.getModelStats. memoryFootprint is in bytes.
 */
public class ModelStats {
	public int vertexCount = 0;
	public int triangleCount = 0;
	public int memoryFootprint = 0;

	/**
	 * Adds the other's counts and footprint to these.
	 */
	public void add(ModelStats other) {
		vertexCount += other.vertexCount;
		triangleCount += other.triangleCount;
		memoryFootprint += other.memoryFootprint;
	}
}
