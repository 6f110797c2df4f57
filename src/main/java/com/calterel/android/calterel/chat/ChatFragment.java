/*
 * Shows one chat room's messages and input box, and keeps the action bar subtitle in step with
 * arena connector events. onCreate reads the room id and name from the arguments and builds the
 * event handler and list adapter. onCreateView registers the chat handler. If the local player is
 * already authenticated it connects the chat directly; otherwise it registers a second handler
 * that connects once authentication succeeds. An established connection joins the room, and
 * joining enables input and sets the user count that later join and leave events adjust. onDestroy
 * unregisters both handlers and disconnects, except once after moving to the blocked-users screen.
 */
package com.calterel.android.calterel.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleController;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;

import java.util.ArrayList;

/**
 * Taps on message rows go to onItemClick; the listener is attached in onStart, once the list view
 * exists.
 */
public class ChatFragment extends ListFragment implements ListView.OnItemClickListener{
	/**
	 * The null check in onCreate uses this as a guard, so the handler and adapter are only built
	 * while it is still unset.
	 */
	private ChatHandler chatHandler;
	/**
	 * Set only when the player was not yet authenticated at view creation; onDestroy unregisters
	 * it and clears it.
	 */
	private BDArenaConnectorHandler mArenaHandler;
	private ChatListAdapter listAdapter;
	
	private EditText sendMessageET;
	
	/**
	 * Falls back to "default" when the arguments carry no channel_id.
	 */
	private String roomID;
	private String roomName;
	
	/**
	 * -1 means no room has been joined yet. A join sets it to the reported count, and later join
	 * and leave events add or subtract one.
	 */
	private int userNumber = -1;
	/**
	 * Cleared just before opening the blocked-users screen so this fragment's onDestroy keeps the
	 * chat connected; onDestroy then sets it back to true.
	 */
	private boolean canDisconnect = true;
	
	
	//Handling user action tap on the profile action. Display the Profile section of the SDK console.
	private void showProfile() {
		// Skip the next interstitial load
		((MainActivity) getActivity()).setSkipLoadInterstitial(true);
						
		// Configure and display the console
		BDArenaConsoleController bdArenaConsoleController = BDArenaConsoleController.getInstance();
		// Only the Me section is turned on, so the console shows the profile without leaderboards
		// or achievements.
		BDArenaUISettings.setShowMeSection(true);
		BDArenaUISettings.setShowLeaderboardsSection(false);
		BDArenaUISettings.setShowAchievementsSection(false);
		// Change background color
		BDArenaUISettings.setBaseColorResource(R.color.base_background);
		//Change arena background image
		BDArenaUISettings.setMeBackgroundResource(R.drawable.arena_background);
		//Change button color
		BDArenaUISettings.setButtonColorResource(R.color.base_background);
		//Change button text color
		BDArenaUISettings.setButtonTextColorResource(android.R.color.white);
		//Change text color
		BDArenaUISettings.setPrivacyPolicyTextColorResource(android.R.color.white);
		BDArenaUISettings.setTextColorResource(android.R.color.white);
		//Set normal typeface
		BDArenaUISettings.setNormalTypeface(Typeface.DEFAULT);
		//Set bold typeface
		BDArenaUISettings.setBoldTypeface(Typeface.DEFAULT_BOLD);
		
		// Runs after every static UI setting above, so the console is built with them.
		bdArenaConsoleController.initArenaConsole(getActivity());
	}
	
	/**
	 * Bridges authentication to chat. A successful auth starts the chat connection, which
	 * ChatHandler answers by joining the room. A failed auth is only logged, so the subtitle stays
	 * on "connecting".
	 */
	private class BDArenaConnectorHandler extends BDArenaConnectorAdapter {
		@Override
		public void arenaConnectorAuthFailedForLocalPlayerWithError(
				BDArenaError error) {
			Log.d("calteRelChat", "Arena connection failed: "+error.getDescription());
		}
		@Override
		public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData localPlayer, boolean firstLoad, boolean offline) {
			Log.d("calteRelChat", "Arena connected - isOffline: "+offline);
			BDArenaConnector.getInstance().getChatConnector().connect();
		}
	}
	
	/**
	 * Receives chat events. Every room-specific callback compares the event's room id with this
	 * fragment's roomID, ignoring case, so events from other rooms are dropped.
	 */
	private class ChatHandler extends BDArenaConnectorAdapter {
		@Override
		public void arenaChatNewMessageReceivedInRoomFromPlayer(String message, String roomID, BDArenaPlayerData sender) {
			if (roomID.equalsIgnoreCase(ChatFragment.this.roomID)) {
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setSender(sender);
				chatMessage.setText(message);
				// Messages from others go through the same adapter path as local sends, so the
				// 50-message cap applies to both.
				listAdapter.newMessage(chatMessage, ChatFragment.this.roomID);
			}
		}

		@Override
		public void arenaChatConnectionEstabilished() {
			// The room is joined only after the connection is up; a join success arrives later in
			// arenaChatRoomJoined.
			BDArenaConnector.getInstance().getChatConnector().joinRoom(roomID, false);
		}
		
		@Override
		public void arenaChatConnectionFailedWithError(BDArenaError error) {
			// Code 507 selects the overloaded subtitle; any other code shows the generic
			// connection error.
			if (error.getCode() == 507) {
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(R.string.chat_overloaded);
			} else {
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(R.string.chat_connection_error);
			}
			Log.d("calteRelChat", "Chat connection failed: "+error.getDescription());
		}
		
		@Override
		public void arenaChatConnectionDidClose() {
			FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(R.string.chat_connection_error);
			// Input stays disabled until a later room join re-enables it.
			sendMessageET.setEnabled(false);
		}

		@Override
		public void arenaChatJoinRoomDidFailWithError(String roomID,BDArenaError error) {
			if (error.getCode() == 607) { //User banned from room
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(R.string.chat_banned_from_room);
			} else {
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(R.string.chat_connection_error);
			}
		}

		@Override
		public void arenaChatRoomJoined(String roomID, int userCount, ArrayList<BDArenaPlayerData> users,
										int administrationRoleStatus, final int restrictionsMask) {
			if (roomID.equalsIgnoreCase(ChatFragment.this.roomID)) {
				// Stores the role and restriction mask on the local player data. onItemClick later
				// reads the role, and a value of 1 offers the ban option.
				BDArenaConnector.getInstance().getLocalPlayerData().setChatAdministrationRoleStatus(
						administrationRoleStatus);
				BDArenaConnector.getInstance().getLocalPlayerData().setChatRoomRestrictionMask(
						restrictionsMask);
				sendMessageET.setEnabled(true);
				// Example: a join reporting 12 users shows "12"; one player joining makes 13, and
				// one leaving brings it back to 12.
				userNumber = userCount;
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(getString(R.string.chat_user_online)+" "+userCount);
			}
		}

		@Override
		public void arenaChatPlayerJoinedRoom(BDArenaPlayerData player, String roomID) {
			if (roomID.equalsIgnoreCase(ChatFragment.this.roomID)) {
				userNumber++;
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(getString(R.string.chat_user_online)+" "+userNumber);
			}
		}

		@Override
		public void arenaChatPlayerLeftRoom(BDArenaPlayerData player, String roomID) {
			if (roomID.equalsIgnoreCase(ChatFragment.this.roomID)) {
				userNumber--;
				// Clamps at zero so a leave that arrives before any count was set cannot show a
				// negative number.
				if (userNumber < 0) userNumber = 0;
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(getString(R.string.chat_user_online)+" "+userNumber);
			}
		}

		@Override
		public void arenaChatRequestDidFail(BDArenaError error) {
			// The subtitle becomes an error only while no room has been joined (userNumber still
			// -1); after a join, failed requests leave the count in place.
			if (userNumber == -1) {
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(R.string.chat_connection_error);
			}
		}

		@Override
		public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(
				int type, final int mask, final String roomID, BDArenaPlayerData restrictor) {
			if ((mask == 1) && (roomID.equalsIgnoreCase(ChatFragment.this.roomID))) {
				// Local player banned
				Toast.makeText(getActivity(),"Bannato da: "+restrictor.getNickname(), Toast.LENGTH_LONG).show();
				// Leaves the chat screen right after the toast names who applied the restriction.
				FragmentsManager.getInstance().goBack();
			}
		}

		@Override
		public void arenaChatRestrictionMaskDidFailWithError(int type, final int mask, String roomID, BDArenaError error) {
			// Both restriction and ignore failures show the same generic error toast and change no
			// state.
			Toast.makeText(getActivity(), R.string.xmldataparse_error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(int auid, BDArenaError error) {
			Toast.makeText(getActivity(), R.string.xmldataparse_error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Room id and name get defaults first, so a missing argument leaves "default" and an empty
		// name.
		roomID = "default";
		if ((getArguments() != null) && (getArguments().getString("channel_id") != null)) {
            roomID = getArguments().getString("channel_id");
		}
		roomName = "";
		if ((getArguments() != null) && (getArguments().getString("channel_name") != null)) {
			roomName = getArguments().getString("channel_name");
		}
		if (chatHandler == null) {
			chatHandler = new ChatHandler();
			// The adapter is built from the activity context and kept across view recreation, so
			// received messages survive a rebuilt view.
			listAdapter = new ChatListAdapter(getActivity());
			setListAdapter(listAdapter);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_actions, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		this.setHasOptionsMenu(true);
		
		// Hides the drawer indicator while the chat is shown; onDestroyView turns it back on and
		// clears the subtitle.
		FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
		FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
		View view = inflater.inflate(R.layout.view_chat_list, container, false);
		FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("Chat - "+roomName);
		
		sendMessageET = (EditText) view.findViewById(R.id.send_message_et);
		sendMessageET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the send action is handled; any other action skips to return true.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// An unregistered player gets a dialog instead of a send. Register opens the
					// profile console, and returning false leaves the typed text in place.
					if (!BDArenaConnector.getInstance().getLocalPlayerData().isRegistered()) {
						new AlertDialog.Builder(getActivity())
				    	.setTitle(R.string.chat_no_registered)
				    	.setNegativeButton(R.string.chat_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				    	.setPositiveButton(R.string.chat_register, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showProfile();
							}
						}).show();
						
						return false;
					} else {
						String text = sendMessageET.getText().toString();
						// Text that is empty or only whitespace is not sent and the field is not
						// cleared.
						if (text.trim().equalsIgnoreCase("")) return false;
						
						ChatMessage cm = new ChatMessage();
						cm.setSender(BDArenaConnector.getInstance().getLocalPlayerData());
						cm.setText(text);
						// The message is added to the local list before sending, so the sender
						// sees it at once. The text is captured before the field is cleared, which
						// is why cm.getText() still holds it below.
						listAdapter.newMessage(cm,roomID);
						
						sendMessageET.setText("");
						
						BDArenaConnector.getInstance().getChatConnector().sendMessageInRoom(cm.getText(), roomID);
					}
				}
				// Returning true consumes the action, including actions other than send.
				return true;
			}
		});
		// Registered before any connect call so the connection and join callbacks reach this
		// fragment.
		BDArenaConnector.getInstance().registerEventsObserver(chatHandler);
		if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {
			// When already connected no new join is requested here, and the subtitle shows
			// whatever userNumber currently holds.
			if (!BDArenaConnector.getInstance().getChatConnector().isConnected()) {
				sendMessageET.setEnabled(false);
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(R.string.chat_connecting);
				BDArenaConnector.getInstance().getChatConnector().connect();
			} else {
				FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(getString(R.string.chat_user_online)+" "+userNumber);
			}
		} else {
			// The connect waits until the local player authenticates. Input stays disabled until
			// arenaChatRoomJoined enables it.
			if (mArenaHandler == null) {
				mArenaHandler = new BDArenaConnectorHandler();
				BDArenaConnector.getInstance().registerEventsObserver(mArenaHandler);
			}
			sendMessageET.setEnabled(false);
			FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(R.string.chat_connecting);
		}
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mArenaHandler != null) {
			// Unregistering first stops callbacks from touching this fragment's views after it is
			// gone.
			BDArenaConnector.getInstance().unregisterEventsObserver(mArenaHandler);
			mArenaHandler = null;
		}
		if (chatHandler != null) BDArenaConnector.getInstance().unregisterEventsObserver(chatHandler);
		// The else branch consumes the one-time skip set in onItemClick, so the next destroy
		// disconnects again.
		if (canDisconnect) BDArenaConnector.getInstance().getChatConnector().disconnect();
		else canDisconnect = true;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
	    // Clears the user count so it does not linger on the next screen's action bar.
	    FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle("");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		final BDArenaPlayerData sender = listAdapter.getItem(position).getSender();
		
		String [] items;
		// Example: tapping your own message gives one item, the blocked list. An admin (role 1)
		// gets ban plus the blocked list; anyone else gets block plus the blocked list.
		if (sender.getAuid() == BDArenaConnector.getInstance().getLocalPlayerData().getAuid()) {
			items = new String[] {getString(R.string.chat_blocked_user_list)};
		} else if (BDArenaConnector.getInstance().getLocalPlayerData().getChatAdministrationRoleStatus() == 1) {
			items = new String[] {getString(R.string.chat_ban_user), getString(R.string.chat_blocked_user_list)};
		} else {
			items = new String[] {getString(R.string.chat_block_user), getString(R.string.chat_blocked_user_list)};
		}
		
		new AlertDialog.Builder(getActivity())
		.setTitle(sender.getNickname())
		.setItems(items, new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int which) {
		        // In the two-item lists index 1 is always the blocked list. For an own message the
		        // only item is index 0, so the auid check is needed to reach the same screen.
		        if ((sender.getAuid() == BDArenaConnector.getInstance().getLocalPlayerData().getAuid() ) || (which == 1)) {
					canDisconnect = false;
					Bundle args = new Bundle();
					// The blocked-users screen receives this room's id under the same channel_id
					// key.
					args.putString("channel_id", roomID);
					Fragment fragment = new ChatBlockedUsersFragment();
					fragment.setArguments(args);
		        	FragmentsManager.getInstance().setContentFragment(fragment, false);
		        } else {
			        if (BDArenaConnector.getInstance().getLocalPlayerData().getChatAdministrationRoleStatus() == 1) {
						// Admins apply restriction type 1 to the sender in this room; the result
						// arrives in the restriction callbacks.
						BDArenaConnector.getInstance().getChatConnector().addRestrictionForPlayer(1,
								sender.getAuid(), roomID); // Ban type = 1
			        } else {
						// Non-admins ignore the sender's messages; a failure shows a toast through
						// ChatHandler.
						BDArenaConnector.getInstance().getChatConnector().startIgnoringMessagesFromPlayer(sender.getAuid());
			        }
		        }
		    }
		}).setCancelable(true).show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_profile) {
			showProfile();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard tied to the message field whenever the fragment pauses.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sendMessageET.getWindowToken(), 0);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The list stacks from the bottom and always scrolls, so each new message stays in view.
		getListView().setStackFromBottom(true);
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		getListView().setOnItemClickListener(this);
	}
}
