/*
 * Supplies the rows of an achievements list. Each row is inflated from a layout looked up by name
 * at runtime. Its subviews are found and styled once, cached in a holder stored as the view's tag,
 * and refilled on every getView call. Rows branch on completion: an achievement at exactly 100
 * gets a 64dp frame and an earned icon, bundled or fetched remotely through the shared
 * ImageFetcher. Any other value gets a 60dp ring and a whole-number percent label. The backing
 * list is the caller's own list, so callers that change it must call notifyDataSetChanged.
 */
package com.calrolin.bdarenaconnector.modules.achievements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.ui.BDRingImageView;
import com.calrolin.bdarenaconnector.ui.BDRoundedImageView;
import com.calrolin.bdarenaconnector.ui.images.ImageFetcher;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.List;

public class BDAchievementsAdapter extends ArrayAdapter<BDArenaAchievementData> {
	// Holder pattern
	private class ViewHolder {
		public TextView nameTextView;
		public TextView pointTextView;
		public TextView descriptionTextView;
		public TextView achievementPercTV;
		public BDRoundedImageView photoImageView;
		/**
		 * Ring that draws the completion percentage; it is hidden for completed achievements.
		 */
		public BDRingImageView ringachievementIV;
		/**
		 * Looked up under the id borderachievementIV; it shows the ring icon only for unfinished
		 * achievements.
		 */
		public ImageView backgroundImageView;
		public ImageView topAchievementImageView;
	}
	/**
	 * One fetcher shared by all rows; its loading image and size are reset before each load, so a
	 * call must not assume settings left by an earlier row.
	 */
	private ImageFetcher fetcher;
	/**
	 * Same list instance handed to ArrayAdapter, so getItem and getCount read whatever is added
	 * here.
	 */
	private List<BDArenaAchievementData> values;
	
	public BDAchievementsAdapter(Context context, ImageFetcher fetcher, List<BDArenaAchievementData> values) {
		// The layout id is resolved by name in the host package; getIdentifier returns 0 if no
		// such layout exists.
		super(context, context.getResources().getIdentifier("bdarenaconnector_achievements_item_layout", "layout", context.getPackageName()), values);
		this.values = values;
		this.fetcher = fetcher;
	}
	
	/**
	 * Appends straight to the shared list and skips ArrayAdapter's own add, so no change
	 * notification is sent; the caller must notify.
	 */
	@Override
	public void add(BDArenaAchievementData object) {
		values.add(object);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Gets achievement at position
		BDArenaAchievementData item = getItem(position);
		// Reuse views
		View rowView = convertView;
		// Only new rows pay for inflation, lookups and styling; recycled rows reuse the holder
		// kept in their tag.
		if (rowView == null) {
			// Configures view holder
			final ViewHolder viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(getContext().getResources().getIdentifier("bdarenaconnector_achievements_item_layout", "layout", getContext().getPackageName()), null);
			// Configures subviews
			viewHolder.nameTextView = (TextView) rowView.findViewById(getContext().getResources().getIdentifier("nameTextView", "id", getContext().getPackageName()));
			viewHolder.nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
			// A configured UI colour of -1 means none is set, so the colour resource from the
			// settings is used instead; the same rule is repeated for the other labels.
			int uiTextColor = (BDArenaUISettings.getUITextColor()!=-1)?BDArenaUISettings.getUITextColor() :  getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
			viewHolder.nameTextView.setTextColor(uiTextColor);
			
			viewHolder.descriptionTextView = (TextView) rowView.findViewById(getContext().getResources().getIdentifier("descriptionTextView", "id", getContext().getPackageName()));
			viewHolder.descriptionTextView.setTypeface(BDArenaUISettings.getNormalTypeface());
			uiTextColor = (BDArenaUISettings.getUITextColor()!=-1)?BDArenaUISettings.getUITextColor() :  getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
			viewHolder.descriptionTextView.setTextColor(uiTextColor);
			
			viewHolder.pointTextView = (TextView) rowView.findViewById(getContext().getResources().getIdentifier("pointsTextView", "id", getContext().getPackageName()));
			viewHolder.pointTextView.setTypeface(BDArenaUISettings.getNormalTypeface());
			uiTextColor = (BDArenaUISettings.getUITextColor()!=-1)?BDArenaUISettings.getUITextColor() :  getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
			viewHolder.pointTextView.setTextColor(uiTextColor);

			viewHolder.achievementPercTV  = (TextView) rowView.findViewById(getContext().getResources().getIdentifier("achievementPercTV", "id", getContext().getPackageName()));
			// The percent label gets only a typeface and keeps the colour from the layout.
			viewHolder.achievementPercTV.setTypeface(BDArenaUISettings.getNormalTypeface());
			
			viewHolder.photoImageView = (BDRoundedImageView) rowView.findViewById(getContext().getResources().getIdentifier("achievementIV", "id", getContext().getPackageName()));
			viewHolder.photoImageView.setRingborder(false);
			viewHolder.ringachievementIV = (BDRingImageView) rowView.findViewById(getContext().getResources().getIdentifier("ringachievementIV", "id", getContext().getPackageName()));
			viewHolder.backgroundImageView = (ImageView) rowView.findViewById(getContext().getResources().getIdentifier("borderachievementIV", "id", getContext().getPackageName()));
			viewHolder.topAchievementImageView = (ImageView) rowView.findViewById(getContext().getResources().getIdentifier("topachievementIV", "id", getContext().getPackageName()));
			
			// Recycled rows are only refilled, never re-inflated, so the holder must be stored on
			// the row here.
			rowView.setTag(viewHolder);
		}
		// Updates holder view 
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.nameTextView.setText(item.getAchievementTitle());
		
		// The points label is the same fixed string for every row and is not taken from the item.
		int points_resource = getContext().getResources().getIdentifier("achievements_points", "string", getContext().getPackageName());
		String points_text = getContext().getResources().getString(points_resource);
		
		holder.pointTextView.setText(points_text);
		holder.descriptionTextView.setText(item.getAchievementDescription());
		//Load default achievement icon
		int defaultIconResource = getContext().getResources().getIdentifier("bdarenaconnector_console_achievement_icon", "drawable", getContext().getPackageName());
		// Reset to the default icon first, so a recycled row never keeps the previous item's image
		// when the branches below do not set one.
		holder.photoImageView.setImageResource(defaultIconResource);
		// Loads ring image and perc text
		float percentComplete = item.getPercentComplete();
		// The ring percentage is set even when the ring is hidden below.
		holder.ringachievementIV.setPerc(percentComplete);
		// Exact float comparison, so 99.9 counts as unfinished. Sizes and visibilities are set in
		// both branches because a recycled row may switch state.
		if(percentComplete ==100f){
			holder.achievementPercTV.setVisibility(View.INVISIBLE);
			holder.ringachievementIV.setVisibility(View.INVISIBLE);
			holder.topAchievementImageView.getLayoutParams().height =(int) BDUtils.convertDpToPixel(64, getContext());
			holder.topAchievementImageView.getLayoutParams().width =(int) BDUtils.convertDpToPixel(64, getContext());
			holder.backgroundImageView.getLayoutParams().height =(int) BDUtils.convertDpToPixel(64, getContext());
			holder.backgroundImageView.getLayoutParams().width =(int) BDUtils.convertDpToPixel(64, getContext());
			holder.topAchievementImageView.setVisibility(View.VISIBLE);
			holder.backgroundImageView.setVisibility(View.INVISIBLE);
			// A null URL uses the bundled earned icon. Otherwise that icon is the placeholder
			// while the fetcher loads the remote image at 60dp.
			if(item.getAchievementImageUrl() == null)
			{
				int defaultIconResourceList = getContext().getResources().getIdentifier("bdarenaconnector_console_achievement_icon_earned", "drawable", getContext().getPackageName());
				holder.photoImageView.setImageResource(defaultIconResourceList);
			}
			else{
				int defaultIconResourceList = getContext().getResources().getIdentifier("bdarenaconnector_console_achievement_icon_earned", "drawable", getContext().getPackageName());
				fetcher.setLoadingImage(defaultIconResourceList);
				fetcher.setImageSize((int)BDUtils.convertDpToPixel(60, getContext()));
				fetcher.loadImage(item.getAchievementImageUrl(), holder.photoImageView);
				holder.photoImageView.setVisibility(View.VISIBLE);
			}
		}else{
			// The cast truncates: 99.9 is shown as "99 %", and 0.5 as "0 %".
			holder.achievementPercTV.setText(((int) percentComplete) + " %");
			holder.achievementPercTV.setVisibility(View.VISIBLE);
			holder.ringachievementIV.setVisibility(View.VISIBLE);
			// Unfinished rows hide the top image and show the plain icon in the 60dp background
			// frame behind the ring.
			holder.topAchievementImageView.setVisibility(View.INVISIBLE);
			holder.topAchievementImageView.getLayoutParams().height =(int) BDUtils.convertDpToPixel(60, getContext());
			holder.topAchievementImageView.getLayoutParams().width =(int) BDUtils.convertDpToPixel(60, getContext());
			holder.backgroundImageView.getLayoutParams().height =(int) BDUtils.convertDpToPixel(60, getContext());
			holder.backgroundImageView.getLayoutParams().width =(int) BDUtils.convertDpToPixel(60, getContext());
			int defaultRingIconResource = getContext().getResources().getIdentifier("bdarenaconnector_console_achievement_icon", "drawable", getContext().getPackageName());
			holder.backgroundImageView.setImageResource(defaultRingIconResource);
		}

		return rowView;
	}
	
	
}
