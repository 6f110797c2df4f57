package com.calterel.android.calterel.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.UserMessagingPlatform;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.AppSDKNielsenManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LogApiManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds no fields of its own, so every value shown is read from singletons, resources or
 * preferences each time the view or a dialog is built.
 */
public class InfoFragment extends Fragment {

    /**
     * Opens a URL in an external app through ACTION_VIEW, for the opt-out, privacy, terms and
     * accessibility buttons. Null, empty or whitespace-only input shows the "not available" toast
     * and launches nothing.
     */
    private void openUrlInBrowser(String url) {
        // Click handlers can run after the fragment has been detached, when getActivity() returns
        // null.
        if(getActivity() == null) {
            // too late, avoid NPE
            return;
        }

        // Trimming first makes blank text count as empty, and padded URLs still parse.
        String u = url == null? "" : url.trim();
        if (TextUtils.isEmpty(u)) {
            android.widget.Toast.makeText(getContext(), getResources().getString(R.string.privacy_url_not_available), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        android.net.Uri uri = android.net.Uri.parse(u);
        // Uri.parse accepts text without a scheme, and an intent for such a Uri usually finds no
        // handler. Prefixing https makes a bare host and path openable, while values that already
        // carry a scheme keep it.
        if (TextUtils.isEmpty(uri.getScheme())) {
            uri = android.net.Uri.parse("https://" + u);
        }
        try {
            // If no installed app can handle the intent, the catch shows the same toast used for a
            // missing URL.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (android.content.ActivityNotFoundException ex) {
            android.widget.Toast.makeText(getContext(), getResources().getString(R.string.privacy_url_not_available), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds only the search action; its id is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.search_only_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, so coming back to this screen from the back stack logs
        // another screen view.
        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "info");
        // Without this the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);

        // Reaches the hosting activity through the FragmentsManager singleton, so the main
        // activity must already be registered there when this view is created.
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);

        // On phones the navigation icon is set to the grey menu icon; on tablets the toolbar keeps
        // whatever icon it had.
        if (!getContext().getResources().getBoolean(R.bool.isTablet)) {
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        }
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_info));

        View view = inflater.inflate(R.layout.fragment_info, container, false);

        // Long press on icon = preinstall variant info
        view.findViewById(R.id.meteo_icon).setOnLongClickListener(v -> {
            showPreinstallVariantInfo();
            return true;
        });

        // Long press on name = preinstall variant info
        view.findViewById(R.id.meteo_name).setOnLongClickListener(v -> {
            showPreinstallVariantInfo();
            return true;
        });

        // Long press on info = dev code dialog
        view.findViewById(R.id.meteo_info).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens the code prompt; the developer menu is reachable only after that prompt
                // accepts the entered code.
                InfoFragment.this.showDevModeDialog();
                return false;
            }
        });

        // Copyright year
        TextView tv_copyright = (TextView) view.findViewById(R.id.meteo_copyright);
        // The year comes from the device clock when the view is created.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        tv_copyright.setText(getString(R.string.info_copyright, year));

        // Version text
        String version = "";
        // Reads the installed package's own info. If the lookup fails, version stays empty and the
        // label ends with the prefix and a trailing space.
        try {
            android.content.pm.PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // For example, versionName "3.2.1" with versionCode 45 gives "3.2.1 (45)".
            version = pi.versionName + " (" + pi.versionCode + ")";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) { /* ignore */ }

        TextView tv_version = (TextView) view.findViewById(R.id.meteo_version);
        // The same key is written by showDevWsVersionDialog and showRestartConfirmDialog. When it
        // is true, the label also shows the WS version that AppConfiguration resolves.
        boolean devMode = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("dev_mode_enabled", false);
        String versionText = getString(R.string.info_version) + " " + version;
        if (devMode) {
            versionText += " " + getString(R.string.info_dev_mode_label_ws, AppConfiguration.getWsVersion(getContext()));
        }
        tv_version.setText(versionText);

        // A long press offers two rows. Index 1 starts the log upload confirmation; any other
        // index, here only 0, opens the identifier dialog in user mode.
        tv_version.setOnLongClickListener(v -> {
            // Show options: UUID, Export log
            new MaterialAlertDialogBuilder(getContext())
                    .setTitle(R.string.info_options)
                    .setItems(new String[]{getString(R.string.info_show_uuid), getString(R.string.info_send_log)}, (dialog, which) -> {
                        if (which == 1) {
                            showExportLogConfirmation();
                        } else {
                            // Shown through the child fragment manager, so the dialog is tied to
                            // this fragment's lifecycle rather than the activity's.
                            InfoDialogFragment infoDialogFragment = new InfoDialogFragment(InfoDialogFragment.MODE_USER);
                            infoDialogFragment.show(getChildFragmentManager(), "INFO_DIALOG_FRAGMENT");
                        }
                    })
                    .show();
            return false;
        });

        view.findViewById(R.id.logo_calrolin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets MainActivity's skip-interstitial flag before handing off to the browser.
                // The instanceof check avoids a failed cast when another activity hosts the
                // fragment.
                if (InfoFragment.this.getActivity() instanceof MainActivity) {
                    ((MainActivity) InfoFragment.this.getActivity()).setSkipLoadInterstitial(true);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.calrolin.com"));
                getActivity().startActivity(intent);
            }
        });

        view.findViewById(R.id.button_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InfoFragment.this.getActivity() instanceof MainActivity) {
                    ((MainActivity) InfoFragment.this.getActivity()).setSkipLoadInterstitial(true);
                }
                // Logs the site visit before the browser intent starts, so the event is recorded
                // even if that intent fails.
                AnalyticsUtils.getInstance().sendEvent("sito", "apertura sito");
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.calterel.it"));
                getActivity().startActivity(i);
            }
        });

        view.findViewById(R.id.button_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.getInstance().sendEvent("contattaci", "invio segnalazione");
                // Sends the "contact" event through PushManager, then swaps the main content to
                // the contact form through FragmentsManager.
                PushManager.sendEvent(requireContext(), "contact");
                FragmentsManager.getInstance().setContentFragment(new ContactUsFragment());
            }
        });

        view.findViewById(R.id.button_gdpr).setOnClickListener(v -> {
            // Resetting the stored consent information first makes the consent flow started next
            // treat the user as not yet asked, so the form can appear again.
            UserMessagingPlatform.getConsentInformation(getActivity()).reset();
            ((MainActivity) getActivity()).handleCMPConsent(true, true);
        });

        // Handler for the opt-out button. A null URL from the SDK manager is reported here; an
        // empty or blank one is caught later by openUrlInBrowser.
        View.OnClickListener privacyClickListener = v -> {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).setSkipLoadInterstitial(true);

            String nielsenOptOutUrl = AppSDKNielsenManager.getInstance().getOptOutURL();
            if (nielsenOptOutUrl == null) {
                android.widget.Toast.makeText(getContext(), getResources().getString(R.string.privacy_url_not_available), android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            openUrlInBrowser(nielsenOptOutUrl);
        };
        view.findViewById(R.id.button_privacy_url).setOnClickListener(privacyClickListener);

        view.findViewById(R.id.button_calterel_privacy_url).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).setSkipLoadInterstitial(true);

            // Only null is checked here; empty values fall through to openUrlInBrowser, which
            // shows the same toast.
            String privacyPolicyUrl = FirebaseRemoteConfigManager.getInstance().getPrivacyPolicyUrl();
            if (privacyPolicyUrl == null) {
                android.widget.Toast.makeText(getContext(), getResources().getString(R.string.privacy_url_not_available), android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            openUrlInBrowser(privacyPolicyUrl);
        });

        view.findViewById(R.id.button_calterel_terms_url).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).setSkipLoadInterstitial(true);

            // No null check is needed, because openUrlInBrowser turns null into an empty string
            // and shows the "not available" toast.
            String termsUrl = FirebaseRemoteConfigManager.getInstance().getEulaURL();
            openUrlInBrowser(termsUrl);
        });

        View bitAccessibility = view.findViewById(R.id.button_calterel_accessibility_url);
        // Read once when the view is built. Null or empty hides the button. The click lambda
        // captures this value, so a later config change shows up only after the view is recreated.
        String accessibiltyUrl = FirebaseRemoteConfigManager.getInstance().getAccessibiltyUrl();
        if (TextUtils.isEmpty(accessibiltyUrl)) {
            bitAccessibility.setVisibility(View.GONE);
        } else {
            bitAccessibility.setVisibility(View.VISIBLE);
            bitAccessibility.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).setSkipLoadInterstitial(true);

                openUrlInBrowser(accessibiltyUrl);
            });
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Search is toggled on the hosting activity, which is cast to MainActivity without a
            // check.
            case R.id.action_search:
                ((MainActivity) getActivity()).toggleSearchViewWidget();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows fixed text only; nothing is read from the build or from preferences.
     */
    private void showPreinstallVariantInfo() {
        if (getContext() == null) return;
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                .setTitle("Preinstall Info")
                .setMessage("Version Name: Standard\nTracker: ")
                .setPositiveButton(R.string.ok, (d, w) -> d.dismiss())
                .show();
    }

    /**
     * The positive button gets a null listener in the builder and its real one in the show
     * listener. This replaces the default handler, which would dismiss on any press, so a wrong
     * code keeps the dialog open with an error on the input layout.
     */
    private void showDevModeDialog() {
        if (getContext() == null) return;
        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_dev_mode, null);
        final com.google.android.material.textfield.TextInputLayout layout = dialogView.findViewById(R.id.dev_code_input_layout);
        final com.google.android.material.textfield.TextInputEditText input = dialogView.findViewById(R.id.dev_code_input);

        AlertDialog dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.info_dev_code_title)
                .setView(dialogView)
                .setPositiveButton(R.string.info_dev_code_enter, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(d -> {
            // getButton returns the button only once the dialog is shown, which is why the
            // listener is attached here.
            Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveBtn.setOnClickListener(v -> {
                String entered = input.getText().toString().trim();
                // The trim plus equalsIgnoreCase accept the code in any letter case and with
                // surrounding spaces.
                if ("7K9P2".equalsIgnoreCase(entered)) {
                    dialog.dismiss();
                    showDevMenu();
                } else {
                    layout.setError(getString(R.string.info_dev_code_wrong));
                }
            });
        });
        dialog.show();
    }

    /**
     * Builds the menu from two parallel lists: row i shows items.get(i) and runs actions.get(i),
     * so labels and actions must be added in pairs in the same order. Each label reflects the
     * current state; for example, with beta features on, the row offers to hide them and its
     * action passes false.
     */
    private void showDevMenu() {
        if (getContext() == null) return;
        final boolean devEnabled = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("dev_mode_enabled", false);
        final boolean betaEnabled = AppConfiguration.isBetaFeaturesEnabled(getContext());
        final boolean advDisabled = AppConfiguration.isAdvDisabled(getContext());

        final List<String> items = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();

        items.add(devEnabled ? getString(R.string.info_disable_dev_configs) : getString(R.string.info_use_dev_configs));
        // Turning dev configs on goes through the WS version prompt. Turning them off asks for
        // confirmation with false, which also removes the stored version.
        actions.add(() -> {
            if (!devEnabled) {
                showDevWsVersionDialog();
            } else {
                showRestartConfirmDialog(false);
            }
        });

        items.add(getString(R.string.info_view_app_configs));
        actions.add(this::showRemoteConfigsDialog);

        items.add(betaEnabled ? getString(R.string.hide_beta_features) : getString(R.string.show_beta_features));
        // betaEnabled and advDisabled are captured when the menu is built, so each action writes
        // the opposite of the state the menu was opened with.
        actions.add(() -> toggleBetaFeatures(!betaEnabled));

        items.add(advDisabled ? getString(R.string.enable_adv) : getString(R.string.disable_adv));
        actions.add(() -> toggleAdv(!advDisabled));

        items.add(getString(R.string.info_show_fcm_token));
        // MODE_DEV makes the dialog show the push token instead of the device UUID.
        actions.add(() -> new InfoDialogFragment(InfoDialogFragment.MODE_DEV).show(getChildFragmentManager(), "INFO_DIALOG_FRAGMENT"));

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.info_dev_menu_title)
                .setItems(items.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    /**
     * Asks for an optional WS version, then turns dev mode on and relaunches the app.
     */
    private void showDevWsVersionDialog() {
        if (getContext() == null) return;
        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_dev_mode_ws_version, null);
        final TextView message = dialogView.findViewById(R.id.dev_ws_version_message);
        final com.google.android.material.textfield.TextInputEditText input =
                dialogView.findViewById(R.id.dev_ws_version_input);

        message.setText(getString(R.string.info_dev_ws_version_message, "5.4"));

        AlertDialog dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.info_dev_ws_version_title)
                .setView(dialogView)
                .setPositiveButton(R.string.btn_continue, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(d -> {
            final Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveBtn.setEnabled(true); // inizialmente abilitato

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString().trim();
                    // Empty input means no override and is allowed, as is digits, a dot, then
                    // digits. For example, "12.3" enables Continue, while "12", "12." or "v12.3"
                    // disable it.
                    boolean enabled = text.isEmpty() || text.matches("^\\d+\\.\\d+$");
                    positiveBtn.setEnabled(enabled);
                }
            });

            positiveBtn.setOnClickListener(v -> {
                String entered = input.getText().toString().trim();
                final android.content.SharedPreferences prefs =
                        android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
                android.content.SharedPreferences.Editor editor = prefs.edit();
                // Both keys go into one editor, so they are stored together in a single commit.
                editor.putBoolean("dev_mode_enabled", true);
                // Empty input removes any earlier override instead of storing an empty string.
                if (entered.isEmpty()) {
                    editor.remove("dev_ws_version");
                } else {
                    editor.putString("dev_ws_version", entered);
                }
                // commit writes synchronously, so the values are on disk before restartApp ends
                // the process; an asynchronous apply could still be pending at exit.
                editor.commit();
                dialog.dismiss();
                restartApp();
            });
        });

        dialog.show();
    }

    /**
     * Lists every remote config pair plus a locally added ws_version entry, which is marked as
     * in-app. That entry is merged last, so it replaces a remote value with the same key.
     */
    private void showRemoteConfigsDialog() {
        if (getContext() == null) return;
        Map<String, String> allConfigs = FirebaseRemoteConfigManager.getInstance().getAllConfigs();
        // Add fake config for ws_version so it appears in the list
        Map<String, String> fake = new TreeMap<>();
        fake.put("ws_version", AppConfiguration.getWsVersion(getContext()));
        allConfigs.putAll(fake);
        // The key set of the one-entry local map; the list rows and the detail dialog both use it
        // to tag in-app entries.
        Set<String> inAppConfigs = fake.keySet();
        // Copies the entries into a list so the adapter and the click handler share fixed
        // positions. The order follows the merged map's iteration order.
        final List<Map.Entry<String, String>> configList = new ArrayList<>(allConfigs.entrySet());

        ListView listView = new ListView(getContext());
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() { return configList.size(); }
            @Override
            public Object getItem(int position) { return configList.get(position); }
            @Override
            public long getItemId(int position) { return position; }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a layout is inflated only when none is passed in. Every view
                // is then rewritten, including the label's visibility, so a reused row never keeps
                // the previous entry's state.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_remote_config, parent, false);
                }
                Map.Entry<String, String> entry = configList.get(position);
                TextView keyView = convertView.findViewById(R.id.config_key);
                TextView valueView = convertView.findViewById(R.id.config_value);
                TextView inAppLabel = convertView.findViewById(R.id.config_in_app_label);
                keyView.setText(entry.getKey());
                inAppLabel.setVisibility(inAppConfigs.contains(entry.getKey()) ? View.VISIBLE : View.GONE);
                String val = entry.getValue();
                // For example, a 100-character value shows its first 80 characters plus "...", 83
                // in all; the full text is in the detail dialog.
                valueView.setText(val.length() > 80 ? val.substring(0, 80) + "..." : val);
                return convertView;
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Map.Entry<String, String> entry = configList.get(position);
            boolean isInApp = inAppConfigs.contains(entry.getKey());
            String val = entry.getValue();
            // The "In App" header appears only in the message; the copy button puts the raw value
            // on the clipboard, under the key as its label.
            String message = isInApp ? "In App\n\n" + val : val;
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                    .setTitle(entry.getKey())
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.info_copy_to_clipboard, (dialog, which) -> {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(entry.getKey(), entry.getValue()));
                        Toast.makeText(getContext(), R.string.info_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    })
                    .show();
        });

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.info_remote_configs_title)
                .setView(listView)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The menu calls this only with false. When false, the WS override is also dropped; the flag
     * is committed before the relaunch so the new process reads it.
     */
    private void showRestartConfirmDialog(final boolean newDevMode) {
        if (getContext() == null) return;
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.info_restart_title)
                .setMessage(R.string.info_restart_message)
                .setPositiveButton(R.string.btn_continue, (d, w) -> {
                    android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
                    android.content.SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dev_mode_enabled", newDevMode);
                    if (!newDevMode) {
                        editor.remove("dev_ws_version");
                    }
                    editor.commit();
                    restartApp();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Stores the flag under "adv_disabled" and relaunches at once with no confirmation. The menu
     * passes the opposite of the current value, so each call flips the setting.
     */
    private void toggleAdv(boolean disable) {
        if (getContext() == null) return;
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean("adv_disabled", disable).commit();
        restartApp();
    }

    /**
     * Same pattern as toggleAdv, under "beta_features_enabled"; the change is committed before the
     * restart.
     */
    private void toggleBetaFeatures(boolean enable) {
        if (getContext() == null) return;
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean("beta_features_enabled", enable).commit();
        restartApp();
    }

    /**
     * Starts the launch activity in a new task with CLEAR_TOP, then ends the process with status
     * 0, so singletons and cached configuration are rebuilt from scratch. If the package has no
     * launch intent, nothing happens; the callers have already committed their preferences by
     * then.
     */
    private void restartApp() {
        if (getActivity() == null) return;
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * Asks for confirmation before any log is uploaded; "No" only dismisses.
     */
    private void showExportLogConfirmation() {
        if (getContext() == null) return;
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.info_send_log_confirm_title)
                .setMessage(R.string.info_send_log_confirm_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> shareLogFile())
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Uploads the log file through LogApiManager. Success shows the returned id, and failure shows
     * the message from the callback. The catch covers only exceptions thrown while sendLog is
     * being called, not errors reported later through onError.
     */
    private void shareLogFile() {
        if (getContext() == null) return;
        java.io.File logFile = LogApiManager.getLogFile(getContext());
        if (logFile == null) {
            android.widget.Toast.makeText(getContext(), "Log file not found", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            LogApiManager.getInstance().sendLog(logFile, new LogApiManager.SendLogCallback() {
                @Override
                public void onSuccess(String uniqueId) {
                    // showUniqueIdDialog checks for a context itself, since the result may arrive
                    // after the fragment is detached.
                    showUniqueIdDialog(uniqueId);
                }

                @Override
                public void onError(String message) {
                    if (getContext() == null) return;
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            android.widget.Toast.makeText(getContext(), "Error sharing log file", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the id returned by the upload. Copying puts it on the clipboard with the label
     * "calterel_log_id", shows a toast and closes the dialog.
     */
    private void showUniqueIdDialog(String uniqueId) {
        if (getContext() == null) return;
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.info_log_unique_id_title)
                .setMessage(uniqueId)
                .setPositiveButton(R.string.info_copy_to_clipboard, (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("calterel_log_id", uniqueId);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), R.string.info_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Shows one identifier with a copy button: MODE_USER reads "user_uuid" from the default
     * preferences, and any other mode shows PushManager.token.
     */
    public static class InfoDialogFragment extends DialogFragment {
        public static final int MODE_USER = 0;
        public static final int MODE_DEV = 1;

        private int UUID = MODE_USER;
        private int FCM_TOKEN = MODE_DEV;
        /**
         * Set by the mode constructor but read again from the arguments in onCreateView, because
         * only the arguments survive when the system recreates the fragment.
         */
        private int mode;

        // The system re-creates the dialog with the no-arg constructor; the mode comes back from the arguments.
        public InfoDialogFragment() {
            super();
        }

        public InfoDialogFragment(int mode) {
            super();
            this.mode = mode;
            Bundle args = new Bundle();
            args.putInt("mode", mode);
            setArguments(args);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_fragment_uuid, container, false);
            // A missing "mode" key keeps the current field. With no arguments at all, the field's
            // default of 0 selects MODE_USER.
            if (getArguments() != null) mode = getArguments().getInt("mode", mode);
            TextView title = view.findViewById(R.id.title);
            String uuid = null;
            if (mode == MODE_USER) {
                title.setText("UUID Dispositivo");
                SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Returns null when no UUID has been stored; the copy button then does nothing.
                uuid = prefs.getString("user_uuid", null);
            } else {
                title.setText("FCM Token");
                uuid = PushManager.token;
            }

            // When there is no value, the text view keeps the text from its layout.
            if (uuid != null)
                ((TextView) view.findViewById(R.id.uuidTextView)).setText(uuid);

            // An effectively final copy is needed for the lambda; a null copy turns the copy
            // button into a no-op.
            final String uuidCopy = uuid;
            view.findViewById(R.id.btnClipboardCopy).setOnClickListener((clickedView) -> {
                // Also guards against a click arriving after the dialog has been detached from its
                // context.
                if (getContext() == null || uuidCopy == null) return;
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("calterel", uuidCopy);
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(getContext(), "Copiato negli appunti", Toast.LENGTH_SHORT).show();
                dismiss();
            });

            view.findViewById(R.id.btnClose).setOnClickListener((clickedView -> dismiss()));

            return view;
        }
    }
}
