/*
 * Builds the rows of the trace dialog list from an array of labels. Each row's position is looked
 * up in three position lists: checked rows show a check mark, disabled rows grey their text, and
 * hidden rows collapse out of view.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.List;

class TraceDialogAdapter extends ArrayAdapter<CharSequence> {

	Context context;
	/**
	 * Entries are row positions; getView checks each list with contains(position).
	 */
	List<Integer> disabledRows = new ArrayList<Integer>();
	List<Integer> checkedRows = new ArrayList<Integer>();
	List<Integer> hiddenRows = new ArrayList<Integer>();
	/**
	 * Default left padding, replaced in the constructor by the normal_padding dimension.
	 */
	int rowPadding= 10;
	

	public TraceDialogAdapter(Context context,int textViewResourceId,CharSequence[] list, List<Integer> disabledRows,List<Integer> checkedRows,List<Integer> hiddenRows)
	{
		super(context, R.layout.trace_dialog_row,list);
		this.context = context;
		if(this.disabledRows!=null)
			this.disabledRows = disabledRows;
		if(this.checkedRows!=null)
			this.checkedRows = checkedRows;
		if (this.hiddenRows!=null)
			this.hiddenRows = hiddenRows;
		rowPadding = (int)context.getResources().getDimension(R.dimen.normal_padding);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Reuses a recycled row when the list offers one, otherwise inflates the row layout.
		if (row == null){
			LayoutInflater inflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.trace_dialog_row, parent, false);
		}
		if (row!=null){
			// Pads only the left edge.
			row.setPadding(rowPadding, 0, 0, 0);
			((TextView)row.findViewById(R.id.text_trace)).setText(getItem(position));


			if (checkedRows!=null && checkedRows.contains(position)){
				row.findViewById(R.id.check_trace).setVisibility(View.VISIBLE);
			} else {
				row.findViewById(R.id.check_trace).setVisibility(View.GONE);
			}

			// A disabled row is made clickable and focusable, so the row itself takes taps and the
			// list's item click handling does not see them.
			if (disabledRows!=null && disabledRows.contains(position)){
				row.setEnabled(false);
				row.setClickable(true);
				row.setFocusable(true);
				((TextView) row.findViewById(R.id.text_trace)).setTextColor(Color.GRAY);
			} else {
				// Enabled rows are not clickable, leaving taps to the list's item click handling.
				row.setEnabled(true);
				row.setClickable(false);
				row.setFocusable(false);
				((TextView) row.findViewById(R.id.text_trace)).setTextColor(Color.BLACK);
			}
			if (hiddenRows!=null && hiddenRows.contains(position)){
				// GONE removes the row from layout, though the list still counts its position.
				row.setVisibility(View.GONE);
			} else {
				row.setVisibility(View.VISIBLE);
			}
		} else {
			// Falls back to an empty view if inflating gave no row.
			row = new View(context);
		}

		return row;
	}
}
