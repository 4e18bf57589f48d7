package com.evvofen.writer.internal.view.wp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evvofen.writer.internal.controller.KeyboardViewsProvider;
import com.evvofen.writer.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.writer.internal.controller.automation.ViewRef;
import com.evvofen.writer.internal.theme.KBThemeProps;
import com.evvofen.writer.internal.theme.ThemeProvider;
import com.evvofen.writer.internal.utils.Utils;

import ginger.wordPrediction.interfaces.ISuggestion;

import java.util.ArrayList;
import java.util.List;

public class WordPredictionView extends View implements ComponentViewsProvider {

	private final static String TAG = "WordPredictionView";
	private static final boolean DBG = false;

	public static class WordStyle{
		public TextPaint paint;
		public Drawable backgroundNormal;
		public Drawable backgroundPressed;
		/**
		 * 0xff is fully opaque.
		 */
		public int alphaNormal = 0xff;
		public int alphaPressed = 0xff;
		

	}

	/**
	 * Words count which are currently supported by the class
	 */
	public static final int WORDS_FIXED_COUNT = 3;
	private static final int WORDS_FIXED_COUNT_FOR_EMAIL = 1;
	private static final int PRIMARY_WORD_INDEX = 1;
	private static final int PRIMARY_WORD_INDEX_FOR_EMAIL = 0;
	/**
	 * While calculating text size that fits to text view's size, only words whose length are bigger than this value will be checked.
	 */
	private static final float MAX_WORD_LEN_WITHOUT_FIT_TO_SIZE_CALC = 6;
	private static final float MAX_TEXT_SIZE_DP = 18;
	private static final float MIN_TEXT_SIZE_DP = 6;
	private static final float TEXT_PADDING_INSIDE_VIEW_DP = 2;
	
	/**
	 * Number of shrink steps between max and min text size.
	 */
	private static final float CHECK_FIT_TO_SIZE_STEP_COUNT = 5;

	
	private static final float WORDS_PADDING_DP = 3;

	protected KBThemeProps iKbProps;
	private float iMinTextSize;
	private float iMaxTextSize;
	private float iWordsPadding;
	private float iTextPaddingInsideView;
	private boolean iIsSample;
	private boolean iShowMoreSuggestionsIndicator;

	private TextUtils.TruncateAt iTruncateAt = TextUtils.TruncateAt.MIDDLE;
	private WordStyle iWordStylePrimery;
	private WordStyle iWordStyleSecondery;
	
	private float iTopExtraPadding;
	private float iBottomExtraPadding;
	
	private Paint i3PointsPaint;
	
	private boolean iIsPredictEmail = false;

	private float xCorOnWordPrediction;
	private float yCorOnWordPrediction;
	
	private OnLongClickListener iOnLongClick =  new  OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			for(WordView wordView : iWords) {
				// The first word holding the last touch point gets the long click. Outside every
				// word it returns false.
				if(wordView.contains(xCorOnWordPrediction, yCorOnWordPrediction)) {
					return onWordLongClick(wordView.iISuggestion);
				}
			}
			return false;
		}
	};

	/**
	 * Layout of the word prediction strip : [ ][*][ ]<br>
	 * These are the 3 word views to show a list of words.<br>
	 */
	WordView[] iWords;
	
	public WordPredictionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WordPredictionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WordPredictionView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Sets whether the primary word view draws the 3 points indicator
	 * @param show
	 * @see WordView#draw(Canvas) 
	 */
	public void setShowMoreSuggestionsIndicator (boolean show) {
		iShowMoreSuggestionsIndicator = show;
	}
	
	   /**
	    * get current state of 'show more dialog'
	    * @return - whether the 3 points are shown
	    */
    public boolean getShowMoreSuggestionsDialog () {
        return iShowMoreSuggestionsIndicator;
    }

	protected void init() {
		i3PointsPaint = new Paint();
		i3PointsPaint.setStyle(Paint.Style.FILL);
		iKbProps = ThemeProvider.getSelectedKeyboardThemeProps(getContext(), true);
		initWordsArray();
		iWordsPadding = getPixelsFromDps(WORDS_PADDING_DP);
		iTextPaddingInsideView = getPixelsFromDps(TEXT_PADDING_INSIDE_VIEW_DP);
		iMaxTextSize = getPixelsFromDps(MAX_TEXT_SIZE_DP);
		iMinTextSize = getPixelsFromDps(MIN_TEXT_SIZE_DP);
		setOnLongClickListener(iOnLongClick);
	}
	
	private void initWordsArray() {
		iWords = new WordView[getWordsCount()];
		for(int i = 0; i < iWords.length; i++){
			iWords[i] = new WordView(i);
		}
		// The primary word is the middle one of three, or the only one when predicting email.
		iWords[iIsPredictEmail ? PRIMARY_WORD_INDEX_FOR_EMAIL : PRIMARY_WORD_INDEX].setIsPrimery(true);
	}

	public int getWordsCount(){
		return iIsPredictEmail ? WORDS_FIXED_COUNT_FOR_EMAIL : WORDS_FIXED_COUNT;
	}
	
	/**
	 * Setter for primary view style<br>
	 * @param iWordStylePrimery
	 */
	public void setWordStylePrimary(WordStyle iWordStylePrimery) {
		this.iWordStylePrimery = iWordStylePrimery;
	}

	/**
	 * Setter for secondary view style (applied to all desired views except primary) 
	 * @param iWordStyleSecondery
	 */
	public void setWordStyleSecondary(WordStyle iWordStyleSecondery) {
		this.iWordStyleSecondery = iWordStyleSecondery;
	}

	/**
	 * Getter for primary view style 
	 * @return WordStyle
	 */
	public WordStyle getWordStylePrimary() {
		return iWordStylePrimery;
	}

	/**
	 * Getter for secondary view style 
	 * @return WordStyle
	 */
	public WordStyle getWordStyleSecondary() {
		return iWordStyleSecondery;
	}

	/**
	 * Set the padding between the word views
	 * It is recommended to set the words padding before setting their styles to avoid over res calculation 
	 * @param iWordsPadding
	 */
	public void setWordsPaddings(float iWordsPadding) {
		this.iWordsPadding = iWordsPadding;
	}

	/**
	 * Set the padding between the inner text and the view's border
	 * It is recommended to set the inner paddings before setting their styles to avoid over res calculation 
	 * @param iTextPaddingInsideView
	 */
	public void setTextPaddings(float iTextPaddingInsideView) {
		this.iTextPaddingInsideView = iTextPaddingInsideView;
	}

	/**
	 * Set the max text size inside all views
	 * It is recommended to set max and min text size before setting their styles to avoid over res calculation 
	 * @param iMaxTextSize
	 */
	public void setTextMaxSize(float iMaxTextSize) {
		this.iMaxTextSize = iMaxTextSize;
	}

	/**
	 * Set the min text size inside all views
	 * It is recommended to set max and min text size before setting their styles to avoid over res calculation 
	 * @param iMinTextSize
	 */
	public void setTextMinSize(float iMinTextSize) {
		this.iMinTextSize = iMinTextSize;
	}
	
	
	/**
	 * Set the TruncateAt for long strings. 
	 * By default, its values is TextUtils.TruncateAt.MIDDLE
	 * @param iTruncateAt
	 */
	public void setTruncateAt(TextUtils.TruncateAt iTruncateAt) {
		this.iTruncateAt = iTruncateAt;
	}

	public void setIsSample(boolean isSample){
		iIsSample = isSample;
		if (!isSample) {
			// Only a real strip is registered for automation, never a sample.
			KeyboardViewsProvider.getInstance().setComponentViewsProvider("WordPredictionView", this);
		}
	}

    public void setVerticalExtraPaddings(float iTopExtraPadding,
            float iBottomExtraPadding) {
        this.iTopExtraPadding = iTopExtraPadding;
        this.iBottomExtraPadding = iBottomExtraPadding;
    }

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Default styles are made lazily, only if none were set before the first draw.
		if((iWordStylePrimery == null)){
			iWordStylePrimery = getDefaultWordStylePrimery();
		}

		if((iWordStyleSecondery == null)){
			iWordStyleSecondery = getDefaultWordStyleSecondary();
		}

		for(int i = 0; i < iWords.length; i++){
			iWords[i].draw(canvas);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 50dp per word and 20dp height. resolveSize lets the parent's spec override
		// this.
		int desiredWidth = getPixelsFromDps(50 * getWordsCount());
		int desiredHeight = getPixelsFromDps(20);

		int width = resolveSize(desiredWidth, widthMeasureSpec);
		int height = resolveSize(desiredHeight, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only resized when the bounds actually changed.
		if(changed){
			setWordsSize(right - left, bottom - top);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        // Kept for the long-click listener, which gets no event of its own.
        xCorOnWordPrediction = x;
        yCorOnWordPrediction = y;
        final int action = event.getAction();
        boolean shouldInvalidate = false;

        // update the pressed state of every view according to the event coordinates.
        for (int i = 0; i < iWords.length; i++) {
            WordView view = iWords[i];
            final boolean containsPoint = view.contains(x, y);
            switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Pressed follows the finger, so sliding off a word unpresses it.
                shouldInvalidate |= view.setPressed(containsPoint);
                break;
            case MotionEvent.ACTION_UP:
                // A click needs the lift inside a word that is still pressed.
                if (containsPoint && view.isPressed()) {
                	onWordClick(view, view.getWordIndex());
				}
                shouldInvalidate |= view.setPressed(false);
                break;
            // Cancel and other actions clear every pressed state without a click.
            default:
                shouldInvalidate |= view.setPressed(false);
                break;
            }
        }

        Log.i(TAG, "shouldInvalidate: " + shouldInvalidate);
        //invalidate only if some view changed its pressed state.
        if (shouldInvalidate) {
            postInvalidate();
        }

        // The superclass still handles the event, which is what triggers the long-click listener.
        return super.onTouchEvent(event);
    }
	
	public void setIsPredictEmail(boolean isPredictEmail) {
		if (iIsPredictEmail != isPredictEmail){
		    iIsPredictEmail = isPredictEmail;
			// The new array drops the old views' texts, suggestions and listeners. The new views
			// have no bounds until sized here. Before layout the size is 0.
			initWordsArray();
			setWordsSize(getWidth(), getHeight());
			invalidate();
		}
	}

	/**
	 * Getter for the default primary word style.
	 * called on first onDraw if there is no set style
	 * @return the default style
	 */
	private WordStyle getDefaultWordStylePrimery(){

		WordStyle wordStyle = new WordStyle();
		
		wordStyle.paint = new TextPaint();
		wordStyle.paint.setColor(Color.WHITE);
		wordStyle.paint.setStyle(Paint.Style.FILL);
		wordStyle.paint.setTextAlign(Paint.Align.CENTER);
		wordStyle.paint.setAntiAlias(true);
		
		getContext().getResources();

		return wordStyle;
	}

	/**
	 * Getter for the default secondary word style.
	 * called on first onDraw if there is no set style
	 * @return the default style
	 */
	private WordStyle getDefaultWordStyleSecondary(){

		WordStyle wordStyle = new WordStyle();
		
		wordStyle.paint = new TextPaint();
		wordStyle.paint.setColor(Color.WHITE);
		wordStyle.paint.setStyle(Paint.Style.FILL);
		wordStyle.paint.setTextAlign(Paint.Align.CENTER);
		wordStyle.paint.setAntiAlias(true);
		
		getContext().getResources();

		return wordStyle;
	}

	/**
	 * Calculates views width and height according to layout and sets it's rect.
	 * @param width
	 * @param height
	 */
	private void setWordsSize(int width, int height){

		// The extra top and bottom paddings come off the height, and words start below the top
		// one.
		height = (int) (height - (iTopExtraPadding + iBottomExtraPadding));

		// The padding is counted on both outer edges and between words, hence count + 1. E.g.
		// width 300, padding 3, three words gives (300 - 12) / 3 = 96 per word, in integer
		// division.
		int wordWidth = (int) (width - (iWordsPadding * (getWordsCount() + 1))) / getWordsCount();
		int wordHeight = height;

		float x = iWordsPadding;
		float y = iTopExtraPadding;

		for(int i = 0; i<iWords.length; i++){
			iWords[i].set(x, y, x + wordWidth, y+wordHeight);
			x += (wordWidth + iWordsPadding);
		}
	}
	
	public WordView getWord(int index){
		return iWords[index];
	}

	/**
	 * Dismiss currently selected Word. This should be called while clicking on the keyboard.
	 */
	protected void dismissCurrentWordSelection(){
		for (WordView wordView : iWords) {
			wordView.setPressed(false);
		}
		// Invalidates even if nothing was pressed.
		postInvalidate();
	}

	
	/** Helpers **/
	/**
	 * Converts a dp value to pixels, rounded to the nearest pixel.
	 * @param dp
	 * @return
	 */
	protected int getPixelsFromDps(float dp){
		Resources r = getResources();
		float px = dp * r.getDisplayMetrics().density;
		// Adds 0.5 before truncating to round. E.g. 1.5dp at density 2 is 3.0, which gives 3.
		return (int) (px + 0.5f);
	}
	
	/**
	 * Class responsible to the layout view word. Each view holds it's text and paints it with the paint of its word style.
	 * After initialization of a view, use it's setOnClickListener method to catch events or check if the view was clicked according
	 * to coordinates calling contains method on WordView class :)
	 */
	public class WordView extends RectF{
		private ISuggestion iISuggestion;
		private String iText;
		/**
		 * save the original text 
		 */
		private String iOrigText;
		private boolean iPressed;
		private boolean iIsPrimery;
		private boolean iHighlight;
		private OnClickListener onClickListener;
		private int iWordIndex;
		private float iTextBaseline;
		private float iTextSize = iMaxTextSize;
		private float iTextSizeInPixels;
		private float iUserTextFallbackAddionalTextSize;
		private float iUserTextFallbackAddionalSizeInPixels;
		private boolean iUserTextFallback;
		
		int getWordIndex(){
			return iWordIndex;
		}
		
		/**
		 * Constructor
		 * @param wordIndex - word location in the UI
		 */
		public WordView(int wordIndex){
			iWordIndex = wordIndex;
		}

		/**
		 * getter for if the view is primary view
		 * @return
		 */
		public boolean isPrimery(){
			return iIsPrimery;
		}
		
		/**
		 * Own pressed flag; returns true if the pressed state changed
		 */
		boolean setPressed(boolean pressed){
			// The return value tells the caller whether a redraw is needed.
			if(iPressed != pressed){
				iPressed = pressed;
				return true;
			}
			return false;
		}
		
        /** 
         * Sets the rectangles coordinates. 
         * @param left
         * @param top
         * @param right
         * @param bottom
         */
        @Override
        public void set(float left, float top, float right, float bottom) {
            // If the width changed, the fitted size and ellipsis are stale. Clearing iOrigText
            // first stops setText from returning early on equal text, so the same text is fitted
            // again to the new width.
            final float sameWidth = width();
            super.set(left, top, right, bottom);
            if (sameWidth != width()) {
                final String orgiText = iOrigText;
                iOrigText = null;
                setText(orgiText);
            }
        }
		
		
		public void setHighlight(boolean highlight){
			iHighlight = highlight;
		}

		/**
		 * Setter for the primary state. This will affect the paint and the background drawable used while drawing this view.
		 * @param isPrimary
		 */
		void setIsPrimery(boolean isPrimary){
			iIsPrimery = isPrimary;
		}

		/**
		 * Define the word's on click listener
		 * @param listener
		 */
		public void setOnClickListener(OnClickListener listener) {
			onClickListener = listener;
		}

		/**
		 * Getter for the set click listener. returns null if doens't exist
		 * @return
		 */
		public OnClickListener getOnClickListener() {
			return onClickListener;
		}
		
		/**
		 * Setter for the text to be shown
		 * @param text
		 */
		public void setText(String text) {
			// Compared with the original text, not the ellipsized iText. Setting the same text
			// again does no work.
			if(TextUtils.equals(text, iOrigText)) {
				return;
			}
			iOrigText = text;
			iText = text;
			// Null or empty text is stored as is but not measured, and draw then paints only the
			// background.
			if(TextUtils.isEmpty(text)) {
				return;
			}
			// The paint comes from the primary or secondary style. A style must be set, or created
			// by the first onDraw, before non-empty text is given here, or this call fails on
			// null.
			TextPaint textPaint = getPaint();
			textPaint.setTextSize(iMaxTextSize);
		
			// Words of six chars or fewer always use the max size and are never shrunk or
			// ellipsized.
			if(iText.length() > MAX_WORD_LEN_WITHOUT_FIT_TO_SIZE_CALC){
		
				float minTextSize = iMinTextSize;
		
				float textSize = iMaxTextSize;
		
				float widthForText = widthForText();
		
				// Shrinks in five equal steps. With the default 18dp max and 6dp min, the step is
				// 2.4dp, so sizes go 18, 15.6, 13.2, 10.8, 8.4, then about 6dp.
				float deltaTextSize = (iMaxTextSize - iMinTextSize) / CHECK_FIT_TO_SIZE_STEP_COUNT;
				
				//with the user text fallback, measure is done on the text wrapped in quotes and spaces
				String fallbackText = "\" "; 
				float textWidth;
				String measureTextView;
			    do {
	                measureTextView = iText;
	                if (iUserTextFallback) {
	                    measureTextView = fallbackText + iText + " \"";
	                }
	                textPaint.setTextSize(textSize);
	                textWidth = textPaint.measureText(measureTextView);
	                // textSize ends one step below the last measured size. The paint still holds
	                // the measured size, and that is the one used below.
	                textSize -= deltaTextSize;
	            } while (textSize >= minTextSize && textWidth > widthForText);
		
			    // Ellipsize only if text is still too big
                if (textWidth > widthForText) {
                    // Ellipsized at the smallest size tried, against the plain text without the
                    // quotes.
                    iText = TextUtils.ellipsize(iText, textPaint, widthForText, iTruncateAt).toString();
                }
            }

            // Read from the paint, not from textSize, for the reason above.
            iTextSize = textPaint.getTextSize();
            // ascent is negative, so this is usually negative. Subtracting it in draw centres the
            // glyphs vertically on the view's middle.
            iTextBaseline = (textPaint.descent() + textPaint.ascent()) / 2;
            if (iUserTextFallback) {
                // quotes are drawn with a size derived from the text size and the min text size
                iTextSizeInPixels = textPaint.measureText(iText);
                // Quote size lies between the text size and the min size, plus 20%. E.g. text
                // 18px, min 6px gives (18+6)/2*1.2 = 14.4px.
                iUserTextFallbackAddionalTextSize = (iTextSize + iMinTextSize) / 2F * 1.2F;
                // Leaves the shared paint at the quote size. draw sets the size again before every
                // drawText.
                textPaint.setTextSize(iUserTextFallbackAddionalTextSize);
                iUserTextFallbackAddionalSizeInPixels = textPaint.measureText("\" ");
            }
		}
		
		/**
		 * Setter of the suggestion hidden inside the current view
		 * @param iSuggestion
		 */
		public void setSuggestion(ISuggestion iSuggestion) {
			this.iISuggestion = iSuggestion;
		}
		
		/**
		 * Setter for user text fallback indication
		 * @param userTextFallback
		 */
		public void setUserTextFallback(boolean userTextFallback) {
			this.iUserTextFallback = userTextFallback;
		}
		
		/**
		 * draw method of WordView. draws view's background and the text inside it.
		 * @param canvas
		 */
		void draw(Canvas canvas){
			
			// Draws in this word's own coordinates. Every exit path must undo this translate,
			// because the same canvas then draws the next word.
			canvas.translate(left, top);
			
			Drawable background = getBackground();
			drawBackground(canvas, background);
			if(TextUtils.isEmpty(iText)) {
			    canvas.translate(-left, -top);
			    return;
			}

			float cX = width() / 2;
			float cY = height() / 2 - iTextBaseline;
			TextPaint textPaint = getPaint();
			
			if (iUserTextFallback) {
			    textPaint.setTextSize(iUserTextFallbackAddionalTextSize);
                // Each quote is centred half of (text width + quote width) from the centre, and
                // raised by a quarter of the quote width.
                canvas.drawText("\"", cX - (iTextSizeInPixels + iUserTextFallbackAddionalSizeInPixels)/2, cY - iUserTextFallbackAddionalSizeInPixels/4, textPaint);
                canvas.drawText("\"", cX + (iTextSizeInPixels + iUserTextFallbackAddionalSizeInPixels)/2, cY - iUserTextFallbackAddionalSizeInPixels/4, textPaint);
            }
			
            textPaint.setTextSize(iTextSize);
            canvas.drawText(iText, cX, cY, textPaint);
			
            // The three points show on the primary word when requested, and always in a sample.
            if ((iIsPrimery && iShowMoreSuggestionsIndicator) || (iIsPrimery && iIsSample)) {
	            int y;
				if (!iKbProps.hasSpacesBetweenKeys()) {
					// Uses the whole strip's height, not this word's.
					y = (int) (getHeight() * 0.8);
				} else {
					y = (int) (getHeight() * 0.71);
				}
                int pointRadius = Utils.getPixelsFromDps(getContext(), 1.5f);
                int xOffsetPx = Utils.getPixelsFromDps(getContext(), 7);
                i3PointsPaint.setColor(textPaint.getColor());
				// 153 of 255 is 60% opacity, whatever alpha the text colour has.
				i3PointsPaint.setAlpha(153);
                canvas.drawCircle(cX - xOffsetPx, y, pointRadius, i3PointsPaint);
                canvas.drawCircle(cX, y, pointRadius, i3PointsPaint);
                canvas.drawCircle(cX + xOffsetPx, y, pointRadius, i3PointsPaint);
            }
            
			canvas.translate(-left, -top);
		}

		/**
		 * Utility for drawing the background only if there is a background and it was set to the screen bounds
		 * @param canvas
		 * @param background
		 */
		private void drawBackground(Canvas canvas, Drawable background) {
			if (background == null) {
				return;
			}
			Rect backgroundBounds = background.getBounds();
			
			// Bounds are relative to the translated canvas, so they start at 0,0. They are reset
			// only when the size differs.
			if(width() != backgroundBounds.right || height() != backgroundBounds.bottom){
				background.setBounds(0, 0, (int) width(), (int) height());
			}
			background.draw(canvas);
		}

		private TextPaint getPaint() {
			return iIsPrimery ? iWordStylePrimery.paint : iWordStyleSecondery.paint;
		}

		public Drawable getBackground(){
			// A highlighted word uses the pressed drawable even when not pressed.
			Drawable drawable = ((iPressed || iHighlight) ? getBackgroundPressed() : getBackgroundNormal());
			float alpha = iPressed ? getAlphaPressed() : getAlphaNormal();
			
			if (drawable != null) {
				// Highlight overrides both style alphas. The drawable may be shared by several
				// words, so alpha is set again before every draw.
				drawable.setAlpha(iHighlight ? HIGHLIGHT_ALPAH : (int) alpha);
			}
			
			return drawable;
		}
		
		private Drawable getBackgroundNormal() {
			return iIsPrimery ? iWordStylePrimery.backgroundNormal : iWordStyleSecondery.backgroundNormal;
		}

		private Drawable getBackgroundPressed() {
			return iIsPrimery ? iWordStylePrimery.backgroundPressed : iWordStyleSecondery.backgroundPressed;
		}
		private int getAlphaNormal() {
			return iIsPrimery ? iWordStylePrimery.alphaNormal : iWordStyleSecondery.alphaNormal;
		}
		

		private int getAlphaPressed() {
			return iIsPrimery ? iWordStylePrimery.alphaPressed : iWordStyleSecondery.alphaPressed;
		}

		private float widthForText() {
			return width() - iTextPaddingInsideView * 2;
		}

		@Override
		public String toString() {
			// The original text, not the ellipsized one shown.
			return iOrigText;
		}
		
		public boolean isPressed() {
			return iPressed;
		}
		
		public String getOrigText() {
			return iOrigText;
		}
	}
	
	protected void onWordClick(WordView wordView, int id){
		if(wordView.getOnClickListener() != null){
			// The listener always gets a null View.
			wordView.getOnClickListener().onClick(null);
		}
	}

	protected boolean onWordLongClick(ISuggestion iSuggestion) {
		return false;
	}
	
	
	/////////////////////////////////ComponentViewsProvider/////////////////////////////////
	@Override
	public List<ViewRef> getComponentViews() {
		// Returns null, not an empty list, when there are no words.
		if(iWords == null || iWords.length == 0) {
			return null;
		}
		List<ViewRef> viewRefs = new ArrayList<ViewRef>();
		for (int i = 0; i < iWords.length; i++) {
			viewRefs.add(getViewRefFromWordView(iWords[i], i));
		}
		return viewRefs;
	}
	
	@Override
	public boolean isActive() {
		return isShown();
	}
	
	private ViewRef getViewRefFromWordView(WordView wordView, int index) {
		Rect r = new Rect();
		wordView.round(r);
		int[] location = new int[2];
		getLocationOnScreen(location);
		// Turns the word's strip-relative rect into screen coordinates.
		r.offset(location[0], location[1]);
		// Reports the original text, not the ellipsized one.
		String origText = wordView.iOrigText;

		return new ViewRef(r, index, origText, 1, -1, -1,
				null);
	}

    public void removeAllViews() {
    }

	public static final int HIGHLIGHT_ALPAH = 180;
}
