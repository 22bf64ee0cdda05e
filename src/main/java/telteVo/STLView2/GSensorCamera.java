/*
 * Drives the renderer's camera from the device's rotation vector sensor. Every sensor event
 * refreshes a 4x4 rotation matrix; while activated, the eye is placed along the matrix's third
 * column at the current eye-to-center distance and the up vector is taken from its second column.
 * activate also stops the renderer's own rotation until deactivate. The constructor registers the
 * listener, so release must be called to stop events.
 */
package telteVo.STLView2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

public class GSensorCamera implements SensorEventListener {

	// gravity components x, y, and z acceleration
	float gx;
	float gy;
	float gz;

	/**
	 * Reused on every event, so the renderer receives the same two instances each time.
	 */
	final Point3d up = new Point3d();
	final Point3d eye = new Point3d();

	// rotation matrix from the rotation vector sensor
	private final float[] mRotationMatrix = new float[16];
	// rotation vector with swapped axes for a rotated display
	private final float[] rotationVector = new float[3];
	// sensor objects
	private final SensorManager sensorManager;
	private final Sensor rotationSensor;

	private final Context context;

	private final OpenGLRenderer renderer;

	private boolean activated = false;
	
	private float[] mlastMatrix = null;
	
	private boolean rotateVector = false;
	
	public GSensorCamera(Context context, OpenGLRenderer renderer) {
		//init
		this.context = context;
		this.renderer = renderer;
		
		// Get an instance of the SensorManager
		sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
		mRotationMatrix[0] = 1.0f;
		mRotationMatrix[4] = 1.0f;
		mRotationMatrix[8] = 1.0f;
		mRotationMatrix[12] = 1.0f;

		// Get an instance of the rotation vector sensor
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if(rotationSensor == null) {
			STLViewActivity.showToast("No Rotation Sensor",Toast.LENGTH_SHORT);
		} 
		sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public boolean isActive() {
		return activated;
	}

	public void activate() {
		//get initial orientation			
		mlastMatrix = new float[16];
		System.arraycopy(mRotationMatrix, 0, mlastMatrix, 0, 16);
		invertMatrix(mlastMatrix);//since we rotate the coordinates into the up direction with the inverse
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Any rotation other than the natural one turns on the axis swap; the same swap is used
		// for all three non-zero rotations.
		rotateVector = display.getOrientation() != Surface.ROTATION_0;

		renderer.inhibitRotation(true);
		activated = true;
	}

	public void deactivate(){
		renderer.inhibitRotation(false);
		activated = false;
	}

	/**
	 * Unregisters the listener that the constructor registered.
	 */
	public void release() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Swaps each element with its mirror across the main diagonal, which gives the inverse of a
	 * pure rotation matrix.
	 */
	private void invertMatrix(float[] matrix) {
		for(int i = 1;i<4;++i){
			for(int j = 0;j<i;++j){
				float temp = matrix[i*4+j];
				matrix[i*4+j] = matrix[j*4+i];
				matrix[j*4+i] = temp;
			}
		}
	}

	/**
	 * Row-major 4x4 product a times b, written to a new array.
	 */
	private float[] multMatrix(float[] a,float[] b){
		float[] ret = new float[16];
		for(int i = 0;i<4;++i){
			for(int j = 0;j<4;++j){
				float sum = 0;
				for(int z = 0;z<4;++z){
					sum += a[i*4+z]*b[z*4+j];
				}
				ret[i*4+j] = sum;
			}
		}
		return ret;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {		
		// update the sensor outputs		
		if(event.sensor == rotationSensor) {
			if(rotateVector) {
				// Maps sensor axes to screen axes: new x is the negated old y, new y is old x, z
				// is unchanged.
				rotationVector[0] = -event.values[1];
				rotationVector[1] = event.values[0];
				rotationVector[2] = event.values[2];
				SensorManager.getRotationMatrixFromVector(mRotationMatrix,rotationVector);
			} else {
				SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);				
			}
		}

		// The matrix above is updated even while inactive, so activate snapshots the latest
		// orientation.
		if(activated) {
			float[] rotMatrix = mRotationMatrix;

			if(event.sensor == rotationSensor){
				eye.X = rotMatrix[2];
				eye.Y = rotMatrix[6];
				eye.Z = rotMatrix[10];

				// Keeps the zoom: a distance of 10, column (0,0,1) and center (1,2,3) give eye
				// (1,2,13).
				float targetLength = renderer.getEye().subtract(renderer.getCenter()).getLength();

				eye.multiplyThis(targetLength);
				eye.addThis(renderer.getCenter());

				up.X = rotMatrix[1];
				up.Y = rotMatrix[5];
				up.Z = rotMatrix[9];

				renderer.setCamera(eye, up);
			}
		}		

	};

}
