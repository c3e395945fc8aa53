/*
 * Provides the launcher's global search overlay: a field that filters installed apps and contacts,
 * either by ordered characters typed on the system keyboard or by digits from an on-screen T9
 * panel matched against pinyin units, and that shows recently opened apps and contacts in history
 * grids while the field is empty. The constructor inflates and wires the views, popup menu and
 * touch listeners, and init() reloads names (and contacts when flagged) before the enter
 * animation. Each text change runs through mTextWatcher into the search methods, which fill result
 * lists padded to rows of five; updateSearchResultAdapter then sizes the container and feeds the
 * adapter.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.lib.widget.recyclerview.GridLayoutManager;
import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixlalor.h2launcher.AppInfo;
import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.InsettableFrameLayout;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Stats;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.compat.LauncherActivityInfoCompat;
import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.customizations.OnePlusScrollView;
import net.ixlalor.h2launcher.inputmethod.T9.HanyuPinyinHelper;
import net.ixlalor.h2launcher.inputmethod.T9.PinyinUnit;
import net.ixlalor.h2launcher.inputmethod.T9.PinyinUtil;
import net.ixlalor.h2launcher.inputmethod.T9.T9MatchPinyinUnits;
import net.ixlalor.h2launcher.inputmethod.T9.T9Panel;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.PermissionUtils;
import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * Hosts the whole search UI as one inflated child and handles clicks for the menu icon, the input
 * field and the T9 panel keys. Much of the state lives in parallel collections whose indices must
 * stay aligned: mAppInfos with mAppNameList and mAppPinyinUnits, and mContactInfos with
 * mContactNameList and mContactPinyinUnits.
 */
public class GlobalSearchView extends InsettableFrameLayout implements View.OnClickListener, T9Panel.OnPanelClickedListener {
    /**
     * Duration in milliseconds of the T9 panel slide-out played when switching to keyboard input.
     */
    private static final long EXIT_ANIMATION_DURATION = 200L;
    /**
     * Shared easing curve for that slide-out, a cubic Bezier with control points (0.4, 0) and
     * (0.2, 1).
     */
    private static Interpolator sKeyboardInterpolator = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);
    /**
     * Values stored under SEARCH_INPUT in the SEARCH_INPUT_SETTING preferences; a missing value
     * reads as IME_SEARCH_INPUT.
     */
    private static final int IME_SEARCH_INPUT = 0;
    private static final int T9_SEARCH_INPUT = 1;
    /**
     * Cap on real history entries per grid; ten fills exactly two rows of five, so a full history
     * needs no padding.
     */
    public static final int MAX_HISTORY_RECORD = 10;
    /**
     * A double so that size / GRID_VIEW_NUM_COLUMNS is floating-point division before Math.ceil;
     * with an int divisor 7 / 5 would already be 1, and ceil could not round it up to 2.
     */
    private static final double GRID_VIEW_NUM_COLUMNS = 5.0d;
    /**
     * Column count of the result grid, and the unit that all result and history lists are padded
     * to.
     */
    public static final int RECYCLER_VIEW_NUM_COLUMNS = 5;
    public static final String SEARCH_INPUT = "search_input";
    public static final String SEARCH_INPUT_SETTING = "search_input_setting";
    public static final String TAG = GlobalSearchView.class.getSimpleName();
    /**
     * One static drawable of color value 0, handed to every caller of
     * getSearchResultContainerBackground.
     */
    private static final Drawable sBlackBackground = new ColorDrawable(0);
    /**
     * Apps to search. It is edited in place by onPackageAdded and updateAllAppsList, and after
     * initAppNameList index i here matches index i of mAppNameList and key i of mAppPinyinUnits.
     */
    private ArrayList<AppInfo> mAppInfos;
    private ArrayList<String> mAppNameList = new ArrayList<>();
    private AppSearchHistoryAdapter mAppSearchHistoryAdapter = null;
    private ArrayList<AppData> mAppHistoryList = new ArrayList<>();
    /**
     * Pinyin units per app, keyed by the app's index in mAppInfos. Entries are overwritten but
     * never removed, so keys beyond the current list size can remain after apps are removed;
     * doAppsT9Search checks each key against the list sizes.
     */
    private HashMap<Integer, ArrayList<PinyinUnit>> mAppPinyinUnits = new HashMap<>();
    /**
     * Full app results for the current query, padded with empty AppData to a multiple of five;
     * mAppSubResultList holds at most the first row of five (also padded) for the collapsed view.
     */
    private ArrayList<AppData> mAppResultList = new ArrayList<>();
    private ArrayList<AppData> mAppSubResultList = new ArrayList<>();
    private AssetCache mAssetCache;
    private SearchHistoryGridView mAppsSearchHistoryGridView;
    private TextView mAppsSearchHistoryTitleView;
    /**
     * False until the first initAppsHistory call, which is the only call that asks mStats to load
     * stored history.
     */
    private boolean mAppsHasInitialized = false;
    private HanyuPinyinHelper mHanyuPinyinHelper = null;
    private SearchHistoryGridView mContactsSearchHistoryGridView;
    private TextView mContactsSearchHistoryTitleView;
    private boolean mContactsHasInitialized = false;
    private ContactSearchHistoryAdapter mContactSearchHistoryAdapter = null;
    private ArrayList<ContactData> mContactHistoryList = new ArrayList<>();
    /**
     * Concurrent collections: getContactsDb refills them inside the Runnable posted to TaskWorker
     * from init(), while text changes read them on the UI thread.
     */
    private CopyOnWriteArrayList<ContactData> mContactInfos = new CopyOnWriteArrayList<>();
    private ConcurrentHashMap<Integer, ArrayList<PinyinUnit>> mContactPinyinUnits = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<String> mContactNameList = new CopyOnWriteArrayList<>();
    private ArrayList<ContactData> mContactResultList = new ArrayList<>();
    private ArrayList<ContactData> mContactSubResultList = new ArrayList<>();
    private Context mContext;
    /**
     * Emptied at the start of each init().
     */
    private List<ComponentName> mNeedRefreshCallbackApps = new ArrayList<>();
    private Launcher mLauncher;
    private Stats mStats;
    private AlertDialog mDialog = null;
    private ListPopupWindow mListPopupWindow = null;
    private ArrayAdapter mListPopupWindowAdapter = null;
    private EditText mSearchInputTextField;
    private ImageView mSearchMenu;
    /**
     * Keyboard-height watcher registered on the activity's decor view by setupIMEInputSearch; it
     * is set back to null when it removes itself on a switch to T9.
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;
    private GlobalSearchAnimationHelper mAnimationHelper;
    private View mSearchContainer;
    private View mSearchContainerMask;
    private RecyclerView mSearchResultContainer;
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * The mode as read from preferences. mIsT9Search is the flag that the search and touch code
     * tests, and init() rebuilds it from this value.
     */
    private int mSearchInput = IME_SEARCH_INPUT;
    private boolean mIsT9Search = true;
    /**
     * While true, init() does nothing; it is set from outside through setIsInAnimationFinish.
     */
    private boolean mIsInAnimationFinish = false;
    private InputMethodManager mInputMethodManager;
    /**
     * Set to true when a history tap launches an item, or through setShouldDismiss.
     */
    private boolean mShouldDismiss = false;
    /**
     * Height of the input area; ScrollViewOnTouchListener only treats taps that start below this y
     * as requests to close.
     */
    private int mSearchInputAreaHeight;
    private int mSearchContainerTitleHeight;
    private int mGridItemHeight;
    private AnimatorSet mKeyboardDismissAnimatorSet = null;
    /**
     * Count of contacts accepted by the last queryContactsDb pass.
     */
    int mTotalContacts = 0;
    /**
     * True while the result list is showing for non-empty text.
     */
    private boolean mResultShow = false;
    private View mSearchHistoryAppBackground;
    private View mSearchHistoryAppContainer;
    private View mSearchHistoryContactBackground;
    private View mSearchHistoryContactContainer;
    private View mSearchHistoryContainer;
    private OnePlusScrollView mSearchHistoryScrollView;
    private View mSearchInputContainer;
    /**
     * Text length before the current edit. beforeTextChanged captures it so that onTextChanged can
     * tell an empty-to-non-empty change from a non-empty-to-empty one.
     */
    private int mLastSearchTextLength = 0;
    /**
     * Set by selectInputMethod just before it clears the field, so that the resulting empty-text
     * change reloads history directly instead of running the hide-results animation.
     */
    private boolean mHasChangeInputMethod = false;
    private String[] mPopupMenuItems;
    /**
     * Pixel heights computed by calculateResultContainerHeight and the history init methods,
     * exposed through the getters below.
     */
    private int mSearchResultAppsHeight = 0;
    private int mSearchResultContactsHeight = 0;
    private int mSearchHistoryAppsHeight = 0;
    private int mSearchHistoryContactsHeight = 0;
    private int mSearchResultContainerHeight = 0;
    private int mSearchHistoryContainerHeight = 0;
    /**
     * When false, only the first row of that section is shown; a change needs
     * updateSearchResultAdapter before it takes effect.
     */
    private boolean mShowAllAppSearchResult = false;
    private boolean mShowAllContactSearchResult = false;
    private int mSearchResultMarginBottom;
    private T9Panel mT9Panel;
    /**
     * Last measured keyboard height, written as a side effect of every getSoftwareKeyboardHeight
     * call.
     */
    private int mSoftwareKeyboardHeight = 0;
    private int mLastSoftwareKeyboardHeight = 0;

    /**
     * System touch slop in pixels. Vertical drags at least this long hide the keyboard, and
     * ScrollViewOnTouchListener treats shorter gestures as taps.
     */
    private float mTouchSlop;

    /**
     * Read from the snack_bar_margin_bottom dimension; the layout listener treats a measured
     * keyboard height equal to it as no keyboard.
     */
    private int mNavigationBarHeight;

    /**
     * Drives searching from the field. Trace for a mode switch with the text "ab":
     * selectInputMethod sets mHasChangeInputMethod and calls setText(""). beforeTextChanged
     * records 2, and onTextChanged then sees empty text after non-empty text. Because the flag is
     * set, it rebuilds both histories and clears the flag instead of animating the results away.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // If the field was already empty, a pending mode-switch flag is dropped, since no
            // non-empty-to-empty change will follow.
            mLastSearchTextLength = s.length();
            if (mLastSearchTextLength == 0) {
                mHasChangeInputMethod = false;
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any running animation is cancelled on every change, including deletions and
            // clearing.
            mAnimationHelper.cancelAnimator();
            // Apps and contacts are both searched on every change. Each search rebuilds its lists
            // from the full data, so the result never depends on the previous query.
            if (s.length() > 0) {
                if (mIsT9Search) {
                    doAppsT9Search(s);
                    doContactsT9Search(s);
                } else {
                    doAppsIMESearch(s);
                    doContactsIMESearch(s);
                }
                mSearchResultContainer.setVisibility(View.VISIBLE);
                // The adapter is updated on every non-empty change; the show animation below runs
                // only for the first character after an empty field.
                updateSearchResultAdapter();
                if (mLastSearchTextLength == 0) {
                    mResultShow = true;
                    mAnimationHelper.runSearchResultAnimation(true);
                }
            } else if (mLastSearchTextLength != 0) {
                mResultShow = false;
                if (!mHasChangeInputMethod) {
                    mAnimationHelper.runSearchResultAnimation(false);
                } else {
                    initAppsHistory();
                    initContactsHistory();
                    mHasChangeInputMethod = false;
                }
                mSearchInputContainer.setBackgroundResource(R.drawable.global_search_input_card);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Cached contact images are dropped only when level equals 60; other levels are only logged.
     */
    protected void trimMemory(int level) {
        Logger.i(TAG, "[Trim Memory] globalSearchView, level:%d", level);

        if (level == 60) {
            ContactImageCache.clear();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the menu icon and the input field register this handler in
        // initListener.
        switch (v.getId()) {
            case R.id.search_input_text_menu:
                Resources res = mContext.getResources();
                // Size and offsets are recomputed before each show, because the background, and so
                // its padding, depends on the current dark-mode theme.
                updatePopupMenu();
                mListPopupWindow.show();

                // ListPopupWindow creates its list view only in show(), so the list margins can be
                // set only after that call.
                ListView popupList = mListPopupWindow.getListView();
                if (popupList != null) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popupList.getLayoutParams();
                    params.topMargin = res.getDimensionPixelOffset(R.dimen.search_input_text_drop_down_list_margin_top);
                    params.bottomMargin = res.getDimensionPixelOffset(R.dimen.search_input_text_drop_down_list_margin_bottom);
                }
                break;
            case R.id.search_input_text_field:
                // In T9 mode a tap brings the panel back if it is hidden; otherwise the tap
                // requests the system keyboard.
                if (mIsT9Search) {
                    showT9InputMethod();
                } else {
                    mInputMethodManager.showSoftInput(mSearchInputTextField, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the popup once, from the constructor. The adapter wraps a fresh ArrayList because
     * ArrayAdapter.remove on the fixed-size list from Arrays.asList would throw
     * UnsupportedOperationException. The entry for the active mode is removed, so the menu offers
     * only a switch to the other mode; for example, a saved T9 setting leaves the normal-input
     * entry as the mode choice.
     */
    private void initPopupMenu() {
        final Resources res = mContext.getResources();

        mListPopupWindow = new ListPopupWindow(mContext);
        mListPopupWindowAdapter = new ArrayAdapter<>(mContext, R.layout.activity_search_popup_menu, new ArrayList<>(Arrays.asList(mPopupMenuItems)));
        mListPopupWindow.setAdapter(mListPopupWindowAdapter);

        // A missing setting reads as IME input.
        mSearchInput = mContext.getSharedPreferences(SEARCH_INPUT_SETTING, Context.MODE_PRIVATE).getInt(SEARCH_INPUT, IME_SEARCH_INPUT);
        if (mSearchInput == T9_SEARCH_INPUT) {
            mListPopupWindowAdapter.remove(res.getString(R.string.quick_search_input_method));
        } else if (mSearchInput == IME_SEARCH_INPUT) {
            mListPopupWindowAdapter.remove(res.getString(R.string.normal_search_input_method));
        } else {
            Log.w(TAG, "unexpected input method");
        }
        mListPopupWindowAdapter.notifyDataSetChanged();

        mListPopupWindow.setAnchorView(mSearchMenu);
        mListPopupWindow.setModal(true);
        // ArrayAdapter reports each row's position as its id, so id 0 is the first row and id 1
        // the second. selectInputMethod always reinserts the mode entry at index 0, which keeps
        // row 0 as the mode toggle, and row 1 is handled as clear-history.
        mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch ((int) id) {
                    case 0:
                        String selected = (String) parent.getItemAtPosition(position);
                        // The target mode is read from the row text: the quick-search label means
                        // a switch to T9, and any other label means a switch to the keyboard.
                        boolean t9Input = selected.equals(res.getString(R.string.quick_search_input_method));
                        ((Launcher) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        GlobalSearchView.this.selectInputMethod(t9Input);
                        break;
                    case 1:
                        GlobalSearchView.this.clearSearchHistory();
                        break;
                    default:
                        break;
                }
                // The popup is dismissed after every selection, including unmatched ids.
                mListPopupWindow.dismiss();
            }
        });
    }

    /**
     * Sizes the popup from dimension resources plus the background drawable's padding, so the
     * padding is added around the intended card size rather than taken out of it.
     */
    private void updatePopupMenu() {
        final Resources res = mContext.getResources();

        Rect popupRect = new Rect();
        mListPopupWindow.setBackgroundDrawable(Utilities.isDarkModeTheme(mLauncher) ? ContextCompat.getDrawable(mContext, R.drawable.quantum_popup_menu_dark) :
                ContextCompat.getDrawable(mContext, R.drawable.quantum_popup_menu));
        mListPopupWindow.getBackground().getPadding(popupRect);

        int listItemHeight = res.getDimensionPixelOffset(R.dimen.search_input_text_popup_window_item_height);
        int listMarginTop = res.getDimensionPixelOffset(R.dimen.search_input_text_drop_down_list_margin_top);
        int listMarginBottom = res.getDimensionPixelOffset(R.dimen.search_input_text_drop_down_list_margin_bottom);
        int popupMarginTop = res.getDimensionPixelOffset(R.dimen.search_input_text_popup_window_margin_top);
        int popupWidth = res.getDimensionPixelSize(R.dimen.search_input_text_popup_window_width) + popupRect.left + popupRect.right;
        // The list has one fewer row than the array, because initPopupMenu and selectInputMethod
        // keep only one of the two mode entries. Example with, say, three items, 48 px rows, list
        // margins of 8 and 8, and 10 px top and bottom padding: 48 * 2 + 16 + 20 = 132 px.
        int popupHeight = listItemHeight * (mPopupMenuItems.length - 1) + listMarginTop + listMarginBottom + popupRect.top + popupRect.bottom;

        mListPopupWindow.setWidth(popupWidth);
        mListPopupWindow.setHeight(popupHeight);
        // Subtracting the top padding places the visible card, not its padding, popupMarginTop
        // below the anchor.
        mListPopupWindow.setVerticalOffset(popupMarginTop - popupRect.top);
        // ListPopupWindow aligns its left edge with the anchor's left edge. This offset moves the
        // popup left by its full width, then back by its right padding plus the icon's left
        // padding and drawable width, so the card's visible right edge lines up with the right
        // edge of the menu icon drawable.
        mListPopupWindow.setHorizontalOffset(-popupWidth + popupRect.right + mSearchMenu.getPaddingLeft() + mSearchMenu.getDrawable().getIntrinsicWidth());
    }

    /**
     * Called once from the constructor after initView, because every view used here is looked up
     * there.
     */
    private void initListener() {
        mSearchMenu.setOnClickListener(this);
        mSearchInputTextField.addTextChangedListener(mTextWatcher);

        mSearchResultContainer.setClickable(false);

        mAppsSearchHistoryGridView.setClickable(false);
        mAppsSearchHistoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // record history
                ComponentName componentName = mAppHistoryList.get(position).getComponentName();
                // Cells whose component name is null or flattens to an empty string act as empty
                // space: a tap there closes the search with the exit animation, unless an
                // animation is already running.
                if (componentName != null && !TextUtils.isEmpty(componentName.flattenToShortString())) {
                    Intent intent = mAppHistoryList.get(position).getIntent();
                    UserHandleCompat user;
                    // The launch user comes from a "profile" serial-number extra when present,
                    // otherwise from the intent itself. With no intent, nothing is started and the
                    // item is recorded under the current user.
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mLauncher.startActivitySafely(view, intent, null);
                        if (intent.hasExtra("profile")) {
                            long serialNumber = intent.getLongExtra("profile", -1L);
                            user = UserManagerCompat.getInstance(mContext).getUserForSerialNumber(serialNumber);
                        } else {
                            user = UserHandleCompat.fromIntent(intent);
                        }
                    } else {
                        user = UserHandleCompat.myUserHandle();
                    }
                    // Recording happens even when the intent was null, so the tapped app keeps its
                    // place in history.
                    mStats.recordAppHistory(componentName, System.currentTimeMillis());
                    mStats.recordLaunch(view, intent, null, -1L, 0, user);

                    // Marks the view for dismissal, cancels any running animation and closes at
                    // once, without the exit animation.
                    mShouldDismiss = true;
                    GlobalSearchView.this.cancelAnimation();
                    GlobalSearchView.this.exitWithoutAnimation();
                } else if (!GlobalSearchView.this.isAnimating()) {
                    GlobalSearchView.this.cancelAnimation();
                    GlobalSearchView.this.exitAnimation();
                }
            }

        });

        mContactsSearchHistoryGridView.setClickable(false);
        mContactsSearchHistoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Contact cells use the display name as the validity test; a null or empty name is
                // treated as empty space, as in the app grid.
                String id = mContactHistoryList.get(position).getId();
                String displayName = mContactHistoryList.get(position).getDisplayName();
                Uri iconUri = mContactHistoryList.get(position).getIcon();
                Intent intent = mContactHistoryList.get(position).getIntent();
                if (displayName != null && !displayName.isEmpty()) {
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mLauncher.startActivitySafely(view, intent, null);
                    }
                    // The contact's id, name and photo URI are stored with the current time;
                    // initContactsHistory later matches entries back to contacts by display name.
                    mStats.recordContactHistory(id, displayName, iconUri, System.currentTimeMillis());
                    mShouldDismiss = true;
                    GlobalSearchView.this.cancelAnimation();
                    GlobalSearchView.this.exitWithoutAnimation();
                } else if (!GlobalSearchView.this.isAnimating()) {
                    GlobalSearchView.this.cancelAnimation();
                    GlobalSearchView.this.exitAnimation();
                }
            }
        });

        mSearchInputTextField.setOnClickListener(this);

    }

    /**
     * Shared by the history containers and grids. A vertical drag of at least mTouchSlop, in
     * either direction, hides whichever keyboard is active. Returning false leaves the event to
     * the view, so scrolling and item clicks still work.
     */
    public class OnTouchListener implements View.OnTouchListener {

        float mDownY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveY = Math.abs(mDownY - event.getY());
                    if (moveY >= mTouchSlop) {
                        if (mIsT9Search) {
                            if (mT9Panel.isShown()) {
                                // The dismiss animation starts only when the helper reports that
                                // no keyboard animation is in progress.
                                if (!mAnimationHelper.T9KeyboardIsAnimating()) {
                                    mAnimationHelper.runKeyboardDismissAnimation(mT9Panel);
                                }
                            }
                        } else {
                            if (mInputMethodManager != null) {
                                mInputMethodManager.hideSoftInputFromWindow(mSearchInputTextField.getWindowToken(),
                                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
                            }
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Attached to the T9 panel itself. Only a downward drag dismisses it: with a 24 px slop, a
     * touch down at y 100 that moves to 130 dismisses the panel, while a move to 70 does nothing.
     */
    public class T9PanelTouchListener implements View.OnTouchListener {
        float mDownY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getY() - mDownY >= mTouchSlop) {
                        if (mT9Panel.isShown()) {
                            if (!mAnimationHelper.T9KeyboardIsAnimating()) {
                                mAnimationHelper.runKeyboardDismissAnimation(mT9Panel);
                            }
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Attached to the result list and the history scroll view. Drags hide the keyboard as
     * OnTouchListener does. A gesture that ends within mTouchSlop of its start counts as a tap on
     * empty space, and it closes the search if it began below the input area and nothing is
     * animating.
     */
    private class ScrollViewOnTouchListener implements View.OnTouchListener {

        float mDownX;
        float mDownY;

        public ScrollViewOnTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float movingY = Math.abs(mDownY - event.getY());
                    if (movingY >= mTouchSlop) {
                        if (mIsT9Search) {
                            if (mT9Panel.isShown()) {
                                if (!mAnimationHelper.T9KeyboardIsAnimating()) {
                                    mAnimationHelper.runKeyboardDismissAnimation(mT9Panel);
                                }
                            }
                        } else {
                            if (mInputMethodManager != null) {
                                mInputMethodManager.hideSoftInputFromWindow(mSearchInputTextField.getWindowToken(),
                                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float moveX = Math.abs(mDownX - event.getX());
                    float moveYUp = Math.abs(mDownY - event.getY());
                    // Straight-line distance: a move of 6 px across and 8 px down gives sqrt(36 +
                    // 64) = 10 px, which counts as a tap with a 24 px slop.
                    float moveDistance = (float) Math.pow((Math.pow(moveX,2) + Math.pow(moveYUp,2)), 0.5);
                    // ACTION_CANCEL is handled like ACTION_UP, so a short gesture that is
                    // cancelled also closes the search.
                    if (moveDistance < mTouchSlop && !isAnimating()
                            && mDownY > mSearchInputAreaHeight) {
                        GlobalSearchView.this.cancelAnimation();
                        GlobalSearchView.this.exitAnimation();
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Needs a Launcher context, because the cast throws for any other. The layout is inflated
     * without a parent and added as a child, and initView runs after addView because it finds the
     * result container through this view. initPopupMenu needs mSearchMenu, and initListener needs
     * the views. Stats, caches and the animation helper are assigned afterwards; the listeners
     * read them only when events arrive.
     */
    public GlobalSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mLauncher = (Launcher) mContext;
        mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();

        View view = LayoutInflater.from(context).inflate(R.layout.activity_search, null);
        mAppInfos = LauncherAppState.getInstance().getModel().getAllAppsList();
        mGridItemHeight = mContext.getResources().getDimensionPixelSize(R.dimen.search_grid_item_height);
        mSearchInputAreaHeight = context.getResources().getDimensionPixelSize(R.dimen.result_margin_top);
        mSearchContainerTitleHeight = mContext.getResources().getDimensionPixelSize(R.dimen.search_container_title_height);
        mSearchResultMarginBottom = mContext.getResources().getDimensionPixelSize(R.dimen.result_margin_bottom);
        mNavigationBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.snack_bar_margin_bottom);
        mPopupMenuItems = mContext.getResources().getStringArray(R.array.global_search_popup_menu_items);

        addView(view);

        initView(view);
        initPopupMenu();
        initListener();

        mAssetCache = mLauncher.getAssetCache();
        mStats = mLauncher.getStats();
        mHanyuPinyinHelper = new HanyuPinyinHelper(mContext.getApplicationContext());
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mAnimationHelper = new GlobalSearchAnimationHelper(mContext);
        mAnimationHelper.setGlobalSearchView(this);
    }

    /**
     * Loads the contacts into mContactInfos and removes the history of contacts
     * that no longer exist.
     */
    public void queryContactsDb() {
        // The list is cleared before querying, so searches that run during the loop see only the
        // contacts read so far.
        mTotalContacts = 0;
        mContactInfos.clear();

        Uri queryUri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };
        // No selection or sort order is given, so every contact row is read in the provider's
        // order.
        Cursor cursor = mContext.getContentResolver().query(queryUri, projection, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            final String title = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // Rows without an id or a name are skipped and logged, so mTotalContacts can be lower
            // than the cursor's row count.
            if ((contactId != null) && (title != null)) {
                // Each contact opens with ACTION_VIEW on the contacts content URI with its id
                // appended.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
                intent.setData(uri);
                final String photoThumbnailUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                Uri icon = photoThumbnailUri == null ? null : Uri.parse(photoThumbnailUri);
                mContactInfos.add(new ContactData(String.valueOf(contactId), title, icon, intent));
                mTotalContacts++;
            } else {
                Logger.d(TAG, "Contact id or name is null !!!");
            }
        }

        // remove history of deleted contacts
        if (mStats != null) {
            // Stored contact history rows whose id is not in the freshly loaded list are deleted
            // from global_search_contacts by _id. The check scans mContactInfos once per stored
            // id, so the cost grows with history size times contact count.
            SQLiteDatabase db = mStats.getGlobalSearchDbHelper().getWritableDatabase();
            ArrayList<String> contactIds = mStats.getContactIdList();
            if (contactIds != null && contactIds.size() > 0) {
                for (int i = 0; i < contactIds.size(); i++) {
                    boolean found = false;
                    for (int j = 0; j < mContactInfos.size(); j++) {
                        if (mContactInfos.get(j).getId().equals(contactIds.get(i))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        db.delete("global_search_contacts", "_id=?",
                                new String[]{contactIds.get(i)});
                    }
                }
            }
        }

        // The cursor is closed only after the history cleanup, so it stays open while the database
        // work runs.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * load contacts informations.
     *
     * @param refresh whether need to refresh the contacts History
     */
    public void getContactsDb(final boolean refresh) {
        // Runs on the calling thread. init() calls it from the TaskWorker Runnable, so only the
        // history rebuild, which touches views, is posted back to the UI thread.
        queryContactsDb();
        initContactNameList();
        if (refresh) {
            mLauncher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GlobalSearchView.this.initContactsHistory();
                }
            });
        }
    }

    /**
     * Resets the search input and the mask, and reloads the search history.
     */
    public void initInputBackground() {
        // setTextSize(float) takes scaled pixels, so the size is 14 sp. The mask starts as opaque
        // black at zero alpha.
        mSearchInputTextField.setTextSize(14f);
        mSearchContainerMask.setAlpha(0f);
        mSearchContainerMask.setBackgroundColor(0xFF000000);

        initAppsHistory();
        initContactsHistory();
        // The total history height is the sum of the two sections just recomputed; a section
        // counts as 0 when its history is empty.
        mSearchHistoryContainerHeight = mSearchHistoryAppsHeight + mSearchHistoryContactsHeight;
    }

    /**
     * A collapsed section takes one row plus its title whenever it has any entry, and an expanded
     * section takes one row per five entries. Example: 8 app matches padded to 10 give ceil(10 /
     * 5.0) = 2 rows, or 2 * mGridItemHeight + mSearchContainerTitleHeight; with no matches the
     * section is 0. The bottom margin is always added, even when both sections are 0.
     */
    private void calculateResultContainerHeight() {
        if (mShowAllAppSearchResult) {
            if (mAppResultList.size() == 0) {
                mSearchResultAppsHeight = 0;
            } else {
                mSearchResultAppsHeight = (int) (Math.ceil(mAppResultList.size() / GRID_VIEW_NUM_COLUMNS) * mGridItemHeight + mSearchContainerTitleHeight);
            }
        } else {
            if (mAppSubResultList.size() == 0) {
                mSearchResultAppsHeight = 0;
            } else {
                mSearchResultAppsHeight = mGridItemHeight + mSearchContainerTitleHeight;
            }
        }
        if (mShowAllContactSearchResult) {
            if (mContactResultList.size() == 0) {
                mSearchResultContactsHeight = 0;
            } else {
                mSearchResultContactsHeight = (int) (Math.ceil(mContactResultList.size() / GRID_VIEW_NUM_COLUMNS) * mGridItemHeight
                        + mSearchContainerTitleHeight);
            }
        } else {
            if (mContactSubResultList.size() == 0) {
                mSearchResultContactsHeight = 0;
            } else {
                mSearchResultContactsHeight = mGridItemHeight + mSearchContainerTitleHeight;
            }
        }
        mSearchResultContainerHeight = mSearchResultAppsHeight + mSearchResultContactsHeight + mSearchResultMarginBottom;
    }

    /**
     * @return the background of the search result container
     */
    public Drawable getSearchResultContainerBackground() {
        return sBlackBackground;
    }

    /**
     * @return the apps whose callbacks need to be refreshed
     */
    public List<ComponentName> getNeedRefreshCallbackApps() {
        return mNeedRefreshCallbackApps;
    }

    // Calculate the HSL lightness of color
    public float getHSL(int color) {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);
        // Lightness on the 0 to 255 channel scale, not 0 to 1. For the color (255, 128, 0) the
        // result is (255 + 0) / 2 = 127.5.
        return (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2;
    }

    /**
     * Prepares the view each time it opens, but only while mIsInAnimationFinish is false. It
     * rereads the saved input mode and rebuilds app names and pinyin. It schedules a contact
     * reload when the launcher asks for one and READ_CONTACTS is granted, and it ends with the
     * enter animation.
     */
    public void init() {
        if (!mIsInAnimationFinish) {
            ((Launcher) mContext).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            // The mode is reloaded on every opening, so a change saved by selectInputMethod
            // carries over to the next one.
            mSearchInput = mContext.getSharedPreferences(SEARCH_INPUT_SETTING, Context.MODE_PRIVATE).getInt(SEARCH_INPUT, IME_SEARCH_INPUT);
            mIsT9Search = mSearchInput == T9_SEARCH_INPUT;
            mHasChangeInputMethod = false;

            mSearchContainer.setAlpha(1.0f);
            // hide the pagecount which at the bottom of home screen!
            mLauncher.getPageIndicator().setVisibility(View.INVISIBLE);

            // App names are rebuilt on every opening; contacts are reloaded only when flagged.
            initAppNameList();
            if (mLauncher.isNeedUpdateContactDb() && PermissionUtils.hasGrantedPermission(mContext, Manifest.permission.READ_CONTACTS)) {
                // The flag is cleared before posting, so another init() before the Runnable
                // finishes does not queue a second reload.
                mLauncher.setNeedUpdateContactDb(false);
                TaskWorker.get().post(new Runnable() {
                    @Override
                    public void run() {
                        // loadContactsHistory runs first; getContactsDb then queries the contacts
                        // and asks for the history grid to be rebuilt.
                        mStats.loadContactsHistory();
                        getContactsDb(true);
                    }
                });
            }

            if (mNeedRefreshCallbackApps != null) {
                mNeedRefreshCallbackApps.clear();
            }

            enterAnimation();
        }
    }

    public void cancelAnimation() {
        mAnimationHelper.cancelAnimator();
    }

    public boolean isAnimating() {
        return mAnimationHelper.isAnimating();
    }

    /**
     * Adds one AppInfo for each launchable activity of the new package for the given user, then
     * rebuilds names and pinyin so the indices match again. With a null mAppInfos, nothing is
     * added.
     */
    public void onPackageAdded(String packageName, UserHandleCompat user, AssetCache assetCache) {
        LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(mContext);
        final List<LauncherActivityInfoCompat> list = launcherApps.getActivityList(packageName, user);
        for (LauncherActivityInfoCompat info : list) {
            if (mAppInfos != null) {
                mAppInfos.add(new AppInfo(mContext, info, user, mAssetCache));
            }
        }
        if (mAppInfos != null) {
            initAppNameList();
        }
    }

    /**
     * Removes every app of the package for any user, then rebuilds the name index. The i--
     * matters: with [a, b, b, c] and package b, removing index 1 shifts the second b into index 1,
     * which the next iteration tests again.
     */
    public void updateAllAppsList(String packageName, AssetCache assetCache) {
        // The given cache is used only if none was set from the launcher.
        if (mAssetCache == null) {
            mAssetCache = assetCache;
        }
        if (mAppInfos != null) {
            for (int i = 0; i < mAppInfos.size(); i++) {
                if (mAppInfos.get(i).getPkgName().equals(packageName)) {
                    mAppInfos.remove(i);
                    i--;
                }
            }
            initAppNameList();
        }
    }

    /**
     * Rebuilds the app history grid from mStats' ordered component list, keeping the first ten
     * components that still match an app in mAppInfos. Only the first call loads stored history;
     * if that load returns false, the list is emptied and the method returns without changing
     * visibility or height. Example: four matches are padded to five cells, so the grid shows at
     * ceil(5 / 5.0) = 1 row plus the title height.
     */
    public void initAppsHistory() {
        if (!mAppsHasInitialized) {
            mAppsHasInitialized = true;
            if (!mStats.loadAppsHistory(false)) {
                if (mAppHistoryList != null) {
                    mAppHistoryList.clear();
                } else {
                    Logger.w(TAG, "initAppsHistory - mAppsHistoryList is null.");
                }
                if (mAppSearchHistoryAdapter != null) {
                    mAppSearchHistoryAdapter.notifyDataSetChanged();
                } else {
                    Logger.w(TAG, "initAppsHistory - mAppsSearchHistoryAdapter is null.");
                }
                return;
            }
        }
        mAppHistoryList.clear();
        // The loop keeps going past ten entries but adds nothing more; the order follows
        // getOrderedAppList.
        for (ComponentName componentName : mStats.getOrderedAppList()) {
            if (mAppHistoryList.size() < MAX_HISTORY_RECORD) {
                for (int i = 0; i < mAppInfos.size(); i++) {
                    AppInfo appInfo = mAppInfos.get(i);
                    if (componentName.equals(appInfo.componentName)) {
                        mAppHistoryList.add(new AppData(appInfo));
                        break;
                    }
                }
            }
        }
        // Padding runs only when an adapter exists. It pads both history lists and leaves any list
        // already at a multiple of five unchanged.
        if (mAppSearchHistoryAdapter != null) {
            padTrailingSearchHistory();
            mAppSearchHistoryAdapter.notifyDataSetChanged();
        }
        // Padding never makes an empty list non-empty, since 0 is a multiple of five.
        if (mAppHistoryList.size() == 0) { // no history
            mAppsSearchHistoryTitleView.setVisibility(View.GONE);
            mAppsSearchHistoryGridView.setVisibility(View.GONE);
            mSearchHistoryAppsHeight = 0;
        } else {
            mAppsSearchHistoryTitleView.setVisibility(View.VISIBLE);
            mAppsSearchHistoryGridView.setVisibility(View.VISIBLE);
            mSearchHistoryAppsHeight =
                    (int) (Math.ceil(mAppHistoryList.size() / GRID_VIEW_NUM_COLUMNS) * mGridItemHeight + mSearchContainerTitleHeight);
        }
    }

    /**
     * Follows the same flow as initAppsHistory for contacts, with two differences. Stored entries
     * are matched to loaded contacts by display name, so two contacts with the same name both
     * resolve to the first one in mContactInfos. The contact section's background is also shown or
     * hidden along with the grid.
     */
    public void initContactsHistory() {
        if (!mContactsHasInitialized) {
            mContactsHasInitialized = true;
            if (!mStats.loadContactsHistory()) {
                if (mContactHistoryList != null) {
                    mContactHistoryList.clear();
                } else {
                    Logger.w(TAG, "initContactsHistory - mContactsHistoryList is null.");
                }
                if (mContactSearchHistoryAdapter != null) {
                    mContactSearchHistoryAdapter.notifyDataSetChanged();
                } else {
                    Logger.w(TAG, "initContactsHistory - mContactsSearchHistoryAdapter is null.");
                }
                return;
            }
        }
        mContactHistoryList.clear();
        for (String displayName : mStats.getOrderedContactList()) {
            if (mContactHistoryList.size() < MAX_HISTORY_RECORD) {
                for (int i = 0; i < mContactInfos.size(); i++) {
                    ContactData contactData = mContactInfos.get(i);
                    if (displayName.equals(contactData.getDisplayName())) {
                        // The shared ContactData object itself is added, not a copy.
                        mContactHistoryList.add(contactData);
                        break;
                    }
                }
            }
        }
        if (mContactSearchHistoryAdapter != null) {
            padTrailingSearchHistory();
            mContactSearchHistoryAdapter.notifyDataSetChanged();
        }
        if (mContactHistoryList.size() == 0) { // no history
            mSearchHistoryContactBackground.setVisibility(View.GONE);
            mContactsSearchHistoryTitleView.setVisibility(View.GONE);
            mContactsSearchHistoryGridView.setVisibility(View.GONE);
            mSearchHistoryContactsHeight = 0;
        } else {
            mSearchHistoryContactBackground.setVisibility(View.VISIBLE);
            mContactsSearchHistoryTitleView.setVisibility(View.VISIBLE);
            mContactsSearchHistoryGridView.setVisibility(View.VISIBLE);
            mSearchHistoryContactsHeight =
                    (int) (Math.ceil(mContactHistoryList.size() / GRID_VIEW_NUM_COLUMNS) * mGridItemHeight + mSearchContainerTitleHeight);
        }
    }

    /**
     * Pads the full result lists to a multiple of five with empty entries. The one-row lists are
     * padded too, but only when the section had fewer than five real results, which brings them to
     * exactly five. Example: 3 apps add 2 empty AppData to both lists; 7 apps add 3 to the full
     * list only, since the row list already holds 5. Both setters call this, and a list already at
     * a multiple of five is left as it is.
     */
    private void padTrailingSearchResult() {
        int AppResultSize = mAppResultList.size();
        if (AppResultSize % RECYCLER_VIEW_NUM_COLUMNS != 0) {
            int num = RECYCLER_VIEW_NUM_COLUMNS - AppResultSize % RECYCLER_VIEW_NUM_COLUMNS;
            for (int i = 0; i < num; i++) {
                mAppResultList.add(new AppData());
                if (AppResultSize < RECYCLER_VIEW_NUM_COLUMNS) {
                    mAppSubResultList.add(new AppData());
                }
            }
        }
        int contactResultSize = mContactResultList.size();
        if (contactResultSize % RECYCLER_VIEW_NUM_COLUMNS != 0) {
            int num = RECYCLER_VIEW_NUM_COLUMNS - contactResultSize % RECYCLER_VIEW_NUM_COLUMNS;
            for (int i = 0; i < num; i++) {
                mContactResultList.add(new EmptyContactData());
                if (contactResultSize < RECYCLER_VIEW_NUM_COLUMNS) {
                    mContactSubResultList.add(new EmptyContactData());
                }
            }
        }
    }

    /**
     * Pads both history lists to a multiple of five with empty entries; for example, 7 contacts
     * get 3 EmptyContactData appended. Both history initializers call it, so the list the caller
     * did not rebuild is usually already padded and stays unchanged.
     */
    private void padTrailingSearchHistory() {
        int AppHistorySize = mAppHistoryList.size();
        if (AppHistorySize % RECYCLER_VIEW_NUM_COLUMNS != 0) {
            int num = RECYCLER_VIEW_NUM_COLUMNS - AppHistorySize % RECYCLER_VIEW_NUM_COLUMNS;
            for (int i = 0; i < num; i++) {
                mAppHistoryList.add(new AppData());
            }
        }
        int contactHistorySize = mContactHistoryList.size();
        if (contactHistorySize % RECYCLER_VIEW_NUM_COLUMNS != 0) {
            int num = RECYCLER_VIEW_NUM_COLUMNS - contactHistorySize % RECYCLER_VIEW_NUM_COLUMNS;
            for (int i = 0; i < num; i++) {
                mContactHistoryList.add(new EmptyContactData());
            }
        }
    }

    /**
     * Looks up and wires the child views. The history containers and grids get OnTouchListener,
     * the result list and history scroll view get ScrollViewOnTouchListener, and the T9 panel gets
     * its own listener.
     */
    private void initView(View view) {
        mSearchContainer = view.findViewById(R.id.search_container);
        mSearchContainerMask = view.findViewById(R.id.search_container_mask);
        mSearchInputContainer = view.findViewById(R.id.search_input_container);
        mSearchInputTextField = (EditText) view.findViewById(R.id.search_input_text_field);
        mSearchInputContainer.setVisibility(INVISIBLE);

        mSearchMenu = (ImageView) view.findViewById(R.id.search_input_text_menu);
        mSearchHistoryContainer = (LinearLayout) view.findViewById(R.id.search_history_container);
        mSearchHistoryAppBackground = (LinearLayout) view.findViewById(R.id.search_history_app_background);
        mSearchHistoryAppContainer = (LinearLayout) view.findViewById(R.id.search_history_app_container);
        mSearchHistoryContactBackground = (LinearLayout) view.findViewById(R.id.search_history_contact_background);
        mSearchHistoryContactContainer = (LinearLayout) view.findViewById(R.id.search_history_contact_container);
        mSearchHistoryScrollView = (OnePlusScrollView) view.findViewById(R.id.search_history_container_scrollview);
        mAppsSearchHistoryGridView = (SearchHistoryGridView) view.findViewById(R.id.search_history_grid_view);
        mContactsSearchHistoryGridView = (SearchHistoryGridView) view.findViewById(R.id.contacts_history_result_grid_view);
        // Looked up through this view, which finds it because the constructor already added the
        // inflated layout as a child.
        mSearchResultContainer = (RecyclerView) findViewById(R.id.search_result_container);
        mSearchHistoryAppContainer.setOnTouchListener(new OnTouchListener());
        mSearchHistoryContactContainer.setOnTouchListener(new OnTouchListener());
        mAppsSearchHistoryGridView.setOnTouchListener(new OnTouchListener());
        mContactsSearchHistoryGridView.setOnTouchListener(new OnTouchListener());
        mSearchResultContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mIsT9Search) {
                    if (mT9Panel.isShown() && !mAnimationHelper.T9KeyboardIsAnimating()) {
                        mAnimationHelper.runKeyboardDismissAnimation(mT9Panel);
                    }
                } else {
                    if (mInputMethodManager != null) {
                        mInputMethodManager.hideSoftInputFromWindow(mSearchInputTextField.getWindowToken(),
                                InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mAppsSearchHistoryTitleView = (TextView) view.findViewById(R.id.history_container_title);
        mContactsSearchHistoryTitleView = (TextView) view.findViewById(R.id.contacts_history_container_title);

        if (mAppsSearchHistoryGridView != null) {
            mAppSearchHistoryAdapter = new AppSearchHistoryAdapter(mContext, mAppHistoryList);
            mAppsSearchHistoryGridView.setAdapter(mAppSearchHistoryAdapter);
        }
        if (mContactsSearchHistoryGridView != null) {
            mContactSearchHistoryAdapter = new ContactSearchHistoryAdapter(mContext, mContactHistoryList);
            mContactsSearchHistoryGridView.setAdapter(mContactSearchHistoryAdapter);
        }
        if (mSearchResultContainer != null) {
            // The adapter starts with the full lists; updateSearchResultAdapter later swaps in the
            // full or one-row list for each section.
            mSearchResultAdapter = new SearchResultAdapter(mContext, mAppResultList, mContactResultList, this);
            mSearchResultContainer.setAdapter(mSearchResultAdapter);
            final GridLayoutManager layoutManager = new GridLayoutManager(mContext, RECYCLER_VIEW_NUM_COLUMNS);
            // Headers and online-search rows span all five columns, and every other item takes one
            // column, giving five cells per row.
            layoutManager.setSpanSizeLookup(
                    new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return !mSearchResultAdapter.isHeader(position) && !mSearchResultAdapter.isSearchOnline(position) ?
                                    1 : layoutManager.getSpanCount();
                        }
                    });
            mSearchResultContainer.setLayoutManager(layoutManager);
        }
        mT9Panel = (T9Panel) view.findViewById(R.id.t9_panel);
        mT9Panel.init(this);
        mT9Panel.setOnClickHandler(this);
        mT9Panel.setOnTouchListener(new T9PanelTouchListener());
        mSearchResultContainer.setOnTouchListener(new ScrollViewOnTouchListener());
        mSearchHistoryScrollView.setOnTouchListener(new ScrollViewOnTouchListener());
    }

    private void enterAnimation() {
        mAnimationHelper.enterWithAnimation();
    }

    public void exitAnimation() {
        mAnimationHelper.exitWithAnimation();
    }

    public void exitWithoutAnimation() {
        mAnimationHelper.exitWithoutAnimation();
    }

    /**
     * Rebuilds app names, with all whitespace removed, and their pinyin units, keyed by position
     * so that index i refers to mAppInfos.get(i); for example, "Play Store" is stored as
     * "PlayStore". The map is only overwritten, so after the list shrinks, higher keys keep their
     * old units.
     */
    private void initAppNameList() {
        mAppNameList.clear();
        for (int i = 0; i < mAppInfos.size(); i++) {
            String name = mAppInfos.get(i).title.toString();
            name = name.replaceAll("\\s", "");
            ArrayList<PinyinUnit> units = new ArrayList<>();
            PinyinUtil.chineseStringToPinyinUnit(mContext, name, units, mHanyuPinyinHelper);
            mAppPinyinUnits.put(i, units);
            mAppNameList.add(name);
        }
    }

    /**
     * Does the same as initAppNameList for contacts; getContactsDb calls it right after
     * queryContactsDb so the indices line up.
     */
    protected void initContactNameList() {
        mContactNameList.clear();
        for (int i = 0; i < mContactInfos.size(); i++) {
            String name = mContactInfos.get(i).getDisplayName();
            name = name.replaceAll("\\s", "");
            ArrayList<PinyinUnit> units = new ArrayList<>();
            PinyinUtil.chineseStringToPinyinUnit(mContext, name, units, mHanyuPinyinHelper);
            mContactPinyinUnits.put(i, units);
            mContactNameList.add(name);
        }
    }

    /**
     * Matches names that contain the typed characters in order, not necessarily next to each
     * other, ignoring case. For each typed character it keeps the names that contain it and cuts
     * each to the text after its first occurrence. Example with the query "wc": "WeChat" has 'w'
     * at 0, leaving "echat", then 'c' at 1, leaving "hat", so it matches; "Weather" leaves
     * "eather", which has no 'c', so it is dropped.
     */
    private void doAppsIMESearch(CharSequence s) {

        ArrayList<AppInfo> resultAppInfos = new ArrayList<>();
        ArrayList<AppInfo> tempResultAppInfos = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> tempNameList = new ArrayList<>();

        char[] charArray = s.toString().toLowerCase().toCharArray();
        resultAppInfos.addAll(mAppInfos);
        nameList.addAll(mAppNameList);
        for (int j = 0; j < charArray.length; j++) {
            for (int i = 0; i < nameList.size(); i++) {
                // The temporary lists are cleared at the first name of each pass. When nameList is
                // empty the loop body never runs, and the already empty lists from the previous
                // pass carry over.
                if (i == 0) {
                    tempNameList.clear();
                    tempResultAppInfos.clear();
                }
                int index = nameList.get(i).toLowerCase().indexOf(String.valueOf(charArray[j]));
                if (index >= 0) {
                    // Position i in resultAppInfos and in nameList refers to the same app, because
                    // both start as aligned copies and are always filtered together.
                    tempResultAppInfos.add(resultAppInfos.get(i));
                    tempNameList.add(nameList.get(i).substring(index + 1));
                }
            }
            resultAppInfos.clear();
            resultAppInfos.addAll(tempResultAppInfos);

            nameList.clear();
            nameList.addAll(tempNameList);
        }

        setAppsSearchResult(resultAppInfos);
    }

    private void doContactsIMESearch(CharSequence s) {

        ArrayList<ContactData> resultContactInfos = new ArrayList<>();
        ArrayList<ContactData> tempResultContactInfos = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> tempNameList = new ArrayList<>();

        char[] charArray = s.toString().toLowerCase().toCharArray();
        resultContactInfos.addAll(mContactInfos);
        nameList.addAll(mContactNameList);
        for (int j = 0; j < charArray.length; j++) {
            for (int i = 0; i < nameList.size(); i++) {
                if (i == 0) {
                    tempNameList.clear();
                    tempResultContactInfos.clear();
                }
                int index = nameList.get(i).toLowerCase().indexOf(String.valueOf(charArray[j]));
                if (index >= 0) {
                    // The bounds check covers mContactNameList being longer than mContactInfos,
                    // which happens while queryContactsDb is refilling the contacts before the
                    // names are rebuilt.
                    if (i < resultContactInfos.size()) {
                        tempResultContactInfos.add(resultContactInfos.get(i));
                        tempNameList.add(nameList.get(i).substring(index + 1));
                    }
                }
            }
            resultContactInfos.clear();
            resultContactInfos.addAll(tempResultContactInfos);

            nameList.clear();
            nameList.addAll(tempNameList);
        }
        setContactsSearchResult(resultContactInfos);
    }

    /**
     * Tests each indexed app's pinyin units against the digit string with T9MatchPinyinUnits. The
     * results follow the HashMap's iteration order, and the contains() check skips an app that is
     * already in the list.
     */
    private void doAppsT9Search(CharSequence s) {
        Iterator<Map.Entry<Integer, ArrayList<PinyinUnit>>> iterator = mAppPinyinUnits.entrySet().iterator();
        ArrayList<AppInfo> resultAppInfos = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ArrayList<PinyinUnit>> entry = iterator.next();
            int key = entry.getKey();
            List<PinyinUnit> lists = entry.getValue();
            StringBuffer buffer = new StringBuffer();
            // Keys are checked against both list sizes, because the map can hold keys left over
            // from a longer earlier list.
            if (key < mAppNameList.size() && T9MatchPinyinUnits.matchPinyinUnits(lists, mAppNameList.get(key), s.toString(), buffer)
                    && key < mAppInfos.size()) {
                if (!resultAppInfos.contains(mAppInfos.get(key))) {
                    resultAppInfos.add(mAppInfos.get(key));
                }
            }
        }

        setAppsSearchResult(resultAppInfos);
    }

    /**
     * Does the same as doAppsT9Search over the contact collections.
     */
    private void doContactsT9Search(CharSequence s) {
        Iterator<Map.Entry<Integer, ArrayList<PinyinUnit>>> iterator = mContactPinyinUnits.entrySet().iterator();
        ArrayList<ContactData> resultContactInfos = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ArrayList<PinyinUnit>> entry = iterator.next();
            int key = entry.getKey();
            List<PinyinUnit> lists = entry.getValue();
            StringBuffer buffer = new StringBuffer();
            if (key < mContactNameList.size() && T9MatchPinyinUnits.matchPinyinUnits(lists, mContactNameList.get(key), s.toString(), buffer)
                    && key < mContactInfos.size()) {
                if (!resultContactInfos.contains(mContactInfos.get(key))) {
                    resultContactInfos.add(mContactInfos.get(key));
                }
            }
        }
        setContactsSearchResult(resultContactInfos);
    }

    /**
     * A null list leaves the previous results in place. Each AppInfo is wrapped once, and the
     * first five wrappers are shared by the full list and the one-row list.
     */
    private void setAppsSearchResult(ArrayList<AppInfo> packagesList) {

        if (packagesList != null) {
            mAppResultList.clear();
            mAppSubResultList.clear();
            for (int i = 0; i < packagesList.size(); i++) {
                AppData searchResult = new AppData(packagesList.get(i));
                mAppResultList.add(searchResult);
                if (mAppSubResultList.size() < RECYCLER_VIEW_NUM_COLUMNS) {
                    mAppSubResultList.add(searchResult);
                }
            }
            padTrailingSearchResult();
        }

    }

    /**
     * ContactData objects go into both lists directly, so the first five appear in both.
     */
    private void setContactsSearchResult(ArrayList<ContactData> contactsResultList) {

        if (contactsResultList != null) {
            mContactResultList.clear();
            mContactSubResultList.clear();
            for (int i = 0; i < contactsResultList.size(); i++) {
                mContactResultList.add(contactsResultList.get(i));
                if (mContactSubResultList.size() < RECYCLER_VIEW_NUM_COLUMNS) {
                    mContactSubResultList.add(contactsResultList.get(i));
                }
            }
            padTrailingSearchResult();
        }
    }

    /**
     * update the search result of Global Search
     */
    public void updateSearchResultAdapter() {
        // Heights are recomputed before the lists are handed over, so
        // getSearchResultContainerHeight matches what the adapter shows. The show-all flags choose
        // the full or one-row list for each section independently.
        calculateResultContainerHeight();
        if (mSearchResultAdapter != null) {
            if (mShowAllAppSearchResult && mShowAllContactSearchResult) {
                // show all apps and show all contacts
                mSearchResultAdapter.setResultList(mAppResultList, mContactResultList);
            } else if (mShowAllAppSearchResult && !mShowAllContactSearchResult) {
                // show all apps and show 1 line of contacts
                mSearchResultAdapter.setResultList(mAppResultList, mContactSubResultList);
            } else if (!mShowAllAppSearchResult && mShowAllContactSearchResult) {
                // show 1 line of apps and show all contacts
                mSearchResultAdapter.setResultList(mAppSubResultList, mContactResultList);
            } else {
                // show 1 line of apps and show 1 line of contacts
                mSearchResultAdapter.setResultList(mAppSubResultList, mContactSubResultList);
            }
            mSearchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Handled before the IME sees the key. In keyboard mode, while the launcher is in search
        // mode, Back resets the bottom margins, hides the keyboard and starts the exit animation.
        // The event is still passed on to super.
        if ((KeyEvent.KEYCODE_BACK == event.getKeyCode()) && !mIsT9Search && mLauncher.isInSearchMode()) {
            setLayoutBottomMarginByResource(0);
            if (mInputMethodManager != null) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchInputTextField.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
            GlobalSearchView.this.cancelAnimation();
            GlobalSearchView.this.exitAnimation();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Asks before clearing. On confirm, stored app and contact history is cleared; the on-screen
     * grids are emptied and hidden only while the field is empty, which is when the history is
     * showing.
     */
    private void clearSearchHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, Utilities.isDarkModeTheme(mLauncher) ?
                R.style.GlobalSearchAlertDialogDark : R.style.GlobalSearchAlertDialog);
        builder.setMessage(R.string.clear_search_history_message);
        builder.setPositiveButton(R.string.action_clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStats.clearAppHistory();
                mStats.clearContactHistory();
                if (mSearchInputTextField.getText().toString().length() == 0) {
                    if (mAppHistoryList != null) {
                        mAppHistoryList.clear();
                    }
                    if (mAppSearchHistoryAdapter != null) {
                        mAppSearchHistoryAdapter.notifyDataSetChanged();
                    }
                    if (mContactHistoryList != null) {
                        mContactHistoryList.clear();
                    }
                    if (mContactSearchHistoryAdapter != null) {
                        mContactSearchHistoryAdapter.notifyDataSetChanged();
                    }

                    mAppsSearchHistoryTitleView.setVisibility(View.GONE);
                    mAppsSearchHistoryGridView.setVisibility(View.GONE);
                    mContactsSearchHistoryTitleView.setVisibility(View.GONE);
                    mContactsSearchHistoryGridView.setVisibility(View.GONE);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.show();

        // Button colors are set after show(), because AlertDialog creates its buttons only when
        // shown and getButton returns null before that.
        int buttonColor = ContextCompat.getColor(mContext, R.color.oneplus_accent_color);
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor);
        mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buttonColor);
    }

    /**
     * Switches the input mode. It resets result and history positions, saves the choice, swaps the
     * menu's mode entry at index 0, then sets the switch flag and clears the text. The flag must
     * be set before setText("") so that mTextWatcher reloads history instead of running the
     * hide-results animation.
     */
    private void selectInputMethod(boolean isT9Input) {
        mSearchResultContainer.setTranslationY(0.0f);
        mSearchResultContainer.setVisibility(View.GONE);
        mSearchHistoryScrollView.setVisibility(View.VISIBLE);
        mSearchHistoryContainer.setTranslationY(0.0f);
        mSearchHistoryContainer.setAlpha(1.0f);

        final Resources res = mContext.getResources();
        SharedPreferences searchInputSetting = mContext.getSharedPreferences(SEARCH_INPUT_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = searchInputSetting.edit();

        mIsT9Search = isT9Input;
        if (isT9Input) {
            editor.putInt(SEARCH_INPUT, T9_SEARCH_INPUT).apply();

            // Switching to T9 hides the system keyboard and makes the field unfocusable. The panel
            // appears later: from the layout listener registered by setupIMEInputSearch, if there
            // is one, once the keyboard is gone, or from a tap on the field.
            if (!mT9Panel.isShown()) {
                setupT9InputSearch();
            }

            mListPopupWindowAdapter.remove(res.getString(R.string.quick_search_input_method));
            mListPopupWindowAdapter.insert(res.getString(R.string.normal_search_input_method), 0);
        } else {
            editor.putInt(SEARCH_INPUT, IME_SEARCH_INPUT).apply();

            // Switching to the keyboard first slides the T9 panel down by its own height while
            // fading it out. Only when that ends is the panel hidden, the window set to ADJUST_PAN
            // and the keyboard requested.
            List<Animator> animators = new ArrayList();
            animators.add(ObjectAnimator.ofFloat(mT9Panel, "translationY", new float[]{mT9Panel.getHeight()}));
            animators.add(ObjectAnimator.ofFloat(mT9Panel, "alpha", new float[]{0.0f}));
            mKeyboardDismissAnimatorSet = new AnimatorSet();
            mKeyboardDismissAnimatorSet.playTogether(animators);
            mKeyboardDismissAnimatorSet.setInterpolator(sKeyboardInterpolator);
            mKeyboardDismissAnimatorSet.setDuration(EXIT_ANIMATION_DURATION);
            mKeyboardDismissAnimatorSet.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    // onAnimationEnd is also called after cancel(), so a cancelled slide-out still
                    // hides the panel and sets up keyboard input.
                    mT9Panel.clearAnimation();
                    mT9Panel.setVisibility(View.GONE);
                    mLauncher.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    GlobalSearchView.this.setupIMEInputSearch();
                }
            });
            mKeyboardDismissAnimatorSet.start();

            mListPopupWindowAdapter.remove(res.getString(R.string.normal_search_input_method));
            mListPopupWindowAdapter.insert(res.getString(R.string.quick_search_input_method), 0);
        }

        mHasChangeInputMethod = true;
        mSearchInputTextField.setText("");
        mListPopupWindowAdapter.notifyDataSetChanged();
    }

    /**
     * Prepares keyboard input. It clears the extra bottom margin, scrolls the history to the top,
     * focuses the field and requests the keyboard. It then watches global layouts on the decor
     * view to track the keyboard height; when a layout shows no keyboard while T9 mode is on, the
     * listener unregisters itself and shows the T9 panel.
     */
    public void setupIMEInputSearch() {
        setLayoutBottomMarginByResource(0);
        mSearchHistoryScrollView.smoothScrollTo(0, 0);
        mSearchInputTextField.setFocusableInTouchMode(true);
        mSearchInputTextField.setFocusable(true);
        mSearchInputTextField.requestFocus();
        mInputMethodManager.showSoftInput(mSearchInputTextField, InputMethodManager.SHOW_IMPLICIT);
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                // A positive height that differs from mNavigationBarHeight counts as a visible
                // keyboard. Each call also refreshes mSoftwareKeyboardHeight, which the
                // assignments below copy.
                if ((getSoftwareKeyboardHeight() > 0) && (getSoftwareKeyboardHeight() != mNavigationBarHeight)) {

                    if (mLastSoftwareKeyboardHeight != mSoftwareKeyboardHeight) {
                        mLastSoftwareKeyboardHeight = mSoftwareKeyboardHeight;
                    }
                } else {

                    if (mIsT9Search) {
                        mSoftwareKeyboardHeight = 0;
                        mLastSoftwareKeyboardHeight = 0;

                        // The listener is removed before the panel is shown, so later layouts in
                        // T9 mode do not trigger it again.
                        if (mGlobalLayoutListener != null) {
                            ((Activity)mContext).getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                            mGlobalLayoutListener = null;
                        }
                        showT9InputMethod();
                    } else {
                        if (mLastSoftwareKeyboardHeight != mSoftwareKeyboardHeight) {
                            mLastSoftwareKeyboardHeight = mSoftwareKeyboardHeight;
                        }
                    }
                }
            }
        };
        ((Activity)mContext).getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    private void setupT9InputSearch() {
        // A flags value of 0 hides the keyboard however it was shown.
        mInputMethodManager.hideSoftInputFromWindow(mSearchInputTextField.getWindowToken(), 0);
        mSearchInputTextField.setFocusableInTouchMode(false);
        mSearchInputTextField.setFocusable(false);
    }

    /**
     * Keyboard height is the root view height minus the bottom of the visible frame: a 2340 px
     * root with the visible frame ending at 1500 gives 840. The value is also stored in
     * mSoftwareKeyboardHeight.
     */
    public int getSoftwareKeyboardHeight() {
        Rect r = new Rect();
        ((Launcher) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenHeight = ((Launcher) mContext).getWindow().getDecorView().getRootView().getHeight();
        mSoftwareKeyboardHeight = screenHeight - (r.bottom);
        return mSoftwareKeyboardHeight;
    }

    /**
     * The panel's show animation starts only if the panel is not already visible.
     */
    private void showT9InputMethod() {
        if (!mT9Panel.isShown()) {
            mAnimationHelper.runKeyboardAnimation(mT9Panel);
        }
    }

    @Override
    public void onPanelClick(T9Panel.Digit d) {
        // DEL removes one character before the cursor; every other key appends its value at the
        // end of the text, not at the cursor.
        if (d == T9Panel.Digit.DEL) {
            delInputText();
        } else {
            setInputText(d.getValue());
        }
    }

    @Override
    public void onPanelLongClick(T9Panel.Digit d) {
        // A long press on DEL clears the whole query, which mTextWatcher handles as a
        // non-empty-to-empty change.
        if (d == T9Panel.Digit.DEL) {
            mSearchInputTextField.setText("");
        }
    }

    private void setInputText(String s) {
        if (mSearchInputTextField != null) {
            mSearchInputTextField.append(s);
        }
    }

    /**
     * Deletes the character before the cursor: with "123" and the cursor at 3, the range [2, 3) is
     * removed, leaving "12". Nothing happens when the text is empty or the selection start is 0 or
     * -1.
     */
    private void delInputText() {
        if (mSearchInputTextField != null) {
            Editable editable = mSearchInputTextField.getText();
            int start = mSearchInputTextField.getSelectionStart();
            if (editable != null && editable.length() > 0) {
                if (start > 0) {
                    editable.delete(start - 1, start);
                }
            }
        }
    }

    /**
     * update margins of Global Search layouts
     *
     * @param bottomMarginValue bottom margin of search result container
     */
    public void setLayoutBottomMarginByKeyboardHeight(int bottomMarginValue) {
        // Applies the same pixel margin to the result list and the history scroll view; the casts
        // require their parents to be a RelativeLayout and a FrameLayout.
        RelativeLayout.LayoutParams searchResultLayoutParams = (RelativeLayout.LayoutParams) mSearchResultContainer.getLayoutParams();
        FrameLayout.LayoutParams searchHistoryLayoutParams = (FrameLayout.LayoutParams) mSearchHistoryScrollView.getLayoutParams();
        searchResultLayoutParams.bottomMargin = bottomMarginValue;
        searchHistoryLayoutParams.bottomMargin = bottomMarginValue;
        mSearchResultContainer.setLayoutParams(searchResultLayoutParams);
        mSearchHistoryScrollView.setLayoutParams(searchHistoryLayoutParams);
    }

    /**
     * update margins of Global Search layouts
     *
     * @param bottomMarginValue dimension resource id of the extra bottom margin of search result container, or 0 for none
     */
    public void setLayoutBottomMarginByResource(int bottomMarginValue) {
        // A positive argument is a dimension resource id converted to pixels, and zero adds
        // nothing. The keyboard height is then added, and the T9 panel gets the keyboard height
        // alone. Example: an argument of 0 with an 840 px keyboard gives all three views a bottom
        // margin of 840.
        int marginBottomValue = bottomMarginValue > 0 ? getResources().getDimensionPixelSize(bottomMarginValue) : 0;
        marginBottomValue += getSoftwareKeyboardHeight();
        RelativeLayout.LayoutParams t9PanelLayoutParams = (RelativeLayout.LayoutParams) mT9Panel.getLayoutParams();
        RelativeLayout.LayoutParams searchResultLayoutParams = (RelativeLayout.LayoutParams) mSearchResultContainer.getLayoutParams();
        FrameLayout.LayoutParams searchHistoryLayoutParams = (FrameLayout.LayoutParams) mSearchHistoryScrollView.getLayoutParams();
        int value = getSoftwareKeyboardHeight();
        t9PanelLayoutParams.bottomMargin = value;
        searchResultLayoutParams.bottomMargin = marginBottomValue;
        searchHistoryLayoutParams.bottomMargin = marginBottomValue;
        mT9Panel.setLayoutParams(t9PanelLayoutParams);
        mSearchResultContainer.setLayoutParams(searchResultLayoutParams);
        mSearchHistoryScrollView.setLayoutParams(searchHistoryLayoutParams);
    }

    /**
     * @return The search container.
     */
    public View getSearchContainer() {
        return mSearchContainer;
    }

    /**
     * @return The mask view under search container.
     */
    public View getSearchContainerMask() {
        return mSearchContainerMask;
    }

    /**
     * @return The search input field.
     */
    public View getSearchInputContainer() {
        return mSearchInputContainer;
    }

    /**
     * @return The search input text field.
     */
    public EditText getSearchInputTextField() {
        return mSearchInputTextField;
    }

    /**
     * @return The keyboard animation container.
     */
    public View getKeyboardContainer() {
        return mT9Panel;
    }

    /**
     * @return The search result container.
     */
    public RecyclerView getSearchResultContainer() {
        return mSearchResultContainer;
    }

    /**
     * @return The history container,which includes history title and grid view.
     */
    public View getSearchHistoryContainer() {
        return mSearchHistoryContainer;
    }

    /**
     * @return The apps history background.
     */
    public View getSearchHistoryAppBackground() {
        return mSearchHistoryAppBackground;
    }

    /**
     * @return The contacts history background.
     */
    public View getSearchHistoryContactBackground() {
        return mSearchHistoryContactBackground;
    }


    /**
     * @return The apps history container,title and grid view are included.
     */
    public View getSearchHistoryAppContainer() {
        return mSearchHistoryAppContainer;
    }

    /**
     * @return The contacts history container,title and grid view are included.
     */
    public View getSearchHistoryContactContainer() {
        return mSearchHistoryContactContainer;
    }

    /**
     * @return The grid view of the apps' history.
     */
    public GridView getAppsSearchHistoryGridView() {
        return mAppsSearchHistoryGridView;
    }

    /**
     * @return The grid view of the contacts' history.
     */
    public GridView getContactsSearchHistoryGridView() {
        return mContactsSearchHistoryGridView;
    }

    /**
     * @return The title view of the apps' history.
     */
    public TextView getAppsSearchHistoryTitleView() {
        return mAppsSearchHistoryTitleView;
    }

    /**
     * @return The title view of the contacts' history.
     */
    public TextView getContactsSearchHistoryTitleView() {
        return mContactsSearchHistoryTitleView;
    }

    /**
     * @return The history container Scroll View.
     */
    public OnePlusScrollView getSearchHistoryScrollView() {
        return mSearchHistoryScrollView;
    }

    /**
     * @return The height of the search result's Container.
     */
    public int getSearchResultContainerHeight() {
        // Holds the value from the last calculateResultContainerHeight run, which comes from the
        // last updateSearchResultAdapter call.
        return mSearchResultContainerHeight;
    }

    /**
     * @return The height of the search history's Container.
     */
    public int getSearchHistoryContainerHeight() {
        // Holds the value from the last initInputBackground call; the per-section getters below
        // reflect the latest history rebuild instead.
        return mSearchHistoryContainerHeight;
    }

    /**
     * @return The height of the apps' search history's Container.
     */
    public int getSearchHistoryAppContainerHeight() {
        return mSearchHistoryAppsHeight;
    }

    /**
     * @return The height of the contacts' search history's Container.
     */
    public int getSearchHistoryContactContainerHeight() {
        return mSearchHistoryContactsHeight;
    }

    /**
     * @param animationFinish whether entering animation is finished.
     */
    public void setIsInAnimationFinish(boolean animationFinish) {
        // True makes init() return without doing anything.
        mIsInAnimationFinish = animationFinish;
    }

    /**
     * @return T9 input mode or IME input mode.
     */
    public boolean isT9Search() {
        return mIsT9Search;
    }

    /**
     * @return {@link InputMethodManager}.
     */
    public InputMethodManager getInputMethodManager() {
        return mInputMethodManager;
    }

    /**
     * @return {@link ListPopupWindow}.
     */
    public ListPopupWindow getListPopupWindow() {
        return mListPopupWindow;
    }

    /**
     * @return {@link AlertDialog}.
     */
    public AlertDialog getAlertDialog() {
        return mDialog;
    }

    /**
     * @return {@link ViewTreeObserver.OnGlobalLayoutListener}.
     */
    public ViewTreeObserver.OnGlobalLayoutListener getOnGlobalLayoutListener() {
        return mGlobalLayoutListener;
    }

    /**
     * set {@link ViewTreeObserver.OnGlobalLayoutListener}.
     */
    public void setOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        this.mGlobalLayoutListener = onGlobalLayoutListener;
    }

    /**
     * @return {@link Stats}.
     */
    public Stats getStats() {
        return mStats;
    }

    /**
     * @return {@link GlobalSearchAnimationHelper}.
     */
    public GlobalSearchAnimationHelper getAnimationHelper() {
        return mAnimationHelper;
    }

    /**
     * @return all data of apps.
     */
    public ArrayList<AppInfo> getAppInfos() {
        // Returns the field itself, so callers see and can change the list that searches read.
        return mAppInfos;
    }

    /**
     * @return all data of contacts.
     */
    public CopyOnWriteArrayList<ContactData> getContactInfos() {
        return mContactInfos;
    }

    /**
     * @return {@link SearchResultAdapter}.
     */
    public SearchResultAdapter getSearchResultAdapter() {
        return mSearchResultAdapter;
    }

    /**
     * @return the search result of apps.
     */
    public ArrayList<AppData> getAppResultList() {
        return mAppResultList;
    }

    /**
     * @return the search result of contacts.
     */
    public ArrayList<ContactData> getContactResultList() {
        return mContactResultList;
    }

    /**
     * @return whether need to show all apps during search.
     */
    public boolean getShowAllAppSearchResult() {
        return mShowAllAppSearchResult;
    }

    /**
     * @return whether need to show all contacts during search.
     */
    public boolean getShowAllContactSearchResult() {
        return mShowAllContactSearchResult;
    }

    /**
     * @param showAllAppSearchResult whether need to show all apps during search.
     */
    public void setShowAllAppSearchResult(boolean showAllAppSearchResult) {
        // Takes effect on the next updateSearchResultAdapter call, which recomputes heights and
        // swaps the lists.
        this.mShowAllAppSearchResult = showAllAppSearchResult;
    }

    /**
     * @param showAllContactSearchResult whether need to show all contacts during search.
     */
    public void setShowAllContactSearchResult(boolean showAllContactSearchResult) {
        this.mShowAllContactSearchResult = showAllContactSearchResult;
    }

    /**
     * @param shouldDismiss whether to dismiss Global Search.
     */
    public void setShouldDismiss(boolean shouldDismiss) {
        this.mShouldDismiss = shouldDismiss;
    }

    /**
     * Only copies the values into the inherited mInsets; nothing here applies them as padding or
     * requests a layout.
     */
    public void setInsets(Rect newInsets) {
        mInsets.set(newInsets);
    }

}
