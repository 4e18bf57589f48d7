/*
 * Shows a centered dialog with a dimmed background, holding a pager of what's-new layouts and a
 * close button. The adapter reports a single page, so only the first of the two layout ids is ever
 * inflated, and the page indicator image is hidden. Once the dialog is shown, a 750ms delayed
 * check sends a show event and records the showing in preferences, but only if the dialog is still
 * attached and showing. Cancelling, and tapping the close button, both send a close event with the
 * trigger "Exit"; the button also dismisses the dialog.
 */
package com.evvofen.writer.internal.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.Pref;

public class UpgradingUsersDialog extends Dialog implements ViewPager.OnPageChangeListener, DialogInterface.OnCancelListener, DialogInterface.OnShowListener, View.OnClickListener
{
    /**
     * Inner, non-static class, so it reads the dialog's layout arrays and indicator view.
     */
    public class ImagesPagerAdapter extends PagerAdapter
    {
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) 
        {
            // Indexes the indicator array by pager position, and that array has two entries.
            imageSliderIndication.setImageResource(iSliderIndicationResId[position]);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position)
        {
            final LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final int childId = iPhotosIdsList[position];
            final View v = inflater.inflate(childId, null);

            // The layout id doubles as the view id, so the page can be found by id.
            v.setId(childId);

            final ViewPager ViewPager = (ViewPager) container;
            ViewPager.addView(v);

            // Keeps the last page instantiated; destroyItem uses it.
            iPage1View = v;

            return v;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object)
        {
            // Locks on the dialog instance.
            synchronized (UpgradingUsersDialog.this)
            {
                final ViewPager ViewPager = (ViewPager) container;
                final View view = (View) object;
                ViewPager.removeView(view);
                // Makes the last instantiated page visible after the destroyed view is removed.
                iPage1View.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getCount()
        {
            // One page, so only whats_new_page_1 is inflated.
            return 1;
        }

        @Override
        public boolean isViewFromObject(final View aView, final Object aObject)
        {
            return aView == aObject;
        }
    }

    private static final boolean NO_PAGING = true;

    /**
     * Set on detach and read by the delayed show check; it is never reset.
     */
    private boolean iDetachedFromWindow;
    private View iPage1View = null;

    private ViewPager iPager;
    private ImagesPagerAdapter iPagerAdapter;

    private int[] iPhotosIdsList;
    private int[] iSliderIndicationResId;
    private ImageView imageSliderIndication;
    private final Context iContext;

    private ImageView imageClose;

    public UpgradingUsersDialog(final Context aContext, final int aTheme)
    {
        super(aContext, aTheme);
        iContext = aContext;
        init();
    }

    public UpgradingUsersDialog(final Context aContext)
    {
        super(aContext, R.style.DialogTheme);
        iContext = aContext;
        init();
    }

    public void init()
    {
        // The content view must be set before the findViewById calls, and setPagingData must run
        // before the adapter, which reads its arrays.
        setContentView(R.layout.upgrading_users_dialog_pager);
        setPagingData();
        iPager = (ViewPager) findViewById(R.id.pager);
        imageSliderIndication = (ImageView) findViewById(R.id.imageSliderIndication);
        iPager.setOnPageChangeListener(this);
        iPagerAdapter = new ImagesPagerAdapter();
        iPager.setAdapter(iPagerAdapter);

        setOnShowListener(this);
        setOnCancelListener(this);
        final Window window = getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();
        // Takes effect together with FLAG_DIM_BEHIND below.
        wlp.dimAmount = 0.75f;
        wlp.gravity = Gravity.CENTER;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(wlp);

        imageClose = (ImageView) findViewById(R.id.imageClose);
        imageClose.setOnClickListener(this);
        // Hidden, although the page callbacks still update its image.
        imageSliderIndication.setVisibility(View.GONE);
    }

    private void setPagingData()
    {
        // Parallel arrays: index i pairs a page layout with its indicator drawable.
        iPhotosIdsList = new int[2];
        iPhotosIdsList[0] = R.layout.whats_new_page_1;
        iPhotosIdsList[1] = R.layout.whats_new_page_2;

        iSliderIndicationResId = new int[2];
        iSliderIndicationResId[0] = R.drawable.slider_indication_new_1;
        iSliderIndicationResId[1] = R.drawable.slider_indication_new_2;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {}

    @Override
    public void onPageSelected(int position)
    {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Rounding picks the page that is mostly in view, e.g. position 0 with offset 0.6 gives
        // index 1.
        int index = position + Math.round(positionOffset);
        imageSliderIndication.setImageResource(iSliderIndicationResId[index]);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Fires on cancel, such as back or an outside touch, but not on dismiss().
        BIEvents.sendCloseUpgradePopupWithTrigger("Exit");
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        // A dialog closed within this delay is not counted as shown.
        final int delay = 750; //ms
        imageClose.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Both checks are needed because the dialog may be closed or detached during the
                // delay.
                if (!iDetachedFromWindow && isShowing())
                {
                    BIEvents.sendShowUpgradePopup();
                    Pref.getPref().setUpgradeDialogWasShown(iContext, 13);
                }
            }
        }, delay);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        iDetachedFromWindow = true;
    }

    @Override
    public void onClick(View v)
    {
        // Only the close image is handled.
        if (v == imageClose)
        {
            BIEvents.sendCloseUpgradePopupWithTrigger("Exit");
            // dismiss() does not call onCancel, so the close event is sent only once.
            dismiss();
        }
    }
}
