/*
 * Robolectric tests of the Settings screen: the device spinner built from bonded Bluetooth
 * devices, the saved fields, and the serial, register, test-receipt and save buttons. @Before
 * pairs PrinterStandIn and empties its record. savePrinter also stores the printer's address and a
 * key, so tests that skip it start with no printer saved. Each test reaches Settings through the
 * main screen's menu and checks results in the "settings" preferences, db's static fields, toasts
 * and the recorded command frames.
 */
package com.ixnovio.tremol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixnovio.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The spinner label for the paired device is its name followed by its address in brackets.
	 */
	private static final String PRINTER = "FP Printer[" + PrinterStandIn.MAC + "]";
	private SharedPreferences prefs;

	@Before
	public void pairPrinter() {
		PrinterStandIn.pair();
		PrinterStandIn.received.clear();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Opens Settings from the main screen's options menu. */
	private static Settings open() throws Exception {
		Activity main = Start.launch();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// Settings is built from the intent the main screen started, then the looper is idled so
		// work posted during creation has run.
		Settings s = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Lets the main looper run until the serial number read on the worker thread shows. */
	private static String awaitSerial(Activity a) throws InterruptedException {
		// Runs up to 100 rounds of 100 ms, and each round idles the main looper so the worker's
		// posted update can reach the field. On timeout it returns whatever editText1 holds, which
		// may be empty.
		for (int i = 0; i < 100 && text(a, R.id.editText1).isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text(a, R.id.editText1);
	}

	private void savePrinter() {
		prefs.edit().putString("mac", PrinterStandIn.MAC).putString("key", "K-42").commit();
	}

	@Test
	public void openingListsBondedDevicesAndFillsTheFields() throws Exception {
		savePrinter();
		Settings s = open();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		Spinner spinner = s.findViewById(R.id.spinner1);
		// The three entries are the placeholder, the paired printer, and the entry that opens
		// pairing.
		assertEquals(3, spinner.getCount());
		assertEquals(Arrays.asList("...", PRINTER, ">> find new device <<"),
				Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1), spinner.getItemAtPosition(2)));
		// Position 1 is chosen because its address matches the saved mac.
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals("K-42", text(s, R.id.editText2));
		// With no operator or password saved, the fields show 1 and 0000.
		assertEquals("1", text(s, R.id.editOperator));
		assertEquals("0000", text(s, R.id.editOPPass));
	}

	/** An adapter that stays off when asked to turn on: the user refuses, or a policy forbids it. */
	@Implements(BluetoothAdapter.class)
	public static class RefusingAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			// Returning false keeps the adapter off, whatever caused the refusal.
			return false;
		}
	}

	@Test
	@Config(shadows = RefusingAdapter.class)
	public void openingWithBluetoothRefusedOrMissingStillShowsTheScreen() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		open();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// With Bluetooth unsupported, no bonded device is listed, leaving only the two fixed
		// entries.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Spinner spinner = open().findViewById(R.id.spinner1);
		assertEquals(Arrays.asList("...", ">> find new device <<"),
				Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1)));
	}

	@Test
	public void choosingThePrinterSavesAndShowsItsSerial() throws Exception {
		Settings s = open();
		type(s, R.id.editText2, "KEY7");
		type(s, R.id.editOperator, "3");
		((Spinner) s.findViewById(R.id.spinner1)).setSelection(1);
		assertEquals(PrinterStandIn.serial, awaitSerial(s));
		assertEquals(PrinterStandIn.MAC, prefs.getString("mac", ""));
		assertEquals("KEY7", prefs.getString("key", ""));
		assertEquals("3", prefs.getString("oper", ""));
		// db's static copies follow the saved values.
		assertEquals(PrinterStandIn.MAC, db.MAC);
		assertEquals("3", db.OPER);
	}

	@Test
	public void findNewDeviceOpensBluetoothSettingsAndReloadsOnReturn() throws Exception {
		Settings s = open();
		Spinner spinner = s.findViewById(R.id.spinner1);
		// Entry 2 shows a pairing toast and opens the system Bluetooth settings with request code
		// 100.
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You must PAIR with DEVICE.", ShadowToast.getTextOfLatestToast());
		IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, started.intent.getAction());
		assertEquals(100, started.requestCode);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A second bonded device is added before the result comes back, so the reload lists four
		// entries: the placeholder, two devices and the find-new entry.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
				adapter.getRemoteDevice(PrinterStandIn.MAC), adapter.getRemoteDevice("00:11:22:33:44:66"))));
		shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(4, spinner.getCount());
	}

	@Test
	public void getSnSendsCommand34AndShowsTheSerial() throws Exception {
		savePrinter();
		Settings s = open();
		s.findViewById(R.id.button1).performClick();
		// The serial is checked straight after the click, with no waiting, and the only frame sent
		// is command 34 with empty data.
		assertEquals(PrinterStandIn.serial, text(s, R.id.editText1));
		assertEquals(Arrays.asList("34:"), PrinterStandIn.received);
	}

	@Test
	public void getSnWithNoPrinterSavedSaysDeviceUnavailable() throws Exception {
		// No printer address is saved in this test.
		Settings s = open();
		s.findViewById(R.id.button1).performClick();
		assertEquals("Device unavailable!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerIsRefusedByTheLicenceCheck() throws Exception {
		savePrinter();
		Settings s = open();
		// Waits for the serial read started at opening to show before registering.
		awaitSerial(s);
		type(s, R.id.editText2, "");
		s.findViewById(R.id.button2).performClick();
		assertEquals("Registration Failed", ShadowToast.getTextOfLatestToast());
		// An empty key is refused without being saved, so the earlier K-42 stays.
		assertEquals("the short key is not saved", "K-42", prefs.getString("key", ""));

		type(s, R.id.editText2, "KEY-1234");
		s.findViewById(R.id.button2).performClick();
		assertEquals("Registration Failed", ShadowToast.getTextOfLatestToast());
		// The longer key is saved even though LicenceServer.register refuses it.
		assertEquals("KEY-1234", prefs.getString("key", ""));
	}

	@Test
	public void testReceiptStopsAtTheLicenceCheck() throws Exception {
		savePrinter();
		Settings s = open();
		s.findViewById(R.id.button3).performClick();
		// The refused licence check shows up as receipt number -100.
		assertEquals("Receipt No: -100", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveStoresTheFieldsAndTheMainScreenUsesThem() throws Exception {
		savePrinter();
		Settings s = open();
		type(s, R.id.editOperator, "2");
		type(s, R.id.editOPPass, "1111");
		s.findViewById(R.id.button4).performClick();
		assertTrue(s.isFinishing());
		assertEquals("2", prefs.getString("oper", ""));
		assertEquals("1111", prefs.getString("pass", ""));
		// Nulling the statics proves that the next launch reloads the operator and password from
		// the preferences.
		db.OPER = db.PASS = null;
		Start.launch();
		assertEquals("2", db.OPER);
		assertEquals("1111", db.PASS);
	}
}
