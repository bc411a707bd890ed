/*
 * Shows the home-page advertisement banner as a ViewFlipper that turns its pages on a timer.
 * setBitmapList rebuilds the pages with placeholder images and returns them in page order so the
 * caller can set their pictures. start begins a Runnable that calls showNext and reposts itself
 * every ms milliseconds. getPosition gives the page index, which lines up with the returned list
 * when a click arrives.
 */
package tornenia.edu.client.guanggao;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import tornenia.edu.main.face.R;

/**
 * 首页广告栏：广告图片放在ViewFlipper中，按时翻页
 */
public class ScrollImage extends LinearLayout {
	ViewFlipper flipper;
	Handler handler = new Handler();
	/**
	 * The interval read by turn each time it reposts; start sets it before posting.
	 */
	int ms;

	public ScrollImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated with attachToRoot false so the flipper gets layout params from scroll_image and
		// is then added once by addView; setHeight relies on those params.
		flipper = (ViewFlipper) LayoutInflater.from(context).inflate(R.layout.scroll_image, this, false);
		addView(flipper);
	}

	// 换成n张广告图片（先显示R.drawable.adv），按页顺序返回
	public List<ImageView> setBitmapList(Resources res, int n) {
		// Clears old pages first, so calling again with a smaller n leaves no stale images.
		flipper.removeAllViews();
		List<ImageView> list = new ArrayList<ImageView>();
		for (int i = 0; i < n; i++) {
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageDrawable(res.getDrawable(R.drawable.adv));
			flipper.addView(iv);
			list.add(iv);
		}
		// Returns to the first page; getPosition then gives 0.
		flipper.setDisplayedChild(0);
		return list;
	}

	// 当前显示的广告序号
	public int getPosition() {
		return flipper.getDisplayedChild();
	}

	public void setClickListener(View.OnClickListener listener) {
		flipper.setOnClickListener(listener);
	}

	public void setHeight(int height) {
		// Changing the params alone does not resize the view; requestLayout makes the new height
		// take effect.
		flipper.getLayoutParams().height = height;
		flipper.requestLayout();
	}

	// 每ms毫秒翻一页
	public void start(int ms) {
		this.ms = ms;
		// The first turn happens ms after this call, not at once.
		handler.postDelayed(turn, ms);
	}

	Runnable turn = new Runnable() {
		public void run() {
			// showNext wraps from the last page back to the first, so with 3 pages the index goes
			// 0, 1, 2, 0.
			flipper.showNext();
			handler.postDelayed(turn, ms);
		}
	};
}
