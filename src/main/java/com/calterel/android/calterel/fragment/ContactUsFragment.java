/*
 * Collects a name, email and message behind a consent checkbox and sends them through WSManager,
 * optionally tagged with the id of an uploaded log. onCreateView wires a shared TextWatcher and
 * the checkbox to updateSendButton, so Send stays disabled until all three trimmed fields are
 * filled and consent is given. A tap on Send validates the input, shows a non-cancelable progress
 * dialog and calls sendLogAndMail, which uploads the log file if one exists and then calls
 * sendMail on the UI thread. The WSManager callbacks dismiss that dialog, and on success the sent
 * alert's dismissal runs closeForm, which reads the same FROM_MENU argument as onCreateView to
 * choose where to go.
 */
package com.calterel.android.calterel.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LogApiManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.LogApiResponse;
import com.calterel.android.calterel.utils.ThemeUtils;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class ContactUsFragment extends Fragment implements View.OnClickListener, WSManager.WSManagerListener {

    /**
     * Argument key; when true the toolbar shows the drawer toggle, and closing the form returns to
     * the home fragment instead of going back.
     */
    public static final String FROM_MENU = "from_menu";
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Z0-9a-z._%+-]+" + "@" + "([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}");

    private EditText nameET, emailET, textET;
    private Button sendBTN;
    private CheckBox consentCB;
    /**
     * Created on the first Send tap that passes validation and reused on later ones; the WS
     * callbacks dismiss it.
     */
    private ProgressDialog progressDialog = null;

    // ═══════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.contact_us));
        // From the menu the drawer indicator stays on and, on phones only, the grey menu icon
        // replaces it; otherwise a back icon is shown with the indicator off.
        if (getArguments() != null && getArguments().getBoolean(FROM_MENU, false)) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
            if (!getResources().getBoolean(R.bool.isTablet)) {
                FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
            }
        } else {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        }

        // The fake action bar background is made visible and fully opaque around applying the
        // theme header colour.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        ThemeUtils.setHeaderBackgroundColor(getActivity());
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setAlpha(1f);

        View v = inflater.inflate(R.layout.fragment_contact_us, container, false);
        nameET = v.findViewById(R.id.name_et);
        emailET = v.findViewById(R.id.email_et);
        textET = v.findViewById(R.id.text_et);
        sendBTN = v.findViewById(R.id.button_send);
        sendBTN.setOnClickListener(this);

        consentCB = v.findViewById(R.id.consent_checkbox);
        // Toggling the checkbox and every text edit re-run updateSendButton, and the direct call
        // below sets the initial state before the user types.
        consentCB.setOnCheckedChangeListener((buttonView, isChecked) -> updateSendButton());

        // One watcher serves all three fields because it only reacts after a change and ignores
        // which field changed.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateSendButton(); }
        };
        nameET.addTextChangedListener(watcher);
        emailET.addTextChangedListener(watcher);
        textET.addTextChangedListener(watcher);

        updateSendButton();

        setupConsentLabel(v.findViewById(R.id.consent_label));

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground, for example when the
        // privacy link opens an external view.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideSoftKeyboard();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // UI HELPERS
    // ═══════════════════════════════════════════════════════════════════════

    private void setupConsentLabel(TextView tv) {
        // Makes the span string inside the consent text a link; the privacy policy URL is read
        // from remote config at click time, not when the label is built.
        SpannableString ss = new SpannableString(getString(R.string.contact_us_privacy_policy));
        addLink(ss, getString(R.string.contact_us_privacy_policy_span), () -> {
            String url = FirebaseRemoteConfigManager.getInstance().getPrivacyPolicyUrl();
            openLegalUrl(url);
        });
        tv.setText(ss);
        // LinkMovementMethod routes taps to the ClickableSpan; the transparent highlight stops the
        // pressed link from showing a coloured background.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
    }

    private void addLink(SpannableString ss, String spanString, Runnable onClick) {
        int start = ss.toString().indexOf(spanString);
        if (start < 0) return;
        int linkColor = ContextCompat.getColor(requireContext(), R.color.primary_color);
        ss.setSpan(new ClickableSpan() {
            @Override public void onClick(@NonNull View view) { onClick.run(); }
            // Paints the link in the primary colour without an underline.
            @Override public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(linkColor);
                ds.setUnderlineText(false);
            }
        }, start, start + spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openLegalUrl(String url) {
        // A null or empty URL only shows a toast and opens nothing.
        if (url == null || url.isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.privacy_url_not_available), Toast.LENGTH_SHORT).show();
            return;
        }
        // Sets MainActivity's skip-interstitial flag before the external view is started.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getActivity().startActivity(intent);
    }

    private void updateSendButton() {
        // Trimmed text is checked, so fields holding only spaces keep the button disabled.
        boolean enabled = !nameET.getText().toString().trim().isEmpty()
                && !emailET.getText().toString().trim().isEmpty()
                && !textET.getText().toString().trim().isEmpty()
                && consentCB.isChecked();
        sendBTN.setEnabled(enabled);
    }

    /**
     * Title, message and button are each added only when non-null and non-empty; the neutral
     * button has no listener and just dismisses.
     */
    private void showSimpleAlert(String title, String message, String button) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (title != null && !title.isEmpty()) dialog.setTitle(title);
        if (message != null && !message.isEmpty()) dialog.setMessage(message);
        if (button != null && !button.isEmpty()) dialog.setNeutralButton(button, null);
        dialog.create().show();
    }

    private void showSentAlert() {
        // Dialog callbacks can arrive after the fragment is detached, when there is no activity to
        // show the alert on.
        if (getActivity() == null || !isAdded()) return;
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_us_success_title)
                .setMessage(R.string.contact_us_send_success)
                .setPositiveButton(R.string.ok, null)
                .create();
        // closeForm runs on any dismissal, whether through OK or the back key.
        alert.setOnDismissListener(d -> closeForm());
        alert.show();
    }

    private void closeForm() {
        if (getActivity() == null || !isAdded()) return;
        if (getArguments() != null && getArguments().getBoolean(FROM_MENU, false)) {
            // Dal menù: torna al default fragment (home fragment)
            FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
            FragmentsManager.getInstance().getActualMenuFragment().showHome(false);
        } else {
            // Altrimenti: torna al fragment precedente
            FragmentsManager.getInstance().goBack();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // SEND LOGIC
    // ═══════════════════════════════════════════════════════════════════════

    private void sendMail(String logId) {
        // Same attach check, because this runs from the asynchronous log callbacks.
        if (getActivity() == null || !isAdded()) return;
        String text = textET.getText().toString().trim();
        // Example: with log id "abc" the body becomes the trimmed message, a separator, "Log ID:
        // abc", another separator and the app version, Android release and device model lines; a
        // null or empty id skips the log block.
        if (logId != null && !logId.isEmpty()) {
            text += "\n______________________________\nLog ID: " + logId;
        }
        text += "\n______________________________\nVersione App: 2.92.0 (29203)"
                + "\nVersione sistema operativo: Android " + Build.VERSION.RELEASE
                + "\nModello: " + Build.MODEL;

        // A new WSManager per send; its result comes back through onWSResponse, onWSError or
        // onWSConnectionError.
        WSManager wsManager = new WSManager(getActivity(), this);
        wsManager.sendMail(nameET.getText().toString().trim(), emailET.getText().toString().trim(), text);
    }

    private void sendLogAndMail() {
        // Without a log file the mail goes out at once with no id.
        File logFile = LogApiManager.getLogFile(requireContext());
        if (logFile == null) {
            sendMail(null);
            return;
        }
        try {
            LogApiManager.getInstance().sendLog(logFile, new LogApiManager.LogCallback() {
                @Override
                public void onError(String error) {
                    // The log callbacks may run off the main thread, so sendMail, which reads the
                    // EditTexts, is posted to the UI thread, and only while the fragment is
                    // attached.
                    if (getActivity() != null && isAdded()) {
                        getActivity().runOnUiThread(() -> sendMail(null));
                    }
                }

                @Override
                public void onSuccess(LogApiResponse response) {
                    if (getActivity() != null && isAdded()) {
                        getActivity().runOnUiThread(() -> sendMail(response.getUniqueId()));
                    }
                }
            });
        } catch (Exception e) {
            // A synchronous failure from sendLog still sends the mail, just without a log id.
            sendMail(null);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // EVENTS
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public void onClick(View view) {
        if (view == sendBTN) {
            // Lowercased with Locale.ROOT and written back to the field, so the pattern check and
            // the sent address use the same string.
            String mail = emailET.getText().toString().trim().toLowerCase(Locale.ROOT);
            emailET.setText(mail);

            // Each failed check shows one alert and returns, so only the first problem is reported
            // and no request starts.
            if (nameET.getText().toString().isEmpty()) {
                showSimpleAlert(getString(R.string.meteo_alert_dialog_title), getString(R.string.insert_valid_name), getString(R.string.ok));
                return;
            }
            if (!EMAIL_PATTERN.matcher(mail).matches()) {
                showSimpleAlert(getString(R.string.meteo_alert_dialog_title), getString(R.string.insert_valid_email), getString(R.string.ok));
                return;
            }
            if (textET.getText().toString().isEmpty()) {
                showSimpleAlert(getString(R.string.meteo_alert_dialog_title), getString(R.string.insert_text), getString(R.string.ok));
                return;
            }

            // The analytics event is sent only after all three checks pass.
            PushManager.sendEvent(requireContext(), "send_contact");

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                // Neither back nor an outside touch closes it, so the form can't be resubmitted
                // while the request is in flight.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.loading));
            }
            progressDialog.show();

            sendLogAndMail();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // WS MANAGER CALLBACKS
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    public void onWSResponse(Object response) {
        try {
            // Dismissed before the success alert so the two dialogs don't stack; any exception
            // here is only printed.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            showSentAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWSError(Exception e) {
        e.printStackTrace();
        // Errors only close the progress dialog; the form stays open with its contents for another
        // try.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onWSConnectionError() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }
}
