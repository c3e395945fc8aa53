/*
 * Shows up to ten recently contacted contacts as a grid of round, tappable icons on the quick
 * page, or an empty view when there are none or contacts cannot be read. Each load runs as a
 * FrequentContactsLoader background task that queries the contacts provider, sorts the rows by
 * last contact time and pads the list with nulls to ten entries. Its onPostExecute then builds or
 * refreshes FavoriteContactsAdapter, which fills the flow layout with one item view per entry. A
 * content observer, registered only while READ_CONTACTS is granted, triggers debounced reloads
 * when contacts change, and permission or UI changes also reload. mSize holds the item height in
 * rows, derived from the number of real contacts until the user resizes the item.
 */
package net.ixlalor.h2launcher.quickpage;

import net.ixlalor.h2launcher.LauncherSettings;
import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.quickpage.view.CircleImageView;
import net.ixlalor.h2launcher.quickpage.view.EmptyView;
import net.ixlalor.h2launcher.quickpage.view.util.ColorGenerator;
import net.ixlalor.h2launcher.quickpage.view.util.TextDrawable;
import net.ixlalor.h2launcher.util.PermissionUtils;
import net.ixlalor.h2launcher.widget.OneplusFlowLayout;

public class FavoriteContactsGrid extends QuickPageItem {
    private static final boolean ONLY_STARRED_CONTACTS = false;

    /**
     * Upper bound on shown contacts, and also the exact list length after padding with null
     * placeholders.
     */
    private static final int FAVORITE_CONTACTS_COUNT = 10;

    private Context mContext;
    private Activity mActivity;
    /**
     * Item height in grid rows; zero or less means not yet chosen, so the first load derives it
     * from the contact count.
     */
    private int mSize;
    private FrameLayout mParentView;
    private OneplusFlowLayout mFlowLayout;
    private FavoriteContactsAdapter mAdapter;
    private LayoutInflater mInflater;
    private int mContainerSize;
    private int mIconSize;
    private PorterDuffColorFilter mHighlightFilter;
    /**
     * Rows read by the last query, capped at FAVORITE_CONTACTS_COUNT.
     */
    private int mTotalContacts;
    private final int mColumnCount;
    private EmptyView mEmptyView;
    /**
     * Bound to the looper of the thread that builds this object; used to post empty view changes
     * from the background query and to debounce observer reloads.
     */
    private Handler mHandler;
    /**
     * Set once the size is fixed by the user or given at construction, which stops reloads from
     * recomputing mSize.
     */
    private boolean mIsResized = false;
    private boolean mIsContactsObserverRegistered = false;

    ContactsContentObserver mContactsObserver;

    public FavoriteContactsGrid(Context context, int size, int id) {
        // The context must be an Activity because it is kept for permission requests; other work
        // uses the application context.
        mActivity = (Activity) context;
        mContext = context.getApplicationContext();
        mId = id;
        mSize = size;
        Resources resources = context.getResources();
        mColumnCount = resources.getInteger(R.integer.config_favoriteContactsColumns);
        mInflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mParentView = (FrameLayout) mInflater.inflate(R.layout.favorite_contacts_grid, null);
        mFlowLayout = (OneplusFlowLayout) mParentView.findViewById(R.id.contacts_grid);
        mContainerSize = resources.getDimensionPixelSize(
                R.dimen.favorite_contacts_container_size);
        mIconSize = resources.getDimensionPixelSize(R.dimen.favorite_contacts_image_size);
        mHighlightFilter = new PorterDuffColorFilter(resources.getColor(R.color.quick_page_frequent_app_highlight, null),
                PorterDuff.Mode.SRC_ATOP);
        mHandler = new Handler();
        mEmptyView = (EmptyView) mParentView.findViewById(R.id.empty_view);
        mEmptyView.setEmptyImage(R.drawable.ic_no_frequent_contacts);
        mContactsObserver = new ContactsContentObserver();
        // Observe contacts only while they can be read, then start the first load at once.
        if (hasContactsPermission()) {
            registerContactsObserver();
        } else {
            unregisterContactsObserver();
        }
        (new FrequentContactsLoader()).execute();
    }

    @Override
    public int getViewType() {
        return LauncherSettings.QuickPage.FAVORITE_CONTACTS;
    }

    @Override
    public int getIndex() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.favorite_contacts);
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public boolean hasScrollableContent() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Null placeholders do not count, so a list holding only padding is empty.
        return mAdapter == null || mAdapter.getValidCount() == 0;
    }

    @Override
    public View getParent() {
        return mParentView;
    }

    @Override
    public View getView() {
        return mFlowLayout;
    }

    @Override
    public View getEmptyView() {
        return mEmptyView;
    }

    @Override
    public int getMinHeight() {
        return mFlowLayout.getMinHeight();
    }

    @Override
    public int getMaxHeight() {
        return mFlowLayout.getMaxHeight();
    }

    @Override
    public int getStandardHeight(int size) {
        return mFlowLayout.getStandardHeight();
    }

    @Override
    public void onItemViewAttached() {
        // Apply the stored row count as the container height, e.g. mSize 2 gives
        // getHeightForSize(2); skipped when there is nothing to show.
        if (mSize > 0 && !isEmpty()) {
            ViewGroup parent = (ViewGroup) mParentView.getParent();
            if (parent != null) {
                parent.getLayoutParams().height = mFlowLayout.getHeightForSize(mSize);
                parent.requestLayout();
            }
        }
    }

    @Override
    public void onItemResizeProgress(int height) {
        // Do nothing;
    }

    @Override
    public void onItemResizeFinished() {
        // Take the row count the user settled on and mark the size as fixed, so later reloads keep
        // it.
        mSize = mFlowLayout.getRowCount();
        mIsResized = true;
        notifyItemSizeChanged();
    }

    @Override
    public void onUiComponentChanged() {
        // Re-load frequent contacts;
        (new FrequentContactsLoader()).execute();
    }

    @Override
    public void onContainerVisibilityChanged(boolean visible) {
        // Do nothing;
    }

    @Override
    public void onPermissionsChanged() {
        // Permission may have been granted or revoked, so adjust the observer and reload, which
        // also updates the empty view message and click action.
        if (hasContactsPermission()) {
            registerContactsObserver();
        } else {
            unregisterContactsObserver();
        }
        (new FrequentContactsLoader()).execute();
    }

    @Override
    public void onRemove() {
        // Stop observing before dropping the entries, so contact changes no longer trigger
        // reloads.
        unregisterContactsObserver();
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    private boolean hasContactsPermission() {
        return PermissionUtils.hasGrantedPermission(mContext,
                Manifest.permission.READ_CONTACTS);
    }

    private void registerContactsObserver() {
        // Unregister first so the observer is never registered twice with the resolver.
        unregisterContactsObserver();
        if (mContactsObserver != null && !mIsContactsObserverRegistered) {
            mContext.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
            mIsContactsObserverRegistered = true;
        }
    }

    private void unregisterContactsObserver() {
        if (mContactsObserver != null && mIsContactsObserverRegistered) {
            mContext.getContentResolver().unregisterContentObserver(mContactsObserver);
            mIsContactsObserverRegistered = false;
        }
    }

    /**
     * Runs on the loader's background thread, so empty view changes are posted to mHandler rather
     * than made here. Returns an empty, unpadded list when permission is missing or the query
     * yields no cursor; otherwise a list of exactly FAVORITE_CONTACTS_COUNT entries with the real
     * contacts first.
     */
    private List<ContactInfo> getFavoriteContacts() {
        List<ContactInfo> listFavorites = new ArrayList<ContactInfo>();
        if (!hasContactsPermission()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyView.setEmptyMessage(R.string.no_contacts_permission);
                    mEmptyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionUtils.requestPermission(
                                    mActivity, Manifest.permission.READ_CONTACTS,
                                    200);
                        }
                    });
                }
            });
            return listFavorites;
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyView.setEmptyMessage(R.string.no_favorite_contacts_here);
                    mEmptyView.setOnClickListener(null);
                }
            });
        }
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] cols = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.TIMES_CONTACTED,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.STARRED,
        };

        ContentResolver resolver = mContext.getContentResolver();
        // Only contacts reached at least once are returned; no sort order is asked of the provider
        // because the list is sorted below.
        Cursor c = resolver.query(uri, cols,
                ContactsContract.Contacts.TIMES_CONTACTED + "!='0'", null, null);
        if (c != null) {
            mTotalContacts = 0;
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                // to get the contact names
                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int timesContacted = c.getInt(c.getColumnIndex(
                        ContactsContract.Contacts.TIMES_CONTACTED));
                long lastTimesContacted = c.getLong(c.getColumnIndex(
                        ContactsContract.Contacts.LAST_TIME_CONTACTED));

                // A tap on the entry fires this ACTION_VIEW intent on the contact's row URI, built
                // from its id.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(id));
                intent.setData(lookupUri);
                String photoUri = c.getString(c.getColumnIndex(
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                Uri photo = null;
                if (photoUri != null) {
                    photo = Uri.parse(photoUri);
                }
                // Entries go in at the front, but the sort below sets the final order.
                listFavorites.add(0, new ContactInfo(String.valueOf(id), name, photo, timesContacted,
                        lastTimesContacted, intent));
                mTotalContacts++;
            }

            c.close();
            // Most recently contacted first, per ContactInfo.compareTo.
            Collections.sort(listFavorites);

            // Chop of list if bigger than FAVORITE_CONTACTS_COUNT;
            List<ContactInfo> favoriteList;
            // E.g. 14 rows keep the first 10; 6 rows stay as they are and get 4 nulls below.
            if (mTotalContacts >= FAVORITE_CONTACTS_COUNT) {
                favoriteList = listFavorites.subList(0, FAVORITE_CONTACTS_COUNT);
                mTotalContacts = FAVORITE_CONTACTS_COUNT;
            } else {
                favoriteList = listFavorites;
            }

            // Add null items to make frequent contacts list size = FAVORITE_CONTACTS_COUNT;
            for (int i = 0 ; i < FAVORITE_CONTACTS_COUNT; i++) {
                // Nulls become empty grid cells with no name and no touch handling.
                if (i >= favoriteList.size()) favoriteList.add(null);
            }

            return favoriteList;
        }
        return listFavorites;
    }

    private class FrequentContactsLoader extends AsyncTask<Void, Void, List<ContactInfo>> {
        @Override
        protected List<ContactInfo> doInBackground(Void... voids) {
            return getFavoriteContacts();
        }

        @Override
        protected void onPostExecute(List<ContactInfo> contactInfo) {
            // The first load builds the adapter and fills the layout; a size of zero or less
            // becomes the rows needed, rounded up, e.g. 7 contacts in 4 columns gives (7 + 3) / 4
            // = 2 rows.
            if (mAdapter == null) {
                mAdapter = new FavoriteContactsAdapter(contactInfo);
                mAdapter.create();
                if (mSize <= 0) {
                    mSize = (mAdapter.getValidCount() + mColumnCount - 1) / mColumnCount;
                    mIsResized = false;
                } else {
                    // A positive size from the caller counts as already chosen.
                    mIsResized = true;
                }
            } else {
                // Later loads rebuild the views, and recompute rows only while the user has not
                // resized.
                mAdapter.update(contactInfo);
                if (!mIsResized) {
                    mSize = (mAdapter.getValidCount() + mColumnCount - 1) / mColumnCount;
                }
            }
            notifyItemAdapterChanged();
        }
    }

    private static class ContactInfo implements Comparable<ContactInfo> {
        private String id;
        private String name;
        private Uri icon;
        private int timesContacted;
        private long lastTimeContacted;
        private Intent intent;
        public ContactInfo(String _id, String _name, Uri uri, int _timeContacted,
                           long _lastTimeContacted, Intent _intent) {
            id = _id;
            name = _name;
            icon = uri;
            timesContacted = _timeContacted;
            lastTimeContacted = _lastTimeContacted;
            intent = _intent;
        }

        @Override
        public int compareTo(ContactInfo o) {
            // Orders by lastTimeContacted descending: for times 100 and 200, the 100 entry
            // compares as 1 and sorts after. signum keeps the sign of the long difference, which a
            // plain int cast could flip.
            return (int) Math.signum(o.lastTimeContacted - lastTimeContacted);
        }
    }

    /**
     * Attached as the tag of each item view; views are inflated fresh on every build, not
     * recycled.
     */
    private static class ViewHolder {
        private CircleImageView icon;
        private TextView name;
    }

    private class FavoriteContactsAdapter {
        private ColorGenerator mGenerator;
        private TextDrawable.IShapeBuilder mBuilder;
        private List<ContactInfo> mListFavorites;

        public FavoriteContactsAdapter(List<ContactInfo> list) {
            mListFavorites = list;
            mGenerator = ColorGenerator.MATERIAL;
            mBuilder = TextDrawable.builder().beginConfig().toUpperCase().endConfig();
        }

        /**
         * Copies the new entries into the existing list and rebuilds all views; a null list leaves
         * everything unchanged.
         */
        public void update(List<ContactInfo> list) {
            if (list != null) {
                mListFavorites.clear();
                mListFavorites.addAll(list);
                notifyDataSetChanged();
            }
        }

        private void notifyDataSetChanged() {
            mFlowLayout.removeAllViews();
            create();
        }

        public void create() {
            // One view per entry, placeholders included, so the layout always gets the full list
            // length.
            for (int i = 0; i < mListFavorites.size(); i++) {
                ContactInfo entry = mListFavorites.get(i);
                mFlowLayout.addView(getViewForItem(entry, i));
            }
        }

        public void clear() {
            // Empties the entries without touching views already in the layout.
            mListFavorites.clear();
        }

        public int getValidCount() {
            int count = 0;
            for (ContactInfo i : mListFavorites) {
                if (i != null) {
                    count++;
                }
            }
            return count;
        }

        public View getViewForItem(ContactInfo entry, int position) {
            View convertView = mInflater.inflate(R.layout.favorite_contacts_grid_item, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (CircleImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
            if (entry != null) {
                holder.icon.getLayoutParams().height = mIconSize;
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.icon.setShapeChangeEnabled(true);
                String[] fullname;
                if (entry.name != null) {
                    // Only the first whitespace-separated word is shown, e.g. "Ann Lee" shows
                    // "Ann".
                    fullname = entry.name.split("\\s");
                } else {
                    fullname = new String[]{mContext.getString(R.string.unknown_contact)};
                }
                // A name made only of whitespace splits to no words; the fallback then feeds the
                // letter below, but no text is set.
                if (fullname.length == 0) {
                    fullname = new String[]{mContext.getString(R.string.unknown_contact)};
                } else {
                    holder.name.setText(fullname[0]);
                }
                if (entry.icon != null) {
                    holder.icon.setImageURI(entry.icon);
                } else {
                    // Letter tile text: the first character when the word is longer than one, the
                    // whole word when it is one character, and empty when the name began with
                    // whitespace.
                    String letter = fullname[0].length() > 1 ?
                            String.valueOf(fullname[0].charAt(0)) :
                            fullname[0].length() > 0 ? fullname[0] : "";
                    // The color is chosen from the contact id, so a contact keeps the same tile
                    // color across reloads.
                    int color = mGenerator.getColor(entry.id);
                    Drawable drawable = mBuilder.buildRound(letter, color);
                    // Render the round letter drawable into a square bitmap of the icon size.
                    Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, mIconSize, mIconSize);
                    drawable.draw(canvas);
                    holder.icon.setImageBitmap(bitmap);
                    holder.icon.setColorFilter(null);
                }
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Consuming DOWN is what lets this listener receive the matching UP or
                            // CANCEL.
                            case MotionEvent.ACTION_DOWN:
                                holder.icon.setColorFilter(mHighlightFilter);
                                return true;
                            case MotionEvent.ACTION_UP:
                                if (entry.intent != null) {
                                    try {
                                        // The launch goes through the application context, which
                                        // needs NEW_TASK to start an activity.
                                        entry.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.getApplicationContext().startActivity(entry.intent);
                                    } catch (ActivityNotFoundException anfe) {
                                        // With no activity to handle the intent, the tap only
                                        // logs, and the highlight still clears.
                                        anfe.printStackTrace();
                                    }
                                }
                                // fall through
                            case MotionEvent.ACTION_CANCEL:
                                // Reached after UP by fall-through, or on CANCEL when the gesture
                                // is taken away from the item.
                                holder.icon.setColorFilter(null);
                                return true;
                            default:
                                return true;
                        }
                    }
                });

            } else {
                // Placeholder cell: hide the name and leave it untouchable.
                holder.name.setVisibility(View.GONE);
                convertView.setOnTouchListener(null);
            }
            return convertView;
        }
    }

    private class ContactsContentObserver extends ContentObserver {
        public ContactsContentObserver() {
            // Change callbacks arrive on the looper of the thread that creates the observer.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Debounce: every change drops all pending work on mHandler and schedules one reload
            // 200 ms later, so a burst of changes causes a single query.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    (new FrequentContactsLoader()).execute();
                }
            }, 200);
        }
    }
}
