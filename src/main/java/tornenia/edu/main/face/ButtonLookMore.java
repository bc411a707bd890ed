/*
 * A LinearLayout usable from XML or code that stores its context cast to Activity, so it must be
 * created inside an Activity.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ButtonLookMore extends LinearLayout{
	Activity activity;
	public ButtonLookMore(Context context, AttributeSet attrs) {
        super(context,attrs);
        activity = (Activity)context;
        
    }
	
	public ButtonLookMore(Context context) {
        super(context);
        activity = (Activity)context;
    }
}
