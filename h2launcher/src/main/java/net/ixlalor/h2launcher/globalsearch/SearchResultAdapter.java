/*
 * Feeds a RecyclerView with one flat list built from two result lists: a header and the apps, a
 * header and the contacts, and then one final "search online" row. Every position-to-row mapping
 * (view type, binding, click lookup) is worked out on the fly from the sizes of the two lists, so
 * those sizes and the list contents have to stay in step with what the RecyclerView was last told.
 * Binding reads show-all flags, the T9 mode and the input container from the owning
 * GlobalSearchView and writes back to it. Clicks launch the chosen item, record it in Stats and
 * close the search view. Contact images are taken from ContactImageCache or built on an AsyncTask
 * and then cached.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.ArrayList;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Stats;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.quickpage.view.CircleImageView;
import net.ixlalor.h2launcher.quickpage.view.util.ColorGenerator;
import net.ixlalor.h2launcher.quickpage.view.util.TextDrawable;
import net.ixlalor.h2launcher.util.Logger;

public class SearchResultAdapter extends RecyclerView.Adapter{
    private static final String TAG = "SearchResultAdapter";

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_APP = 1;
    private static final int ITEM_VIEW_TYPE_CONTACT = 2;
    private static final int ITEM_VIEW_TYPE_SEARCH_ONLINE = 3;

    /**
     * Grid width used by the background and "show more" rules: rows hold five cells, so corner
     * cells are picked by index modulo 5.
     */
    private static final int RECYCLER_VIEW_NUM_COLUMNS = 5;

    /**
     * The query text is URL-encoded and appended directly after "word=" when the online search
     * button is clicked.
     */
    private static final String SEARCH_BAIDU_WEBSITE = "http://m.baidu.com/s?from=YOUR_PARTNER_ID&word=";

    private Context mContext;
    private Launcher mLauncher;
    private GlobalSearchView mGlobalSearchView;
    private Stats mStats;

    /**
     * Both lists are held by reference and not copied; their sizes fix every row position, for
     * example 3 apps and 2 contacts give header 0, apps 1-3, header 4, contacts 5-6 and the online
     * row 7.
     */
    private ArrayList<AppData> mAppResultList ;
    private ArrayList<ContactData> mContactResultList ;

    /**
     * Fallback bitmap shown for an app result that has a component name but no icon of its own.
     */
    private Bitmap mUnknownAppIcon;

    /**
     * Together with mBuilder and mIconSize, used to draw a round initial for a contact that has no
     * photo URI.
     */
    private ColorGenerator mGenerator;
    private TextDrawable.IShapeBuilder mBuilder ;
    private int mIconSize;

    /**
     * The context must be the Launcher activity itself, because it is cast straight to Launcher
     * and its Stats are fetched here.
     */
    SearchResultAdapter(Context context, ArrayList<AppData> appResultList,
                        ArrayList<ContactData> contactResultList,GlobalSearchView globalSearchView) {
        mContext=context;
        mLauncher=(Launcher) mContext;
        mGlobalSearchView=globalSearchView;
        mStats = mLauncher.getStats();

        mAppResultList = appResultList;
        mContactResultList = contactResultList;

        mUnknownAppIcon =BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_unknow_app_icon);

        mGenerator=ColorGenerator.MATERIAL;
        // The builder is configured once to upper-case its text, so every generated contact
        // initial is drawn in capitals.
        mBuilder=TextDrawable.builder().beginConfig().toUpperCase().endConfig();
        mIconSize=context.getResources().getDimensionPixelSize(R.dimen.favorite_contacts_image_size);
    }

    /**
     * Swaps both lists but sends no change notification, so refreshing the RecyclerView is left to
     * the caller; until that happens, positions are worked out from the new sizes.
     */
    void setResultList(ArrayList<AppData> appResultList, ArrayList<ContactData> contactResultList){
        mAppResultList=appResultList;
        mContactResultList=contactResultList;
    }

    boolean isHeader(int position){
        // Headers sit at 0 (apps) and right after the last app (contacts); with 3 apps the contact
        // header is at 4, and with no apps it is at 1.
        if(position==0||position==mAppResultList.size()+1){
            return true;
        }
        return false;
    }

    boolean isSearchOnline(int position){
        return position==getSearchOnlinePosition()?true:false;
    }

    private int getSearchOnlinePosition(){
        // The last row comes after both headers and both lists, which is also getItemCount() minus
        // one.
        return mAppResultList.size()+mContactResultList.size()+2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // getItemViewType only ever returns the four known types, so the null/warning branch is
        // reached only for a type it never produces.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType==ITEM_VIEW_TYPE_HEADER){
            viewHolder = new HeaderViewHolder(View.inflate(mContext,R.layout.search_result_header,null));
        }else if(viewType==ITEM_VIEW_TYPE_APP){
            viewHolder = new AppViewHolder(View.inflate(mContext,R.layout.app_search_recyclerview_item,null));
        }else if(viewType==ITEM_VIEW_TYPE_CONTACT) {
            viewHolder = new ContactViewHolder(View.inflate(mContext,R.layout.contact_search_recyclerview_item,null));
        }else if(viewType==ITEM_VIEW_TYPE_SEARCH_ONLINE){
            viewHolder=new SearchOnlineViewHolder(View.inflate(mContext,R.layout.search_online,null));
        }else{
            Logger.w(TAG,"No such view type!");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Apps cover positions 1 to the app count, contacts cover the range strictly between the
        // contact header and the online row, and anything after that is the online row; the order
        // of these checks matters, because headers have to be ruled out before the range tests.
        if(isHeader(position)){
            updateHeaderViewHolder(viewHolder, position);
        }
        else if(position<mAppResultList.size()+1){
            updateAppViewHolder(viewHolder,position);
        }
        else if (position>mAppResultList.size()+1&&position<getSearchOnlinePosition()){
            updateContactViewHolder(viewHolder,position);
        }else{
            updateSearchViewHolder(viewHolder,position);
        }
    }

    @Override
    public int getItemCount() {
        // Three fixed rows (two headers plus the online row) are always present, so even two empty
        // lists give a count of 3.
        return mAppResultList.size()+mContactResultList.size()+3;
    }

    @Override
    public int getItemViewType(int position){
        // Same ranges as onBindViewHolder, so each holder is bound to a row of its own type.
        return isHeader(position)? ITEM_VIEW_TYPE_HEADER : position<mAppResultList.size()+1 ? ITEM_VIEW_TYPE_APP
                :position > mAppResultList.size()+1 && position<getSearchOnlinePosition() ? ITEM_VIEW_TYPE_CONTACT : ITEM_VIEW_TYPE_SEARCH_ONLINE;
    }

    //show header
    private void updateHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position){
        // Position 0 is the app header; any other header position is the contact header.
        if(position==0) {
            // With no apps the header collapses entirely by hiding both the arrow and the title.
            if (mAppResultList.size() == 0) {
                ((HeaderViewHolder) viewHolder).getImageView().setVisibility(View.GONE);
                ((HeaderViewHolder) viewHolder).getTextView().setVisibility(View.GONE);
            }else {
                // The arrow is shown only when the search view's own app list holds more than one
                // row of five; a rotation of 180 marks the expanded state, which matches the
                // rotate animation run in HeaderViewHolder.onClick.
                if (mGlobalSearchView.getAppResultList().size() > RECYCLER_VIEW_NUM_COLUMNS) {
                    ((HeaderViewHolder) viewHolder).getImageView().setVisibility(View.VISIBLE);
                    if (mGlobalSearchView.getShowAllAppSearchResult()) {
                        ((HeaderViewHolder) viewHolder).getImageView().setRotation(180f);
                    } else{
                        ((HeaderViewHolder) viewHolder).getImageView().setRotation(0f);
                    }
                } else {
                    ((HeaderViewHolder) viewHolder).getImageView().setVisibility(View.GONE);
                }

                ((HeaderViewHolder) viewHolder).getTextView().setVisibility(View.VISIBLE);
                ((HeaderViewHolder) viewHolder).getTextView().setText(mContext.getString(R.string.search_result_apps));
                ((HeaderViewHolder) viewHolder).getTextView().setBackgroundResource(R.drawable.global_search_title_card);
            }

            }else{
                // Mirrors the app header logic, but uses the contact list and the contact show-all
                // flag.
                if(mContactResultList.size()==0){
                    ((HeaderViewHolder)viewHolder).getImageView().setVisibility(View.GONE);
                    ((HeaderViewHolder)viewHolder).getTextView().setVisibility(View.GONE);
                }else{
                    if(mGlobalSearchView.getContactResultList().size()>RECYCLER_VIEW_NUM_COLUMNS){
                        ((HeaderViewHolder)viewHolder).getImageView().setVisibility(View.VISIBLE);
                        if(mGlobalSearchView.getShowAllContactSearchResult()){
                            ((HeaderViewHolder)viewHolder).getImageView().setRotation(180f);
                        }else{
                            ((HeaderViewHolder)viewHolder).getImageView().setRotation(0f);
                        }
                    }else{
                        ((HeaderViewHolder)viewHolder).getImageView().setVisibility(View.GONE);
                    }

                    ((HeaderViewHolder)viewHolder).getTextView().setVisibility(View.VISIBLE);
                    ((HeaderViewHolder)viewHolder).getTextView().setText(mContext.getString(R.string.search_result_contacts));
                    ((HeaderViewHolder)viewHolder).getTextView().setBackgroundResource(R.drawable.global_search_title_card);
                }
            }
        //change the background based on search results of App and Contact
        if(mAppResultList.size()==0&&mContactResultList.size()==0) {
            // Runs on each header bind, so the input container's card style keeps up with whether
            // any results exist.
            mGlobalSearchView.getSearchInputContainer().setBackgroundResource(R.drawable.global_search_input_card);
        }else{
            mGlobalSearchView.getSearchInputContainer().setBackgroundResource(R.drawable.global_search_title_card);
        }
    }

    private void updateSearchViewHolder(RecyclerView.ViewHolder viewHolder,int position){
        // In T9 mode the online button and its divider are hidden, but the row itself still takes
        // a position.
        if(mGlobalSearchView.isT9Search()){
            ((SearchOnlineViewHolder)viewHolder).getButtonView().setVisibility(View.GONE);
            ((SearchOnlineViewHolder)viewHolder).getDividerView().setVisibility(View.GONE);
        }else{
            ((SearchOnlineViewHolder)viewHolder).getButtonView().setVisibility(View.VISIBLE);
            ((SearchOnlineViewHolder)viewHolder).getDividerView().setVisibility(View.VISIBLE);
        }
    }

    private void updateAppViewHolder(RecyclerView.ViewHolder viewHolder, int position){
        // Shifts past the app header, so adapter position 1 maps to list index 0.
        int appPosition=position-1;
        AppData searchResult = mAppResultList.get(appPosition);
        ComponentName componentName=searchResult.getComponentName();
        //Update the background
        if(mContactResultList.size()==0) {
            // Rounded bottom corners are applied only when no contacts follow and the last row is
            // full: with 10 apps, index 5 (first cell of the last row) gets the left corner and
            // index 9 gets the right corner; with 7 apps neither rule matches.
            if (appPosition % RECYCLER_VIEW_NUM_COLUMNS == 0 && appPosition + RECYCLER_VIEW_NUM_COLUMNS == mAppResultList.size()) {
                ((AppViewHolder) viewHolder).getLayoutView().setBackgroundResource(R.drawable.global_search_bottom_left_corner);
            } else if (appPosition % RECYCLER_VIEW_NUM_COLUMNS == RECYCLER_VIEW_NUM_COLUMNS - 1 && appPosition + 1 == mAppResultList.size()) {
                ((AppViewHolder) viewHolder).getLayoutView().setBackgroundResource(R.drawable.global_search_bottom_right_corner);
            } else{
                ((AppViewHolder)viewHolder).getLayoutView().setBackgroundResource(R.color.search_result_container_background);
            }
        }else{
            ((AppViewHolder)viewHolder).getLayoutView().setBackgroundResource(R.color.search_result_container_background);
        }

        // A null component name hides the icon but leaves its space, so the title stays aligned
        // with the rest of the grid.
        if (componentName == null) {
            ((AppViewHolder)viewHolder).getImageView().setVisibility(View.INVISIBLE);
        }else {
            ((AppViewHolder)viewHolder).getImageView().setVisibility(View.VISIBLE);
            Bitmap appIcon=searchResult.getIcon();
            if(appIcon==null){
                appIcon=mUnknownAppIcon;
            }
            ((AppViewHolder)viewHolder).getImageView().setImageBitmap(appIcon);
        }
        ((AppViewHolder)viewHolder).getTextView().setText(searchResult.getTitle());
    }

    private void updateContactViewHolder(RecyclerView.ViewHolder viewHolder, int position){
        // Skips the app header, the apps and the contact header: with 3 apps, position 5 maps to
        // contact index 0.
        int contactPosition=position-mAppResultList.size()-2;
        // Corner backgrounds follow the same full-last-row rule used for apps, but apply whether
        // or not any apps are present.
        ContactData searchResult = mContactResultList.get(contactPosition);

        //updata background
        if (contactPosition % RECYCLER_VIEW_NUM_COLUMNS == 0 && contactPosition + RECYCLER_VIEW_NUM_COLUMNS == mContactResultList.size()) {
            ((ContactViewHolder) viewHolder).getLayoutView().setBackgroundResource(R.drawable.global_search_bottom_left_corner);
        } else if (contactPosition % RECYCLER_VIEW_NUM_COLUMNS == RECYCLER_VIEW_NUM_COLUMNS - 1 && contactPosition + 1 == mContactResultList.size()) {
            ((ContactViewHolder) viewHolder).getLayoutView().setBackgroundResource(R.drawable.global_search_bottom_right_corner);
        } else{
            ((ContactViewHolder)viewHolder).getLayoutView().setBackgroundResource(R.color.search_result_container_background);
        }

        // A null entry keeps its background but leaves the image and text exactly as the recycled
        // holder had them.
        if (searchResult==null){
            return;
        }else{
            ((ContactViewHolder)viewHolder).getCircleImageView().getLayoutParams().height=mIconSize;
            ((ContactViewHolder)viewHolder).getCircleImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((ContactViewHolder)viewHolder).getCircleImageView().setShapeChangeEnabled(true);
        }

        final String id=searchResult.getId();
        // The contact id is stored as the row's tag so that a late async image load can tell
        // whether this holder has since been rebound to another contact.
        viewHolder.itemView.setTag(id);
        final Uri imageUri=searchResult.getIcon();
        String[] split;
        String displayName=searchResult.getDisplayName();
        if(displayName!=null){
            // Only the first whitespace-separated word is shown; a name made only of whitespace
            // splits to an empty array and falls back to the unknown-contact label.
            split=displayName.split("\\s");
            if(split.length==0){
                split=new String[]{ mContext.getString(R.string.unknown_contact) };
            }else{
                ((ContactViewHolder)viewHolder).getTextView().setText(split[0]);
            }
        }else {
            split=new String[]{ mContext.getString(R.string.unknown_contact) };
        }
        // The initial comes from the same first word shown as the label, e.g. "Anna Lee" gives
        // "A".
        final String shortName=getShortName(split);
        ((ContactViewHolder)viewHolder).getTextView().setText(split[0]);

        //image acquired only when contact id exists
        if(id!=null&&!id.isEmpty()){
            // The cache is checked first; only on a miss is the image loaded or drawn in the
            // background.
            Bitmap bitmap=getContactImageFromCache(id);
            if(bitmap==null){
                // The holder is handed in through execute and kept in v so that onPostExecute can
                // update the holder the work was started for.
                new AsyncTask<ContactViewHolder,Void,Bitmap>(){
                    private ContactViewHolder v;
                    @Override
                    protected Bitmap doInBackground(ContactViewHolder... params) {
                        v = params[0];
                        Bitmap bitmap = null;
                        // A photo URI is decoded through the content resolver; if that fails the
                        // bitmap stays null and the contact image ends up hidden.
                        if(imageUri!=null){
                            try{
                                //get capable image from uri
                                bitmap=MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),imageUri);
                            }catch (Exception e){
                                Logger.w(TAG,"Get contact image from uri failed !");
                            }
                        }else{
                            // The colour is chosen from the contact id, so the same contact gets
                            // the same colour every time its initial is drawn.
                            int color=mGenerator.getColor(id);
                            Drawable drawable=mBuilder.buildRound(shortName,color);
                            // Draws the round initial onto a square bitmap of mIconSize by
                            // mIconSize pixels, sized to the height given to the image view during
                            // binding.
                            bitmap=Bitmap.createBitmap(mIconSize,mIconSize, Bitmap.Config.RGB_565);
                            Canvas canvas=new Canvas(bitmap);
                            drawable.setBounds(0,0,mIconSize,mIconSize);
                            drawable.draw(canvas);
                        }
                        // Whatever was produced is cached under the id, so the next bind of this
                        // contact skips the background work.
                        ContactImageCache.cacheImage(id,bitmap);
                        return bitmap;
                    }
                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // If the holder has been recycled for another contact while loading, its
                        // tag no longer matches and the stale image is dropped.
                        if(!id.equals(v.itemView.getTag())){
                            return;
                        }
                        setContactImage(v, bitmap, imageUri);
                    }
                }.execute((ContactViewHolder)viewHolder);
            }else{
                setContactImage(((ContactViewHolder)viewHolder),bitmap,imageUri);
            }
        }else{
            // A contact without an id gets no image at all, and the image view is hidden.
            setContactImage(((ContactViewHolder)viewHolder),null,null);
        }
    }

    private String getShortName(String[] split){
        // A first word longer than one character gives its first character, a one-character word
        // is used as-is, and an empty word gives an empty string.
        return (split[0].length()>1)?String.valueOf(split[0].charAt(0)):((split[0].length()>0)?split[0]:"");
    }

    private void setContactImage(ContactViewHolder v,Bitmap bitmap,Uri uri){
        // A null bitmap hides the image view but keeps its space in the layout.
        if(bitmap==null){
            v.getCircleImageView().setVisibility(View.INVISIBLE);
        }else {
            v.getCircleImageView().setVisibility(View.VISIBLE);
            v.getCircleImageView().setImageBitmap(bitmap);
            // Clears any colour filter left on a recycled view, so the bitmap is drawn with its
            // own colours.
            v.getCircleImageView().setColorFilter(null);
        }
    }

    private Bitmap getContactImageFromCache(String id){
        return ContactImageCache.getImage(id);
    }

    // header holder
    private class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private GlobalSearchAnimationHelper mAnimationHelper;
        private TextView textView;
        private ImageView imageView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            // The header asks the search view for its animation helper when it is built, so clicks
            // can check and start rotations through it.
            mAnimationHelper=mGlobalSearchView.getAnimationHelper();
            textView=(TextView)itemView.findViewById(R.id.result_title);
            imageView=(ImageView)itemView.findViewById(R.id.show_more);
            // Only the arrow is clickable; the title text has no listener.
            imageView.setOnClickListener(this);
        }

        TextView getTextView(){
            return textView;
        }

        ImageView getImageView(){
            return imageView;
        }

        @Override
        public void onClick(View v) {
            // Clicks that arrive while an animation is running are ignored, so a flag change and
            // its rotation can't overlap.
            if(!mAnimationHelper.isAnimating()) {
                int position = getAdapterPosition();
                if(position==RecyclerView.NO_POSITION){
                    return;
                }
                // Toggles the show-all flag on the search view for the section this header belongs
                // to, and rotates the arrow between 0 and 180 to match what the bind logic sets.
                if (position == 0) {
                    if (mGlobalSearchView.getShowAllAppSearchResult()) {
                        mGlobalSearchView.setShowAllAppSearchResult(false);
                        mAnimationHelper.runRotateAnimation(v, 180f, 0f);
                    } else {
                        mGlobalSearchView.setShowAllAppSearchResult(true);
                        mAnimationHelper.runRotateAnimation(v, 0f, 180f);
                    }
                } else {
                    if (mGlobalSearchView.getShowAllContactSearchResult()) {
                        mGlobalSearchView.setShowAllContactSearchResult(false);
                        mAnimationHelper.runRotateAnimation(v, 180f, 0f);
                    } else {
                        mGlobalSearchView.setShowAllContactSearchResult(true);
                        mAnimationHelper.runRotateAnimation(v, 0f, 180f);
                    }
                }
            }
        }
    }

    // app view holder
    private class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView imageView;
        private TextView textView;
        private RelativeLayout relativeLayout;

        AppViewHolder(View itemView) {
            super(itemView);
            imageView=(ImageView)itemView.findViewById(R.id.grid_item_image);
            textView=(TextView)itemView.findViewById(R.id.grid_item_text);
            relativeLayout=(RelativeLayout)itemView.findViewById(R.id.grid_item_layout);
            // The whole cell takes the click, not only the icon.
            itemView.setOnClickListener(this);
        }

        ImageView getImageView(){
            return imageView;
        }

        TextView getTextView(){
            return textView;
        }

        RelativeLayout getLayoutView(){
            return relativeLayout;
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if(position==RecyclerView.NO_POSITION){
                return;
            }
            if(mAppResultList!=null) {
                // Uses the same minus-one offset as updateAppViewHolder to find the clicked app.
                ComponentName name = mAppResultList.get(position - 1).getComponentName();
                // An entry with no usable component name launches nothing and just closes the
                // search view with its animation.
                if (name == null || TextUtils.isEmpty(name.flattenToShortString())) {
                    mGlobalSearchView.cancelAnimation();
                    mGlobalSearchView.exitAnimation();
                    return;
                }
                Intent intent = mAppResultList.get(position - 1).getIntent();
                UserHandleCompat user=null;
                if (intent != null) {
                    // NEW_TASK is added to the result's own intent object before it is launched.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mLauncher.startActivitySafely(v, intent, null);
                    // A "profile" extra is read as a user serial number and resolved through
                    // UserManagerCompat; otherwise the user comes from the intent, and with no
                    // intent the current user is recorded.
                    if(intent.hasExtra("profile")){
                        long serialNumber=intent.getLongExtra("profile",-1);
                        UserManagerCompat mUserManager =UserManagerCompat.getInstance(mContext);
                        user=mUserManager.getUserForSerialNumber(serialNumber);
                    }else{
                        user=UserHandleCompat.fromIntent(intent);
                    }
                }else{
                    user=UserHandleCompat.myUserHandle();
                }

                // Both the app history and the launch are recorded, even when the intent was null
                // and nothing was started.
                mStats.recordAppHistory(name,System.currentTimeMillis());
                mStats.recordLaunch(v,intent,null,-1,0,user);
                //launched, so just exit quickly
                mGlobalSearchView.setShouldDismiss(true);
                mGlobalSearchView.cancelAnimation();
                mGlobalSearchView.exitWithoutAnimation();
            }
        }
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private CircleImageView circleImageView;
        private TextView textView;
        private RelativeLayout relativeLayout;

        ContactViewHolder(View itemView) {
            super(itemView);
            circleImageView=(CircleImageView) itemView.findViewById(R.id.grid_item_image);
            textView=(TextView)itemView.findViewById(R.id.grid_item_text);
            relativeLayout=(RelativeLayout)itemView.findViewById(R.id.grid_item_layout);
            itemView.setOnClickListener(this);
        }

        CircleImageView getCircleImageView(){
            return circleImageView;
        }

        TextView getTextView(){
            return textView;
        }

        RelativeLayout getLayoutView(){
            return relativeLayout;
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if(position==RecyclerView.NO_POSITION){
                return;
            }
            if(mContactResultList!=null){
                // Uses the same offset as updateContactViewHolder: position minus app count minus
                // two.
                String contactId=mContactResultList.get(position-mAppResultList.size()-2).getId();
                String name=mContactResultList.get(position-mAppResultList.size()-2).getDisplayName();
                Uri iconUri=mContactResultList.get(position-mAppResultList.size()-2).getIcon();
                Intent intent = mContactResultList.get(position-mAppResultList.size()-2).getIntent();
                // A contact without a display name launches nothing and just closes the search
                // view with its animation.
                if(name==null||name.isEmpty()){
                    mGlobalSearchView.cancelAnimation();
                    mGlobalSearchView.exitAnimation();
                    return;
                }
                // A missing intent skips the launch, but the contact history is still recorded and
                // the view still closes.
                if (intent != null){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mLauncher.startActivitySafely(v, intent, null);
                }
                //Record the history of contacts
                mStats.recordContactHistory(contactId,name,iconUri,System.currentTimeMillis());

                //launched, so just exit quickly
                mGlobalSearchView.setShouldDismiss(true);
                mGlobalSearchView.cancelAnimation();
                mGlobalSearchView.exitWithoutAnimation();
            }
        }
    }

    private class SearchOnlineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private Button buttonView;
        private View dividerView;

        SearchOnlineViewHolder(View itemView) {
            super(itemView);
            buttonView=(Button) itemView.findViewById(R.id.search_online_button);
            dividerView=itemView.findViewById(R.id.search_online_divider);
            // Only the button is clickable, so in T9 mode the hidden button leaves this row inert.
            buttonView.setOnClickListener(this);
        }

        Button getButtonView(){
            return buttonView;
        }

        View getDividerView(){
            return dividerView;
        }

        @Override
        public void onClick(View v) {
            // Reads the current text of the search input at click time, not the text from when the
            // row was bound.
            String keyWord=mGlobalSearchView.getSearchInputTextField().getText().toString();
            // Uri.encode escapes spaces and reserved characters, so the query fits safely into the
            // address.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SEARCH_BAIDU_WEBSITE+Uri.encode(keyWord)));
            // A missing browser or a permission refusal is logged and the click is otherwise
            // ignored, leaving the search view open.
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e(TAG, "Activity not found !");
            } catch (SecurityException e) {
                Logger.e(TAG, "Launcher does not have the permission to launch " + intent +
                        ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                        "or use the exported attribute for this activity.", e);
            }
        }
    }
}
