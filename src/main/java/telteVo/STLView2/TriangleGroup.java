/*
 * Holds one group's normal, vertex and color float buffers and its short index buffer.
 */
package telteVo.STLView2;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class TriangleGroup {
    public FloatBuffer Normals;
    public FloatBuffer Vertices;
    public FloatBuffer Colors;
    public ShortBuffer Indices;
}
