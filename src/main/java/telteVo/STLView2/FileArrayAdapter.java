/*
 * Binds a list of Option objects to list rows inflated from the given layout. Each row gets the
 * option's name in the fileName text view and its data in the fileData text view.
 */
package telteVo.STLView2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each Option in the given row layout: its name above its data.
 */
public class FileArrayAdapter extends ArrayAdapter<Option> {

	private final int resource;

	public FileArrayAdapter(Context context, int resource, List<Option> options) {
		super(context, resource, options);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it comes. Both text fields are set on every call, so a
		// reused row never keeps another option's text.
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		Option o = getItem(position);
		((TextView) view.findViewById(R.id.fileName)).setText(o.getName());
		((TextView) view.findViewById(R.id.fileData)).setText(o.getData());
		return view;
	}
}
