/*
 * Puts a GridView inside PullToRefreshBase and answers, through isReadyForPullStart and
 * isReadyForPullEnd, whether the grid sits at its very top or bottom so a pull can begin there.
 * createRefreshableView builds an InternalGridView from this view's own AttributeSet. An empty
 * view set on either the outer view or the inner grid ends up in the outer setEmptyView. That
 * method adds the view as a child here and passes it to GridView's own setEmptyView through
 * setEmptyViewInternal.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.example.MobilePhotokx.R;

/**
 * A GridView that can be pulled down to refresh and, with Mode.BOTH, pulled up at its end. The
 * GridView is built from the same attributes as this view, so numColumns, spacing and the like in
 * the layout XML reach it.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	private View mEmptyView;

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// An InternalGridView rather than a plain GridView, so that a setEmptyView call made on
		// the grid itself still lands in the outer layout.
		GridView gridView = new InternalGridView(context, attrs);
		// The fixed id R.id.gridview is the one findViewById must use to reach the grid.
		gridView.setId(R.id.gridview);
		return gridView;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	/**
	 * Shows newEmptyView in place of the grid while the adapter is empty. The view becomes a child of
	 * this layout, so removeView(newEmptyView) takes it away again. null only removes the current
	 * one.
	 */
	public final void setEmptyView(View newEmptyView) {
		// The previous empty view is removed first, so at most one empty view is a child here at a
		// time.
		if (mEmptyView != null) {
			removeView(mEmptyView);
		}
		if (newEmptyView != null) {
			// A view already placed elsewhere (gridView.setEmptyView on a view added to the
			// activity) is moved here.
			ViewParent parent = newEmptyView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(newEmptyView);
			}
			// Inserted right after the grid. A height of 0 with weight 1 lets the weight, not the
			// content, decide its height.
			addView(newEmptyView, indexOfChild(getRefreshableView()) + 1,
					new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		}
		((EmptyViewMethodAccessor) getRefreshableView()).setEmptyViewInternal(newEmptyView);
		// Kept so the next call can remove this view again.
		mEmptyView = newEmptyView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		GridView gridView = getRefreshableView();
		Adapter adapter = gridView.getAdapter();
		// No adapter or no items counts as being at the top, so a pull still works on an empty
		// grid.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// Ready only when item 0 is on screen and its top has not slid above the top padding. With
		// paddingTop 8, a first child at top 8 passes, and one scrolled to top 3 does not.
		if (gridView.getFirstVisiblePosition() == 0) {
			View first = gridView.getChildAt(0);
			// While no child is laid out yet, the answer is false.
			if (first != null) {
				return first.getTop() >= gridView.getPaddingTop();
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		GridView gridView = getRefreshableView();
		Adapter adapter = gridView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int lastVisible = gridView.getLastVisiblePosition();
		// getChildAt counts from the first visible position. With positions 12 to 20 visible and
		// 21 items, the last item is child 8, and it must end at or above the height minus the
		// bottom padding.
		if (lastVisible >= adapter.getCount() - 1) {
			View last = gridView.getChildAt(lastVisible - gridView.getFirstVisiblePosition());
			if (last != null) {
				return last.getBottom() <= gridView.getHeight() - gridView.getPaddingBottom();
			}
		}
		return false;
	}

	/**
	 * Sends setEmptyView on the grid itself to the outer view, so the empty view also lives in
	 * this layout.
	 */
	private class InternalGridView extends GridView implements EmptyViewMethodAccessor {

		public InternalGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Routes to the outer setEmptyView, which comes back through setEmptyViewInternal.
			// That method calls super directly, so the two never loop.
			PullToRefreshGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
