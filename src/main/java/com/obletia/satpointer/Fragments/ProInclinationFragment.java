/*
 * Turns gravity readings into a tilt angle and sends it to the ruler view on every sensor event.
 * onCreateView sets up the preferences and the SensorManager. onResume registers for the gravity
 * sensor or the accelerometer, chosen by a saved setting, and onPause unregisters, so readings
 * arrive only while the fragment is resumed. Accelerometer samples go through
 * DeviceUtils.lowPassFilter, which gets the previous result back each time.
 */
package com.obletia.satpointer.Fragments;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obletia.satpointer.R;
import com.obletia.satpointer.Utils.AppPreferences;
import com.obletia.satpointer.Utils.DeviceUtils;
import com.obletia.satpointer.Widgets.Rlv.ProInclinationRLV;

public class ProInclinationFragment extends Fragment implements SensorEventListener {

	AppPreferences settings;
	public SensorManager sensorManager;

	/**
	 * Filter state carried from one accelerometer event to the next; it starts null.
	 */
	float[] gravity;
	private double gravityY;
	private double gravityZ;
	float rawAngle;
	float inclination;

	@BindView (R.id.rulerView)
	ProInclinationRLV mProInclinationRLV;

	public static ProInclinationFragment newInstance () {return new ProInclinationFragment();}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pro_inclination, container, false);
		ButterKnife.bind(this, view);

		settings = new AppPreferences(getActivity());
		sensorManager = (SensorManager)getActivity().getSystemService(getActivity().SENSOR_SERVICE);

		return view;
	}

	@Override
	public void onSensorChanged (SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			gravityY = event.values[1];
			gravityZ = event.values[2];
			// atan2(z, y) plus 90 degrees: upright (y=9.81, z=0) gives 0+90=90, and flat face-up
			// (y=0, z=9.81) gives 90+90=180, which the next line folds to 0.
			rawAngle = (float)Math.toDegrees(Math.atan2(gravityZ, gravityY) + (Math.PI / 2));
			inclination = rawAngle > 90 ? 180 - rawAngle : rawAngle;
		}

		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			gravity = DeviceUtils.lowPassFilter(event.values.clone(), gravity);

			gravityY = gravity[1];
			gravityZ = gravity[2];
			rawAngle = (float)Math.toDegrees(Math.atan2(gravityZ, gravityY) + (Math.PI / 2));
			inclination = rawAngle > 90 ? 180 - rawAngle : rawAngle;
			// Only the accelerometer path adds this fixed 2 degree offset.
			inclination += 2;
		}

		// Runs for every event; if the type matched neither branch, the previous inclination is
		// sent again.
		mProInclinationRLV.setInclination(inclination);
	}

	@Override
	public void onAccuracyChanged (Sensor sensor, int accuracy) {

	}

	public void registerSensorListener() {
		if(settings.isGravitySensorEnabled()) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
		} else {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onResume () {
		super.onResume();
		registerSensorListener();
	}

	@Override
	public void onPause () {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

}
