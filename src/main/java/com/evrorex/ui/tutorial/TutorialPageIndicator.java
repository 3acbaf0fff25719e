/*
 * Draws a centered row of page dots near the bottom edge of an ImageView, one dot per page. The
 * current page is white and the rest are gray. Callers set the page count and then the current
 * page. Only setCurrentPage triggers a redraw, so a new count appears at the next invalidation.
 */
package com.evrorex.ui.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class TutorialPageIndicator extends ImageView {

    Paint paint = new Paint();
    private int pageCount;
    private int currentPage;

    public TutorialPageIndicator(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public TutorialPageIndicator(Context ctx) {
        super(ctx);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int w = this.getWidth();
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
        final float circleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        // The first center is offset so the row is centered: the span between the first and last
        // centers is (pageCount-1)*(2r+padding). Example at 1px per dp with width 300 and 3 pages:
        // r=4 and padding=5, so xCenter = (300-16-10)/2 = 137, followed by 150 and 163.
        float xCenter = (w - circleRadius * 2 * (pageCount - 1) - (pageCount - 1) * padding) / 2;
        // The dot centers sit 15dp above the bottom edge, whatever the image content is.
        float yCenter = this.getHeight()
                - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        canvas.save();
        for (int i = 0; i < pageCount; i++) {
            if (i == currentPage) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(xCenter, yCenter, circleRadius, paint);
            } else {
                paint.setColor(Color.GRAY);
                canvas.drawCircle(xCenter, yCenter, circleRadius, paint);
            }
            // Each next center moves by one diameter plus the gap.
            xCenter += circleRadius * 2 + padding;
        }
        canvas.restore();
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }
}
