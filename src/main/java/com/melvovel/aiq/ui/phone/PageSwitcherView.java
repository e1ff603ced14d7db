/*
 * Draws a horizontal row of small dots centred in the view, one per page, with the dot at the
 * current index filled and every other dot drawn as an outlined ring. Callers store the page count
 * and current index through the two setters, and onDraw reads both on each pass. The setters only
 * store values and request no redraw themselves.
 */
package com.melvovel.aiq.ui.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

public final class PageSwitcherView extends View {
	private static final String TAG = PageSwitcherView.class.getSimpleName();
	private static final int SPACING = 15;
	private static final int DOT_WIDTH = 10;
	private static final int STROKE_WIDTH = 2;
	private static final int CURRENT_PAGE = -1;
	private static final int OTHER_PAGE = -1;
	private int total = 0;
	private int position = 0;

	public PageSwitcherView(Context context) {
		super(context);
	}

	public PageSwitcherView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageSwitcherView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn for zero or one page, or inside the layout editor.
		if(total < 2 || isInEditMode()) return;
		int width = this.getWidth();
		int height = this.getHeight();
		int centerX = width / 2;
		// centerY becomes the top edge of each dot, so moving it up by half of DOT_WIDTH (5) puts
		// the dot's middle on the view's vertical centre.
		int centerY = height / 2 - 5;
		int startX;
		// Center the row of dots horizontally
		if(total % 2 == 0) {
			// For an even count, the centre falls in the gap between the two middle dots; with
			// total 4 and width 200, startX = 100 - 7 - 10 - 25 = 58, giving dots at 58, 83, 108
			// and 133.
			startX = (centerX - SPACING / 2 - DOT_WIDTH - (total / 2 - 1) * (SPACING + DOT_WIDTH));
		} else {
			// For an odd count, the middle dot is centred; with total 3 and width 200, startX =
			// 100 - 5 - 25 = 70, so the middle dot spans 95 to 105.
			startX = (centerX - DOT_WIDTH / 2 - (total - (total / 2 + 1)) * (SPACING + DOT_WIDTH));
		}
		int i = 0;
		ShapeDrawable page;
		while(i < total) {
			// If position lies outside 0 to total - 1, every dot is drawn unfilled.
			boolean current = i == position;
			page = createDrawable(startX, centerY, current);
			page.draw(canvas);
			startX += SPACING + DOT_WIDTH;
			i++;
		}
	}

	private ShapeDrawable createDrawable(final int startX, final int startY, final boolean current) {
		ShapeDrawable page;
		if(current) {
			page = new ShapeDrawable(new OvalShape());
			final Paint paint = page.getPaint();
			paint.setColor(Color.WHITE);
		} else {
			page = new ShapeDrawable(new ArcShape(0, 360));
			final Paint paint = page.getPaint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(STROKE_WIDTH);
		}
		// Bounds are raw pixels, forming a DOT_WIDTH-sided square at the given top-left corner.
		page.setBounds(startX, startY, startX + DOT_WIDTH, startY + DOT_WIDTH);
		return page;
	}

	public void setTotalPages(final int total) {
		this.total = total;
	}

	public void setCurrentPage(final int current) {
		this.position = current;
	}
}
