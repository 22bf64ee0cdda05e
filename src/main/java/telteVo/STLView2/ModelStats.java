package telteVo.STLView2;

/**
 * Filled by Mesh.getModelStats. memoryFootprint is in bytes.
 */
public class ModelStats {
	public int vertexCount = 0;
	public int triangleCount = 0;
	public int memoryFootprint = 0;
}
