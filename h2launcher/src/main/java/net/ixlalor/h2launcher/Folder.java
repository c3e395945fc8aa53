package net.ixlalor.h2launcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * The open folder: its apps in a grid of {@link #COLUMNS} columns inside a
 * {@link FolderScrollView}. It is shown by {@link FoldersContainerView}, which also holds the
 * name header that {@link #bindFolderName} hands over.
 */
public class Folder extends LinearLayout implements View.OnScrollChangeListener {

    public static final int COLUMNS = 4;

    private Launcher mLauncher;
    private FolderInfo mInfo;
    private FolderIcon mFolderIcon;
    private FolderScrollView mScrollView;
    private CellLayout mContent;
    private FolderScrollBar mFolderScrollBar;
    private ExtendedEditText mFolderName;
    private TextView mFolderNameText;
    private boolean mIsEditingName;
    private boolean mDestroyed;
    private final HashMap<ShortcutInfo, View> mItemViews = new HashMap<>();

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLauncher = Launcher.getLauncher(context);
    }

    static Folder fromXml(Launcher launcher) {
        return (Folder) LayoutInflater.from(launcher).inflate(R.layout.user_folder, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mScrollView = (FolderScrollView) findViewById(R.id.folder_scroll_view);
        mContent = (CellLayout) findViewById(R.id.folder_content);
        mContent.setGridSize(COLUMNS, 1);
        mScrollView.addOnScrollChangeListener(this);
    }

    void bind(FolderInfo info, FolderIcon icon) {
        mInfo = info;
        mFolderIcon = icon;
        info.addListener(mInfoListener);
        rearrangeChildren();
    }

    /**
     * Items put in or taken out of the folder (by the model or icon rearrangement) show here, and
     * the folder's new contents are stored.
     */
    private final FolderInfo.FolderListener mInfoListener = new FolderInfo.FolderListener() {
        @Override
        public void onAdd(ShortcutInfo item) {
            storePosition(item);
        }

        @Override
        public void onRemove(ShortcutInfo item) {
            // The items after it moved up a rank.
            for (ShortcutInfo info : mInfo.contents) {
                if (info.rank >= item.rank) {
                    storePosition(info);
                }
            }
        }

        @Override
        public void onTitleChanged(CharSequence title) {
            if (mFolderIcon != null) {
                mFolderIcon.updateTitle();
            }
        }

        @Override
        public void onItemsChanged(boolean animate) {
            rearrangeChildren();
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The folder grows with its rows up to the folder height; past that it scrolls.
        int maxHeight = Utilities.getDimensionPixelNormalized(getContext(), R.dimen.folder_height);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public FolderInfo getInfo() {
        return mInfo;
    }

    public FolderIcon getFolderIcon() {
        return mFolderIcon;
    }

    public CellLayout getContent() {
        return mContent;
    }

    public int getItemCount() {
        return mInfo.contents.size();
    }

    /** The view showing item info, made if the folder has the item but no view for it yet. */
    public View getViewForInfo(ShortcutInfo info) {
        if (mInfo.contents.contains(info) && !mItemViews.containsKey(info)) {
            rearrangeChildren();
        }
        return mItemViews.get(info);
    }

    /**
     * Brings the views in line with the folder's items: views of items taken out go, new items
     * get a view, and all sit in item order, row by row.
     */
    public void rearrangeChildren() {
        ArrayList<ShortcutInfo> items = mInfo.contents;
        for (ShortcutInfo info : new ArrayList<>(mItemViews.keySet())) {
            if (!items.contains(info)) {
                View v = mItemViews.remove(info);
                mContent.removeView(v);
            }
        }
        resizeView();
        for (int i = 0; i < items.size(); i++) {
            ShortcutInfo info = items.get(i);
            int cellX = i % COLUMNS;
            int cellY = i / COLUMNS;
            View v = mItemViews.get(info);
            if (v == null) {
                v = mLauncher.createShortcut(mContent, info);
                mItemViews.put(info, v);
                mContent.addViewToCellLayout(v, -1, -1,
                        new CellLayout.LayoutParams(cellX, cellY, 1, 1), false);
            } else {
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
                lp.cellX = cellX;
                lp.cellY = cellY;
            }
            info.cellX = cellX;
            info.cellY = cellY;
        }
        mContent.requestLayout();
        if (mFolderScrollBar != null) {
            mFolderScrollBar.notifyFolderItemChanged();
        }
        invalidateFolderIcon();
    }

    /** Gives the grid as many rows as the items need. */
    public void resizeView() {
        int rows = Math.max(1, (mInfo.contents.size() + COLUMNS - 1) / COLUMNS);
        if (rows != mContent.getCountY()) {
            mContent.setGridSize(COLUMNS, rows);
        }
        requestLayout();
    }

    /** Scrolls to the last row, where a new item goes. */
    public void moveToLastPage() {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    void setDestroyed() {
        mDestroyed = true;
    }

    public void invalidateFolderIcon() {
        if (mFolderIcon != null) {
            mFolderIcon.invalidate();
        }
    }

    public boolean isScrolledToTop() {
        return mScrollView.getScrollY() == 0;
    }

    public void setFolderScrollBar(FolderScrollBar scrollBar) {
        mFolderScrollBar = scrollBar;
        scrollBar.setFolderScrollView(mScrollView);
        mScrollView.addOnScrollChangeListener(scrollBar);
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // A scroll ends any name editing, as the header no longer sits on the content.
        if (mIsEditingName && scrollY != oldScrollY) {
            mFolderName.clearFocus();
        }
    }

    // ---- Name ----------------------------------------------------------------------------------

    public void bindFolderName(ExtendedEditText folderName, TextView folderNameText) {
        mFolderName = folderName;
        mFolderNameText = folderNameText;
        CharSequence title = mInfo.title;
        mFolderName.setText(title);
        mFolderName.setHint(R.string.folder_hint_text);
        mFolderNameText.setText(TextUtils.isEmpty(title)
                ? getResources().getString(R.string.folder_hint_text) : title);
        mFolderName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doneEditingFolderName(true);
                    return true;
                }
                return false;
            }
        });
    }

    public boolean isEditingName() {
        return mIsEditingName;
    }

    public void startEditingFolderName() {
        mIsEditingName = true;
        mFolderName.setText(mInfo.title);
        mFolderName.selectAll();
    }

    /** Editing ends when the field loses focus: the typed name is kept. */
    public void dismissEditingName() {
        if (mIsEditingName) {
            doneEditingFolderName(true);
        }
    }

    /** Ends editing; with commit the typed name becomes the folder's name and is stored. */
    public void doneEditingFolderName(boolean commit) {
        if (mFolderName == null) {
            return;
        }
        if (commit) {
            String newTitle = mFolderName.getText().toString();
            mInfo.setTitle(newTitle);
            mFolderNameText.setText(TextUtils.isEmpty(newTitle)
                    ? getResources().getString(R.string.folder_hint_text) : newTitle);
            if (mFolderIcon != null) {
                mFolderIcon.updateTitle();
            }
            saveTitle();
        }
        mIsEditingName = false;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mFolderName.getWindowToken(), 0);
        }
        if (mFolderName.hasFocus()) {
            mFolderName.clearFocus();
        }
    }

    /** Stores the item as held by this folder, at its rank. */
    private void storePosition(final ShortcutInfo item) {
        final Context context = getContext().getApplicationContext();
        final long folderId = mInfo.id;
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                int rank = item.rank;
                LauncherModel.moveItemInDatabase(context, item, folderId, 0, rank % COLUMNS,
                        rank / COLUMNS);
            }
        });
    }

    private void saveTitle() {
        final Context context = getContext().getApplicationContext();
        final FolderInfo info = mInfo;
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                LauncherModel.updateItemInDatabase(context, info);
            }
        });
    }
}
