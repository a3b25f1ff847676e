/*
 * Lets the user walk the folder tree and pick a folder. onCreate chooses the starting folder and
 * wires the choose button, showDir fills the list for a folder, and a row click calls showDir on
 * that row's folder. The field dir always holds the folder on screen, so the choose button returns
 * the folder being shown, not the last row clicked.
 */
package com.talvaren.anprPlatformUS;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder chooser opened from the settings. It starts at the "initDir" extra (the external storage
 * root when absent or unreadable) and returns the folder shown as "selectedDir".
 */
public class DirectoryPicker extends ListActivity
{
	private File 					dir;
	/**
	 * Kept parallel to the names shown, so rows.get(position) is the folder of the clicked row,
	 * with the parent at index 0 when ".." is listed.
	 */
	private final ArrayList<File> 	rows 	= new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_list);

		String initDir = getIntent().getStringExtra("initDir");
		File start = (initDir == null) ? null : new File(initDir);
		if (start == null || !start.isDirectory() || !start.canRead())
		{
			start = Environment.getExternalStorageDirectory();
		}

		Button btnChoose = (Button) findViewById(R.id.btnChoose);
		btnChoose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent result = new Intent();
				result.putExtra("selectedDir", dir.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		showDir(start);
	}

	/**
	 * Lists the folder's visible subfolders by name, after ".." when it has a parent.
	 */
	private void showDir(File folder)
	{
		dir = folder.getAbsoluteFile();
		setTitle(dir.getAbsolutePath());
		rows.clear();

		ArrayList<String> names = new ArrayList<String>();
		// listFiles gives null when the folder can't be listed, which leaves only the ".." row.
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory() && !child.isHidden())
				{
					names.add(child.getName());
				}
			}
		}
		Collections.sort(names);
		for (String name : names)
		{
			rows.add(new File(dir, name));
		}

		File parent = dir.getParentFile();
		if (parent != null)
		{
			// The parent goes in at index 0 of both lists after sorting, so ".." stays first and
			// positions still match.
			names.add(0, "..");
			rows.add(0, parent);
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, R.id.name_text, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		showDir(rows.get(position));
	}
}
