/*
 * Builds a horizontal row of views from a DotAdClient's messages. bind stores the client and one
 * shared click listener, and refresh needs bind first: it clears the row and adds one view per
 * message, either an image decoded from the thumbnail file or a text view with the title. Each
 * view carries its index as a tag, so the shared listener can tell which message was clicked.
 */
package com.lantelix.android.dotad.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantelix.android.dotad.DotAdClient;

/**
 * A horizontal strip of the client's active ad messages: one clickable child per message, its
 * thumbnail or, without one, its title. Each child is tagged with its message index.
 */
public class DotAdScrollView extends HorizontalScrollView {

	/**
	 * The single direct child the scroll view scrolls; every message view is added here.
	 */
	private LinearLayout strip;
	private DotAdClient client;
	private View.OnClickListener clickListener;

	public DotAdScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strip = new LinearLayout(context);
		addView(strip);
	}

	public void bind(DotAdClient client, View.OnClickListener clickListener) {
		this.client = client;
		this.clickListener = clickListener;
	}

	public void refresh() {
		strip.removeAllViews();
		for (int i = 0; i < client.getMessageCount(); i++) {
			String path = client.getThumbnailPath(i);
			// A null path and a file that fails to decode both end in the title fallback.
			Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
			View child;
			if (bitmap != null) {
				ImageView image = new ImageView(getContext());
				image.setImageBitmap(bitmap);
				child = image;
			} else {
				TextView text = new TextView(getContext());
				text.setText(client.getTitle(i));
				child = text;
			}
			child.setTag(i);
			child.setOnClickListener(clickListener);
			strip.addView(child);
		}
	}
}
