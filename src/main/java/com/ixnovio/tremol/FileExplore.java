/*
 * Lists one folder of external storage at a time, starting at the storage directory, and moves
 * into a folder when its row is tapped. The adapter and loadFileList share the items list:
 * loadFileList refills it and notifies the adapter, which draws each row from it using the current
 * path. Tapping a file does nothing.
 */
package com.ixnovio.tremol;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Help screen: browses the device's storage. Tapping a folder opens it; the first entry below the
 * storage directory is the way up to the parent folder.
 */
public class FileExplore extends ListActivity {
	private File root, path;
	private final ArrayList<File> items = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// root stays fixed and only path changes; comparing the two decides whether an Up row
		// exists.
		root = path = Environment.getExternalStorageDirectory();
		setListAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				File f = getItem(position);
				// Whenever path is below root, row 0 holds the parent folder, so it shows as Up
				// with its own icon.
				boolean up = position == 0 && !path.equals(root);
				tv.setText(up ? "Up" : f.getName());
				tv.setCompoundDrawablesWithIntrinsicBounds(up ? R.drawable.directory_up
						: f.isDirectory() ? R.drawable.directory_icon : R.drawable.file_icon, 0, 0, 0);
				return tv;
			}
		});
		loadFileList();
	}

	private void loadFileList() {
		items.clear();
		if (!path.equals(root)) items.add(path.getParentFile());
		// listFiles gives null for an unreadable folder, and the list then holds only the Up row,
		// if there is one.
		File[] list = path.listFiles();
		if (list != null) {
			// Files sort by pathname, which within one folder orders them by name.
			Arrays.sort(list);
			items.addAll(Arrays.asList(list));
		}
		setTitle(path.getPath());
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (items.get(position).isDirectory()) {
			path = items.get(position);
			loadFileList();
		}
	}
}
