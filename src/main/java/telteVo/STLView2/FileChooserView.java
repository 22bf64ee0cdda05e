/*
 * Shows a dialog for browsing the file system and picking one file. getOptions builds each listing
 * as folders first, then files filtered by extension, with a parent entry on top and blank rows
 * padding it to ten. Tapping a folder swaps the list adapter inside the same dialog; tapping a
 * file stores its path, calls the listener and closes the dialog. show must be called first, as it
 * sets the context and listener that the click handler uses.
 */
package telteVo.STLView2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileChooserView {

	public static final String PARENTDIR = "<Parent Directory>";

	private String extension;

	/**
	 * Stays "none" until a file is tapped.
	 */
	private String selectedFile;
	private String initialDirectory;

	private DialogInterface.OnClickListener listener;
	private AlertDialog currentDialog;
	private Context context;
	private File currentDir;

	public FileChooserView() {
		extension = "";
		selectedFile = "none";
		initialDirectory = "/";
	}

	public String getSelectedFile() {
		return selectedFile;
	}

	/**
	 * Keeps only an existing location: a file is reduced to its folder, and a path that is neither
	 * leaves the previous start folder.
	 */
	public void setInitialFile(String name) {
		File f = new File(name);
		if (f.isFile()) f = f.getParentFile();
		if (f.isDirectory()) initialDirectory = f.getAbsolutePath();
	}

	/**
	 * Set custom extension filter, only works well with single extensions (Default none)
	 * 
	 * @param extension String containing the extension
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Will show the dialog
	 * 
	 * @param c Context
	 * @param listener Callback listener
	 */
	public void show(Context c, DialogInterface.OnClickListener listener) {
		this.listener = listener;
		context = c;

		// "/" doubles as "not set", so choosing the root itself also opens external storage.
		if (initialDirectory.equals("/")) initialDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

		createDialog(initialDirectory);
	}

	private ArrayList<Option> getOptions(String directory) {
		// Shared with the click handler, which reads its parent when the parent entry is tapped.
		currentDir = new File(directory);
		ArrayList<Option> options = new ArrayList<Option>();
		ArrayList<Option> dirList = new ArrayList<Option>();
		ArrayList<Option> fileList = new ArrayList<Option>();

		try {
			// listFiles returns null for an unreadable folder; the exception that follows is
			// swallowed below, so such a folder shows only its parent entry and blanks.
			File[] files = currentDir.listFiles();
			for (File f : files) {

				if (f.isDirectory()) {

					String data = "Folder";
					Option o = new Option(f.getName(), data, f.getAbsolutePath());
					dirList.add(o);

				} else if (extension.equalsIgnoreCase("") || f.getName().toLowerCase().endsWith(extension)) {

					// Sizes over 1024 kB switch to MB, e.g. 3,145,728 bytes gives 3072 kB, shown
					// as "3.0 MB".
					float size = f.length() / 1024.0f;
					String unit = "kB";
					if (size > 1024.0f) {
						size /= 1024.0f;
						unit = "MB";
					}
					String data = "Size: " + String.format("%.1f ", size) + unit;
					Option o = new Option(f.getName(), data, f.getAbsolutePath());
					fileList.add(o);

				}
			}
		} catch (Exception e) {
		}

		Collections.sort(dirList);
		Collections.sort(fileList);

		// Added after sorting so it stays first, and omitted at the root; its path is the marker
		// string that the click handler checks.
		if (currentDir.getParent() != null) {
			dirList.add(0, new Option(PARENTDIR, " ", PARENTDIR));
		}

		options.addAll(dirList);
		options.addAll(fileList);

		//fill up with blank elements
		while(options.size()<10){
			options.add(new Option(" ", " ", " "));
		}
		
		return options;
	}

	private void createDialog(String directory) {
		try {
			final ArrayList<Option> options = getOptions(directory);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select a file in \"" + directory + "\"");

			final ListView lv = new ListView(context);
			lv.setAdapter(new FileArrayAdapter(context, R.layout.file_view, options));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> sender, View v, int position, long id) {

					Option o = (Option) lv.getAdapter().getItem(position);
					if(o.getName().trim().length() == 0) return; //empty filler row

					String newDir;
					if (o.getPath().equalsIgnoreCase(PARENTDIR)) {
						newDir = currentDir.getParent();
					} else {
						newDir = o.getPath();
					}

					File f = new File(newDir);
					if (f.isFile()) {
						selectedFile = newDir;
						// Passes the dialog and which-value 0; the caller reads the path through
						// getSelectedFile.
						listener.onClick(currentDialog, 0);
						currentDialog.dismiss();
					} else {
						lv.setAdapter(new FileArrayAdapter(context, R.layout.file_view, getOptions(newDir)));
						currentDialog.setTitle("Select a file in \"" + newDir + "\"");
					};

				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			currentDialog = builder.create();
			currentDialog.setView(lv , 0, 0,0, 0);
			currentDialog.show();
		} catch (Exception exp) {
			STLViewActivity.showException(exp);
		};
	}

}
