/*
 * Robolectric tests that bond one shadow Bluetooth device, launch MainActivity and wait until the
 * socket reports connected. waitFor alternates real sleeps, which let the sensor thread run, with
 * advances of the main looper's clock so the 100 ms poll fires. One test feeds bytes and checks
 * that each shows as text, and that destroy sends a single 'E'. The other closes the socket and
 * waits until no SensorManager thread remains.
 */
package com.example.sensormanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private BluetoothSocket mSocket;

	// ペアリング済みの代役センサーで起動し、接続を待つ
	private ActivityController<MainActivity> launch() throws Exception {
		var device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
		mSocket = device.createRfcommSocketToServiceRecord(null);
		var controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(mSocket::isConnected);
		return controller;
	}

	private void waitFor(BooleanSupplier done) throws Exception {
		// Gives up after 100 rounds, about 2 s of real sleep and 10 s of looper time, leaving the
		// assertion below to fail.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	// 起動コマンドも兼ねる: -Dvalues のバイトを送り、画面の値を表示する
	@Test
	public void showsEachByteAndSendsEOnDestroy() throws Exception {
		var controller = launch();
		TextView text = (TextView) shadowOf(controller.get()).getContentView();
		for (String v : System.getProperty("values", "12,200").split(",")) {
			shadowOf(mSocket).getInputStreamFeeder().write(Integer.parseInt(v));
			waitFor(() -> v.equals(text.getText().toString()));
			System.out.println(v + " -> " + text.getText());
		}
		controller.destroy();
		waitFor(() -> !mSocket.isConnected());
		var sink = shadowOf(mSocket).getOutputStreamSink();
		assertEquals(1, sink.available());
		assertEquals('E', sink.read());
	}

	// 切断を検知して再接続し、失敗したら終了する
	@Test
	public void endsWhenReconnectFails() throws Exception {
		launch();
		mSocket.close();
		// SensorManager is a Thread subclass, so its instances appear among all live threads until
		// they end.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SensorManager));
	}
}
