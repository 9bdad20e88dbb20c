/*
 * Robolectric tests of the main screen, its options menu, a receipt intent sent with no printer
 * saved, and the folder browser. Each test launches its activity afresh. The browser test first
 * creates folders under external storage and reads the rows back through the adapter helpers at
 * the end of the class.
 */
package com.ixnovio.tremol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void launchShowsTheReportButtonsAndExitFinishes() throws Exception {
		Activity a = Start.launch();
		assertTrue(a instanceof DelfiTremolPrinter);
		// ids and words pair by index, so both arrays must keep the same length and order.
		int[] ids = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5};
		String[] words = {"Z report", "X report", "Report by date range", "Report by date range (J1)", "Exit"};
		for (int i = 0; i < ids.length; i++) assertEquals(words[i], ((Button) a.findViewById(ids[i])).getText());
		a.findViewById(R.id.button5).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuOpensSettingsAndHelp() throws Exception {
		Activity a = Start.launch();
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onMenuItemSelected(0, menu.findItem(R.id.menu_settings));
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onMenuItemSelected(0, menu.findItem(R.id.menu_help));
		assertEquals(FileExplore.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void receiptWithNoPrinterSavedAnswersEmpty() throws Exception {
		// Nothing in this class saves a printer address, so the receipt activity finishes with an
		// empty receipt_number.
		Intent intent = new Intent().putExtra("receipt", "<TremolFpServer Command=\"receipt\" Type=\"4\" />");
		Activity a = Robolectric.buildActivity(DelfiTremolPrinter.class, intent).setup().get();
		assertEquals("", PrinterJobsTest.awaitResult(a));
	}

	@Test
	public void fileExploreOpensAFolderAndGoesBackUp() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "receipts");
		// mkdirs creates receipts and old together, and with bon.txt the receipts folder ends up
		// holding two entries.
		new File(folder, "old").mkdirs();
		new File(folder, "bon.txt").createNewFile();
		Activity a = Robolectric.buildActivity(FileExplore.class).setup().get();
		ListView list = ((android.app.ListActivity) a).getListView();
		int i = indexOf(list, "receipts");
		assertEquals(R.drawable.directory_icon, shadowOf(icon(list, i)).getCreatedFromResId());
		shadowOf(list).performItemClick(i);
		// There are three rows: Up, old and bon.txt.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(R.drawable.directory_up, shadowOf(icon(list, indexOf(list, "Up"))).getCreatedFromResId());
		assertEquals(R.drawable.file_icon, shadowOf(icon(list, indexOf(list, "bon.txt"))).getCreatedFromResId());
		shadowOf(list).performItemClick(indexOf(list, "Up"));
		assertTrue(indexOf(list, "receipts") >= 0);
		// Back at the storage directory, the Up row is gone.
		assertEquals(-1, indexOf(list, "Up"));
	}

	private static TextView row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row on each call, so the text and
		// icon reflect the current path.
		return (TextView) list.getAdapter().getView(i, null, list);
	}

	private static android.graphics.drawable.Drawable icon(ListView list, int i) {
		return row(list, i).getCompoundDrawables()[0];
	}

	/**
	 * Returns the first row whose shown text matches, or -1 if none does.
	 */
	private static int indexOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (row(list, i).getText().toString().equals(text)) return i;
		return -1;
	}
}
