/*
 * Supplies list rows for blocked players. Each row shows the player's avatar thumbnail or a
 * default avatar, the nickname, and a line of age and gender. Rows are recycled through a
 * ViewHolder kept in each row's tag. The list passed to the constructor is used directly as the
 * backing data.
 */
package com.calterel.android.calterel.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.BDCircleImageView;

import java.util.ArrayList;

public class ChatBlockedListAdapter extends BaseAdapter{
	
	private ArrayList<BDArenaPlayerData> blockedPlayers = new ArrayList<BDArenaPlayerData>();

	private Context context;

    /**
     * Class constructor. Initializes the field of the class.
     *
     * @param c    the {@link Context}.
     * @param items the blocked players to show.
     */
	public ChatBlockedListAdapter(Context c, ArrayList<BDArenaPlayerData> items){
		super();
		context = c;
		// The caller's list is kept by reference, so its size and order drive getCount, getItem
		// and getView.
		blockedPlayers = items;
	}
	
	@Override
	public int getCount(){
		return blockedPlayers.size();
	}

	@Override
	public BDArenaPlayerData getItem(int position){
		return blockedPlayers.get(position);
	}

	@Override
	public long getItemId(int position){
		return 0;
	}
	
    @Override
	public View getView(final int position, View convertView, ViewGroup parent){

        final ChatBlockedListAdapter.ViewHolder holder;
		
		// Only a fresh row is inflated and has its child views looked up. A recycled row reuses
		// the holder stored in its tag by this branch.
		if(convertView == null){
			
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.view_chat_list_item, null);
			holder = new ChatBlockedListAdapter.ViewHolder();
			
            holder.avatar = (BDCircleImageView) convertView.findViewById(R.id.avatar);
            holder.chatUserTV = (TextView) convertView.findViewById(R.id.chat_user_tv);
			holder.chatMessageTV = (TextView) convertView.findViewById(R.id.chat_message_tv);

            convertView.setTag(holder);

		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final BDArenaPlayerData item = blockedPlayers.get(position);

        // A null or empty thumbnail URL falls back to the bundled avatar drawable. Both branches
        // set an image, so a recycled row never keeps the previous player's picture.
        if (item.getAvatarImageThumb() != null && !item.getAvatarImageThumb().isEmpty()) {
            holder.avatar.setImageUrl(item.getAvatarImageThumb());
        }
        else {
            holder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_img_avatar));
        }

        holder.chatUserTV.setText(item.getNickname());
        // Age and gender are joined with " - " between them, e.g. an age of 30 gives a line that
        // starts "30 - ".
        holder.chatMessageTV.setText(item.getAge() + " - " + item.getGender());

				
		return convertView;
	}

    /**
     * Holds the three child views of a row, so getView skips repeated findViewById calls on
     * recycled rows.
     */
    static class ViewHolder {

        BDCircleImageView avatar;
        TextView chatUserTV;
        TextView chatMessageTV;

    }
	
} // end class
