/*
 * Immutable spherical coordinate that converts to a Cartesian Point3d, with latitude measured from
 * the xy plane and z pointing up.
 */
package telteVo.STLView2;

public class SphereCoordinate {
	private final float DEGTORAD = (float) (Math.PI / 180);
	
	public final float radius;
	public final float longitude;
	public final float latitude;
	
	public SphereCoordinate() {
		longitude = 0.0f;
		latitude = 0.0f;
		radius = 0.0f;
	}
	//longitude and latitude in degree.
	public SphereCoordinate(float radius, float latitude, float longitude) {
		this.radius = radius;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public Point3d toVector() {
		// Example: radius 2, latitude 0, longitude 90 gives (0, 2, 0), up to float rounding.
		float x = (float) (radius * Math.cos(latitude * DEGTORAD) * Math.cos(longitude * DEGTORAD));
		float y = (float) (radius * Math.cos(latitude * DEGTORAD) * Math.sin(longitude * DEGTORAD));
		float z = (float) (radius * Math.sin(latitude * DEGTORAD));
		
		return new Point3d(x, y, z);
	}
}
