/*
 * Lists the players the local user has blocked. If the user's chat administration role status is
 * 1, it lists the players restricted in chat rooms instead. On view creation it registers a
 * ChatHandler with the connector and requests the matching list, and the handler's callbacks fill
 * the list view when results arrive. Tapping a row offers unblock or unban. Each success callback
 * requests the list again so it refreshes, and each failure shows a toast. The handler is
 * unregistered in onDestroy.
 */
package com.calterel.android.calterel.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;

import java.util.ArrayList;
import java.util.TreeMap;

public class ChatBlockedUsersFragment extends ListFragment implements AdapterView.OnItemClickListener{

    private ChatBlockedListAdapter listAdapter;
    private String roomID;
    private ChatHandler chatHandler;
    /**
     * Maps a player's auid, as a string, to the room ids where that player is restricted. It is
     * rebuilt from each global restrictions result and is used to lift a ban in every such room.
     */
    private TreeMap<String, ArrayList<String>> roomsByAuid = new TreeMap<>();

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){

		// The drawer indicator stays off while this screen is shown; onDestroy turns it back on.
		FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
		FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.chat_blocked_user_list));

		final View rootView = inflater.inflate(R.layout.view_chat_blocked_list, container, false);

        final ImageButton backButton = (ImageButton) rootView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentsManager.getInstance().goBack();
            }

        });

        // Falls back to "default" when there is no channel_id argument. This room id is used when
        // an admin lifts a restriction for a player with no known room.
        roomID = "default";
        if (getArguments() != null) {
            if (getArguments().getString("channel_id") != null)
                roomID = getArguments().getString("channel_id");
        }

        // Any handler from an earlier view creation is dropped first, so a recreated view does not
        // leave two observers receiving the same callbacks.
        if (chatHandler != null)
            BDArenaConnector.getInstance().unregisterEventsObserver(chatHandler);
        chatHandler = new ChatHandler();
        BDArenaConnector.getInstance().registerEventsObserver(chatHandler);

        // This runs after the handler is registered, so the result callback reaches the new
        // handler.
        getBlockedList();

		return rootView;
	}
	
    @Override
    public void onDestroy(){
	    super.onDestroy();

	    BDArenaConnector.getInstance().unregisterEventsObserver(chatHandler);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);

	}

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id){

        // listAdapter is assigned in the same callback that attaches this click listener, so it is
        // set whenever a row can be tapped.
        final BDArenaPlayerData sender = listAdapter.getItem(position);

        String action = getString(R.string.chat_unblock_user);
        // Role status 1 switches the single dialog action to the unban wording and, below, to
        // lifting room restrictions.
        if (BDArenaConnector.getInstance().getLocalPlayerData().getChatAdministrationRoleStatus() == 1)
            action = getString(R.string.chat_unban_user);

        new AlertDialog.Builder(getActivity())
                .setTitle(sender.getNickname())
                .setItems(new String[]{action}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // The role is read again when the item is chosen. With one item in the
                        // dialog, which is always 0, so it is not checked.
                        if (BDArenaConnector.getInstance().getLocalPlayerData().getChatAdministrationRoleStatus() == 1) {
                            ArrayList<String> rooms = roomsByAuid.get(String.valueOf(sender.getAuid()));
                            // A player with no entry in roomsByAuid is unrestricted in roomID
                            // only. Otherwise one removal request goes out per recorded room, e.g.
                            // rooms [a, b] give two calls.
                            if (rooms == null)
                                BDArenaConnector.getInstance().getChatConnector().removeRestrictionForPlayer(1, sender.getAuid(), roomID);
                            else
                                for (String thisRoomID : rooms)
                                    BDArenaConnector.getInstance().getChatConnector().removeRestrictionForPlayer(1, sender.getAuid(), thisRoomID);
                        }
                        else
                            BDArenaConnector.getInstance().getChatConnector().endIgnoringMessagesFromPlayer(sender.getAuid());
                    }
                })
                .setCancelable(true)
                .show();

    }

    private class ChatHandler extends BDArenaConnectorAdapter {

        @Override
        public void arenaChatRequestDidFail(BDArenaError error) {
            Toast.makeText(getActivity(), R.string.xmldataparse_error, Toast.LENGTH_LONG).show();

        }

        @Override
        public void arenaChatIgnoredPlayersListReceived(ArrayList<BDArenaPlayerData> players) {
            // The result can arrive after the fragment's view is gone, so the update is skipped
            // then to avoid calling getListView without a view.
            if (getView() == null)
                return;
            listAdapter = new ChatBlockedListAdapter(getActivity(), players);
            getListView().setAdapter(listAdapter);
            getListView().setOnItemClickListener(ChatBlockedUsersFragment.this);

        }

        @Override
        public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(int auid) {
            getBlockedList();

        }

        @Override
        public void arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(int auid, BDArenaError error) {
            Toast.makeText(getActivity(), R.string.xmldataparse_error, Toast.LENGTH_LONG).show();

        }

        @Override
        public void arenaChatRestrictionsReceivedForRoomsGlobal(TreeMap<String, ArrayList<BDArenaPlayerData>> playersByRooms) {

            // players restricted in several rooms are listed once
            ArrayList<BDArenaPlayerData> players = new ArrayList<>();
            // The map is replaced rather than added to, so rooms from an earlier result do not
            // linger.
            roomsByAuid = new TreeMap<>();

            // Rooms are visited in TreeMap key order, so a player restricted in rooms "a" and "b"
            // is added to the list while visiting "a".
            for(String thisRoomID : playersByRooms.keySet() ){

                for (BDArenaPlayerData player : playersByRooms.get(thisRoomID)) {

                    String auidKey = String.valueOf(player.getAuid());
                    if (!roomsByAuid.containsKey(auidKey))
                        roomsByAuid.put(auidKey, new ArrayList<String>());
                    roomsByAuid.get(auidKey).add(thisRoomID);

                    boolean exist = false;

                    // A linear scan by auid keeps only the first occurrence of each player; the
                    // room list in roomsByAuid still gets every room.
                    for (BDArenaPlayerData player_inner: players) {

                        if (player.getAuid() == player_inner.getAuid())
                            exist = true;

                    }

                    if (!exist)
                        players.add(player);
                }
            }

            // roomsByAuid is rebuilt even when the view is gone; only the list update is skipped.
            if (getView() == null)
                return;
            listAdapter = new ChatBlockedListAdapter(getActivity(), players);
            getListView().setAdapter(listAdapter);
            getListView().setOnItemClickListener(ChatBlockedUsersFragment.this);
        }

        @Override
        public void arenaChatRestrictionMaskDidFailWithError(int operation, int auid, String roomId, BDArenaError error) {
            Toast.makeText(getActivity(), R.string.xmldataparse_error, Toast.LENGTH_LONG).show();

        }

        @Override
        public void arenaChatRestrictionMaskSuccessfullyUpdated(int operation, int auid, int restrictionLevel, String roomId) {
            // Each successful update triggers a full reload, so unbanning a player in three rooms
            // fetches the restrictions list three times.
            getBlockedList();

        }
    }

    private void getBlockedList() {

        // Administrators get restrictions across all rooms, answered by
        // arenaChatRestrictionsReceivedForRoomsGlobal. Other users get their ignored-players list,
        // answered by arenaChatIgnoredPlayersListReceived.
        if (BDArenaConnector.getInstance().getLocalPlayerData().getChatAdministrationRoleStatus() == 1) // admin
            BDArenaConnector.getInstance().getChatConnector().getRestrictionsForRoomsGlobal();

        else
            BDArenaConnector.getInstance().getChatConnector().getIgnoredPlayersList();

    }
	
}
