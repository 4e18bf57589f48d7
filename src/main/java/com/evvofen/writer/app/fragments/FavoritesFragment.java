/*
 * Shows the signed-in user's saved texts in a pull-to-refresh list and lets the user search them,
 * open one in the editor, or copy, share and delete it through a popup. The iItems array is shared
 * with the inner adapter. Loads, searches and state restores replace it, and then the adapter is
 * notified. AppData holds the app-wide cached list: onResume shows it, or fetches it when it is
 * null. Whether the info layout or the list is visible depends on two things: whether there are
 * items, and whether search-results mode is on. That mode is remembered in a flag until the views
 * exist.
 */
package com.evvofen.writer.app.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.AppData;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.object.Favorite;
import com.evvofen.writer.app.ws.FavoritesWS;
import com.evvofen.writer.app.ws.GingerWSCallbackWithErrorNotifications;
import com.evvofen.writer.app.ws.result.FavoriteSuccessResult;
import com.evvofen.writer.app.ws.result.GetFavoritesResult;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.utils.InputMethodUtils;
import com.evvofen.writer.internal.utils.KeyboardPopupUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

import java.sql.Date;
import java.util.Arrays;

public class FavoritesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Backing array for the adapter. The constructor starts it as an empty array so that hasItems
     * and getCount work before any data arrives. refreshList replaces it by reference, and a state
     * restore replaces it with a copy.
     */
    private Favorite[] iItems;
    private CustomList listFavorites;
    private TextView lblResultCounter;
    private FavoritsAdapter iAdapter;
    private LinearLayout infoLayout;
    private View resultLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Search-results mode kept while resultLayout does not exist yet. onCreateView applies it to
     * the view once the layout is inflated.
     */
    private boolean resultLayoutVisibility;

    /**
     * Set through the accessors below and cleared by releaseEditMode.
     */
    private boolean isOnDraggedItem;
    private int colorLblFavorits = 0;
    private int colorLblFavoritsDate = 0;
    /**
     * The more-actions popup currently on screen, if any. While it is non-null, createPopup
     * refuses to open a second one, and its dismiss listener sets it back to null.
     */
    private PopupWindow iMorePopup;
    /**
     * Counter text that arrived from saved state before lblResultCounter existed. onCreateView and
     * restoreInstanceStateForFragment copy it into the label. It may be null.
     */
    private String lblResultCounterContent;

    public FavoritesFragment(MainActivity aActivity)
    {
        super(aActivity);

        if (iItems == null)
        {
            iItems = new Favorite[]{};
        }
        setFragmentName("Favorites");
    }

    public boolean getIsOnDraggedItem()
    {
        return isOnDraggedItem;
    }

    public void setIsOnDraggedItem(boolean isOnDraggedItem)
    {
        this.isOnDraggedItem = isOnDraggedItem;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // When the base class hands back a view that is already built, that view is returned as is
        // and none of the lookups below run again.
        View rv = reuseContentView();
        if (rv != null)
        {
            return rv;
        }

        iContentView = inflater.inflate(R.layout.fragment_favorits, container, false);
        swipeRefreshLayout = iContentView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        resultLayout = findViewById(R.id.resultLayout);

        infoLayout = (LinearLayout) findViewById(R.id.infoLayout);

        // Applies the search mode remembered in resultLayoutVisibility now that resultLayout
        // exists.
        setSearchResultsMode(resultLayoutVisibility);

        listFavorites = (CustomList) findViewById(R.id.favoritesList);
        // Gives the custom list a reference back to this fragment.
        listFavorites.setFavoritsFragment(this);
        lblResultCounter = resultLayout.findViewById(R.id.lblResultCounter);
        lblResultCounter.setText(lblResultCounterContent);

        iAdapter = new FavoritsAdapter();
        listFavorites.setAdapter(iAdapter);
        // Items may already be present from refreshList or a restore that ran before the adapter
        // existed, so the list is redrawn with them.
        if (hasItems())
        {
            iAdapter.notifyDataSetChanged();
        }
        showInfoWhenListIsEmpty();

        return iContentView;
    }

    /**
     * Must run after the view is created, because resetViewState dereferences infoLayout and
     * resultLayout. Hides both layouts and goes back to the cached full list, if there is one. It
     * then leaves search mode, which clears the remembered flag as well.
     */
    public void resetFavorites()
    {
        resetViewState();
        Favorite[] favorites = AppData.getInstance().getCurrentFavoritesList();
        if (favorites != null)
        {
            refreshList(favorites);
        }
        setSearchResultsMode(false);
    }

    private boolean hasItems()
    {
        return iItems.length > 0;
    }

    /**
     * On tablets, a signed-out user gets the cache cleared and both the info layout and the list
     * hidden. On phones, a signed-out user gets the cache cleared and then loadFavorites, which
     * returns at once because the user is not signed in, so the list keeps whatever it showed
     * before.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        GingerAnalytics.getInstance().sendEvent("favorite", "open", "");

        if (isOnTabletMode())
        {
            boolean isUserSignedIn = Pref.getPref().isUserSignedIn();

            if (!isUserSignedIn)
            {
                AppData.getInstance().setCurrentFavoritesList(null);
                showSignUpLayout(true);
            }
            else
            {
                showSignUpLayout(false);
                Favorite[] favorites = AppData.getInstance().getCurrentFavoritesList();
                // A null cache means nothing has been fetched yet, so a network load is started.
                // Otherwise the cached array is shown without a request.
                if (favorites == null)
                {
                    loadFavorites();
                }
                else
                {
                    refreshList(favorites);
                }
            }
        }
        else
        {
            boolean isUserSignedIn = Pref.getPref().isUserSignedIn();

            if (!isUserSignedIn)
            {
                AppData.getInstance().setCurrentFavoritesList(null);
            }
            Favorite[] favorites = AppData.getInstance().getCurrentFavoritesList();
            if (favorites == null)
            {
                loadFavorites();
            }
            else
            {
                refreshList(favorites);
                showInfoWhenListIsEmpty();
            }
        }
    }

    /**
     * Passing true hides both the info text and the list. Passing false picks between them from
     * the items and the search mode.
     */
    private void showSignUpLayout(final boolean aShowSignup)
    {
        if (aShowSignup)
        {
            infoLayout.setVisibility(View.GONE);
            listFavorites.setVisibility(View.GONE);
        }
        else
        {
            showInfoWhenListIsEmpty();
        }
    }

    public void loadFavorites()
    {
        loadFavorites(false);
    }

    /**
     * Does nothing for a signed-out user. The public overload always passes false, so the loading
     * dialog appears. hidePrimaryLoading only suppresses showing the dialog; hiding it still runs.
     */
    private void loadFavorites(final boolean hidePrimaryLoading)
    {
        boolean isUserSignedIn = Pref.getPref().isUserSignedIn();
        if (!isUserSignedIn)
        {
            return;
        }

        new FavoritesWS(iContext, MainActivity.getGingerSettings()).getFavoritesAsync(0, 100, new GingerWSCallbackWithErrorNotifications(iContext)
        {
            @Override
            public void onSuccess(final Object args)
            {
                // The response can arrive after the fragment has been detached. Returning here
                // avoids touching views and resources that would then be unavailable.
                if (!isAdded())
                {
                    return;
                }

                GetFavoritesResult result = (GetFavoritesResult) args;
                if (result.success)
                {
                    // The fetched list is written to the app-wide cache as well, so a later
                    // onResume can show it without another request.
                    AppData.getInstance().setCurrentFavoritesList(result.favorites);
                    refreshList(result.favorites);
                    showInfoWhenListIsEmpty();
                }
                else
                {
                    ToastCentered.makeText(iContext, iContext.getString(R.string.load_favorites_failure), Toast.LENGTH_LONG).show();
                }
                // Stops the pull-to-refresh spinner whether the load succeeded or not.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoad(final boolean loading)
            {
                if (loading)
                {
                    if (!hidePrimaryLoading)
                    {
                        showLoadingDialog();
                    }
                }
                else
                {
                    hideLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error)
            {
                super.onFailure(error);
                // The spinner is also stopped on failure, after the base callback's handling, so
                // it does not keep spinning.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCancelled()
            {

            }
        });
    }

    public Favorite[] getFavorites()
    {
        return iItems;
    }

    public FavoritsAdapter getFavoritsAdapter()
    {
        return iAdapter;
    }

    /**
     * Keeps the caller's array itself, not a copy. The adapter is null before onCreateView, and in
     * that case the items are shown when the view is built. The screen name carries the count: for
     * example, 3 items gives "/savedtext/3".
     */
    protected void refreshList(Favorite[] aFavorites)
    {
        iItems = aFavorites;
        if (iAdapter != null)
        {
            iAdapter.notifyDataSetChanged();
        }
        GingerAnalytics.getInstance().setScreenName("/savedtext/" + aFavorites.length);
    }

    @Override
    public void onRefresh()
    {
        // When offline, no request is made: a toast is shown and the spinner is stopped at once.
        // Otherwise the normal load runs, with its loading dialog.
        if (Utils.isNetworkConnected(getContext()))
        {
            loadFavorites();
        }
        else
        {
            ToastCentered.makeText(iContext, iContext.getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onFavoritesListUpdated()
    {
        super.onFavoritesListUpdated();

        // Same detached-fragment guard as in the load callback. After it, the list is redrawn from
        // the app-wide cache.
        if (!isAdded())
        {
            return;
        }

        final Favorite[] favorites = AppData.getInstance().getCurrentFavoritesList();
        refreshList(favorites);
        showInfoWhenListIsEmpty();
    }

    public void searchFavorites(final String aQuery)
    {
        // The query must be non-null, because trim is called on it. Search results replace iItems
        // but are not written to AppData, so resetFavorites or onResume brings the full cached
        // list back.
        new FavoritesWS(iContext, MainActivity.getGingerSettings()).searchFavoritesAsync(aQuery.trim(), 100,
                                                                                         new GingerWSCallbackWithErrorNotifications(iContext)
        {
            @Override
            public void onSuccess(final Object args)
            {
                if (!isAdded())
                {
                    return;
                }

                GetFavoritesResult result = (GetFavoritesResult) args;
                // Hides the info and result layouts before either outcome decides which one to
                // show again.
                resetViewState();
                if (result.success)
                {
                    refreshList(result.favorites);
                    // With no matches, the info layout is shown and the result bar is hidden. With
                    // matches, for example 4, search mode is turned on and the counter reads "4".
                    if (result.favorites.length == 0)
                    {
                        notFoundFavResultOnSearchLayout();
                    }
                    else
                    {
                        setSearchResultsMode(true);
                        setSearchResultsCount(result.favorites.length);
                    }
                }
                else
                {
                    ToastCentered.makeText(iContext, iContext.getString(R.string.load_favorites_failure), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoad(final boolean loading)
            {
                if (loading)
                {
                    showLoadingDialog();
                }
                else
                {
                    hideLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error)
            {
                super.onFailure(error);
            }

            @Override
            public void onCancelled()
            {

            }
        });
    }

    /**
     * On success, the favorites are requested again through AppLogic with this fragment, and swipe
     * state is cleared without a redraw. If the editor's current favorite id is the one removed,
     * it is blanked so that it no longer points at a deleted entry.
     */
    private void onRemoveClicked(final String aId)
    {
        new FavoritesWS(iContext, MainActivity.getGingerSettings())
                .removeFavoriteAsync(aId, new GingerWSCallbackWithErrorNotifications(iContext)
        {
            @Override
            public void onSuccess(final Object args)
            {
                FavoriteSuccessResult result = (FavoriteSuccessResult) args;
                if (result.success)
                {
                    AppLogic.getInstance().requestFavorites(FavoritesFragment.this);
                    releaseEditMode(false);
                    if (aId.equals(AppData.getInstance().getCurrentFavoriteId()))
                    {
                        AppData.getInstance().setCurrentFavoriteId("");
                    }
                }
                else
                {
                    ToastCentered.makeText(iContext, iContext.getString(R.string.remove_to_favorite_failure), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoad(final boolean loading)
            {
                if (loading)
                {
                    showLoadingDialog();
                }
            }

            // Failure and cancellation both hide the loading dialog that onLoad showed.
            @Override
            public void onFailure(Throwable error)
            {
                super.onFailure(error);
                hideLoadingDialog();
            }

            @Override
            public void onCancelled()
            {
                hideLoadingDialog();
            }
        });
    }

    /**
     * Clears the second-layout flag on every item and the dragged flag. Only a true argument
     * redraws the rows; onRemoveClicked passes false.
     */
    public void releaseEditMode(boolean fullAdapter)
    {
        for (int i = 0; i < getFavorites().length; ++i)
        {
            getFavorites()[i].setIsOnSecondLayout(false);
        }
        setIsOnDraggedItem(false);
        if (fullAdapter)
        {
            getFavoritsAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Reads the fragment's iItems directly, so a new array becomes visible to it after
     * notifyDataSetChanged.
     */
    public class FavoritsAdapter extends BaseAdapter
    {
        public FavoritsAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return iItems.length;
        }

        public Object getItem(int position)
        {
            return iItems[position];
        }

        /**
         * The position doubles as the id, so ids are not tied to a particular favorite once the
         * array is replaced.
         */
        public long getItemId(int position)
        {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rv = convertView;
            long currentTime = System.currentTimeMillis();
            final Favorite item = iItems[position];

            // Rows whose item is in the second-layout state keep the recycled convertView
            // unchanged, so their swiped state is not replaced. Every other row, and one with no
            // view to keep, is inflated fresh each time.
            if (!item.getIsOnSecondLayout() || rv == null)
            {
                LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.item_favorits, null);

                TextView lblFavorit = view.findViewById(R.id.favorites_item_text);
                TextView lblFavoritDate = view.findViewById(R.id.favorites_item_date);

                String added;
                added = item.getText();

                lblFavorit.setText(added);

                // Two strings with the same "MMM dd yyyy" pattern, one for the item and one for
                // now, are compared to tell whether the item was created today.
                String day = DateFormat.format("dd MMM yyyy", new Date(item.getCreatedAt())).toString();

                String dayOnly = DateFormat.format("MMM dd yyyy", new Date(item.getCreatedAt())).toString();
                String currentDayOnly = DateFormat.format("MMM dd yyyy", new Date(currentTime)).toString();

                String hour = DateFormat.format("kk:mm:ss", new Date(item.getCreatedAt())).toString();

                // getString needs an attached fragment. When detached, the date label keeps the
                // text it was inflated with.
                if (isAdded())
                {
                    if (dayOnly.equals(currentDayOnly))
                    {
                        lblFavoritDate.setText(getString(R.string.today));
                    }
                    else
                    {
                        // Items from an earlier day read as the "dd MMM yyyy" date, then the
                        // localized "At" word, then the "kk:mm:ss" time.
                        lblFavoritDate.setText(String.format("%s %s %s", day, getString(R.string.At), hour));
                    }
                }

                final View parentOfMoreButton = view.findViewById(R.id.favoritesMoreButton);
                // The lambda captures this row's position, which createPopup uses to find both the
                // item and the row view.
                parentOfMoreButton.setOnClickListener(v -> createPopup(position));

                rv = view;
            }
            final View popupView;
            popupView = rv.findViewById(R.id.parent);

            // This tap listener is set on fresh and kept views alike. It stores the text, the id
            // and the transfer flag in AppData before deciding where the text goes.
            popupView.setOnClickListener(v -> {
                GingerAnalytics.getInstance().sendEvent("favorite", "search", "tap");
                AppData.getInstance().setCurrentText(item.getText());
                AppData.getInstance().setCurrentFavoriteId(item.getId());
                AppData.getInstance().setIsTransferredFromFavorites(true);
                // In hub-result mode with the default input method, the text is copied out.
                // Otherwise tablets put it into the existing editor and phones open the editor
                // fragment.
                if (iMainActivity.getMainFragment().isInHubResultMode() && InputMethodUtils.isDefault(iContext))
                {
                    releaseEditMode(true);
                    AppLogic.copyText(getMainActivity(), item.getText(), true,
                                      "FavoritesMenu",
                                      "Favorites");
                }
                else
                {
                    if (isOnTabletMode())
                    {
                        iMainActivity.getMainFragment().getEditorFragment().setTxtEditorTextFromFav();
                    }
                    else
                    {
                        iMainActivity.getMainFragment().openEditorFragment();
                    }
                }
            });
            return rv;

        }
    }

    /**
     * The item is captured when the popup is built, so each action works on the favorite whose
     * button was tapped.
     */
    private void createPopup(final int aPosition)
    {
        if (iMorePopup != null)
        {
            return;
        }

        final Favorite item = iItems[aPosition];

        // Touches outside the popup dismiss it and are consumed. The dismiss listener then clears
        // iMorePopup so that the next tap can open a new popup.
        final PopupWindow favoritesMoreActionsPopup = new PopupWindow(iContext.getApplicationContext());
        favoritesMoreActionsPopup.setBackgroundDrawable(new BitmapDrawable());
        favoritesMoreActionsPopup.setTouchable(true);
        favoritesMoreActionsPopup.setFocusable(true);
        favoritesMoreActionsPopup.setOutsideTouchable(false);
        favoritesMoreActionsPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        favoritesMoreActionsPopup.setTouchInterceptor((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
            {
                favoritesMoreActionsPopup.dismiss();
                return true;
            }
            return false;
        });
        favoritesMoreActionsPopup.setOnDismissListener(() -> iMorePopup = null);

        favoritesMoreActionsPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        favoritesMoreActionsPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        final FrameLayout frame = new FrameLayout(iContext);
        LayoutInflater layoutInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into the frame, which becomes the popup content. The frame is
        // measured with zero, or unspecified, specs so that its natural size is known before the
        // popup is placed.
        final View popupView = layoutInflater.inflate(R.layout.favorites_more_popup, frame);
        popupView.measure(0, 0);

        final RelativeLayout copyMoreAction = popupView.findViewById(R.id.fav_more_copy);
        copyMoreAction.setOnClickListener(v -> {
            GingerAnalytics.getInstance().sendEvent("favorite", "copy", "tap");
            // Copy and share clear swipe state and redraw before acting. Delete leaves that to the
            // removal callback.
            releaseEditMode(true);

            AppLogic.copyText(getMainActivity(), item.getText(), true,
                              "FavoritesMenu",
                              "Favorites");

            favoritesMoreActionsPopup.dismiss();
        });

        final RelativeLayout deleteMoreAction = popupView.findViewById(R.id.fav_more_delete);
        deleteMoreAction.setOnClickListener(v -> {
            GingerAnalytics.getInstance().sendEvent("favorite", "delete", "tap");
            onRemoveClicked(item.getId());
            favoritesMoreActionsPopup.dismiss();
        });

        final RelativeLayout shareMoreAction = popupView.findViewById(R.id.fav_more_share);
        shareMoreAction.setOnClickListener(v -> {
            GingerAnalytics.getInstance().sendEvent("favorite", "share", "tap");
            releaseEditMode(true);

            AppLogic.shareText(iContext, item.getText(), "AppTextExport");
            favoritesMoreActionsPopup.dismiss();
        });

        favoritesMoreActionsPopup.setContentView(frame);
        final View itemView = getViewByPosition(aPosition, listFavorites);

        frame.measure(0, 0);

        int[] location = new int[2];

        View moreButton = itemView.findViewById(R.id.favoritesMoreButton);
        moreButton.getLocationOnScreen(location);

        LinearLayout.LayoutParams moreButtonParams = (LinearLayout.LayoutParams) moreButton.getLayoutParams();
        int margins = moreButtonParams.leftMargin;
        int topMargin = moreButtonParams.topMargin;

        // Right-aligns the popup with the more button, including its left margin. For example, a
        // button at x 900 with width 60 and margin 8, and a popup 300 wide, gives 900 - 300 + 60 +
        // 8 = 668.
        int x = location[0] - frame.getMeasuredWidth() + moreButton.getWidth() + margins;
        int y = location[1] - topMargin;

        int screenHeight = ViewUtils.getScreenHeight(false, getActivity());
        // The popup's bottom is compared with the screen height. With a screen 1920 tall, y 1800
        // and a popup 300 tall, the result is -180, so the popup is shown 180 higher, at 1620.
        // When it fits, the shift is 0.
        int popupHeight = screenHeight - ( y + frame.getMeasuredHeight());
        // shift the popup up by the part that would run past the bottom of the screen
        popupHeight = popupHeight < 0 ? -popupHeight : 0;

        KeyboardPopupUtils.fixPopupsDefaultProperties(favoritesMoreActionsPopup);
        favoritesMoreActionsPopup.showAtLocation(listFavorites, Gravity.NO_GRAVITY, x, y - popupHeight);
        iMorePopup = favoritesMoreActionsPopup;
    }

    /**
     * Rows off screen are not in the ListView, so the adapter builds a detached view for them. For
     * visible rows, the child index is offset by header views. For example, first visible 10,
     * position 12 and one header give child 3.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos + listView.getHeaderViewsCount() - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void showInfoWhenListIsEmpty()
    {
        // Search mode keeps the list visible even when it is empty. Nothing changes until both
        // views exist.
        if (hasItems() || inSearchResultsMode())
        {
            if(infoLayout != null && listFavorites != null)
            {
                infoLayout.setVisibility(View.GONE);
                listFavorites.setVisibility(View.VISIBLE);
            }
        }
        else
        {

            if(infoLayout != null && listFavorites != null)
            {
                infoLayout.setVisibility(View.VISIBLE);
                listFavorites.setVisibility(View.GONE);
            }
        }
    }

    private boolean inSearchResultsMode()
    {
        // Once the view exists, its real visibility decides the mode.
        // notFoundFavResultOnSearchLayout and resetViewState change that visibility without
        // updating the flag.
        return resultLayout != null ? resultLayout.getVisibility() == View.VISIBLE : resultLayoutVisibility;
    }

    private void setSearchResultsMode(boolean aValue)
    {
        resultLayoutVisibility = aValue;
        if (resultLayout != null)
        {
            resultLayout.setVisibility(aValue ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Requires the view to exist, because lblResultCounter is dereferenced.
     */
    protected void setSearchResultsCount(int aCount)
    {
        lblResultCounter.setText(String.valueOf(aCount));
    }

    @Override
    public void onSaveInstanceStateForFragment(Bundle outState)
    {
        super.onSaveInstanceStateForFragment(outState);

        final String FavoritsFragmentKey = "FavoritsFragment";
        // This marker tells restore that the keys below were written by this fragment. The counter
        // text comes from the label if it exists, and otherwise from the pending string.
        outState.putBoolean(FavoritsFragmentKey, true);
        outState.putParcelableArray(FavoritsFragmentKey + ".iItems", iItems);
        outState.putBoolean(FavoritsFragmentKey + ".inSearchResultsMode", inSearchResultsMode());

        outState.putString(
                FavoritsFragmentKey + ".lblResultCounter.text",
                lblResultCounter != null ? lblResultCounter.getText().toString() : lblResultCounterContent);
    }

    @Override
    public void restoreInstanceStateForFragment(Bundle savedInstanceState)
    {
        final String FavoritsFragmentKey = "FavoritsFragment";
        // A bundle without the marker leaves all state untouched.
        if (!savedInstanceState.getBoolean(FavoritsFragmentKey, false))
        {
            return;
        }
        // After the process is recreated the array comes back as a Parcelable[], so it is copied
        // into a Favorite[]. A missing array keeps the current list.
        Parcelable[] items = savedInstanceState.getParcelableArray(FavoritsFragmentKey + ".iItems");
        if (items != null) iItems = Arrays.copyOf(items, items.length, Favorite[].class);
        lblResultCounterContent = savedInstanceState.getString(FavoritsFragmentKey + ".lblResultCounter.text");

        setSearchResultsMode(savedInstanceState.getBoolean(FavoritsFragmentKey + ".inSearchResultsMode", false));

        // When the view already exists, the restored state is applied now. Otherwise onCreateView
        // picks it up from the fields.
        if (isContentViewCreated())
        {
            lblResultCounter.setText(lblResultCounterContent);
            iAdapter.notifyDataSetChanged();
            showInfoWhenListIsEmpty();
        }
    }

    /**
     * Shows the info layout and hides the result bar. It sets the views directly and leaves
     * resultLayoutVisibility as it was.
     */
    private void notFoundFavResultOnSearchLayout()
    {
        infoLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
    }

    private void resetViewState()
    {
        infoLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
    }

    /**
     * Phones use the no-title dialog style, and tablets keep the base style.
     */
    @Override
    protected int getFragmentStyle(boolean isTabletMode)
    {
        if (!isTabletMode)
        {
            return androidx.fragment.app.DialogFragment.STYLE_NO_TITLE;
        }
        else
        {
            return super.getFragmentStyle(isTabletMode);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Logs the back tap before the base handling, whose result is returned.
        GingerAnalytics.getInstance().sendEvent("favorite", "back", "tap");
        return super.onBackPressed();
    }

    @Override
    public int getMenuResId()
    {
        return R.menu.favorites_menu;
    }
}
