/*
 * Shows a list of remote files in a dialog and records which one the user picks. setRemoteFiles
 * must be called first: it stores the list and indexes it by file name. show then builds sorted
 * Option rows, pads them to at least ten, and displays them in a ListView inside an AlertDialog.
 * Tapping a non-blank row stores the matching file, calls the caller's listener with index 0 and
 * closes the dialog, after which getSelectedFile returns the choice.
 */
package telteVo.STLView2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class RemoteFileView {
    private Context context;
    private ArrayList<RemoteFile> remoteFiles;
    /**
     * Keyed by file name, so when two files share a name only the later one can be selected.
     */
    private final HashMap<String, RemoteFile> hashes = new HashMap<String, RemoteFile>();
    private RemoteFile selectedFile = null;
    private DialogInterface.OnClickListener listener;
    private AlertDialog currentDialog;

    public RemoteFile getSelectedFile(){
        return selectedFile;
    }

    public void setRemoteFiles(ArrayList<RemoteFile> remoteFiles) {
        this.hashes.clear();
        this.remoteFiles = remoteFiles;
        for (RemoteFile f : this.remoteFiles) {
            this.hashes.put(f.getFileName(), f);
        }
    }

    public void show(Context c, DialogInterface.OnClickListener listener){
        this.listener = listener;
        this.context = c;
        createDialog();
    }

    private ArrayList<Option> getOptions() {
        ArrayList<Option> options = new ArrayList<Option>();
        ArrayList<Option> fileList = new ArrayList<Option>();

        // An exception here, such as remoteFiles being null, ends the loop silently, and the
        // dialog shows whatever rows were built so far.
        try {
            for (RemoteFile f : this.remoteFiles) {
                // Bytes become kB, then MB once above 1024 kB: 3,145,728 bytes gives 3072 kB and
                // then "3.0 MB".
                float size = f.getFileSize() / 1024f;
                String unit = "kB";
                if (size > 1024) {
                    size /= 1024f;
                    unit = "MB";
                }

                // String.format uses the default locale, so the decimal separator may be a comma.
                String data = "Size: " + String.format("%.1f ", size) + unit;
                Option o = new Option(f.getFileName(), data);
                fileList.add(o);
            }
        } catch (Exception e) {
        }

        Collections.sort(fileList);
        options.addAll(fileList);

        // Rows of single spaces pad the list to ten; taps on them are ignored because their
        // trimmed name is empty.
        while (options.size() < 10) {
            options.add(new Option(" ", " ", " "));
        }

        return options;
    }

    private void createDialog() {
        try{
            ArrayList<Option> options = getOptions();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select a remote file");

            final ListView lv = new ListView(this.context);
            lv.setAdapter(new FileArrayAdapter(this.context, R.layout.file_view, options));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    Option o = (Option) lv.getAdapter().getItem(which);
                    if (o.getName().trim().length() != 0){
                        // The lookup is by exact name, so selectedFile becomes null if the name is
                        // not in hashes.
                        selectedFile = hashes.get(o.getName());
                        // currentDialog is assigned before show, so it is set by the time any row
                        // can be tapped.
                        listener.onClick(currentDialog, 0);
                        currentDialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            currentDialog = builder.create();
            currentDialog.setView(lv, 0, 0, 0, 0);
            currentDialog.show();
        }
        catch (Exception exp){
            // Any error while building or showing the dialog is handed to
            // STLViewActivity.showException.
            STLViewActivity.showException(exp);
        }
    }
}
