package com.draterio.appbase.widgets;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * NonScrollableListView for grouping items of a SimpleCursorAdapter.
 * The adapter must be of type CursorAdapter.
 *
 * The cursor *must* be ordered and sorted by the column to be grouped by.
 */
public class GroupedNSListView extends NSListView {
	/**
	 * -1 marks these as unset; renderViews refuses to run until setGroupColumnIndex supplies all
	 * three.
	 */
	private int headerLayout;
	private int textViewId;
	protected int groupColumnIndex;

	public GroupedNSListView(Context context) {
		super(context);
		headerLayout = -1;
		textViewId = -1;
		groupColumnIndex = -1;
	}

	public GroupedNSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerLayout = -1;
		textViewId = -1;
		groupColumnIndex = -1;
	}

	/**
	 * A new layout and textViewId which is used as the "header layout" in the listview.
	 * headerLayout would, of course, be expected to contain a TextView.
	 * @param headerLayout The layout resource id
	 * @param textViewId The textview id from the layout
	 * @param groupColumnIndex The column of the Cursor which is expected to make up the grouping
	 * e.g. if your first column in the cursor "yourcolumn, anycolumn" then groupColumIndex would be 0
	 */
	public void setGroupColumnIndex(int headerLayout, int textViewId, int groupColumnIndex) {
		this.headerLayout = headerLayout;
		this.textViewId = textViewId;
		this.groupColumnIndex = groupColumnIndex;

		// Clear the layout so renderViews can work normally.
		removeAllViews();
	}

	@Override
	public void renderViews() {
		// A null adapter also fails this instanceof check and throws here.
		if (adapter instanceof SimpleCursorAdapter == false)
			throw new IllegalArgumentException("Adapter is not a CursorAdapter.");
		if(headerLayout == -1 || textViewId == -1 || groupColumnIndex == -1)
				throw new IllegalStateException("Header Values not set.");

		// Holds the group value of the last header emitted; a row whose value differs opens a new
		// group.
		String headerVal = "";
		if (adapter != null) {
			Cursor cursor = ((SimpleCursorAdapter)this.adapter).getCursor();
			int adapterCount = adapter.getCount();
			// Old rows and headers are removed before the list is rebuilt.
			removeAllViews();
			for (int i = 0; i < adapterCount; i++) {
				cursor.moveToPosition(i);
				View item;

					// Found new group.
				if (TextUtils.equals(headerVal, cursor.getString(groupColumnIndex)) == false) {
					// Repeats this row on the next pass, where it now matches headerVal and is
					// rendered as an item. Values A,A,B give header A, row 0, row 1, header B, row
					// 2. A NULL value matches a NULL one.
					i--;

					View head = LayoutInflater.from(getContext()).inflate(headerLayout, this, false);
					TextView txt = (TextView) head.findViewById(textViewId);
					txt.setText(formatHeader(cursor.getString(groupColumnIndex)));
					addView(head);

					headerVal = cursor.getString(groupColumnIndex);

				} else {		// Render Row as normal
					item = adapter.getView(i, null, this);
					// Ids are adapter positions, so headers do not shift them.
					item.setId(i);
					item.setOnClickListener(this);
					addView(item);
				}
			}
			invalidate();
		}
	}

	/**
	 * Override to change the header text; the default shows the raw column value.
	 */
	protected String formatHeader(String s) {
		return s;
	}
}
