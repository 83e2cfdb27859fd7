/*
 * Builds its child views from layout ids handed out one at a time by an ItemAdapter, and sends
 * clicks on them back to that adapter. inflateItems clears the children, inflates layouts until
 * the adapter returns 0, gives clickable ones the two shared listeners and passes each new view to
 * onAddItem.
 */
package com.lantelix.android.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

public class MixedItemsView extends LinearLayout {

	private ItemAdapter adapter;

	public interface ItemAdapter {
		int onNextItem();
		void onAddItem(View item);
		void onClick(View view);
		void onLongClick(View view);
	};

	public MixedItemsView(Context context) {
		super(context);
	}

	public MixedItemsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void inflateItems() {
		if (adapter==null) return;

		removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layout;
		// A layout id of 0 ends the loop, so the adapter must return 0 at some point.
		while ((layout=adapter.onNextItem())!=0) {
			inflater.inflate(layout, this, true);
				
			// With attachToRoot true, inflate returns this view rather than the new item, so the
			// item is read back as the last child.
			View item = getChildAt(getChildCount()-1);
			if (item.isClickable()) {
				item.setOnClickListener(clickListener);
				item.setOnLongClickListener(longClickListener);
			}

			adapter.onAddItem(item);
		}
	}

	public void clickItemByTag(Object tag) {
		View item = findViewWithTag(tag);
		if (item!=null) {
			if (item.getVisibility()==View.VISIBLE) {
				ViewParent parent = getParent();
				// Tells the parent that this item now has focus, so a scrolling parent such as a
				// ScrollView can bring it into view; an item that is not visible is still clicked.
				parent.requestChildFocus(this, item);
			}
			item.performClick();
		}
	}
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			adapter.onClick(v);
		}
	};

	private OnLongClickListener longClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			adapter.onLongClick(v);
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
	
	};

	public OnClickListener getOnClickListener() {
		return clickListener;
	}

	public OnLongClickListener getOnLongClickListener() {
		return longClickListener;
	}

	public void setAdpator(ItemAdapter adapter) {
		this.adapter = adapter;
	}
}
