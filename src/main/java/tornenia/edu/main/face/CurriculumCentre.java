/*
 * A LinearLayout panel that shows either a grade view or a subject view in a middle container,
 * both built from the hosting Activity. onCreate inflates the layout once and re-runs onCreate on
 * whichever child is shown. Two image tabs swap the child and their own backgrounds, and the
 * preLoad methods fetch level and subject lists through the children using the message string
 * resource.
 */
package tornenia.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import tornenia.edu.client.po.ImageResource;
import tornenia.edu.client.po.Level;
import tornenia.edu.client.po.Subject;

public class CurriculumCentre extends LinearLayout{
	/**
	 * The context is cast to Activity, so this view must be created inside an Activity.
	 */
	Activity activity;
	private LinearLayout li_middle;
	ImageView iv_gride,iv_subject;
	TextView tV_grade,tV_subject;
	/**
	 * 0 until onCreate has inflated the layout, then 1.
	 */
	int inflated=0;
	
	ImageResource ir=ImageResource.getImageResource();
	
	CurriculumCentreGrade curriculumCentreGrade;
	CurriculumCentreSubject curriculumCentreSubject;
	
	public CurriculumCentre(Context context) {
        super(context);
        activity = (Activity)context;
        // Both children are built once here and reused on every tab switch.
        curriculumCentreGrade = new CurriculumCentreGrade(activity);
        curriculumCentreSubject = new CurriculumCentreSubject(activity);
    }
	public CurriculumCentre(Context context, AttributeSet attrs) {  
        super(context,attrs);
        activity = (Activity)context;
        curriculumCentreGrade = new CurriculumCentreGrade(activity);
        curriculumCentreSubject = new CurriculumCentreSubject(activity);
    }

	/**
	 * The layout is inflated and the grade tab added only on the first call, which the inflated
	 * guard ensures. Later calls mark the shown tab for the menu refresh again. The listeners are
	 * set again on every call, and each new one replaces the previous one.
	 */
	protected void onCreate() {
		if(inflated==0){
			//加载课程中心XML
			((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.main_courriculumcentre,this);
			//加载年级、学科中间线性布局
			li_middle = (LinearLayout)findViewById(R.id.linearLayout_curriculum_center);
			//加载年级、学科图片ID
			iv_gride = (ImageView)findViewById(R.id.iV_curriculum_grade);
			iv_subject = (ImageView)findViewById(R.id.iV_curriculum_subject);
			//默认显示年级课程
			li_middle.addView(curriculumCentreGrade);
			curriculumCentreGrade.onCreate();
			inflated=1;
		}else if(li_middle.getChildAt(0)==curriculumCentreSubject){
			curriculumCentreSubject.onCreate();
		}else{
			curriculumCentreGrade.onCreate();
		}
		//年级课程事件监听
		iv_gride.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_gride.setBackgroundDrawable(ir.getDrawable(getResources(),R.drawable.title_up_bg_grade2));
				iv_subject.setBackgroundDrawable(ir.getDrawable(getResources(),R.drawable.title_up_bg_subject));
				// Removing first leaves a single child, and it detaches the other view so it can
				// be added again without already having a parent.
				li_middle.removeAllViews();
				li_middle.addView(curriculumCentreGrade);
				curriculumCentreGrade.onCreate();
			}
		});
		
		iv_subject.setOnClickListener(new OnClickListener() {//学科课程事件监听
			
			@Override
			public void onClick(View v) {
				iv_gride.setBackgroundDrawable(ir.getDrawable(getResources(),R.drawable.title_up_bg_grade));
				iv_subject.setBackgroundDrawable(ir.getDrawable(getResources(),R.drawable.title_up_bg_subject2));
				li_middle.removeAllViews();
				li_middle.addView(curriculumCentreSubject);
				curriculumCentreSubject.onCreate();
			}
		});
	}

	public List<Level> preLoadLevel(){
		String message = activity.getResources().getString(R.string.message);
		// The level list is requested with an empty string as the second argument.
		return curriculumCentreGrade.preLevelList(message,"");
	}
	
	public List<Subject> preLoadSubject(){
		String message = activity.getResources().getString(R.string.message);
		// The subject list is requested with 0 for both numeric arguments.
		return curriculumCentreSubject.preSubjectList(message, 0, 0);
	}
	
	/**
	 * Both getters return the instances built in the constructor, which stay the same for this
	 * view's lifetime.
	 */
	public CurriculumCentreGrade getCurriculumCentreGrade(){
		return curriculumCentreGrade;
	}
	
	public CurriculumCentreSubject getCurriculumCentreSubject(){
		return curriculumCentreSubject;
	}
}
