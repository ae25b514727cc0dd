/*
 * Shows the latest sensor reading on screen. onCreate starts a SensorManager for the first bonded
 * Bluetooth device. The activity then reposts itself on the main-thread Handler every 100 ms to
 * poll for a new value. onDestroy stops the polling before disconnecting.
 */
package com.example.sensormanager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

public class MainActivity extends Activity implements Runnable {
	private final Handler mHandler = new Handler();
	private TextView mText;
	private SensorManager mSensor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mText = new TextView(this);
		setContentView(mText);
		// 最初のペアリング済みデバイスに接続する
		mSensor = new SensorManager(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next());
		mSensor.start();
		mHandler.post(this);
	}

	// 新しい値があれば表示する
	@Override
	public void run() {
		if (mSensor.isNew()) mText.setText(String.valueOf(mSensor.getCurrentVal()));
		mHandler.postDelayed(this, 100);
	}

	@Override
	protected void onDestroy() {
		// Removing the callbacks first keeps run from reading the sensor after disconnect.
		mHandler.removeCallbacks(this);
		mSensor.disconnect();
		super.onDestroy();
	}
}
