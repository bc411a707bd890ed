/*
 * Lays its children out side by side, each sized exactly to the container, and moves between them
 * by changing its own scroll offset. onLayout places child i at x = i × width. onTouchEvent
 * follows a drag through lastX and, on release, snaps the offset to a multiple of the width.
 */
package tornenia.edu.client.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 横向翻页的图片容器：每个子视图占一屏宽，拖动后停在最近的一页。
 */
public class ImageScrollView extends ViewGroup {
	private float lastX;

	public ImageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int width = getWidth();
		// This is the offset that shows the last child. With no children it is 0, not negative.
		int maxX = Math.max(0, (getChildCount() - 1) * width);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left lowers getX, so lastX − getX is positive and the view scrolls
			// right. The result is clamped to the range 0..maxX.
			int x = getScrollX() + (int) (lastX - event.getX());
			scrollTo(Math.max(0, Math.min(x, maxX)), 0);
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Rounds to the nearest page: with width 480, scrollX 250 gives (250 + 240) / 480 = 1
			// and the view settles at 480, while scrollX 230 gives page 0.
			int page = (getScrollX() + width / 2) / width;
			scrollTo(Math.min(page * width, maxX), 0);
			break;
		}
		return true;
	}
}
