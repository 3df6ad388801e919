package requests.notepad.Preferences;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import requests.notepad.R;

/**
 * Picks a file for ImportCSVActivity. Extras: START_PATH, the folder it opens; FORMAT_FILTER,
 * the endings of the files it lists. A folder opens, ".." goes up, and a file is returned with
 * RESULT_OK in extra RESULT_PATH. It opens files only: ImportCSVActivity passes CAN_SELECT_DIR
 * false and SELECTION_MODE MODE_OPEN.
 */
public class FileDialog extends ListActivity {

	public static final String START_PATH = "START_PATH";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String RESULT_PATH = "RESULT_PATH";
	private static final String UP = "..";

	private String currentPath;
	private String[] formatFilter;
	private List<String> items;
	private TextView myPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		myPath = findViewById(R.id.path);
		formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
		getDir(getIntent().getStringExtra(START_PATH));
	}

	/** Lists ".." (below the root), the folders, then the files with the wanted endings. */
	private void getDir(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files == null) {
			Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
			return;
		}
		Arrays.sort(files);
		currentPath = dirPath;
		myPath.setText(getString(R.string.location) + ": " + dirPath);
		items = new ArrayList<String>();
		if (dir.getParent() != null)
			items.add(UP);
		for (File file : files)
			if (file.isDirectory())
				items.add(file.getName() + "/");
		for (File file : files)
			if (!file.isDirectory() && hasWantedEnding(file.getName()))
				items.add(file.getName());
		setListAdapter(new ArrayAdapter<String>(this, R.layout.file_dialog_row, items));
	}

	private boolean hasWantedEnding(String name) {
		for (String ending : formatFilter)
			if (name.toLowerCase().endsWith("." + ending.toLowerCase()))
				return true;
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = items.get(position);
		File file = name.equals(UP) ? new File(currentPath).getParentFile() : new File(currentPath, name);
		if (file.isDirectory()) {
			getDir(file.getPath());
		} else {
			getIntent().putExtra(RESULT_PATH, file.getPath());
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
}
