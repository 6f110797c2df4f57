/*
 * Binds leaderboard rows. Each BDLeaderboardDetailItem becomes a row with a rank, a name, a point
 * count and an avatar loaded through the shared ImageFetcher. A row is inflated only when no
 * recycled view is passed in, and its views are cached in a ViewHolder stored as the row's tag.
 * Typeface and color setup therefore happens once per inflation, while text and image are rebound
 * on every getView call. Colors, point labels and the default avatar come from BDArenaUISettings,
 * where -1 or null means "use the packaged resource".
 */
package com.calrolin.bdarenaconnector.modules.leaderboards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.ui.BDRoundedImageView;
import com.calrolin.bdarenaconnector.ui.images.ImageFetcher;

import java.util.List;

public class BDLeaderboardAdapter extends ArrayAdapter<BDLeaderboardDetailItem> {
    /**
     * The same list instance is given to the superclass; the owning fragment changes it directly
     * and then calls notifyDataSetChanged.
     */
    private List<BDLeaderboardDetailItem> values;
    private ImageFetcher fetcher;

    public BDLeaderboardAdapter(Context context, ImageFetcher imageFetcher, List<BDLeaderboardDetailItem> data) {
        super(context, context.getResources().getIdentifier("bdarenaconnector_leaderboard_item_layout", "layout", context.getPackageName()), data);
        values = data;
        fetcher = imageFetcher;
    }

    /**
     * Appends straight to the backing list without calling super, so ArrayAdapter's own change
     * notification is skipped; the caller must call notifyDataSetChanged for the row to appear.
     */
    @Override
    public void add(BDLeaderboardDetailItem object) {
        values.add(object);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        BDLeaderboardDetailItem data = getItem(position);

        // A null rowView means there is no recycled row, so a new one is inflated and its child
        // views are looked up once.
        if (rowView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(getContext().getResources().getIdentifier("bdarenaconnector_leaderboard_item_layout", "layout", getContext().getPackageName()), null);
            holder.nameTextView = (TextView) rowView.findViewById(getContext().getResources().getIdentifier("nameTextView", "id", getContext().getPackageName()));
            holder.nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
            // A value of -1 means no custom text color is configured, so the color resource from
            // the settings is used instead.
            int textColor = BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
            holder.nameTextView.setTextColor(textColor);

            holder.positionTextView = (TextView) rowView.findViewById(getContext().getResources().getIdentifier("positionTextView", "id", getContext().getPackageName()));
            holder.positionTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
            int textColor1 = BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
            holder.positionTextView.setTextColor(textColor1);

            holder.pointTextView = (TextView) rowView.findViewById(getContext().getResources().getIdentifier("pointsTextView", "id", getContext().getPackageName()));
            holder.pointTextView.setTypeface(BDArenaUISettings.getNormalTypeface());
            int textColor2 = BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getContext().getResources().getColor(BDArenaUISettings.getTextColorResource());
            holder.pointTextView.setTextColor(textColor2);

            holder.photoImageView = (BDRoundedImageView) rowView.findViewById(getContext().getResources().getIdentifier("imageImageView", "id", getContext().getPackageName()));

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Ranks are one-based: the item at position 0 is shown as "1".
        int currentPosition = position + 1;
        holder.nameTextView.setText(data.getName());
        // The custom singular and plural labels are used only when both are configured; otherwise
        // the plurals resource picks the word form using the locale's rules.
        if (BDArenaUISettings.getLeaderboardsStringForPoint() != null &&
                BDArenaUISettings.getLeaderboardsStringForPoints() != null) {
            // Only exactly 1 gets the singular label, so 0 and every other count use the plural
            // label, e.g. "0 " followed by the plural word.
            if (data.getPoints() == 1) {
                holder.pointTextView.setText(data.getPoints() + " " + BDArenaUISettings.getLeaderboardsStringForPoint());
            } else {
                holder.pointTextView.setText(data.getPoints() + " " + BDArenaUISettings.getLeaderboardsStringForPoints());
            }
        } else {
            int pluralsId = getContext().getResources().getIdentifier("leaderboards_score_points", "plurals", getContext().getPackageName());
            // The point value is passed twice: once as the quantity that selects the plural form,
            // and once as the format argument shown in the text.
            holder.pointTextView.setText(getContext().getResources().getQuantityString(pluralsId, data.getPoints(), data.getPoints()));
        }
        holder.positionTextView.setText(currentPosition + "");

        // A border color of -1 means none is configured, so the border color resource id is used
        // instead.
        if (BDArenaUISettings.getAvatarImageBorderColor() != -1) {
            holder.photoImageView.setBorderColor(BDArenaUISettings.getAvatarImageBorderColor());
        } else {
            holder.photoImageView.setBorderColorId(BDArenaUISettings.getAvatarImageBorderColorResource());
        }

        int defaultImageRes = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getContext().getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getContext().getPackageName());
        // The placeholder is set on the shared fetcher before every load, so each row starts with
        // the avatar that is configured at that moment.
        fetcher.setLoadingImage(defaultImageRes);
        fetcher.loadImage(data.getUrl(), holder.photoImageView);

        return rowView;
    }

    private class ViewHolder {
        public TextView nameTextView;
        public TextView pointTextView;
        public TextView positionTextView;
        public BDRoundedImageView photoImageView;
    }
}
