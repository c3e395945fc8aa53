/*
 * Feeds a grid of searched contacts, each cell showing the first word of the name and a round
 * image. The image comes from ContactImageCache when present. Otherwise an AsyncTask loads the
 * photo from its URI or draws a colored initial, caches it by contact id, and applies it only if
 * the recycled cell still shows that contact. Entries with an empty id show no image.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.quickpage.view.CircleImageView;
import net.ixlalor.h2launcher.quickpage.view.util.ColorGenerator;
import net.ixlalor.h2launcher.quickpage.view.util.TextDrawable;
import net.ixlalor.h2launcher.util.Logger;

public class ContactSearchHistoryAdapter extends BaseAdapter {
	static final String TAG = "ContactSearchResultAdapter";
	
	private final List<ContactData> mHistoryList;
	private final LayoutInflater mInflater;
	private ColorGenerator mGenerator;
	private TextDrawable.IShapeBuilder mBuilder;
	private Context mContext;
	private int mIconSize;
	
	public ContactSearchHistoryAdapter(Context context, List<ContactData> historyList) {
		mContext = context;
		mHistoryList = historyList;
		mInflater = LayoutInflater.from(context);
		mGenerator = ColorGenerator.MATERIAL;
		mBuilder = TextDrawable.builder().beginConfig()
								.toUpperCase()
								.endConfig();
		// One pixel size serves both as the image view's height and as the width and height of
		// drawn placeholders.
		mIconSize = mContext.getResources().getDimensionPixelSize(R.dimen.favorite_contacts_image_size);
	}

	@Override
	public int getCount() {
		return mHistoryList != null ? mHistoryList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mHistoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int index, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if(view == null) {
			view = mInflater.inflate(R.layout.contact_search_gridview_item, null);
			viewHolder = new ViewHolder();
			viewHolder.displayName = (TextView)view.findViewById(R.id.grid_item_text);
			viewHolder.image = (CircleImageView)view.findViewById(R.id.grid_item_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}
		
		ContactData contactData = (ContactData)getItem(index);
		// A null entry leaves a recycled cell showing whatever it last displayed.
		if(contactData == null) {
			return view;
		}
		viewHolder.image.getLayoutParams().height = mIconSize;
		viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		viewHolder.image.setShapeChangeEnabled(true);
		final String contactId = contactData.getId();
		// Records which contact this cell now shows, so onPostExecute can drop a late result meant
		// for an earlier contact in a recycled cell.
		viewHolder.contactId = contactId;
		final Uri contactPhotoUri = contactData.getIcon();
		String displayName = contactData.getDisplayName();
		
		String[] splitName = null;
		if (displayName != null) {
			// Splits on single whitespace characters: "Ann Lee" gives ["Ann", "Lee"], so the label
			// is "Ann" and the initial is "A". A name of only spaces, such as " ", gives an empty
			// array and falls back to the unknown-contact string.
			splitName = displayName.split("\\s");
			if(splitName.length == 0) {
				splitName = new String[] { mContext.getString(R.string.unknown_contact) };
			} else {
				viewHolder.displayName.setText(splitName[0]);
			}
		} else {
			splitName = new String[] { mContext.getString(R.string.unknown_contact) };
		}
		viewHolder.displayName.setText(splitName[0]);
		final String shortName = getShortName(splitName);
		
		// An empty id, as in EmptyContactData, skips loading and hides the image.
		if(!TextUtils.isEmpty(contactId)) {
			final Bitmap cachedBitmap = getContactImageFromCache(contactId);
			if(cachedBitmap != null) {
				setContactImage(viewHolder, cachedBitmap, contactPhotoUri);
			} else {
				new AsyncTask<ViewHolder, Void, Bitmap>() {
					private ViewHolder v;
					@Override
					protected Bitmap doInBackground(ViewHolder... params) {
						v = params[0];
						Bitmap bitmap = null;
						// A failed load leaves bitmap null, so cacheImage stores nothing and
						// onPostExecute hides the image. The next bind of this contact tries the
						// load again.
						if(contactPhotoUri != null) {
							try {
								bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), contactPhotoUri);
							} catch (Exception e) {
								Logger.w(TAG, "Get contact image from uri failed !");
							}
						} else {
							// No photo: draw a round placeholder with the name's initial
							final int color = mGenerator.getColor(contactId);
							Drawable drawable = mBuilder.buildRound(shortName, color);
							// RGB_565 stores no alpha, so pixels the round drawable leaves
							// untouched stay opaque.
							bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(bitmap);
							drawable.setBounds(0, 0, mIconSize, mIconSize);
							drawable.draw(canvas);
						}
						ContactImageCache.cacheImage(contactId, bitmap);
						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap bitmap) {
						// Compares against the holder's current contact, because the cell may have
						// been rebound while the task ran.
						if (contactId.equals(v.contactId)) {
							setContactImage(v, bitmap, contactPhotoUri);
						}
					}

				}.execute(viewHolder);
			}
		} else {
			setContactImage(viewHolder, null, null);
		}
		return view;
	}

	/**
	 * Returns the first character of the first word, or the word itself when it is one character
	 * or empty: "Ann" gives "A", "J" gives "J", and "" gives "".
	 */
	private String getShortName(String[] splitName) {
		return splitName[0].length() > 1 ? String.valueOf(splitName[0].charAt(0)) : (splitName[0].length() > 0 ? splitName[0] : "");
	}
	
	private void setContactImage(ViewHolder v, Bitmap bitmap, Uri uri) {
		if (bitmap == null) {
			v.image.setVisibility(View.INVISIBLE);
		} else {
			v.image.setVisibility(View.VISIBLE);
			v.image.setImageBitmap(bitmap);
			// Clears any color filter left on a recycled view before showing the bitmap.
			v.image.setColorFilter(null);
		}
	}
	
	private Bitmap getContactImageFromCache(String cacheKey) {
		return ContactImageCache.getImage(cacheKey);
	}
	
	static class ViewHolder {
		private TextView displayName;
		private CircleImageView image;
		private String contactId;
	}
}
