/*
 * Robolectric tests of the print jobs sent to PrinterStandIn, which records each command frame as
 * "command:data". @Before pairs the printer, empties the record and saves its address under "mac",
 * so each test starts with a known printer. awaitResult serves the receipt tests here and in
 * AppTest, and pick drives the date dialogs.
 */
package com.ixnovio.tremol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ixnovio.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
	static final String TEST_RECEIPT = "<TremolFpServer Command=\"receipt\" Type = \"4\">"
			+ " <AdditionalLine Message=\"Test Page\" /> </TremolFpServer>";

	/** Pairs the printer stand-in and saves it as Settings saves it. */
	@Before
	public void savePrinter() {
		PrinterStandIn.pair();
		PrinterStandIn.received.clear();
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("mac", PrinterStandIn.MAC).commit();
	}

	/** Waits for the receipt activity's worker thread to finish it and gives its receipt_number. */
	static String awaitResult(Activity a) throws InterruptedException {
		// Polls up to 200 times at 100 ms each, about 20 seconds, for the worker to finish the
		// activity, then runs the main looper so the result is set before it is read.
		for (int i = 0; i < 200 && !a.isFinishing(); i++) Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getResultIntent().getStringExtra("receipt_number");
	}

	@Test
	public void receiptFromAnotherAppStopsAtTheLicenceCheck() throws Exception {
		Intent intent = new Intent().putExtra("receipt", TEST_RECEIPT);
		Activity a = Robolectric.buildActivity(DelfiTremolPrinter.class, intent).setup().get();
		assertEquals("Printing ...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// LicenceServer.register returns false, so the job ends before anything reaches the
		// printer.
		assertEquals("Not Registered", awaitResult(a));
		assertEquals(Collections.emptyList(), PrinterStandIn.received);
	}

	@Test
	public void zAndXReportsSendCommand124EvenWhenThePrinterDoesNotAnswer() throws Exception {
		Activity a = Start.launch();
		a.findViewById(R.id.button1).performClick();
		a.findViewById(R.id.button2).performClick();
		// received is still filled while answers is off, and the finally restores the field
		// because it is static and shared with later tests.
		PrinterStandIn.answers = false;
		try {
			a.findViewById(R.id.button1).performClick();
		} finally {
			PrinterStandIn.answers = true;
		}
		assertEquals(Arrays.asList("124:Z", "124:X", "124:Z"), PrinterStandIn.received);
	}

	@Test
	public void dateRangeReportsSendCommands123And124WithThePickedDates() throws Exception {
		Activity a = Start.launch();
		a.findViewById(R.id.button3).performClick();
		// DatePicker months count from zero, so 2024, 2, 1 is 1 March 2024, sent as 010324, and
		// the range reads 010324;310324.
		pick(2024, 2, 1, DialogInterface.BUTTON_POSITIVE);
		pick(2024, 2, 31, DialogInterface.BUTTON_POSITIVE);
		a.findViewById(R.id.button4).performClick();
		pick(2024, 2, 1, DialogInterface.BUTTON_POSITIVE);
		// Month 0 is January, so 15 January 2025 becomes 150125.
		pick(2025, 0, 15, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("123:010324;310324", "124:J1;D;010324;150125"), PrinterStandIn.received);
	}

	@Test
	public void cancellingTheStartDateSendsNothing() throws Exception {
		Start.launch().findViewById(R.id.button3).performClick();
		DatePickerDialog start = pick(2024, 2, 1, DialogInterface.BUTTON_NEGATIVE);
		// The start dialog is still the latest one, so no end-date dialog was opened.
		assertTrue(ShadowDialog.getLatestDialog() == start);
		assertEquals(Collections.emptyList(), PrinterStandIn.received);
	}

	private static DatePickerDialog pick(int year, int month, int day, int button) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(button).performClick();
		// Idling the main looper lets any work the click posted run before the next dialog is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}
}
