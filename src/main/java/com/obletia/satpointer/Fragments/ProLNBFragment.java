/*
 * Drives the LNB compass from the angle of gravity in the screen's x-y plane, read from the
 * gravity sensor or from low-pass-filtered accelerometer values. onCreateView also shifts the
 * compass with a negative bottom margin sized from the screen dimensions. Each event folds the
 * atan2 angle into about -180..180 degrees, then passes it, shifted by -90, to the compass with
 * the selected satellite's skew. Listening starts in onResume and stops in onPause.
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
import com.obletia.satpointer.Utils.AppState;
import com.obletia.satpointer.Utils.DeviceUtils;
import com.obletia.satpointer.Widgets.Cpv.CompassViewLNB;

public class ProLNBFragment extends Fragment implements SensorEventListener {

	public SensorManager sensorManager;
	AppPreferences settings;

	float[] gravity;
	private double sensorX, sensorY;
	int compassOffset;

	@BindView (R.id.compassLNB)
	CompassViewLNB mCompass;

	public static ProLNBFragment newInstance () {return new ProLNBFragment();}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pro_lnb, container, false);
		ButterKnife.bind(this, view);

		settings = new AppPreferences(getActivity());
		sensorManager = (SensorManager)getActivity().getSystemService(getActivity().SENSOR_SERVICE);

		// Integer maths; for a 1080x1920 screen this is 1920 - 540 - 540/9 = 1920 - 540 - 60 =
		// 1320, applied below as a -1320 px bottom margin with a 10 px right margin.
		compassOffset = DeviceUtils.getScreenHeight() - (DeviceUtils.getScreenWidth() / 2) - ((DeviceUtils.getScreenWidth() / 2) / 9);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mCompass.getLayoutParams();
		params.setMargins(0, 0, 10, -compassOffset);
		mCompass.setLayoutParams(params);

		return view;
	}

	@Override
	public void onSensorChanged (SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			sensorX = event.values[0];
			sensorY = event.values[1];
		}

		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			gravity = DeviceUtils.lowPassFilter(event.values.clone(), gravity);

			sensorX = gravity[0];
			sensorY = gravity[1];
		}

		// Adding 2*PI lifts atan2's (-PI, PI] into (180, 540] degrees, so abs changes nothing and
		// target is never 0 in the modulo below.
		int target = (int)Math.abs(Math.toDegrees(Math.atan2(sensorY, sensorX) + (2 * Math.PI)));

		try {
			// Above 360 wraps to 1..180; otherwise 360 % t is 360 - t for 181..359 and 0 for 180
			// or 360, giving -179..0. Upright (x=0, y=9.81) gives 450, then 90, and the compass
			// gets 0; an atan2 of -60 degrees gives 300, then -60.
			if(target > 360) {
				target %= 360;
			} else {
				target = (360 % target) * -1;
			}

			// Any exception here, such as one from a null selectedSatellite, is swallowed, and
			// that event leaves the compass unchanged.
			mCompass.setTarget(target - 90, (int)AppState.getInstance().selectedSatellite.getSkew(), "°", target - 90 + "°");
		} catch (Exception e) {

		}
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
