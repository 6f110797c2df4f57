package com.calterel.android.calterel.chat;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import com.calrolin.bdarenaconnector.ArenaTestSupport;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.manager.FragmentsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** A room's chat screen, opened in the main screen as the rooms list opens it, with the arena library started. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest extends ArenaTestSupport {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theRoomsScreenShowsItsMessagesList() throws Exception {
        // Clears shared app state left by earlier tests before the main screen is built.
        host.AppState.reset();
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        data.place(1002, "Montebello", 0, 44.9, 9.1).situation(Map.of("simbolo", "3", "temperatura", "9", "temperaturaF", "48")).save();
        WeatherServer weather = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            connect();
            ChatFragment chat = new ChatFragment();
            Bundle room = new Bundle();
            room.putString("channel_id", "meteo-nord");
            room.putString("channel_name", "Meteo nord");
            chat.setArguments(room);
            FragmentsManager.getInstance().setContentFragment(chat, false);
            // ArenaTestSupport's await polls until the fragment has resumed, since the transaction
            // is not applied at once.
            await(chat::isResumed);

            ListView list = chat.getListView();
            // The list must show the fragment's own adapter and stack from the bottom, so its rows
            // fill upward from the bottom edge.
            assertSame(chat.getListAdapter(), list.getAdapter());
            assertTrue(list.isStackFromBottom());
        } finally {
            weather.stop();
            System.clearProperty("calterel.remoteconfig");
        }
    }
}
