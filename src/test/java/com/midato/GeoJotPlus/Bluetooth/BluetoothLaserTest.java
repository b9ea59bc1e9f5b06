/*
 * Robolectric tests that connect BluetoothConnect to a paired shadow device, write sentences into
 * its socket and check the readings the screen shows. They also check that a device picked with
 * auto-connect is reconnected on the next start. Settings is static and shared by every test, so
 * setUp loads it and forces metres and a licence, and tearDown stops the connection and clears the
 * Bluetooth and licence fields. Connecting and reading finish asynchronously, so each step polls
 * through waitFor while idling the main looper.
 */
package com.midato.GeoJotPlus.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.TestData;
import com.midato.GeoJotPlus.Tools.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

/** The laser is a paired device from Robolectric's Bluetooth shadows; its socket streams what the test writes. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLaserTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	private BluetoothDevice laser;

	@Before
	public void setUp() {
		// The context must be set before LoadSettings, which reads through it.
		Settings.context = app;
		Settings.LoadSettings();
		// Forced to metres so the expected texts below end in " m" whatever the stored settings
		// say.
		Settings.distanceFormat = Settings.FormatDistance.METERS;
		TestData.licensed();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		laser = adapter.getRemoteDevice(ADDRESS);
		shadowOf(laser).setName("Laser 360");
		// The laser is the only bonded device, so it is row 0 in the device list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(laser));
	}

	@After
	public void tearDown() throws Exception {
		// The service is stopped first, and then the feeder is closed so the socket's input stream
		// ends.
		if (Settings.mBluetoothConnectService != null) Settings.mBluetoothConnectService.stop();
		feeder().close();
		Settings.mBluetoothConnectService = null;
		Settings.BluetoothDeviceName = "";
		Settings.BluetoothLastDevice = "";
		Settings.BluetoothAutoConnect = false;
		Settings.settingsLoaded = false;
		Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
		Settings.licenseExpire = null;
	}

	/** The stand-in laser's side of the socket: what is written here the app reads. */
	private PipedOutputStream feeder() throws Exception {
		return shadowOf(laser.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Tries up to 200 times with a 20 ms sleep, about 4 s in all. Each try idles the main
		// looper so that posted messages reach the screen. It returns quietly on timeout, so
		// callers assert afterwards.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void waitConnected() throws Exception {
		waitFor(() -> Settings.mBluetoothConnectService.getState() == 3);
		// Waits for getState to return 3 and then asserts it, so a connection that never arrives
		// fails the test here.
		assertEquals(3, Settings.mBluetoothConnectService.getState());
	}

	/** Opens the Bluetooth screen, taps Connect and picks the laser from the device list. */
	private BluetoothConnect connectThroughList() throws Exception {
		BluetoothConnect screen = Robolectric.buildActivity(BluetoothConnect.class).setup().get();
		screen.findViewById(R.id.connectButton).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, pick).setup().get();
		// The first child of the list screen's content view is taken as its ListView; row 0 is the
		// laser.
		ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		devices.performItemClick(null, 0, 0);
		// The pick's result code and intent are handed back to the Bluetooth screen by hand.
		shadowOf(screen).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitConnected();
		return screen;
	}

	private static String reading(BluetoothConnect screen, int id, String expected) throws Exception {
		TextView view = (TextView) screen.findViewById(id);
		// Returns the text actually shown, so on a timeout assertEquals reports the real value
		// rather than a bare failure.
		waitFor(() -> view.getText().toString().equals(expected));
		return view.getText().toString();
	}

	@Test
	public void hvSentenceReachesTheReadings() throws Exception {
		BluetoothConnect screen = connectThroughList();
		feeder().write("$PLTIT,HV,12.30M,M,45.0,D,10.0,D,12.49M,M*64\r\n".getBytes());
		// 12.30 is shown as "12.3 m" and 12.49 rounds to "12.5 m", so readings are shown to one
		// decimal.
		assertEquals("12.3 m", reading(screen, R.id.hdTextView, "12.3 m"));
		assertEquals("12.5 m", reading(screen, R.id.sdTextView, "12.5 m"));
		assertEquals("10.0°", reading(screen, R.id.inTextView, "10.0°"));
	}

	@Test
	public void sentenceInFeetIsShownInMetres() throws Exception {
		BluetoothConnect screen = connectThroughList();
		feeder().write("$PLTIT,HT,100.0F,F*3C\r\n".getBytes());
		// 100.0 ft × 0.3048 = 30.48 m, which is shown as "30.5 m" because setUp forced metres.
		assertEquals("30.5 m", reading(screen, R.id.htTextView, "30.5 m"));
	}

	@Test
	public void pickedDeviceIsReconnectedByStartAutoBT() throws Exception {
		BluetoothConnect screen = connectThroughList();
		// Auto-connect is ticked after the pick; the rest of the test expects this choice to
		// survive in storage.
		screen.findViewById(R.id.cbAutoConnect).performClick();
		// Next start of the app: a fresh connection, settings read back from storage
		Settings.mBluetoothConnectService.stop();
		feeder().close();
		Settings.mBluetoothConnectService = null;
		Settings.BluetoothLastDevice = "";
		Settings.BluetoothAutoConnect = false;
		// Clears the static shadow device state left by the first connection.
		ShadowBluetoothDevice.reset();
		// The values must come back from storage, because the in-memory fields were cleared just
		// above.
		Settings.LoadSettings();

		Settings.startServices(app);
		Intent auto = null;
		// Drains every activity that startServices started and keeps the last one aimed at
		// BluetoothConnect, ignoring the others.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
			if (next.getComponent() != null && BluetoothConnect.class.getName().equals(next.getComponent().getClassName())) auto = next;
		assertNotNull("startAutoBT opened no Bluetooth screen", auto);
		assertEquals(ADDRESS, auto.getStringExtra("device_address"));
		Robolectric.buildActivity(BluetoothConnect.class, auto).setup();
		waitConnected();
	}
}
