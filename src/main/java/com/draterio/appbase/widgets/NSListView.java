package com.draterio.appbase.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * NonScrollableListView: a vertical list that renders every row of its adapter as a child view,
 * for use inside a scrolling parent. Each row's id is its adapter position, and a row press is
 * reported to the {@link OnItemClickListener}.
 */
public class NSListView extends LinearLayout implements View.OnClickListener {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	protected ListAdapter adapter;
	private OnItemClickListener onItemClickListener;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			renderViews();
		}
	};

	public NSListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public NSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		renderViews();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/**
	 * Replaces the child views with one view per adapter row.
	 */
	public void renderViews() {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, this);
			item.setId(i);
			item.setOnClickListener(this);
			addView(item);
		}
		invalidate();
	}

	@Override
	public void onClick(View v) {
		if (onItemClickListener != null)
			onItemClickListener.onItemClick(v, v.getId());
	}
}
