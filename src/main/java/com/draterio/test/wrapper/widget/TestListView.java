package com.draterio.test.wrapper.widget;

import android.view.View.MeasureSpec;
import android.widget.AbsListView;

import com.draterio.test.wrapper.data.EventWrapper;

public class TestListView {
	private AbsListView listView;

	/**
	 * Rejects anything that is not an AbsListView, including null.
	 */
	public TestListView(Object listView) {
		if (!(listView instanceof AbsListView))
			throw new IllegalArgumentException("Object is not a direct or indirect child of 'AbsListView'.");

		this.listView = (AbsListView) listView;
	}

	public AbsListView getListView() {
		return listView;
	}

	public EventWrapper gotoAndClick(final int position) {
		// Nothing happens until runAutomation is called. Only then are focus, selection and click
		// applied, and it returns whether the list's item-click listener handled the click.
		return new EventWrapper() {
			@Override
			public boolean runAutomation() {
				getListView().requestFocus();
				getListView().setSelection(position);
				// Lays the list out at once, so the row read below is the one the selection shows.
				getListView().measure(MeasureSpec.makeMeasureSpec(getListView().getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getListView().getHeight(), MeasureSpec.EXACTLY));
				getListView().layout(getListView().getLeft(), getListView().getTop(), getListView().getRight(), getListView().getBottom());
				return getListView().performItemClick(getListView().getChildAt(position - getListView().getFirstVisiblePosition()), position, getListView().getItemIdAtPosition(position));
			}
		};
	}
}
