/*
 * Keeps the header's label, arrow image and progress view in step with a refreshing flag:
 * refresh() switches to the loading state and calls the listener, and onRefreshComplete() switches
 * back. Header taps arrive through performItemClick and pulls through onTouchEvent. Both go
 * through refresh(), so any further trigger is dropped until the owner calls onRefreshComplete().
 */
package com.lannora.watersporter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose first row is a refresh header (layout pull_to_refresh_header), so positions
 * run one ahead of the data. Tapping the header, or pulling the list down past it, calls the
 * OnRefreshListener; onRefreshComplete() puts the header back.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private final View header;
	private final TextView text;
	private final TextView updatedAt;
	private final View image;
	private final View progress;
	private boolean refreshing;
	private float downY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated with this list as parent but not attached, so addHeaderView can add it as row
		// 0.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		image = header.findViewById(R.id.pull_to_refresh_image);
		progress = header.findViewById(R.id.pull_to_refresh_progress);
		addHeaderView(header);
		// Starts the header in its idle state, with refreshing false.
		onRefreshComplete();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		updatedAt.setText(lastUpdated);
		updatedAt.setVisibility(VISIBLE);
	}

	public void onRefreshComplete() {
		refreshing = false;
		text.setText(R.string.pull_to_refresh_tap_label);
		image.setVisibility(VISIBLE);
		progress.setVisibility(GONE);
	}

	private void refresh() {
		// Ignores triggers while a refresh is running or when no listener is set, so onRefresh is
		// never called twice before onRefreshComplete.
		if (refreshing || onRefreshListener == null)
			return;
		refreshing = true;
		text.setText(R.string.pull_to_refresh_refreshing_label);
		image.setVisibility(GONE);
		progress.setVisibility(VISIBLE);
		onRefreshListener.onRefresh();
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Row 0 is always the header, because it is added in the constructor before any adapter
		// rows; the click still reaches the normal item handling.
		if (position == 0)
			refresh();
		return super.performItemClick(view, position, id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A release counts as a pull only with the header row in view and a drag longer than the
		// header: with a 60 px header, down at 100 and up at 170 gives 70 > 60 and refreshes.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0
				&& event.getY() - downY > header.getHeight()) {
			refresh();
		}
		// The event is always passed on, so scrolling works as in a plain ListView.
		return super.onTouchEvent(event);
	}
}
