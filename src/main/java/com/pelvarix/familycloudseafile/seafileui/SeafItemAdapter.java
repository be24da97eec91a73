/*
 * Holds folder entries in the order add receives them and turns each into a one-line row; the list
 * view asks for the count and for each row, and getView sets that row's text to the entry's name.
 */
package com.pelvarix.familycloudseafile.seafileui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seafile.seadroid2.data.SeafDirent;

import java.util.ArrayList;

/**
 * The entries of a Seafile folder as a list, one row per entry showing its name.
 */
public class SeafItemAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<SeafDirent> items = new ArrayList<SeafDirent>();

	public SeafItemAdapter(Context context) {
		this.context = context;
	}

	public void add(SeafDirent entry) {
		items.add(entry);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SeafDirent getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id; add only appends, so an entry keeps its position and
		// its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row the list view recycles is reused and only its text changes; the cast holds because
		// every row this adapter makes is a TextView.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
		}
		view.setText(items.get(position).name);
		return view;
	}
}
