/*
 * A bottom-anchored dialog hosting a ViewPager of empty pages, one per SliderAnimationObject, with
 * a row of indicator dots and a SliderCanvas that renders the slide images. Pager callbacks turn
 * scrolling into canvas state. onPageScrolled chooses the middle page and direction when a drag
 * starts and feeds the offset as a percent. setPrimaryItem updates the dots, resyncs the canvas
 * after page changes made without dragging, and reports the last page to the SliderListener. When
 * shown, the first object plays a timed intro animation. Objects are added after construction
 * through addAnimationObjects, which appends a dot and installs a new adapter each time.
 */
package com.evvofen.writer.internal.view.slider;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SliderView extends Dialog implements ViewPager.OnPageChangeListener, DialogInterface.OnCancelListener, DialogInterface.OnShowListener, View.OnClickListener {
private ViewPager iPager;
private ImagesPagerAdapter iPagerAdapter;
public SliderListener iSliderListener;
private ImageView imageClose;
private LinearLayout imageSliderIndication;
private final Context iContext;

private View higherView;
private View lowerView;
private final boolean DISMISS_DIALOG_ON_TOUCH_OUTSIDE = false;
private View iPage1View = null;

//state we change when initiate or animation (to know if we drag the screen or use code to move)
private int iViewPagerState = 0;

//is the user started drag the screen
private boolean iStartedDragging = false;

// canvas that draws the gradual animation of the pages
private SliderCanvas iSliderCanvas;

// if user start to drag get the direction of the drag.
private boolean iGoingRight = true;

// go to the selected page only onPageSelected has triggered
private int iLastSetPage = 0;
/**
 * Last position passed to setPrimaryItem; onPageScrolled compares against it before updating the
 * dots.
 */
private int iLastSetPrimary = 0;

// offset of the last scroll event
private float iLastPositionOffset = 0f;

private boolean iAnimateOnDismiss = false;

public SliderView(Context pContext, int pWidth, int pHeight, SliderListener pSliderListener) {
	super(pContext, R.style.SliderDialogTheme);
	this.iContext = pContext;
	this.iSliderListener = pSliderListener;
	init(pWidth, pHeight);
}

public SliderView(Context context, SliderListener pSliderListener) {
	super(context, R.style.SliderDialogTheme);
	this.iContext= context;
	this.iSliderListener = pSliderListener;
	init(0,0);
}
public SliderView(Context context,int pInt, int pWidth, int pHeight, SliderListener pSliderListener) {
	super(context, pInt);
	this.iContext= context;
	this.iSliderListener = pSliderListener;
	init(pWidth, pHeight);
}

/**
 * Called from every constructor. setContentView must run before the lookups. A width of 0 leaves
 * the canvas at its default of 1080, because setScreenWidth ignores values of 0 or less. The
 * height is written straight into the lower view's layout params, so the two-argument constructor
 * gives it 0.
 */
public void init(int pWidth, int pHeight) {
	setContentView(R.layout.slider_pager_layout);
	iPager = (ViewPager) findViewById(R.id.pager);
	imageSliderIndication = (LinearLayout)findViewById(R.id.imageSliderIndication);
	
	iPager.setOnPageChangeListener(this);
	setOnShowListener(this);
	setOnCancelListener(this);
	iSliderCanvas = (SliderCanvas) findViewById(R.id.slider_canvas);
	if (iSliderCanvas != null) {
		iSliderCanvas.setScreenWidth(pWidth);
	}
	animationObjects = new ArrayList<SliderAnimationObject>(); 


	higherView = (RelativeLayout)findViewById(R.id.sliderHigherDialog);
	higherView.setSoundEffectsEnabled(false);
	higherView.setOnClickListener(
		new View.OnClickListener() {
		public void onClick(View v) {
			Log.e("ViewPagerSlider", "higherView Click");
			iAnimateOnDismiss = true;
		}
	});
	
	lowerView = (RelativeLayout)findViewById(R.id.sliderLowerDialog);
	lowerView.getLayoutParams().height = pHeight;
	
	Window w = getWindow(); 
	WindowManager.LayoutParams lp = w.getAttributes();
	// Anchors the dialog window to the bottom centre of the screen.
	lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
	w.setAttributes(lp);
}

@Override
public void onPageScrollStateChanged(int pState) {
	Log.i("ViewPagerSlider", "onPageScrollStateChanged:"+pState);
	// Only a change out of idle marks a drag start, so DRAGGING to SETTLING does not reset the
	// canvas neighbours again.
	if (pState != ViewPager.SCROLL_STATE_IDLE && iViewPagerState == ViewPager.SCROLL_STATE_IDLE) {
		iStartedDragging = true;
	}
	iViewPagerState = pState;
}

@Override
public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixes) {
	// Rounds to the page currently covering most of the screen, e.g. position 2 with offset 0.7
	// gives 3.
	int middlePage = pPosition + Math.round(pPositionOffset);

	// a large jump of the offset also counts as the start of a drag
	if (!iStartedDragging && pPositionOffset != 0 && Math.abs(iLastPositionOffset - pPositionOffset) > 0.5) {
		iStartedDragging = true;
	}
	
	// user started to drag
	if (iStartedDragging) {
		// At drag start an offset below 0.5 means the pager is leaving position toward position+1,
		// i.e. going right. Moving back from page 2 reports position 1 with an offset near 1, so
		// it is taken as going left.
		iGoingRight = (pPositionOffset < 0.5);
		iStartedDragging = false;
		iSliderCanvas.setSliderAnimations(animationObjects, middlePage);
		Log.e("ViewPagerSlider", "drag started "+ "and going"+ (iGoingRight ? "RIGHT":"LEFT"));
	}
	
	if (middlePage != iLastSetPrimary) {
		setIndicatorSelected(middlePage);
	}
	
	// Loads neighbours on the first scroll callback if no drag has set them yet.
	if (!iSliderCanvas.isAnimationSet()) {
		iSliderCanvas.setSliderAnimations(animationObjects, middlePage);
	}
	
	int animationStage = (int) (pPositionOffset * 100);
	
	// in case last position offset is greater then 0.5 will set percent to 100 and finish the animation.
	if (pPositionOffset == 0 && iLastPositionOffset > 0.5) {
		// After settling on the next page the pager reports offset 0, which would otherwise draw
		// stage 0 and flash back to the old slide. The last offset is kept, so repeated zero
		// callbacks also finish at 100.
		animationStage = 99;
	} else {
		iLastPositionOffset = pPositionOffset;
	}
	
	iSliderCanvas.setAnimationStage(animationStage, iGoingRight);
	
	Log.d("ViewPagerSlider", "onPageScrolled: "+middlePage +", "+pPositionOffset+", "+animationStage+","+pPositionOffsetPixes);
}

/**
 * go to the selected page only onPageSelected has triggered.
 */
@Override
public void onPageSelected(int pPosition) {
	Log.i("ViewPagerSlider", "onPageSelected:"+pPosition);
	// Read by setPrimaryItem to detect page changes that happened without a drag.
	iLastSetPage = pPosition;
}

@Override
public void onCancel(DialogInterface dialog) {
	Log.d("ViewPagerSlider", "onCancel");
}


@Override
public void dismiss() {
	Log.d("ViewPagerSlider", "dismiss");
	super.dismiss();
}

@Override
public void onShow(DialogInterface dialog) {
	Log.e("ViewPagerSlider", "onShow");
	if (animationObjects != null && animationObjects.size() > 0) {
		iSliderCanvas.startManualAnimation(animationObjects.get(0));
	}
}

private void setEndAnimationOn(boolean pstate) {
	Window w = getWindow();
	if (w != null) {
		Log.d("ViewPagerSlider", "setEndAnimationOn: "+pstate);
		w.setWindowAnimations(pstate ? android.R.style.Animation_Dialog : 0);
	}
}


@Override
public void onClick(View view) {
	if (view == imageClose) {
		iAnimateOnDismiss = true;
		this.dismiss();
	} 
}

public class ImagesPagerAdapter extends PagerAdapter {

	@Override
	public int getCount() {
		return animationObjects.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Log.i("ViewPagerSlider", "setPrimaryItem:"+position);
		setIndicatorSelected(position);
		
		// the page changed without a drag
		if (iViewPagerState == ViewPager.SCROLL_STATE_IDLE && iLastSetPage != position) {
			// Covers setCurrentItem calls while idle: the canvas is recentred on the page reported
			// by onPageSelected.
			iSliderCanvas.setSliderAnimations(animationObjects, iLastSetPage);
		}
		
		iLastSetPrimary = position;
		// Runs on every setPrimaryItem call for the last position, so onEndPage may be delivered
		// more than once.
		if (animationObjects != null && position == animationObjects.size()-1) {
			if (iSliderListener != null) {
				iSliderListener.onEndPage();
			}

		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater layoutInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added to the pager by hand.
		View imageLayout = layoutInflater.inflate(R.layout.empty_slider_page, null); 
		((ViewPager) container).addView(imageLayout);

		iPage1View = imageLayout;
		
		// On cancelable pages a tap advances. A synthetic scroll at 0.9 first moves the canvas to
		// 90 percent before the pager changes page. On the last page the tap dismisses the dialog
		// instead.
		if (animationObjects.get(position).isCancelable) {
			iPage1View.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (position < animationObjects.size()-1) {
						onPageScrolled(position, 0.9f, 90);
						iPager.setCurrentItem(position + 1);
					} else {
						dismiss();
					}
				}
			});
		}

		return imageLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
			// Removal runs while holding the dialog instance's monitor.
			synchronized (SliderView.this) {
				((ViewPager) container).removeView((View) object);
				iPage1View.setVisibility(View.VISIBLE);
			}
	}
}

private List<SliderAnimationObject> animationObjects;
/**
 * Each call appends a dot and sets a fresh adapter so the pager picks up the new count. It depends
 * on init having created the list and found the pager.
 */
public void addAnimationObjects (SliderAnimationObject pAnimationObject) {
	animationObjects.add(pAnimationObject);
	
	addIndacator();
	iPagerAdapter = new ImagesPagerAdapter();
	iPager.setAdapter(iPagerAdapter);
}

private void addIndacator() {
	Drawable normalState = iContext.getResources().getDrawable(R.drawable.slide_indicator_normal);
	Drawable selectedState = iContext.getResources().getDrawable(R.drawable.slide_indicator_selected);
	StateListDrawable d = ViewUtils.getStatesDrawable(normalState, null, null, selectedState, null);
	
	ImageView imageView = new ImageView(iContext);
	imageView.setBackgroundDrawable(d);
	
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	// Only dots after the first get a 6 dp left margin, so dots are spaced apart with no gap
	// before the first.
	if (imageSliderIndication.getChildCount() > 0) {
		lp.setMargins(Utils.getPixelsFromDps(iContext, 6.0f), 0, 0, 0);
	}
	
	imageView.setLayoutParams(lp);
	
	imageSliderIndication.addView(imageView);
}

private void setIndicatorSelected(int pPos) {
	// An index at or beyond the dot count changes nothing; a negative index passes the check and
	// deselects every dot.
	if (imageSliderIndication != null && pPos < imageSliderIndication.getChildCount()) {
		for (int i = 0; i<imageSliderIndication.getChildCount(); i++) {
			imageSliderIndication.getChildAt(i).setSelected(pPos == i);
		}
	}
}

/**
 * Notified when the last page becomes the pager's primary item.
 */
public static interface SliderListener {
	void onEndPage();
}
}
