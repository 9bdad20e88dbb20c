/*
 * Runs in one of two modes, chosen by the "receipt" intent extra. With a non-empty extra, it
 * prints that receipt on a worker thread through tremol and hands the resulting receipt number
 * back to the caller. Without it, it shows a screen of buttons: each builds a new tremol for the
 * stored MAC, sends one request and closes it. onCreate first copies the saved mac, oper and pass
 * from the "settings" preferences into db, so every later tremol is built from the saved device.
 * The options menu opens Settings or FileExplore.
 */
package com.ixnovio.tremol;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.ixnovio.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DelfiTremolPrinter extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are read before the branch so both modes have db.MAC; an install that never
		// saved settings gets operator "1" and password "0000".
		db.SETTINGS   = getSharedPreferences("settings", Context.MODE_PRIVATE);		
		db.MAC  = db.SETTINGS.getString("mac", "");
		db.OPER = db.SETTINGS.getString("oper", "1");
		db.PASS = db.SETTINGS.getString("pass", "0000");
				
		final String bon = getIntent().getStringExtra("receipt");
				
		// A missing or empty extra falls through to the interactive screen.
		if (bon != null && bon.length() > 0 ) {
			final ProgressDialog pd = ProgressDialog.show(this, "", "Printing ...");
			new Thread ( new Runnable() { public void run() {
				Looper.prepare();
				// bres stays empty if PrintBon throws, so a failed print returns an empty receipt
				// number rather than no extra at all.
				String bres = "";
				tremol t = new tremol(db.MAC);
				try {
					bres = t.PrintBon(bon);
				} catch (Exception e) {	} finally { t.close(); }
				pd.dismiss();
				// Only the exact reply "-100" is replaced, with the text "Not Registered"; any
				// other reply is passed through as is.
				if ( bres.contentEquals("-100")) bres = "Not Registered";
				// The result travels back on the same intent under "receipt_number" with
				// RESULT_CANCELED, so callers have to read the extra whatever the result code.
				getIntent().putExtra("receipt_number", bres);
				setResult(RESULT_CANCELED, getIntent());
				finish(); 
			}}).start();			
		} else {
		
			setContentView(R.layout.activity_delfi_tremol_printer);
			
			db.ctx = this;										
				
			// Report buttons connect, send and close on the UI thread, so the screen waits while
			// the device is contacted.
			findViewById(R.id.button1).setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					tremol t = new tremol(db.MAC);
					t.otchet("Z");
					t.close();				
				}
			});
			findViewById(R.id.button2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tremol t = new tremol(db.MAC);
					t.otchet("X");
					t.close();				
				}
			});
			findViewById(R.id.button3).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both dates start at the current time, so each picker opens on today.
					final Date from_date = new Date(); 
					final Date to_date = new Date();
					final SimpleDateFormat sd = new SimpleDateFormat("ddMMyy");
					
					// The pickers are chained: the end-date picker is built only once a start date
					// is set, and the command is sent only after both are picked. Cancelling
					// either one sends nothing.
					DatePickerDialog dt = new DatePickerDialog(DelfiTremolPrinter.this, new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									// Date keeps its year as an offset from 1900, hence the -1900
									// here and +1900 when seeding the picker; months are
									// zero-based on both sides and pass through unchanged.
									from_date.setYear(year-1900);
									from_date.setMonth(monthOfYear);
									from_date.setDate(dayOfMonth);
									DatePickerDialog dt2 = new DatePickerDialog(DelfiTremolPrinter.this, new DatePickerDialog.OnDateSetListener() {
										@Override
										public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
											to_date.setYear(year-1900);
											to_date.setMonth(monthOfYear);
											to_date.setDate(dayOfMonth);
											// Each date formats as six digits, ddMMyy, joined by
											// ";" into "ddMMyy;ddMMyy" and sent as command 123 in
											// the platform's default charset.
											String s = sd.format(from_date)+";"+sd.format(to_date);
											tremol t = new tremol(db.MAC);
											t.sendCMD(123, s.getBytes());
											t.close();				
										}
									}, to_date.getYear()+1900, to_date.getMonth(), to_date.getDate());
									dt2.setTitle("Select end date");
									dt2.show(); 
								}
							}, from_date.getYear()+1900, from_date.getMonth(), from_date.getDate());
					dt.setTitle("Select start date");
					dt.show(); 
				}
			});
			findViewById(R.id.button4).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Date from_date = new Date(); 
					final Date to_date = new Date();
					final SimpleDateFormat sd = new SimpleDateFormat("ddMMyy");
					
					DatePickerDialog dt = new DatePickerDialog(DelfiTremolPrinter.this, new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									from_date.setYear(year-1900);
									from_date.setMonth(monthOfYear);
									from_date.setDate(dayOfMonth);
									DatePickerDialog dt2 = new DatePickerDialog(DelfiTremolPrinter.this, new DatePickerDialog.OnDateSetListener() {
										@Override
										public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
											to_date.setYear(year-1900);
											to_date.setMonth(monthOfYear);
											to_date.setDate(dayOfMonth);
											// Same two-picker flow as the previous button, but the
											// range is prefixed with "J1;D;" and sent as command
											// 124.
											String s = "J1;D;"+sd.format(from_date)+";"+sd.format(to_date);
											tremol t = new tremol(db.MAC);
											t.sendCMD(124, s.getBytes());
											t.close();				
										}
									}, to_date.getYear()+1900, to_date.getMonth(), to_date.getDate());
									dt2.setTitle("Select end date");
									dt2.show(); 
								}
							}, from_date.getYear()+1900, from_date.getMonth(), from_date.getDate());
					dt.setTitle("Select start date");
					dt.show(); 
				}
			});
			findViewById(R.id.button5).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_delfi_tremol_printer, menu);
		return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Settings opens directly; a failure to start FileExplore is only logged. Either way the
		// event still goes on to the superclass.
		if (item.getItemId() == R.id.menu_settings) 	startActivity(new Intent(this,Settings.class));
		else
		if (item.getItemId() == R.id.menu_help) 		try { startActivity(new Intent(this,FileExplore.class)); } catch (Exception e) { e.printStackTrace(); }
		return super.onMenuItemSelected(featureId, item);
	}
}
