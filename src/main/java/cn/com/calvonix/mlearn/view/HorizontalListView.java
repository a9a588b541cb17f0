/*
 * Shows one child per adapter item in a single row, left to right, each at its own measured width,
 * and scrolls the whole row with scrollTo between 0 and maxScrollX. Every touch goes to one
 * GestureDetector: a drag moves the scroll offset and a tap finds the child under the finger and
 * reports it as an item click. fillViews rebuilds all children whenever the adapter is set or
 * reports a change, and onLayout then recomputes maxScrollX and clamps the current offset.
 */
package cn.com.calvonix.mlearn.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：把 adapter 的每一项从左到右排成一行，手指左右拖动滚动，点击某项交给 OnItemClickListener。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** 可滚动的最大距离：各项总宽度超出本视图宽度的部分 */
	private int maxScrollX;

	/**
	 * A change rebuilds every child, and getView always receives null, so no view is reused.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}
	};

	private GestureDetector gestureDetector;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true here is what lets the detector go on to report scrolls and taps
				// for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the old position minus the new one. Example: with scrollX 100 and
				// maxScrollX 300, a distance of 250 gives min(300, 350) = 300, and -150 gives
				// max(0, -50) = 0.
				scrollTo(Math.max(0, Math.min(maxScrollX, getScrollX() + (int) distanceX)), 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Turns the tap into content coordinates, the ones the children are laid out in.
				// Example: a tap at x 40 with scrollX 200 is matched at 240.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The child index equals the adapter position, because fillViews adds one
						// child per item in order.
						performItemClick(child, i, adapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			// Detaching from the old adapter stops its changes from rebuilding this view.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		fillViews();
	}

	/** 按 adapter 重新生成全部子视图 */
	private void fillViews() {
		// The InLayout calls add children without a layout request for each one; the single
		// requestLayout at the end covers them all.
		removeAllViewsInLayout();
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams();
			addViewInLayout(child, -1, params, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			// The width spec is unspecified, so a child with a fixed width gets exactly that width
			// and any other child takes its natural width; the height follows this view's own
			// spec.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, 0, params.height));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Example: children 900 wide in a view 400 wide give 500; children only 300 wide give 0,
		// so the row cannot scroll.
		maxScrollX = Math.max(0, x - (right - left));
		// After the data shrinks, this pulls the offset back so the row doesn't stay scrolled past
		// its end.
		scrollTo(Math.min(getScrollX(), maxScrollX), 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super is never called, so children get no touch events themselves; clicks reach the
		// listener only through performItemClick.
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}
}
