/*
 * Runs a thread that connects to one Bluetooth device over an RFCOMM socket and reads its data one
 * byte at a time. The run loop switches on mState: CONNECT moves to CONNECTED, CONNECTED polls for
 * bytes, and DISCONNECT writes 'E', closes the socket and ends the thread. Callers poll isNew()
 * and then getCurrentVal(), which clears the flag.
 */
package com.example.sensormanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SensorManager extends Thread {
	// メンバー変数
	private final BluetoothSocket mSocket;
	private final BluetoothDevice mDevice;
	private final InputStream mInput;
	private final OutputStream mOutput;
	/**
	 * Volatile because the run thread writes it and another thread reads it through getCurrentVal.
	 */
	private volatile int sensorVal = 0;
	private volatile State mState;
	
	// 接続状態
	private enum State {
		CONNECT, CONNECTED, DISCONNECT;
	}
	private volatile boolean isNew = false;
	private int dataSum = 0;
	private Time time;
	private Time minuteAgo;

	// デバイスにSPPで接続するためのソケットを作成する
	public SensorManager(BluetoothDevice device){
		mDevice = device;
		BluetoothSocket tmpSocket = null;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		
		// If this fails the fields stay null, and run() returns at once because mSocket is null.
		try {
			tmpSocket = mDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			tmpIn = tmpSocket.getInputStream();
			tmpOut = tmpSocket.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mSocket = tmpSocket;
		mInput = tmpIn;
		mOutput = tmpOut;
		
		mState = State.CONNECT;
		time = new Time("Asia/Tokyo");
		time.setToNow();
		minuteAgo = new Time("Asia/Tokyo");
		minuteAgo.setToNow();
	}
	
	/*
	 * 最新のセンサー値を取得する
	 */
	public int getCurrentVal() {
		// The flag is cleared before the read, so a byte that lands between these two lines leaves
		// isNew true.
		isNew = false;
		return sensorVal;
	}
	
	/*
	 * 最新のセンサー値かどうか
	 */
	public boolean isNew() {
		return isNew;
	}

	// 切断を要求する
	public void disconnect() {
		// Seen on the next loop pass; while in CONNECT the loop is blocked inside connect().
		mState = State.DISCONNECT;
	}

	@Override
	public void run(){
		Log.d("LOG", "BTClient Start");
		if (mSocket == null) return;
		
		while (true) {
			switch (mState) {
			case CONNECT:
				try {
					mSocket.connect();
				} catch (IOException e) {
					e.printStackTrace();
					mState = State.DISCONNECT;
					return;
				}
				mState = State.CONNECTED;
				Log.d("LOG", "Connected!");
				break;
			case CONNECTED:
				try {
					// Checking available() keeps read from blocking, so a disconnect request is
					// noticed soon.
					if (mInput.available() > 0) {
						byte[] buffer = new byte[1];
						mInput.read(buffer);
						// Masking keeps it in 0..255, so byte -56 gives 200, not -56.
						sensorVal = buffer[0] & 0xff;
						Log.d("LOG", "data : "+sensorVal);
						isNew = true;
						
						dataSum += sensorVal;
						time.setToNow();
						// 分が変わったら合計をリセットする
						if (time.minute == minuteAgo.minute + 1 || time.minute == 0 && minuteAgo.minute == 59) {
							minuteAgo.set(time);
							dataSum = 0;
						}
					}
					else {
						if (!mSocket.isConnected()) {
							Log.d("LOG", "BT shut down!");
							// Returning to CONNECT makes the loop try to connect again on its next
							// pass.
							mState = State.CONNECT;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					mState = State.CONNECT;
				}
				break;
			case DISCONNECT:
				if (mSocket != null) {
					try {
						mOutput.write('E');
						TimeUnit.MILLISECONDS.sleep(100);
						mSocket.close();
						Log.d("LOG", "Disconnected");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			default:
				break;
			}
		}
	}
}
