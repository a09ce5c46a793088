/*
 * Shows a list of AppItem objects, one row per item, in rows built from a layout resource. Each
 * row's image view gets the item's decoded bitmap and its text view gets the item's name. Rows are
 * reused through convertView, so a new row is inflated only when no spare one is passed in.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppAdapter extends ArrayAdapter<AppItem> {
	private LayoutInflater mInflater;
	private int mResource;

	public AppAdapter(Context context, int resource, int textViewResourceId,
			List<AppItem> objects) {
		super(context, resource, textViewResourceId, objects);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept so getView can inflate the same row layout the superclass was given.
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the list adds the returned row to itself.
			convertView = mInflater.inflate(mResource, parent, false);
		}
		AppItem instance = getItem(position);
		((ImageView) convertView.findViewById(R.id.image))
				.setImageBitmap(instance.getImageBitmap());
		((TextView) convertView.findViewById(R.id.name)).setText(instance
				.getName());
		Log.d("AppAdapter", instance.getName());
		return convertView;
	}

}
