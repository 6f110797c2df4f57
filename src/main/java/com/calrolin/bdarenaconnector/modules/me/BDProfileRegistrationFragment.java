/*
 * Runs a player sign-up form. onCreateView builds and styles the fields from resources looked up
 * by name, restores any avatar bytes, gender and birth year held in fields, and wires the host
 * console activity's left and right buttons as cancel and save. Gender and age come from chained
 * list dialogs whose picks return through onItemSelected, told apart by the tag given to show.
 * Save runs validateField, then a privacy-policy confirmation, then the connector's registration
 * call. The inner Observer receives the result, clears saveInProgress, hides the shared progress
 * dialog and either goes back or shows a mapped error.
 */
package com.calrolin.bdarenaconnector.modules.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.R;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.dialog.BDListDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;

/**
 * Extension of {@link Fragment} where the local player's registration form is
 * presented. Implements a layout where the local player must enter a valid email
 * address, a nickname, a password, and select a gender and an age range. The
 * avatar image can be changed through the console activity's image chooser.
 */
public class BDProfileRegistrationFragment extends Fragment implements View.OnClickListener,
        BDListDialog.BDListDialogListener {

    /**
     * Avatar bytes sent with the registration, and decoded back into photoImage when the view is
     * rebuilt; setLastBytesSaved treats an empty array as a reset to the placeholder.
     */
    private byte[] lastBytesSaved = null;
    /**
     * Holds a birth year, not a full date, parsed from the DIALOG_AGE pick; 0 means no year chosen
     * yet, which validateField rejects and the age button shows as its bare label.
     */
    private int dateOfBirth = 0;
    /**
     * Tri-state gender: null until a pick is made in the gender dialog, and validateField requires
     * a non-null value before saving.
     */
    private Boolean isMale = null;
    /**
     * Cleared after the first registerEventsObserver call, so a rebuilt view of this retained
     * fragment does not add the observer a second time.
     */
    private Boolean canRegisterObserver = true;
    /**
     * True from the moment the registration request is sent until the Observer gets a reply; a
     * view rebuilt in between shows the progress dialog again.
     */
    private Boolean saveInProgress = false;

    private RelativeLayout photoContainer;
    private BDCircleImageView photoImage;
    private EditText emailEditText;
    private EditText nicknameEditText;
    private EditText passwordEditText;
    private EditText retypePasswordEditText;
    private Button ageButton;
    private Button genderButton;
    private TextView registerPolicyText;


    /**
     * The connector singleton; the registration call goes through it and its answer comes back to
     * observer.
     */
    private BDArenaConnector connector = BDArenaConnector.getInstance();

    public byte[] getLastBytesSaved() {
        return lastBytesSaved;
    }

    /**
     * Null until onCreateView has run, since the field is only assigned there.
     */
    public BDCircleImageView getPhotoImage() {
        return photoImage;
    }


    @Override
    public void onClick(View v) {

        // Image picking is handed to the host activity, so this cast requires the fragment to live
        // inside BDArenaConsoleActivity.
        if (v == photoContainer) {

            BDArenaConsoleActivity activity = (BDArenaConsoleActivity) getActivity();
            activity.chooseImage();

        } else if (v == genderButton){

            // Male is added first and female second; onItemSelected treats any item not equal to
            // the female string as male.
            ArrayList<String> genderOptions = new ArrayList<>();
            genderOptions.add(getString(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName())));
            genderOptions.add(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())));

            BDListDialog dialog = BDListDialog.newInstance(this, genderOptions);
            // The tag is how onItemSelected tells this dialog's answer apart from the two age
            // dialogs.
            dialog.show(getFragmentManager(), "DIALOG_GENDER");

        } else if (v == ageButton){

            // First step of a two-step age pick: a range is chosen here, and onItemSelected then
            // offers the birth years inside it under the DIALOG_AGE tag.
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())));
            options.add(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())));
            options.add(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())));
            options.add(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())));

            BDListDialog dialog = BDListDialog.newInstance(this, options);
            dialog.show(getFragmentManager(), "DIALOG_AGE_RANGE");
        }
    }

    /**
     * Builds the form each time the view is created, reapplying colour, typeface and background
     * settings and restoring the avatar, gender and birth year from fields that survive because
     * the instance is retained. Every resource is looked up by name with getIdentifier, which
     * returns 0 for a missing name, so the lookup that follows it fails. Each -1 check on a
     * BDArenaUISettings value means an unset override falls back to the library's own resource.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(getResources().getIdentifier("bdarenaconnector_me_registrationform_layout", "layout", getActivity().getPackageName()), container, false);

        // The heading and info labels are optional: any exception while finding or styling them,
        // such as a view missing from the layout, is swallowed and the rest of the form still
        // builds.
        try {

            TextView nameTV = (TextView) v.findViewById(getResources().getIdentifier("nameTextView", "id", getActivity().getPackageName()));
            nameTV.setTypeface(BDArenaUISettings.getBoldTypeface());
            nameTV.setTextColor(BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource()));

            TextView infoTV = (TextView) v.findViewById(getResources().getIdentifier("infoTextView", "id", getActivity().getPackageName()));
            infoTV.setTypeface(BDArenaUISettings.getBoldTypeface());
            infoTV.setTextColor(BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource()));

        } catch (Exception ex){
        }

        photoContainer = (RelativeLayout) v.findViewById(getResources().getIdentifier("photoContainer", "id", getActivity().getPackageName()));
        photoContainer.setOnClickListener(BDProfileRegistrationFragment.this);

        photoImage = (BDCircleImageView) v.findViewById(getResources().getIdentifier("photoImage", "id", getActivity().getPackageName()));
        photoImage.setCircleColor(BDArenaUISettings.getAvatarImageBorderColor() != -1 ? BDArenaUISettings.getAvatarImageBorderColor() : getResources().getColor(BDArenaUISettings.getAvatarImageBorderColorResource()));
        photoImage.setRingSize(3);
        photoImage.enableChange();

        BDArenaPlayerData playerData = connector.getLocalPlayerData();

        // With no bytes held, the avatar comes from the server thumbnail when the player is
        // registered and has a non-empty thumbnail URL, otherwise from the configured placeholder
        // or the bundled default drawable.
        if (lastBytesSaved == null) {
            if (connector.isLocalPlayerRegistered()) {
                if (playerData.getAvatarImageThumb().length() > 0) {
                    // Target size is the photo_width and photo_height dimensions passed through
                    // convertDpToPixel and truncated to int.
                    photoImage.setImageUrl(playerData.getAvatarImageThumb(), (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity()), (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity()));
                } else {
                    int placeholderResource = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
                    photoImage.setDefaultImage(placeholderResource);
                }
            } else {
                int placeholderResource = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
                photoImage.setDefaultImage(placeholderResource);
            }
        } else {
            // Bytes picked earlier are decoded again here, so a chosen image survives the view
            // being rebuilt, for example after a rotation.
            int width = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity());
            int height = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity());
            photoImage.setImageFromPath(BitmapFactory.decodeByteArray(lastBytesSaved, 0, lastBytesSaved.length), width, height);
        }

        emailEditText = (EditText) v.findViewById(getResources().getIdentifier("emailEditText", "id", getActivity().getPackageName()));
        emailEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        // A -1 from a settings getter means no override, so the colour resource named by the
        // matching settings method is used instead.
        int textColor = BDArenaUISettings.getUITextFieldFontColor() != -1 ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        emailEditText.setTextColor(textColor);

        int borderColor = BDArenaUISettings.getUITextFieldBorderColor() != -1 ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        // The cast requires each text field's layout background to be a GradientDrawable; setting
        // its stroke gives the border the configured colour.
        GradientDrawable background = (GradientDrawable) emailEditText.getBackground();
        background.setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), borderColor);

        nicknameEditText = (EditText) v.findViewById(getResources().getIdentifier("nicknameEditText", "id", getActivity().getPackageName()));
        nicknameEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        textColor = BDArenaUISettings.getUITextFieldFontColor() != -1 ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        nicknameEditText.setTextColor(textColor);

        borderColor = BDArenaUISettings.getUITextFieldBorderColor() != -1 ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        background = (GradientDrawable) nicknameEditText.getBackground();
        background.setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), borderColor);

        passwordEditText = (EditText) v.findViewById(getResources().getIdentifier("passwordEditText", "id", getActivity().getPackageName()));
        passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        textColor = BDArenaUISettings.getUITextFieldFontColor() != -1 ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        passwordEditText.setTextColor(textColor);

        borderColor = BDArenaUISettings.getUITextFieldBorderColor() != -1 ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        background = (GradientDrawable) passwordEditText.getBackground();
        background.setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), borderColor);

        retypePasswordEditText = (EditText) v.findViewById(getResources().getIdentifier("retypePasswordEditText", "id", getActivity().getPackageName()));
        retypePasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        textColor = BDArenaUISettings.getUITextFieldFontColor() != -1 ? BDArenaUISettings.getUITextFieldFontColor() : getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        retypePasswordEditText.setTextColor(textColor);

        borderColor = BDArenaUISettings.getUITextFieldBorderColor() != -1 ? BDArenaUISettings.getUITextFieldBorderColor() : getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        background = (GradientDrawable) retypePasswordEditText.getBackground();
        background.setStroke((int) BDUtils.convertPixelsToDp(1, getActivity()), borderColor);

        ageButton = (Button) v.findViewById(getResources().getIdentifier("ageButton", "id", getActivity().getPackageName()));
        ageButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        textColor = BDArenaUISettings.getUIButtonTextColor() != -1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        ageButton.setTextColor(textColor);
        ageButton.setOnClickListener(this);
        // Age shown is BDUtils.getYear() minus the stored birth year; e.g. a year 25 below
        // getYear() gives the label followed by ": 25".
        if (dateOfBirth == 0){
            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())));
        } else {
            int age = BDUtils.getYear() - dateOfBirth;
            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName())) + ": " + age);
        }

        // Background priority: a custom drawable, then a custom resource id, else the layout's own
        // background keeps its shape and only its first layer is recoloured with the button
        // colour.
        if (BDArenaUISettings.getAgeButtonDrawable() != null) {
            // setBackground exists from API 16 (Jelly Bean); older versions use the deprecated
            // setBackgroundDrawable, which is why NewApi lint is suppressed on the method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ageButton.setBackground(BDArenaUISettings.getAgeButtonDrawable());
            } else {
                ageButton.setBackgroundDrawable(BDArenaUISettings.getAgeButtonDrawable());
            }
        } else if (BDArenaUISettings.getAgeButtonResource() != -1){
            ageButton.setBackgroundResource(BDArenaUISettings.getAgeButtonResource());
        } else {
            // Assumes the default layout background is a LayerDrawable whose layer 0 is a
            // GradientDrawable; any other background fails these casts.
            LayerDrawable layer = (LayerDrawable) ageButton.getBackground();
            GradientDrawable shape = (GradientDrawable) layer.getDrawable(0);
            int color = BDArenaUISettings.getButtonColor() != -1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            shape.setColor(color);
        }

        genderButton = (Button) v.findViewById(getResources().getIdentifier("genderButton", "id", getActivity().getPackageName()));
        genderButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        textColor = BDArenaUISettings.getUIButtonTextColor() != -1 ? BDArenaUISettings.getUIButtonTextColor() : getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        genderButton.setTextColor(textColor);
        genderButton.setOnClickListener(this);
        // Restores the gender label from the retained field; null shows the undefined text.
        if (isMale == null){
            genderButton.setText(getString(getResources().getIdentifier("gender_undefined", "string", getActivity().getPackageName())));
        } else {
            if (isMale) {
                // Passing the int id straight to setText lets the button resolve the string
                // itself.
                genderButton.setText(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()));
            } else {
                genderButton.setText(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName()));
            }
        }

        registerPolicyText = (TextView) v.findViewById(getResources().getIdentifier("ad_privacy_policy", "id", getActivity().getPackageName()));
        registerPolicyText.setTypeface(BDArenaUISettings.getNormalTypeface());
        textColor = BDArenaUISettings.getUIPrivacyPolicyTextColor() != -1 ? BDArenaUISettings.getUIPrivacyPolicyTextColor() : getResources().getColor(BDArenaUISettings.getPrivacyPolicyTextColorResource());
        registerPolicyText.setTextColor(textColor);
        // The policy URL comes from BDArenaSettings.getPrivacyURL, keyed by the app's language
        // string resource.
        registerPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the privacy policy in the browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())))));
                startActivity(browserIntent);
            }
        });

        // Same three-step background rule as the age button.
        if (BDArenaUISettings.getGenderButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                genderButton.setBackground(BDArenaUISettings.getGenderButtonDrawable());
            } else {
                genderButton.setBackgroundDrawable(BDArenaUISettings.getGenderButtonDrawable());
            }
        } else if (BDArenaUISettings.getGenderButtonResource() != -1){
            genderButton.setBackgroundResource(BDArenaUISettings.getGenderButtonResource());
        } else {
            LayerDrawable layer = (LayerDrawable) genderButton.getBackground();
            GradientDrawable shape = (GradientDrawable) layer.getDrawable(0);
            int color = BDArenaUISettings.getButtonColor() != -1 ? BDArenaUISettings.getButtonColor() : getResources().getColor(BDArenaUISettings.getButtonColorResource());
            shape.setColor(color);
        }

        // The second startAnimation call on each view replaces this zero-length fade-out, so what
        // shows is the fields fading in from transparent over 750 ms; fill-after keeps them at
        // full opacity afterwards.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
        fadeOut.setDuration(0);
        fadeOut.setFillAfter(true);
        emailEditText.startAnimation(fadeOut);
        nicknameEditText.startAnimation(fadeOut);
        passwordEditText.startAnimation(fadeOut);
        retypePasswordEditText.startAnimation(fadeOut);
        genderButton.startAnimation(fadeOut);
        ageButton.startAnimation(fadeOut);
        registerPolicyText.startAnimation(fadeOut);


        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        fadeIn.setDuration(750);
        fadeIn.setFillAfter(true);
        emailEditText.startAnimation(fadeIn);
        nicknameEditText.startAnimation(fadeIn);
        passwordEditText.startAnimation(fadeIn);
        retypePasswordEditText.startAnimation(fadeIn);
        genderButton.startAnimation(fadeIn);
        ageButton.startAnimation(fadeIn);
        registerPolicyText.startAnimation(fadeIn);

        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setVisibility(View.VISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setText(getResources().getIdentifier("cancel", "string", getActivity().getPackageName()));
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
            // The activity's left button acts as cancel: it hands control to the activity's back
            // handling and sends nothing.
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setText(getResources().getIdentifier("save", "string", getActivity().getPackageName()));
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());

        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
            // Save sends nothing unless validateField passes and the user then confirms the
            // privacy-policy dialog.
            @Override
            public void onClick(View v) {

                if(validateField(emailEditText.getText().toString(), nicknameEditText.getText().toString(), passwordEditText.getText().toString(), retypePasswordEditText.getText().toString(), isMale, dateOfBirth)) {

                    // setCancelable(false) means the dialog can only be closed with one of its
                    // three buttons.
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.ad_privacy_policy_title)
                            .setMessage(R.string.ad_privacy_policy_message)
                            .setNegativeButton(R.string.ad_privacy_policy_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing but close the dialog
                                    dialog.dismiss();
                                }
                            })
                            .setNeutralButton(R.string.ad_privacy_policy_more, new DialogInterface.OnClickListener() {
                                // The neutral button closes the dialog and opens the policy page;
                                // the user must press save again afterwards to register.
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())))));
                                    startActivity(browserIntent);

                                }
                            })
                            .setPositiveButton(R.string.ad_privacy_policy_ok, new DialogInterface.OnClickListener() {
                                // The flag is set before the progress dialog shows and the request
                                // starts, so a view rebuilt while waiting shows the dialog again;
                                // Observer clears it on either outcome.
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    saveInProgress = true;
                                    BDArenaConsoleActivity.progressDialog.show();
                                    // Text fields are read again at confirmation time; birth year,
                                    // gender and avatar bytes come from the fragment's fields, and
                                    // lastBytesSaved is still null if no image was ever set.
                                    BDArenaConnector.getInstance().registerLocalPlayerProfileWithEmail(emailEditText.getText().toString(), nicknameEditText.getText().toString(), passwordEditText.getText().toString(), dateOfBirth, isMale, lastBytesSaved);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        });

        // onCreateView can run several times for one retained instance, so the flag limits
        // registration to the first run; the matching unregister is in onDestroy.
        if (canRegisterObserver) {
            connector.registerEventsObserver(observer);
            canRegisterObserver = false;
        }

        if (saveInProgress){
            BDArenaConsoleActivity.progressDialog.show();
        }

        // Retained across configuration changes, so the fields keep the form's choices and
        // onDestroy, with its unregister, runs only when the fragment is finally destroyed.
        setRetainInstance(true);

        return v;
    }

    /**
     * Hands the activity's shared left and right buttons back hidden and blank, with no-op
     * listeners so later taps no longer reach this fragment, then detaches the observer so
     * registration replies stop arriving here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setText("");
        ((BDArenaConsoleActivity)getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setText("");
        ((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        connector.unregisterEventsObserver(observer);
    }

    /**
     * Receives picks from all three list dialogs, told apart by TAG. The age flow has two steps: a
     * DIALOG_AGE_RANGE pick opens DIALOG_AGE with a list of years, and a DIALOG_AGE pick stores
     * the chosen year.
     */
    @Override
    public void onItemSelected(String TAG, String item) {

        if(TAG.equals("DIALOG_GENDER")){
            // Only an exact match with the female string sets false; any other item, including the
            // male string, sets true.
            if (item.equals(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())))){
                isMale = false;
            } else {
                isMale = true;
            }
            genderButton.setText(item);
        } else if (TAG.equals("DIALOG_AGE_RANGE")){

            ArrayList<String> options = new ArrayList<>();

            if (item.equals(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())))) {
                // Years run from getYear()-6 down to getYear()-14, nine entries, i.e. ages 6 to
                // 14, newest first.
                for (int i = BDUtils.getYear() - 6; i > BDUtils.getYear() - 15; i--) {
                    options.add("" + i);
                }
            } else if (item.equals(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())))) {
                // The bound getYear()-34-1 is exclusive, so years run getYear()-15 down to
                // getYear()-34: ages 15 to 34, twenty entries.
                for (int i = BDUtils.getYear() - 15; i > BDUtils.getYear() - 34 - 1; i--) {
                    options.add("" + i);
                }
            } else if (item.equals(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())))) {
                // Years run getYear()-34 down to getYear()-54, twenty-one entries covering ages 34
                // to 54.
                for (int i = BDUtils.getYear() - 34; i > BDUtils.getYear() - 54 - 1; i--) {
                    options.add("" + i);
                }
            } else if (item.equals(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())))) {
                // getYear()-99 is excluded, so years run getYear()-54 down to getYear()-98: ages
                // 54 to 98, forty-five entries.
                for (int i = BDUtils.getYear() - 54; i > BDUtils.getYear() - 99; i--) {
                    options.add("" + i);
                }
            }

            // An item matching none of the four ranges leaves options empty, and the year dialog
            // opens with nothing to pick.
            BDListDialog dialog = BDListDialog.newInstance(this, options);
            dialog.show(getFragmentManager(), "DIALOG_AGE");

        } else if (TAG.equals("DIALOG_AGE")){
            // The item is one of the year strings built above, so it parses as an int; e.g. a year
            // 40 below getYear() makes the button show the age label followed by ": 40".
            dateOfBirth = Integer.valueOf(item);
            int age = BDUtils.getYear() - dateOfBirth;
            ageButton.setText(getString(getResources().getIdentifier("age", "string", getActivity().getPackageName()))  + ": " + age);
        }
    }

    /**
     * An empty array acts as a reset: the photo shows the configured placeholder or the bundled
     * default drawable, and the empty array is stored. That case uses photoImage, so it needs
     * onCreateView to have run. Non-empty bytes, and null, are only stored, without touching the
     * photo here.
     */
    public void setLastBytesSaved(byte[] lastBytesSaved) {

        if (lastBytesSaved != null){
            if (lastBytesSaved.length == 0) {

                int defaultImage = BDArenaUISettings.getDefaultAvatarImageResource() != -1 ? BDArenaUISettings.getDefaultAvatarImageResource() : getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
                photoImage.setDefaultImage(defaultImage);

            }
        }

        this.lastBytesSaved = lastBytesSaved;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows one alert through the
     * host activity and returns false; true means every check passed. E.g. an empty nickname
     * together with a 3-character password reports only the missing nickname.
     */
    public boolean validateField(String email, String nickname, String password, String retypedPassword, Boolean isMale, int birthday){

        // An empty email fails before isEmailValid is consulted, because of short-circuit
        // evaluation.
        if (email.length() == 0 || BDUtils.isEmailValid(email) == false){

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("email_invalid", "string", getActivity().getPackageName())));

            return false;
        } else if (nickname.length() == 0){

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("nickname_missing", "string", getActivity().getPackageName())));

            return false;
        } else if (password.length() == 0){

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("password_missing", "string", getActivity().getPackageName())));

            return false;

        } else if (password.length() < 6){

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("password_too_short_title", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("password_too_short_message", "string", getActivity().getPackageName())));

            // Reached for 1 to 5 characters, since the empty case was caught above; a password
            // needs at least 6 characters before the retype comparison runs.
            return false;
        }
        else if (password.equals(retypedPassword) == false){

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("password_match", "string", getActivity().getPackageName())), "");

            // The mismatch alert has only a title; its message argument is empty.
            return false;

        } else if (isMale == null){

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("select_gender", "string", getActivity().getPackageName())));

            return false;
        } else if (birthday <= 0){

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getString(getResources().getIdentifier("select_age", "string", getActivity().getPackageName())));

            // birthday is the birth year held in dateOfBirth; its starting value of 0 means no age
            // was picked.
            return false;
        }

        return true;
    }


    /**
     * Kept in a field so the same instance goes to both registerEventsObserver and
     * unregisterEventsObserver.
     */
    private BDArenaConnectorAdapter observer = new Observer();
    /**
     * Overrides only the two registration callbacks of the adapter; both clear saveInProgress and
     * dismiss the shared progress dialog before acting.
     */
    private class Observer extends BDArenaConnectorAdapter {

        public Observer(){ }

        @Override
        public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData (BDArenaPlayerData playerData){

            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();

            // On success the form closes through the activity's back handling.
            getActivity().onBackPressed();
        }


        @Override
        public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError (BDArenaError error){

            // Codes -1009 and 400 to 404 each map to a message string named for its case; any
            // other code falls through to the internal-error text.
            int code = error.getCode();
            String errorDescription;
            saveInProgress = false;
            BDArenaConsoleActivity.progressDialog.dismiss();

            switch (code) {
                case -1009:
                    errorDescription = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
                    break;
                case 400:
                    errorDescription = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
                    break;
                case 401:
                    errorDescription = getString(getResources().getIdentifier("error_description_player_not_found", "string", getActivity().getPackageName()));
                    break;
                case 402:
                    errorDescription = getString(getResources().getIdentifier("error_description_player_already_registered", "string", getActivity().getPackageName()));
                    break;
                case 403:
                    errorDescription = getString(getResources().getIdentifier("error_description_nickname_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 404:
                    errorDescription = getString(getResources().getIdentifier("error_description_email_already_in_use", "string", getActivity().getPackageName()));
                    break;
                default:
                    errorDescription = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
                    break;
            }

            // No back navigation happens on failure, so the form and its entered values stay in
            // place for another save attempt.
            String errorTitle = getString(getResources().getIdentifier("alert_register_error_title", "string", getActivity().getPackageName()));

            ((BDArenaConsoleActivity)getActivity()).showAlertDialog(errorTitle, errorDescription);
        }
    }
}
