package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class ContactUsFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WeatherServer server;

    @Before
    public void serve() throws Exception {
        host.AppState.reset();
        // A new empty data folder per test, so the sendMail log starts empty.
        server = new WeatherServer(new DataFolder(tmp.newFolder("data")).root).start()
                .useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Info's contact button opens the form; it sends only when filled with a valid address and consent. */
    @Test
    public void contactFormFromInfoSendsOnlyAValidFilledMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentsManager.getInstance().setContentFragment(new InfoFragment(), true);
        idle();
        // The form is reached through Info's contact button, then the looper is idled so the new
        // content fragment is in place.
        FragmentsManager.getInstance().getActualContentFragment().getView().findViewById(R.id.button_contact).performClick();
        idle();
        ContactUsFragment contact = (ContactUsFragment) FragmentsManager.getInstance().getActualContentFragment();
        View v = contact.getView();

        ((EditText) v.findViewById(R.id.name_et)).setText("Ada");
        ((EditText) v.findViewById(R.id.email_et)).setText("not-an-address");
        ((EditText) v.findViewById(R.id.text_et)).setText("Il radar non si aggiorna");
        // With every field filled but consent unchecked, send stays disabled; checking consent
        // enables it even though the address is invalid.
        assertFalse(v.findViewById(R.id.button_send).isEnabled());
        ((CheckBox) v.findViewById(R.id.consent_checkbox)).setChecked(true);
        assertTrue(v.findViewById(R.id.button_send).isEnabled());

        v.findViewById(R.id.button_send).performClick();
        // The address is checked only on click: an alert with insert_valid_email appears and no
        // mail reaches the server.
        assertEquals(main.getString(R.string.insert_valid_email),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(formMails().isEmpty());

        ((EditText) v.findViewById(R.id.email_et)).setText("Ada@Example.org ");
        v.findViewById(R.id.button_send).performClick();
        // Polls for up to 5 seconds, 100 rounds of 50 ms.
        for (int i = 0; i < 100 && formMails().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, formMails().size());
        assertEquals("ada@example.org", formMails().get(0).get("from").getAsString());
        // Waits up to 2 seconds more, 40 rounds of 50 ms, for the success message to become the
        // latest alert's text.
        for (int i = 0; i < 40 && !main.getString(R.string.contact_us_send_success).equals(latestMessage()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(main.getString(R.string.contact_us_send_success), latestMessage());
    }

    /** An address whose top-level domain is longer than four letters is a valid one. */
    @Test
    public void contactFormSendsFromAnAddressWithALongTopLevelDomain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        FragmentsManager.getInstance().setContentFragment(new ContactUsFragment(), true);
        idle();
        View v = FragmentsManager.getInstance().getActualContentFragment().getView();
        ((EditText) v.findViewById(R.id.name_et)).setText("Ada");
        ((EditText) v.findViewById(R.id.email_et)).setText("ada@studio.photography");
        ((EditText) v.findViewById(R.id.text_et)).setText("Il radar non si aggiorna");
        ((CheckBox) v.findViewById(R.id.consent_checkbox)).setChecked(true);

        v.findViewById(R.id.button_send).performClick();
        for (int i = 0; i < 100 && formMails().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, formMails().size());
        assertEquals("ada@studio.photography", formMails().get(0).get("from").getAsString());
    }

    /** The mails the form sent (the app also mails its own error reports). */
    private List<JsonObject> formMails() {
        // Keeps only mails whose text starts with the form's message, so the app's error reports
        // are not counted.
        List<JsonObject> mails = new ArrayList<>();
        for (JsonObject mail : server.received("sendMail")) {
            if (mail.get("text").getAsString().startsWith("Il radar non si aggiorna")) mails.add(mail);
        }
        return mails;
    }

    private static String latestMessage() {
        // Null when no alert has been shown or it has no message, so the polling loop compares
        // safely.
        CharSequence m = ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return m == null ? null : m.toString();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment transactions and posted
        // dialog updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
