// Stands in for the page-indicator library's PageIndicatorView (the library is not served):
// one dot per page, the selected one in another colour.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {
    private static final int SELECTED_COLOR = Color.rgb(51, 51, 51);
    private static final int UNSELECTED_COLOR = Color.rgb(204, 204, 204);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int selection;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
        invalidate();
    }

    /**
     * Takes the page count from the pager's adapter and follows its page changes.
     */
    public void setViewPager(ViewPager pager) {
        pager.removeOnPageChangeListener(this);
        pager.addOnPageChangeListener(this);
        setCount(pager.getAdapter() == null ? 0 : pager.getAdapter().getCount());
        setSelection(pager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        setSelection(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = dotSize();
        setMeasuredDimension(resolveSize(Math.max(count, 1) * dot * 2, widthMeasureSpec),
                resolveSize(dot * 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dot = dotSize();
        float left = (getWidth() - count * dot * 2) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawCircle(left + dot + i * dot * 2, getHeight() / 2f, dot / 2f, paint);
        }
    }

    private int dotSize() {
        return Math.round(8 * getResources().getDisplayMetrics().density);
    }
}
