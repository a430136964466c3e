/*
 * Builds a sticker panel that takes the soft keyboard's place below a chat input. It has a
 * horizontal tab strip whose first tab opens an emoji popup, and a pager of recent stickers, added
 * stickers, then one page per favourite sticker set read from the database. Call
 * setEmojiconEditText before inflateTo, which builds the views and popup and starts the first
 * load; setHideKeyboardButton or setOnShowKeyBoardListener supplies the toggle button that the
 * listeners restyle. The pager adapter's list is also handed to the tab adapter, so both show the
 * same sets and are notified together. Sets load in batches of 100 through LoadStickers, with
 * isLoading and isListEnd preventing overlapping or useless loads, and a global layout listener
 * infers the soft keyboard state from the window height.
 */
package com.melvevex.stickersvk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.stickersvk.Const;
import com.melvevex.stickersvk.R;
import com.melvevex.stickersvk.activity.ActivityFragment;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.fragments.BaseFragment;
import com.melvevex.stickersvk.fragments.FragmentStickerSetKeyboard;
import com.melvevex.stickersvk.fragments.FragmentStickersKeyboardRecent;
import com.melvevex.stickersvk.fragments.FragmentStickersSaved;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;

import java.util.ArrayList;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Набор из вкладок и пейджера для быстрой вставки стикерпаков
 */
public class StickersKeyboard {
    public static final int stickerIconID = R.drawable.ic_stickers_keybrd;
    private View mainView;
    private EmojiEditText mEmojiconEditText;

    /**
     * Pager index is always one less than the matching tab index, because tab 0 is the emoji tab
     * and has no page.
     */
    private ViewPagerNonSwipeable pager;
    private RecyclerView mRecyleViewTabs;
    private AdapterStickersTabs mAdapterStickersTabs;
    private PagerAdapterStickers mAdapterStickers;
    /**
     * Last fragment passed to onSelect by setPrimaryItem, so the same page is not reselected on
     * every call.
     */
    private Fragment mActiveFragment = null;
    private LinearLayoutManager mRecycleLayoutManager;

    /**
     * Only read and cleared in the layout listener; while false, an opening keyboard hides a
     * visible panel.
     */
    private boolean skipHideKeyboard = false;
    private Callback onStickerClick = null;
    private Callback onAddedStickerClick;
    private Callback onRecentStickerClick;
    /**
     * Pager position to restore; kept even when that page does not exist yet, so a later batch
     * load can apply it.
     */
    private int savedPosition = 0;
    /**
     * Number of sets already read from the database; the start of the next batch.
     */
    private int offset = 0;
    /**
     * Set once a batch returns fewer than 100 sets, which stops further loads until updateStickers
     * resets it.
     */
    private boolean isListEnd = false;
    /**
     * Set before each LoadStickers starts and cleared in postExecute, so the scroll listener and
     * getItem never start a second load while one is running.
     */
    private boolean isLoading = false;
    private boolean isEmojiActive = false;
    private boolean isVisible = false;
    /**
     * Makes setHeightPx apply only the first height it receives.
     */
    private boolean heightApplied = false;
    /**
     * Whether the layout listener last saw the keyboard as open; setEmojiKeyboard also sets it so
     * the popup is not treated as a newly opened keyboard.
     */
    private boolean softKeyboardisOpened = false;
    private ImageButton btnShowStickersKbrd;
    private EmojiPopup emojiPopup;
    private View stickersView;
    private ImageView ivAddStickers;
    private FragmentStickersSaved fragmentStickersAdded;
    private FragmentStickersKeyboardRecent keyboardRecentStickers;
    private Badge badgeNewStickersAttention;

    private final View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the add-stickers button is registered with this listener; it opens the sticker
            // list screen.
            if(view.getId() == R.id.imageViewAddStickers){
                ActivityFragment.startActivity(mActivity, ActivityFragment.FragmentType.STICKERS, Const.ACTION_STICKERS_LIST);
                // hide attention
                if(badgeNewStickersAttention != null) {
                    badgeNewStickersAttention.hide(true);
                    // Stored so the badge is not created again in later inflateTo calls.
                    Sets.set("addsticksers_badge_showed", true);
                }
            }
        }
    };
    private Activity mActivity;

    public StickersKeyboard(Activity activity){
        this.mActivity = activity;
    }

    public void setEmojiconEditText(EmojiEditText editText){
        this.mEmojiconEditText = editText;
    }

    private RecyclerView.OnScrollListener onScrollListenerTabs = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // State 1 is RecyclerView.SCROLL_STATE_DRAGGING, so a load is checked only when the
            // user starts dragging the tab strip.
            if(newState == 1 && !isLoading && !isListEnd){
                int visibleItemCount = mRecycleLayoutManager.getChildCount();
                int totalItemCount = mRecycleLayoutManager.getItemCount();
                int firstVisibleItemPosition = mRecycleLayoutManager.findFirstVisibleItemPosition();

                // Loads when the last tab is on screen: with 5 visible tabs starting at 20 and 25
                // tabs in all, 5 + 20 >= 25 triggers the next batch. Requiring more than one
                // visible child skips the case where the strip is not laid out yet.
                if (visibleItemCount > 1 && visibleItemCount+firstVisibleItemPosition >= totalItemCount) {
                    isLoading = true;
                    new LoadStickers().execute();
                }
            }
        }
    };

    /**
     * Replaces the layout's children with the panel and leaves the layout GONE until show is
     * called; mainView is the layout itself, so show, hide and setHeightPx act on it.
     * mEmojiconEditText must already be set for the popup to be built.
     */
    public void inflateTo(ViewGroup layout){
        this.mainView = layout;
        layout.removeAllViews();

        stickersView = mActivity.getLayoutInflater().inflate(R.layout.fragment_stickers_keyboard, null);
        mainView.setVisibility(View.GONE);
        layout.addView(stickersView);

        // emoji keyboard replace to stickers
        emojiPopup = EmojiPopup.Builder.fromRootView(mainView)
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        isVisible = true;
                        btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.baseline_keyboard_black_36, R.color.color_chat_button));
                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        ivAddStickers.setVisibility(View.VISIBLE);
                        // Keeps the keyboard icon when the panel is still marked visible, and
                        // shows the sticker icon only when it is not.
                        if(!isVisible)
                            btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mActivity, StickersKeyboard.stickerIconID, R.color.color_chat_button));
                        isEmojiActive = false;
                    }
                })
                .build(mEmojiconEditText);

        ivAddStickers = UIUtils.getView(stickersView, R.id.imageViewAddStickers);
        pager = UIUtils.getView(stickersView, R.id.pagerStickers);
        FragmentManager fm = ((AppCompatActivity)mActivity).getSupportFragmentManager();
        mAdapterStickers = new PagerAdapterStickers(fm);

        UIUtils.setBatchClickListener(buttonsClickListener, ivAddStickers);

        // recycle
        mRecyleViewTabs = UIUtils.getView(stickersView, R.id.tabsList);
        mRecycleLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mRecyleViewTabs.setLayoutManager(mRecycleLayoutManager);

        // The tabs adapter gets the same list instance as the pager adapter, so both show the same
        // sticker sets.
        mAdapterStickersTabs = new AdapterStickersTabs(mActivity, mAdapterStickers.list, pager, layout);
        mRecyleViewTabs.setAdapter(mAdapterStickersTabs);

        mAdapterStickersTabs.setOnItemClickListenet(new Callback(){
            @Override
            public void onCallback(Object v, int position) {
                // Tab 0 opens the emoji popup instead of a page; any other tab n selects page n -
                // 1.
                if(position==0){
                    setEmojiKeyboard();
                } else
                    pager.setCurrentItem(position-1);
            }
        });
        mRecyleViewTabs.addOnScrollListener(onScrollListenerTabs);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the tab for the current page (pager position + 1) scrolled into view while
                // swiping.
                if(isEmojiActive)
                    mRecyleViewTabs.smoothScrollToPosition(position+1);
                else
                    mRecyleViewTabs.smoothScrollToPosition(position + 1);
            }

            @Override
            public void onPageSelected(int position) {
                // The highlighted tab is left unchanged while the emoji popup is active.
                if(!isEmojiActive)
                    mAdapterStickersTabs.setSelected(position+1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        pager.setAdapter(mAdapterStickers);
        // Opens on the recent page, whose tab is index 1.
        pager.setCurrentItem(0);
        mAdapterStickersTabs.setSelected(1);
        // Marked loading before the first batch so the scroll listener and getItem do not start a
        // second one.
        isLoading = true;
        new LoadStickers().execute();

        if(!Sets.getBoolean("addsticksers_badge_showed", false)){
            badgeNewStickersAttention = new QBadgeView(mActivity);
            badgeNewStickersAttention.setBadgeText("•")
                    .setBadgeTextColor(mActivity.getResources().getColor(R.color.red))
                    .setGravityOffset(0f, 0f, true)
                    .setBadgeTextSize(6, true)
                    .setBadgeGravity(Gravity.START|Gravity.TOP)
                    .bindTarget(ivAddStickers)
                    .setBadgeBackgroundColor(0xFFFF0000);
        }
    }

    /**
     * Hides the sticker panel and toggles the emoji popup in its place, showing a keyboard icon on
     * the toggle button; the popup's dismiss listener later clears isEmojiActive and shows the add
     * button again.
     */
    private void setEmojiKeyboard() {
        isEmojiActive = true;
        ivAddStickers.setVisibility(View.GONE);

        emojiPopup.toggle();
        btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.baseline_keyboard_black_36, R.color.color_chat_button));
        mainView.setVisibility(View.GONE);
        softKeyboardisOpened = true;
    }

    /**
     * Reloads all sets from offset 0. Clearing the shared list first makes getItemPosition return
     * POSITION_NONE, so the pager drops its existing fragments, and the pager moves to the first
     * set page once a non-empty batch arrives.
     */
    public void updateStickers(){
        isLoading = true;
        offset = 0;
        isListEnd = false;
        mAdapterStickers.list.clear();
        mAdapterStickers.notifyDataSetChanged();
        mAdapterStickersTabs.notifyDataSetChanged();
        new LoadStickers()
                .setScrollToFirstAfterLoad()
                .execute();
    }

    /**
     * Only the first call has any effect; later heights are ignored even if the keyboard size
     * changes.
     */
    public void setHeightPx(int height){
        if(heightApplied)
            return;

        mainView.getLayoutParams().height = height;
        mainView.requestLayout();
        heightApplied = true;
    }

    /**
     * Attaches the toggle button and watches every layout pass of the content view to tell whether
     * the soft keyboard is open.
     */
    public void setOnShowKeyBoardListener(Activity activity, ImageButton button){
        setHideKeyboardButton(button);
        final View activityRootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);

            int height;
            // The display size is used from Lollipop on, otherwise the root view's height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WindowManager windowManager = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                height = size.y;
            } else {
                height = activityRootView.getRootView().getHeight();
            }
            // Hidden height minus the status bar: a 1920 px screen with a 1000 px visible frame
            // and a 72 px status bar gives 848, well over the 100 px threshold.
            int heightDiff = height - (r.bottom - r.top);
            int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                heightDiff -= mActivity.getResources().getDimensionPixelSize(resourceId);
            }

            if (heightDiff > 100) { // 99% of the time the height diff will be due to a keyboard.
                MyLog.log("kb height: "+heightDiff);

                // When the keyboard first opens while the panel is shown, the panel is hidden so
                // the two do not stack; the icon is left alone while the emoji popup is active.
                if(!softKeyboardisOpened && isVisible() && !skipHideKeyboard){
                    mainView.setVisibility(View.GONE);
                    if(!isEmojiActive)
                        button.setImageDrawable(UIUtils.getTintDrawable(mActivity, StickersKeyboard.stickerIconID, R.color.color_chat_button));
                    isVisible = false;
                }

                // Runs only when the block above did not clear isVisible, which requires
                // skipHideKeyboard to be set.
                if(!softKeyboardisOpened && isVisible()) {
                    if(skipHideKeyboard) skipHideKeyboard = false;
                    setHeightPx(heightDiff);
                }
                softKeyboardisOpened = true;
            } else {
                // Any difference of 100 px or less counts as the keyboard being closed.
                if(softKeyboardisOpened) // on hide keyboard
                    softKeyboardisOpened = false;
            }
        });
    }

    /**
     * Owner id passed to the recent and added fragments in getItem; fragments that already exist
     * do not receive a later value.
     */
    private String owner_group = null;
    public void setAdminGroup(String owner_id){
        owner_group = owner_id;
    }

    public void setHideKeyboardButton(ImageButton button){
        btnShowStickersKbrd = button;

        // Three cases: a hidden panel is shown with a close icon; an open emoji popup is dismissed
        // and the soft keyboard is brought back; otherwise the panel is hidden and the input is
        // focused.
        btnShowStickersKbrd.setOnClickListener(view -> {
            if(!isVisible()){
                UIUtils.hideKeyboard(mActivity);
                show();
                btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_close_black_36dp, R.color.color_chat_button));
            } else {
                if (emojiPopup.isShowing()){
                    btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mActivity, StickersKeyboard.stickerIconID, R.color.color_chat_button));
                    emojiPopup.dismiss();
                    isVisible = false;
                    ivAddStickers.setVisibility(View.VISIBLE);

                    UIUtils.showSoftKeyboard(mEmojiconEditText);
                } else {
                    hide();
                    btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mActivity, StickersKeyboard.stickerIconID, R.color.color_chat_button));
                    mEmojiconEditText.requestFocus();

                    UIUtils.hideKeyboard(mActivity);
                }
            }
        });
    }

    /**
     * Returns the pager index, which is one less than the tab index.
     */
    public int getCurrentPosition(){
        return pager.getCurrentItem();
    }

    public void show(){
        show(false);
    }

    public void show(boolean withoutAnim){
        isVisible = true;
        UIUtils.hideKeyboard(mActivity);
        ivAddStickers.setVisibility(View.VISIBLE);

        if(withoutAnim)
            mainView.setVisibility(View.VISIBLE);
        else {
            mainView.setVisibility(View.VISIBLE);
            Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up);
            mainView.startAnimation(a);
        }
    }

    public void hide(){
        hide(false);
    }

    public void hide(boolean withoutAnim){
        isVisible = false;
        if(withoutAnim)
            mainView.setVisibility(View.GONE);
        else {
            Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down);
            mainView.startAnimation(a);
            // The panel is hidden after a 200 ms delay so the slide-down animation can play first.
            mainView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainView.setVisibility(View.GONE);
                }
            }, 200);
        }
    }

    public boolean isVisible(){
        return isVisible;
    }

    public void setOnStickerSelected(Callback callback){
        this.onStickerClick = callback;
    }

    /**
     * Stores the callback for fragments created later and passes it to the added-stickers fragment
     * if the pager already created it.
     */
    public void setOnAddedStickerClick(Callback onClick){
        onAddedStickerClick = onClick;

        if(fragmentStickersAdded!=null)
            fragmentStickersAdded.setCallback(onClick);
    }

    public void setOnRecentStickerSelected(Callback callback){
        onRecentStickerClick = callback;

        if(keyboardRecentStickers !=null)
            keyboardRecentStickers.setCallback(callback);
    }

    /**
     * Does nothing until the pager has created the recent page.
     */
    public void updateRecent(){
        if(keyboardRecentStickers !=null)
            keyboardRecentStickers.update();
    }

    public void updateAdded(){
        if(fragmentStickersAdded !=null)
            fragmentStickersAdded.update();
    }

    public void setPosition(int pos){
        this.savedPosition = pos;
        // Out-of-range positions are only saved; postExecute retries them after more sets are
        // loaded.
        if(pager.getAdapter().getCount()>pos){
            pager.setCurrentItem(savedPosition);
        }
    }

    public class PagerAdapterStickers extends FragmentStatePagerAdapter{
        ArrayList<StickerSet> list = new ArrayList<StickerSet>();

        public PagerAdapterStickers(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            if(list.isEmpty())
                return POSITION_NONE;
            else
                return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int pos) {
            // Creating the last page starts the next batch, so swiping to the end of the pager
            // loads more sets like the tab strip does.
            if(pos == getCount()-1 && !isLoading && !isListEnd){
                isLoading = true;
                new LoadStickers().execute();
            }

            if(pos == 0){ // Recent stickers
                FragmentStickersKeyboardRecent fragmentRecentSticks = FragmentStickersKeyboardRecent.newInstance(onRecentStickerClick);
                fragmentRecentSticks.isShowAsKeyboard = true;
                fragmentRecentSticks.parentViewPager = pager;
                if(owner_group!=null)
                    fragmentRecentSticks.setOwnerGroupId(owner_group);
                // Kept so updateRecent and setOnRecentStickerSelected can reach the page; it stays
                // null until the pager creates it.
                keyboardRecentStickers = fragmentRecentSticks;
                return keyboardRecentStickers;
            } else if(pos == 1){ // Added stickers
                fragmentStickersAdded = FragmentStickersSaved.newInstance(onAddedStickerClick);
                fragmentStickersAdded.isShowAsKeyboard = true;

                if(owner_group!=null)
                    fragmentStickersAdded.setIsAdminGroup(owner_group);
                return fragmentStickersAdded;
            } else {// Другие стикерпаки
                FragmentStickerSetKeyboard f = FragmentStickerSetKeyboard
                        .newInstance(list.get(pos-AdapterStickersTabs.fixedItemsCount+1), onStickerClick);
                f.parentViewPager = pager;
                return f;
            }
        }

        @Override
        public int getCount() {
            // Two fixed pages plus one per loaded set, expressed through the tab adapter's fixed
            // item count.
            return list.size() + AdapterStickersTabs.fixedItemsCount - 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0)
                return "Recent";
            else if(position == 1)
                return "Added";
            else
                return list.get(position-AdapterStickersTabs.fixedItemsCount+1).title;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Pages that are not BaseFragment skip the selection logic but still reach
            // super.setPrimaryItem.
            if (!(object instanceof BaseFragment)) { //Important: calls super before return;
                super.setPrimaryItem(container, position, object);
                return;
            }

            BaseFragment fragment = (BaseFragment) object;
            // onSelect is called once per change of the current page, with the click callback that
            // matches the page type, and only when the fragment is attached.
            if (mActiveFragment != fragment && fragment.getActivity()!=null) {
                mActiveFragment = fragment;
                if(mActiveFragment instanceof FragmentStickersKeyboardRecent)
                    fragment.onSelect(onRecentStickerClick);
                else if(mActiveFragment instanceof FragmentStickersSaved)
                    fragment.onSelect(onAddedStickerClick);
                else if(mActiveFragment instanceof FragmentStickerSetKeyboard)
                    fragment.onSelect(onStickerClick);
            }

            super.setPrimaryItem(container, position, object);
        }

        /**
         * Replaces the first equal set in place; neither adapter is notified, so visible pages and
         * tabs keep showing the old item until the next notify.
         */
        public void updateItem(StickerSet oldItem, StickerSet newItem) {
            int index = list.indexOf(oldItem);
            if(index > -1){
                list.set(index, newItem);
            }
        }
    }

    private class LoadStickers extends DataLoader{
        ArrayList<StickerSet> list;
        boolean isScrollToFirstAfterLoad = false;

        /**
         * Returns this so the call can be chained before execute.
         */
        LoadStickers setScrollToFirstAfterLoad(){
            this.isScrollToFirstAfterLoad = true;
            return this;
        }

        @Override
        public void doInBackground() {
            // Reads at most 100 favourite sets from the current offset: a full batch advances
            // offset from 0 to 100, and a following batch of 37 moves it to 137 and marks the end
            // of the list.
            list = DBHelper.getInstance().getStickerSetsFavourite(offset, 100);
            offset += list.size();
            if(list.size()<100) isListEnd = true;
        }

        @Override
        public void postExecute() {
            isLoading = false;
            // Batches are appended, so pages and tabs already shown keep their positions.
            mAdapterStickers.list.addAll(list);
            mAdapterStickers.notifyDataSetChanged();
            mAdapterStickersTabs.notifyDataSetChanged();

            // After a reload the pager moves to the first sticker set page, if any set was found,
            // and the saved position is skipped.
            if(isScrollToFirstAfterLoad) {
                if(!list.isEmpty())
                    setPosition(AdapterStickersTabs.fixedItemsCount-1);
                return;
            }

            // Otherwise a saved position that was out of range earlier is applied now that more
            // pages may exist.
            if(savedPosition>0) {
                if (pager.getCurrentItem() != savedPosition)
                    setPosition(savedPosition);
            }
        }
    }

    /**
     * Releases the tab adapter's image cache; it is skipped when inflateTo was never called.
     */
    public void onDestroy(){
        if(mAdapterStickersTabs != null){
            mAdapterStickersTabs.imageCache.destroy();
        }
    }
}
