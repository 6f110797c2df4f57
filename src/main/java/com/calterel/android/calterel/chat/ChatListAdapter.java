/*
 * Holds up to 50 chat messages in memory and draws each as an avatar, nickname and message row.
 * newMessage appends a message, drops the oldest once the cap is passed, and refreshes the list.
 * getView reuses row views through a ViewHolder stored in each row's tag.
 */
package com.calterel.android.calterel.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.BDCircleImageView;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {
	/**
	 * Example: adding a 51st message removes index 0, leaving the 50 newest.
	 */
	private static final int MAX_MESSAGES_NUMBER = 50;
	
	private Context context;
	private ArrayList<ChatMessage> chatMessages;
	
	public ChatListAdapter(Context context) {
		this.chatMessages = new ArrayList<ChatMessage>();
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return this.chatMessages.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return this.chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	static class ViewHolder {
		BDCircleImageView avatar;
		TextView chatUserTV, chatMessageTV;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
		// A row is inflated only when no recycled view is passed in; recycled rows reuse the
		// holder from their tag.
		if (convertView == null) {
	        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = vi.inflate(R.layout.view_chat_list_item, null);
	        
	        holder = new ViewHolder();
	        holder.avatar = (BDCircleImageView) convertView.findViewById(R.id.avatar);
	        holder.avatar.setRingSize((byte) 2);
	        holder.chatUserTV = (TextView) convertView.findViewById(R.id.chat_user_tv);
	        holder.chatMessageTV = (TextView) convertView.findViewById(R.id.chat_message_tv);
	        
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
		ChatMessage chatMessage = chatMessages.get(position);
		BDArenaPlayerData senderPlayer = chatMessage.getSender();
		// Role status 1 draws a red ring. Otherwise the color is set to 0 so a recycled row does
		// not keep a previous sender's red ring.
		if (senderPlayer.getChatAdministrationRoleStatus() == 1) {
			holder.avatar.setCircleColor(Color.RED);
		} else {
			holder.avatar.setCircleColor(0);
		}
		// A null or empty thumbnail falls back to the bundled placeholder; otherwise the image is
		// loaded from its URL.
		if ((senderPlayer.getAvatarImageThumb() == null || senderPlayer.getAvatarImageThumb().isEmpty())) {
			holder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_img_avatar));
		} else {
			holder.avatar.setImageUrl(senderPlayer.getAvatarImageThumb());
		}
		holder.chatUserTV.setText(senderPlayer.getNickname());
		holder.chatMessageTV.setText(chatMessage.getText());
		
		return convertView;
	}
	
	/**
	 * Synchronized on the adapter so concurrent appends and trims do not interleave.
	 */
	public synchronized void newMessage(ChatMessage message, String channel) {
		this.chatMessages.add(message);
		if (this.chatMessages.size() > MAX_MESSAGES_NUMBER) {
			this.chatMessages.remove(0);
		}
		notifyDataSetChanged();
	}
}
