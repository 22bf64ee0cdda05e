/*
 * Holds one triangle's three corners and its unit normal; the three-point constructor derives the
 * normal from the corners, and the no-argument one gives all four fields new points.
 */
package telteVo.STLView2;

public class Triangle {
    public final Point3d Vertex1;
    public final Point3d Vertex2;
    public final Point3d Vertex3;
    public final Point3d Normal;

    public Triangle() {
        Vertex1 = new Point3d();
        Vertex2 = new Point3d();
        Vertex3 = new Point3d();
        Normal = new Point3d();
    }

    public Triangle(Point3d vertex1, Point3d vertex2, Point3d vertex3) {
        Vertex1 = vertex1;
        Vertex2 = vertex2;
        Vertex3 = vertex3;
        // The normal is the cross product of the edges v1→v2 and v1→v3, so its direction follows
        // the corners' winding order by the right-hand rule.
        Normal = Vertex2.subtract(Vertex1).CrossProduct(Vertex3.subtract(Vertex1)).normalized();
    }
}
