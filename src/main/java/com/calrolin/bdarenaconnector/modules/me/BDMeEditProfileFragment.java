/*
 * Shows the local player's profile for editing (avatar, nickname, optional new password, gender
 * and birth year) and offers account deletion. onCreateView builds and styles every view from
 * BDArenaUISettings, falling back to app resources, fills it from the connector's local player
 * data, and turns the host activity's top-left and top-right buttons into Cancel and Save. Edits
 * are kept in fields (isMale, dateOfBirth, lastBytesSaved) and are sent only on Save: the form is
 * validated, the old password is asked for if a new one was typed, then
 * updateLocalPlayerProfileWithNickname is called. The inner Observer, registered once with the
 * connector, gets the result, clears saveInProgress, dismisses the shared progress dialog, and
 * then either goes back or shows an error. The fragment is retained, so these fields survive when
 * its view is rebuilt.
 */
package com.calrolin.bdarenaconnector.modules.me;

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
import android.view.animation.Animation;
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
import com.calrolin.bdarenaconnector.ui.animation.BDAnimationManager;
import com.calrolin.bdarenaconnector.ui.dialog.BDListDialog;
import com.calrolin.bdarenaconnector.ui.dialog.BDOldPasswordDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.ArrayList;

/**
 * Edit profile screen
 */
public class BDMeEditProfileFragment extends Fragment implements View.OnClickListener, BDListDialog.BDListDialogListener, BDOldPasswordDialog.BDOldPasswordDialogListener {
    /**
     * Assigned in onCreateView; the Save callback and onPasswordInsert read their current text
     * when the user saves.
     */
    private EditText nicknameEditText, passwordEditText, retypePasswordEditText;
    /**
     * Found in onCreateView; onActivityCreated then attaches this fragment as their click
     * listener, which works because the Fragment lifecycle runs onCreateView first.
     */
    private Button genderButton, ageButton, deleteAccountButton, changePasswordButton;
    private RelativeLayout photoContainer;
    private BDCircleImageView photoImage;
    /**
     * Bytes of the picture the user picked. Null means no new picture, so onCreateView shows the
     * server thumbnail or the default image. An empty array means the photo was cleared, and
     * setLastBytesSaved then shows the default image. Passed unchanged to the profile update call.
     */
    private byte[] lastBytesSaved = null;
    /**
     * Boxed so that null can mean "not loaded yet": onCreateView copies the player's gender only
     * while this is null, so a choice made in the gender dialog survives the view being rebuilt.
     */
    private Boolean isMale = null;
    /**
     * Makes sure the observer is registered only on the first onCreateView of this retained
     * instance, so later view rebuilds do not register it again; onDestroy unregisters it.
     */
    private Boolean canRegisterObserver = true;
    /**
     * True from the start of a save or delete until an Observer callback clears it; while true, a
     * rebuilt view shows the progress dialog again.
     */
    private Boolean saveInProgress = false;
    /**
     * Chosen birth year; 0 means it has not been loaded from player data yet. The age button shows
     * the current year minus this value.
     */
    private int dateOfBirth = 0;
    private BDArenaConnector connector = BDArenaConnector.getInstance();
    /**
     * The same instance is passed to registerEventsObserver in onCreateView and to
     * unregisterEventsObserver in onDestroy.
     */
    private BDArenaConnectorAdapter observer = new Observer();

    /**
     * Return last bytes saved as a picture from local gallery or photo camera
     *
     * @return byte[] image bytes
     */
    public byte[] getLastBytesSaved() {
        // Returns the field itself, so the caller gets the same array, not a copy; null until
        // bytes have been set.
        return this.lastBytesSaved;
    }

    /**
     * Return a BDCircleImageView to paint the chosen image
     *
     * @return BDCircleImageView extended image view
     */
    public BDCircleImageView getPhotoImage() {
        // Null until onCreateView has run, because the view is only looked up there.
        return this.photoImage;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point onCreateView has already found the buttons; the photo container gets its
        // listener in onCreateView instead.
        super.onActivityCreated(savedInstanceState);

        // Set click listeners
        this.changePasswordButton.setOnClickListener(this);
        this.ageButton.setOnClickListener(this);
        this.genderButton.setOnClickListener(this);
        this.deleteAccountButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Open a dialog to choose a picture from gallery or camera
        if (view == this.photoContainer) {
            // Assumes the host activity is a BDArenaConsoleActivity, the same as every other cast
            // in this class; it is the activity that runs the gallery or camera chooser.
            BDArenaConsoleActivity parentActivity = (BDArenaConsoleActivity) getActivity();
            parentActivity.chooseImage();
        }

        // Animation that shows password EditTexts and hides the button
        if (view == this.changePasswordButton) {
            // The third argument sets the direction: false fades the button out and true fades the
            // two password fields in, each over 1000 ms.
            BDAnimationManager.doAlphaAnimation(this.changePasswordButton, 1000, false);
            BDAnimationManager.doAlphaAnimation(this.passwordEditText, 1000, true);
            BDAnimationManager.doAlphaAnimation(this.retypePasswordEditText, 1000, true);

        // Open an alert dialog allowing user to choose his/her gender
        } else if (view == this.genderButton) {
            // Male first, then female. onItemSelected compares the chosen text only with the
            // female string and treats anything else as male.
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName())));
            items.add(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())));

            // The tag string here is the value onItemSelected branches on, so the two must match
            // exactly.
            BDListDialog dialog = BDListDialog.newInstance(this, items);
            dialog.show(getFragmentManager(), "DIALOG_GENDER");
        // Open an alert dialog allowing user to select an age range
        } else if (view == this.ageButton) {
            // Four range labels. onItemSelected matches the chosen label to build a list of birth
            // years and opens a second dialog tagged DIALOG_AGE.
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())));
            items.add(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())));
            items.add(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())));
            items.add(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())));

            BDListDialog dialog = BDListDialog.newInstance(this, items);
            dialog.show(getFragmentManager(), "DIALOG_AGE_RANGE");
            // Allows to delete user account
        } else if (view == this.deleteAccountButton) {
            // Built with setCancelable(false), so it can only be closed through its two buttons.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

            alertDialog
                    .setTitle(R.string.ad_delete_account_title)
                    .setMessage(R.string.ad_delete_account_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ad_delete_account_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                            dialogInterface.dismiss();
                        }
                    })

                    // Positive Button
                    .setPositiveButton(R.string.ad_delete_account_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Set before the request so that, if the view is rebuilt, the progress
                            // dialog is shown again; the delete callbacks in Observer clear it.
                            saveInProgress = true;
                            BDArenaConsoleActivity.progressDialog.show();
                            // Delete account
                            BDArenaConnector.getInstance().deleteAccount();
                        }
                    }).create().show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout, view ids, strings, drawables and dimensions in this class are looked up by
        // name with getIdentifier in the host app's package rather than through R constants,
        // except for a few R references below.
        View rootView = inflater.inflate(getResources().getIdentifier("bdarenaconnector_me_editform_layout", "layout", getActivity().getPackageName()), container, false);
        // The same player data is fetched again as localPlayerData further down; nickname, birth
        // year and gender come from this one.
        final BDArenaPlayerData localPlayer = BDArenaConnector.getInstance().getLocalPlayerData();
        TextView textView;

        // Main title
        try {
            // The try only guards the two header texts; any exception, for example a missing view,
            // skips the styling of both, including the subtitle if the title fails.
            textView = (TextView) rootView.findViewById(getResources().getIdentifier("nameTextView", "id", getActivity().getPackageName()));
            textView.setTypeface(BDArenaUISettings.getBoldTypeface());
            // In the UI settings, -1 means "not set", so the color falls back to a color resource.
            // The same rule is used for every color choice below.
            if (BDArenaUISettings.getUITextColor() != -1) {
                textView.setTextColor(BDArenaUISettings.getUITextColor());
            } else {
                textView.setTextColor(getResources().getColor(BDArenaUISettings.getTextColorResource()));
            }

            // Subtitle
            textView = (TextView) rootView.findViewById(getResources().getIdentifier("infoTextView", "id", getActivity().getPackageName()));
            textView.setTypeface(BDArenaUISettings.getBoldTypeface());
            if (BDArenaUISettings.getUITextColor() != -1) {
                textView.setTextColor(BDArenaUISettings.getUITextColor());
            } else {
                textView.setTextColor(getResources().getColor(BDArenaUISettings.getTextColorResource()));
            }
        } catch (Exception ex) {
            // Skip if TextView is null
        }

        // Avatar frame
        this.photoContainer = (RelativeLayout) rootView.findViewById(getResources().getIdentifier("photoContainer", "id", getActivity().getPackageName()));
        // Clicks on the avatar frame go to onClick, which asks the host activity to choose an
        // image.
        this.photoContainer.setOnClickListener(this);

        // Contains the avatar
        this.photoImage = (BDCircleImageView) rootView.findViewById(getResources().getIdentifier("photoImage", "id", getActivity().getPackageName()));
        // Avatar frame color
        int avatarColor = -1;
        if (BDArenaUISettings.getAvatarImageBorderColor() != -1) {
            avatarColor = BDArenaUISettings.getAvatarImageBorderColor();
        } else {
            avatarColor = getResources().getColor(BDArenaUISettings.getAvatarImageBorderColorResource());
        }
        // The ring color comes from the settings or the fallback resource; the ring thickness is
        // fixed at 3, and enableChange is switched on because the avatar can be changed here.
        this.photoImage.setCircleColor(avatarColor);
        this.photoImage.setRingSize(3);
        this.photoImage.enableChange();

        BDArenaPlayerData localPlayerData = connector.getLocalPlayerData();
        int photoWidth = 0;
        int photoHeight = 0;
        // There are three cases. With no new bytes, a registered player with a non-empty thumbnail
        // path gets that URL loaded at the photo dimensions. With no new bytes and either no
        // thumbnail or no registration, the default image is shown. With bytes present, for
        // example after a picture was picked and the screen rotated, those bytes are decoded
        // again.
        if (this.lastBytesSaved == null) {
            if (connector.isLocalPlayerRegistered()) {
                // Get avatar path
                if (localPlayerData.getAvatarImageThumb().length() > 0) {
                    // Width and height are read from the photo_width and photo_height dimensions,
                    // run through convertDpToPixel, and truncated to int before the image load.
                    photoWidth = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity());
                    photoHeight = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity());

                    this.photoImage.setImageUrl(localPlayerData.getAvatarImageThumb(), photoWidth, photoHeight);
                } else {
                    int imageResource = -1;
                    // The custom default avatar from the settings wins; otherwise the library's
                    // own default drawable is used.
                    if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
                        imageResource = BDArenaUISettings.getDefaultAvatarImageResource();
                    } else {
                        imageResource = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
                    }
                    this.photoImage.setDefaultImage(imageResource);
                }
            } else {
                int imageResource = -1;
                if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
                    imageResource = BDArenaUISettings.getDefaultAvatarImageResource();
                } else {
                    imageResource = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
                }
                this.photoImage.setDefaultImage(imageResource);
            }
        } else {
            photoWidth = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity());
            photoHeight = (int) BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity());
            // Decodes the retained bytes into a Bitmap and shows it at the same size that is used
            // for a URL thumbnail.
            this.photoImage.setImageFromPath(BitmapFactory.decodeByteArray(this.lastBytesSaved, 0, this.lastBytesSaved.length), photoWidth, photoHeight);
        }

        // Local player's nickname
        this.nicknameEditText = (EditText) rootView.findViewById(getResources().getIdentifier("nicknameEditText", "id", getActivity().getPackageName()));
        this.nicknameEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        // Edittext font color
        int fontColor = -1;
        if (BDArenaUISettings.getUITextFieldFontColor() != -1) {
            fontColor = BDArenaUISettings.getUITextFieldFontColor();
        } else {
            fontColor = getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        }
        this.nicknameEditText.setTextColor(fontColor);
        // Edittext border color
        int borderColor = -1;
        if (BDArenaUISettings.getUITextFieldBorderColor() != -1) {
            borderColor  = BDArenaUISettings.getUITextFieldBorderColor();
        } else {
            borderColor  = getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        }
        // The layout must give this EditText a GradientDrawable (shape) background, or the cast
        // throws; its stroke is recolored in place.
        GradientDrawable drawable = (GradientDrawable) this.nicknameEditText.getBackground();
        // The stroke width is the result of convertPixelsToDp(1) truncated to int.
        int width = (int) BDUtils.convertPixelsToDp(1, getActivity());
        drawable.setStroke(width, borderColor);

        // The nickname is filled from player data every time the view is built; unlike gender and
        // birth year, it is not kept in a retained field.
        this.nicknameEditText.setText(localPlayer.getNickname());

        // Local player's new password
        this.passwordEditText = (EditText) rootView.findViewById(getResources().getIdentifier("passwordEditText", "id", getActivity().getPackageName()));
        this.passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        // Edittext font color
        fontColor = -1;
        if (BDArenaUISettings.getUITextFieldFontColor() != -1) {
            fontColor = BDArenaUISettings.getUITextFieldFontColor();
        } else {
            fontColor = getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        }
        // The password fields use the same font and border color rules as the nickname field.
        this.passwordEditText.setTextColor(fontColor);
        // Edittext border color
        borderColor = -1;
        if (BDArenaUISettings.getUITextFieldBorderColor() != -1) {
            borderColor  = BDArenaUISettings.getUITextFieldBorderColor();
        } else {
            borderColor  = getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        }
        drawable = (GradientDrawable) this.passwordEditText.getBackground();
        width = (int) BDUtils.convertPixelsToDp(1, getActivity());
        drawable.setStroke(width, borderColor);

        // Local player's new password (confirmation)
        this.retypePasswordEditText = (EditText) rootView.findViewById(getResources().getIdentifier("retypePasswordEditText", "id", getActivity().getPackageName()));
        this.retypePasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        // Edittext font color
        fontColor = -1;
        if (BDArenaUISettings.getUITextFieldFontColor() != -1) {
            fontColor = BDArenaUISettings.getUITextFieldFontColor();
        } else {
            fontColor = getResources().getColor(BDArenaUISettings.getTextFieldFontColorResource());
        }
        this.retypePasswordEditText.setTextColor(fontColor);
        // Edittext border color
        borderColor = -1;
        if (BDArenaUISettings.getUITextFieldBorderColor() != -1) {
            borderColor  = BDArenaUISettings.getUITextFieldBorderColor();
        } else {
            borderColor  = getResources().getColor(BDArenaUISettings.getTextFieldBorderColorResource());
        }
        drawable = (GradientDrawable) this.retypePasswordEditText.getBackground();
        width = (int) BDUtils.convertPixelsToDp(1, getActivity());
        drawable.setStroke(width, borderColor);

        // Button to show new password EditTexts
        this.changePasswordButton = (Button) rootView.findViewById(getResources().getIdentifier("changePasswordButton", "id", getActivity().getPackageName()));
        this.changePasswordButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        // Button text color
        int buttonTextColor = -1;
        if (BDArenaUISettings.getUIButtonTextColor() != -1) {
            buttonTextColor = BDArenaUISettings.getUIButtonTextColor();
        } else {
            buttonTextColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        }
        this.changePasswordButton.setTextColor(buttonTextColor);

        // Background rule: a drawable from the settings wins, then a resource id from the
        // settings, and otherwise layer 0 of the layout's own LayerDrawable is tinted with the
        // button color.
        if (BDArenaUISettings.getPasswordEditChangeButtonDrawable() != null) {
            // setBackground is available from Jelly Bean onward; older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.changePasswordButton.setBackground(BDArenaUISettings.getPasswordEditChangeButtonDrawable());
            } else {
                this.changePasswordButton.setBackgroundDrawable(BDArenaUISettings.getPasswordEditChangeButtonDrawable());
            }
        } else if (BDArenaUISettings.getPasswordEditChangeButtonResource() != -1) {
            this.changePasswordButton.setBackgroundResource(BDArenaUISettings.getPasswordEditChangeButtonResource());
        } else {
            // Button color
            int buttonColor = -1;
            if (BDArenaUISettings.getButtonColor() != -1) {
                buttonColor = BDArenaUISettings.getButtonColor();
            } else {
                buttonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
            }
            // Requires the layout background to be a LayerDrawable whose first layer is a
            // GradientDrawable.
            LayerDrawable layerDrawable = (LayerDrawable) this.changePasswordButton.getBackground();
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
            gradientDrawable.setColor(buttonColor);
        }

        // Remove account button
        this.deleteAccountButton = (Button) rootView.findViewById(getResources().getIdentifier("ad_delete_account_button", "id", getActivity().getPackageName()));
        this.deleteAccountButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        // Button text color
        buttonTextColor = -1;
        if (BDArenaUISettings.getUIButtonTextColor() != -1) {
            buttonTextColor = BDArenaUISettings.getUIButtonTextColor();
        } else {
            buttonTextColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        }
        this.deleteAccountButton.setTextColor(buttonTextColor);
        LayerDrawable deleteButtonLayerDrawable = (LayerDrawable) this.deleteAccountButton.getBackground();
        GradientDrawable deleteButtonGradientDrawable = (GradientDrawable) deleteButtonLayerDrawable.getDrawable(0);
        // The delete button always takes delete_color from resources and ignores the button color
        // settings.
        deleteButtonGradientDrawable.setColor(getResources().getColor(R.color.delete_color));

        // Button showing user's age
        this.ageButton = (Button) rootView.findViewById(getResources().getIdentifier("ageButton", "id", getActivity().getPackageName()));
        this.ageButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        // Button text color
        buttonTextColor = -1;
        if (BDArenaUISettings.getUIButtonTextColor() != -1) {
            buttonTextColor = BDArenaUISettings.getUIButtonTextColor();
        } else {
            buttonTextColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        }
        this.ageButton.setTextColor(buttonTextColor);

        // On the first build, dateOfBirth is copied from the player and the label shows
        // localPlayer.getAge(). On later builds the age is worked out from the retained year: a
        // birth year 30 below the current year shows 30.
        if (this.dateOfBirth == 0) {
            this.dateOfBirth = localPlayer.getDateOfBirth();
            int resourceId = getResources().getIdentifier("age", "string", getActivity().getPackageName());
            this.ageButton.setText(getActivity().getString(resourceId) + ": " + localPlayer.getAge());
        } else {
            int age = BDUtils.getYear() - this.dateOfBirth;
            int resourceId = getResources().getIdentifier("age", "string", getActivity().getPackageName());
            this.ageButton.setText(getActivity().getString(resourceId) + ": " + age);
        }

        if (BDArenaUISettings.getAgeButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.ageButton.setBackground(BDArenaUISettings.getAgeButtonDrawable());
            } else {
                this.ageButton.setBackgroundDrawable(BDArenaUISettings.getAgeButtonDrawable());
            }
        } else if (BDArenaUISettings.getAgeButtonResource() != -1) {
            this.ageButton.setBackgroundResource(BDArenaUISettings.getAgeButtonResource());
        } else {
            // Button color
            int buttonColor = -1;
            if (BDArenaUISettings.getButtonColor() != -1) {
                buttonColor = BDArenaUISettings.getButtonColor();
            } else {
                buttonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
            }
            LayerDrawable layerDrawable = (LayerDrawable) this.ageButton.getBackground();
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
            gradientDrawable.setColor(buttonColor);
        }

        // Button showing user's gender
        this.genderButton = (Button) rootView.findViewById(getResources().getIdentifier("genderButton", "id", getActivity().getPackageName()));
        this.genderButton.setTypeface(BDArenaUISettings.getBoldTypeface());
        // Button text color
        buttonTextColor = -1;
        if (BDArenaUISettings.getUIButtonTextColor() != -1) {
            buttonTextColor = BDArenaUISettings.getUIButtonTextColor();
        } else {
            buttonTextColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        }
        this.genderButton.setTextColor(buttonTextColor);

        // Same load-once rule as the birth year; later builds show the retained choice instead of
        // the server value.
        if (this.isMale == null) {
            this.isMale = localPlayer.isMale();
            if (localPlayer.isMale()) {
                int resourceId = getResources().getIdentifier("gender_male", "string", getActivity().getPackageName());
                this.genderButton.setText(getActivity().getString(resourceId));
            } else {
                int resourceId = getResources().getIdentifier("gender_female", "string", getActivity().getPackageName());
                this.genderButton.setText(getActivity().getString(resourceId));
            }
        } else {
            if (this.isMale) {
                int resourceId = getResources().getIdentifier("gender_male", "string", getActivity().getPackageName());
                // This setText overload takes a string resource id, so it shows the same text as
                // the getString call above.
                this.genderButton.setText(resourceId);
            } else {
                int resourceId = getResources().getIdentifier("gender_female", "string", getActivity().getPackageName());
                this.genderButton.setText(resourceId);
            }
        }

        if (BDArenaUISettings.getGenderButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.genderButton.setBackground(BDArenaUISettings.getGenderButtonDrawable());
            } else {
                this.genderButton.setBackgroundDrawable(BDArenaUISettings.getGenderButtonDrawable());
            }
        } else if (BDArenaUISettings.getGenderButtonResource() != -1) {
            this.genderButton.setBackgroundResource(BDArenaUISettings.getGenderButtonResource());
        } else {
            // Button color
            int buttonColor = -1;
            if (BDArenaUISettings.getButtonColor() != -1) {
                buttonColor = BDArenaUISettings.getButtonColor();
            } else {
                buttonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
            }
            LayerDrawable layerDrawable = (LayerDrawable) this.genderButton.getBackground();
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
            gradientDrawable.setColor(buttonColor);
        }

        // Privacy policy
        final TextView privacyPolicyTextView = (TextView) rootView.findViewById(getResources().getIdentifier("ad_privacy_policy", "id", getActivity().getPackageName()));
        privacyPolicyTextView.setTypeface(BDArenaUISettings.getNormalTypeface());
        // Uses the normal typeface and the privacy policy color setting, or the resource fallback
        // when the setting is -1.
        privacyPolicyTextView.setTextColor(BDArenaUISettings.getUIPrivacyPolicyTextColor() != -1 ? BDArenaUISettings.getUIPrivacyPolicyTextColor() : getResources().getColor(BDArenaUISettings.getPrivacyPolicyTextColorResource()));
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is chosen by the app's language string and opened with a generic
                // ACTION_VIEW intent.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())))));
                startActivity(i);
            }
        });

        // Initialize views (using an inverted animation)
        Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        // A zero-length fade to 0 with fillAfter hides the four views at once; the next animation
        // started on each view replaces it and fades it in.
        alphaAnim.setDuration(0);
        alphaAnim.setFillAfter(true);
        this.nicknameEditText.startAnimation(alphaAnim);
        this.changePasswordButton.startAnimation(alphaAnim);
        this.genderButton.startAnimation(alphaAnim);
        this.ageButton.startAnimation(alphaAnim);

        // Animate views
        alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        // Fades the nickname field and the three buttons from 0 to full opacity over 750 ms and
        // keeps them there.
        alphaAnim.setDuration(750);
        alphaAnim.setFillAfter(true);
        this.nicknameEditText.startAnimation(alphaAnim);
        this.changePasswordButton.startAnimation(alphaAnim);
        this.genderButton.startAnimation(alphaAnim);
        this.ageButton.startAnimation(alphaAnim);

        // Add 'Cancel' button on the top-left of the screen
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setVisibility(View.VISIBLE);
        // The top bar buttons belong to the activity; this fragment sets them up here, and
        // onDestroy hides them and gives them no-op listeners.
        int titleKey = getResources().getIdentifier("cancel", "string", getActivity().getPackageName());
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setText(getResources().getString(titleKey));
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        // Left button callback
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel behaves like Back; edits held in this fragment are not sent.
                getActivity().onBackPressed();
            }
        });

        // Add 'save' button on the top-right of the screen
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setVisibility(View.VISIBLE);
        titleKey = getResources().getIdentifier("save", "string", getActivity().getPackageName());
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setText(getResources().getString(titleKey));
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
        // Right button callback
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On failure, validateField has already shown an alert, so nothing else happens
                // here.
                if (validateField(nicknameEditText.getText().toString(), passwordEditText.getText().toString(), retypePasswordEditText.getText().toString())) {
                    // Start saving
                    if (passwordEditText.getText().toString().length() > 0) {
                        // When a new password was typed, saving waits for the old password;
                        // BDOldPasswordDialog calls onPasswordInsert, which sends the update.
                        BDOldPasswordDialog alertDialog = BDOldPasswordDialog.newInstance(BDMeEditProfileFragment.this);
                        alertDialog.show(getFragmentManager(), "DIALOG_PASSWORD");
                    } else {
                        // Mark save as in progress
                        saveInProgress = true;

                        // Show progressDialog
                        BDArenaConsoleActivity.progressDialog.show();
                        // With no password change, both password arguments are null; the nickname,
                        // the birth year, the gender and any new image bytes are sent.
                        BDArenaConnector.getInstance().updateLocalPlayerProfileWithNickname(nicknameEditText.getText().toString(), null, null, dateOfBirth, isMale, lastBytesSaved);
                    }
                }
            }
        });

        // Because the instance is retained, this runs only the first time, so the observer is
        // registered once.
        if (canRegisterObserver) {
            BDArenaConnector.getInstance().registerEventsObserver(observer);
            canRegisterObserver = false;
        }

        // If a save operation is still pending when the view
        // is recreated, show the progressDialog again
        if (this.saveInProgress) {
            // Show progressDialog
            BDArenaConsoleActivity.progressDialog.show();
        }

        // Keeps this instance across configuration changes, so the edit fields, the flags and the
        // registered observer stay as they are while only the view is rebuilt.
        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Runs when the fragment is really destroyed rather than on a retained config change; it
        // resets the shared top buttons and unregisters the observer.
        super.onDestroy();

        // Hide top buttons
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setText("");
        ((BDArenaConsoleActivity) getActivity()).getLeftBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setVisibility(View.INVISIBLE);
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setText("");
        ((BDArenaConsoleActivity) getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });

        // After this, profile and delete results are no longer delivered to this fragment.
        BDArenaConnector.getInstance().unregisterEventsObserver(observer);
    }

    @Override
    public void onItemSelected(String tag, String selection) {
        // Branches on the tag each dialog was shown with: gender sets isMale, age range opens a
        // year list, and the year sets dateOfBirth.
        if (tag.equals("DIALOG_GENDER")) {
            if (selection.equals(getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName())))) {
                this.isMale = false;
            } else {
                this.isMale = true;
            }
            this.genderButton.setText(selection);
        } else if (tag.equals("DIALOG_AGE_RANGE")) {
            ArrayList<String> items = new ArrayList<>();
            if (selection.equals(getString(getResources().getIdentifier("age_range_15_", "string", getActivity().getPackageName())))) {
                // Let Y be the current year. Years run from Y-6 down to Y-14, which is 9 entries
                // for ages 6 to 14, listed newest first.
                for (int i = BDUtils.getYear() - 6; i > BDUtils.getYear() - 15; --i) {
                    items.add(i + "");
                }
            } else if (selection.equals(getString(getResources().getIdentifier("age_range_15_34", "string", getActivity().getPackageName())))) {
                // From Y-15 down to Y-34 inclusive: 20 entries for ages 15 to 34.
                for (int i = BDUtils.getYear() - 15; i > BDUtils.getYear() - 34 - 1; --i) {
                    items.add(i + "");
                }
            } else if (selection.equals(getString(getResources().getIdentifier("age_range_35_54", "string", getActivity().getPackageName())))) {
                // From Y-34 down to Y-54 inclusive: 21 entries for ages 34 to 54.
                for (int i = BDUtils.getYear() - 34; i > BDUtils.getYear() - 54 - 1; --i) {
                    items.add(i + "");
                }
            } else if (selection.equals(getString(getResources().getIdentifier("age_range_55_", "string", getActivity().getPackageName())))) {
                // From Y-54 down to Y-98, because the loop stops before Y-99: 45 entries for ages
                // 54 to 98.
                for (int i = BDUtils.getYear() - 54; i > BDUtils.getYear() - 99; --i) {
                    items.add(i + "");
                }
            }

            // The year list is shown under the tag DIALOG_AGE, which the branch below handles.
            BDListDialog dialog = BDListDialog.newInstance(this, items);
            dialog.show(getFragmentManager(), "DIALOG_AGE");
        } else if (tag.equals("DIALOG_AGE")) {
            // The selection is one of the year strings built above, so it parses as an int; the
            // age shown is the current year minus that year.
            this.dateOfBirth = Integer.valueOf(selection);
            int age = BDUtils.getYear() - this.dateOfBirth;
            int resourceId = getResources().getIdentifier("age", "string", getActivity().getPackageName());
            this.ageButton.setText(getActivity().getString(resourceId) + ": " + age);
        }
    }

    @Override
    public void onPasswordInsert(String oldPassword) {
        // Show progressDialog
        BDArenaConsoleActivity.progressDialog.show();
        // Called back by BDOldPasswordDialog once the old password is entered; it sends the new
        // and old passwords together with the other current edits.
        BDArenaConnector.getInstance().updateLocalPlayerProfileWithNickname(nicknameEditText.getText().toString(), passwordEditText.getText().toString(), oldPassword, this.dateOfBirth, this.isMale, this.lastBytesSaved);
    }

    /**
     * Set bytes related to the image chosen from local gallery or
     * photo camera, to be saved
     *
     * @param lastBytesSaved Bytes of the chosen image
     */
    public void setLastBytesSaved(byte[] lastBytesSaved) {
        // Changed photo to void
        if (lastBytesSaved != null && lastBytesSaved.length == 0) {
            // An empty array shows the default avatar right away; a non-empty array is only stored
            // here, not displayed.
            int imageResource = -1;
            if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
                imageResource = BDArenaUISettings.getDefaultAvatarImageResource();
            } else {
                imageResource = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
            }
            this.photoImage.setDefaultImage(imageResource);
        }

        // Stored in every case, including null and empty, and sent as it is on the next save.
        this.lastBytesSaved = lastBytesSaved;
    }

    /**
     * Allow to validate a form containing nickname and password.
     * If data inserted by the user is not valid, show
     * an alert dialog telling user data inserted is not valid
     *
     * @param nickname        User nickname
     * @param password        User password
     * @param confirmPassword User confirm password
     * @return boolean
     */
    public boolean validateField(String nickname, String password, String confirmPassword) {
        // With a password, only the match with the confirmation is checked and the nickname is
        // not. Without one, the nickname must be non-empty. For example, an empty nickname with
        // password "a" and confirmation "a" passes.
        if (password.length() > 0) {
            if (!password.equals(confirmPassword)) {
                ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getActivity().getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getActivity().getString(getResources().getIdentifier("password_match", "string", getActivity().getPackageName())));

                return false;
            }
        } else {
            // At least nickname parameters
            if (nickname.length() == 0) {
                ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getActivity().getString(getResources().getIdentifier("invalid_information", "string", getActivity().getPackageName())), getActivity().getString(getResources().getIdentifier("nickname_missing", "string", getActivity().getPackageName())));

                return false;
            }
        }

        // Reached only when the check for the chosen branch passed; no alert has been shown.
        return true;
    }

    /**
     * Responds to profile update and account deletion events
     */
    private class Observer extends BDArenaConnectorAdapter {
        /**
         * A successful update clears the pending flag, hides the progress dialog and leaves this
         * screen.
         */
        @Override
        public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData data) {
            saveInProgress = false;

            // Hide progressDialog
            BDArenaConsoleActivity.progressDialog.dismiss();

            // Go back to previous fragment
            getActivity().onBackPressed();
        }

        @Override
        public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error) {
            saveInProgress = false;
            // Hide progressDialog
            BDArenaConsoleActivity.progressDialog.dismiss();

            String errorMessage = null;
            // Maps server error codes to localized messages: for example 403 shows the
            // nickname-in-use text, -1009 the connection error, and any unlisted code the internal
            // error text.
            switch (error.getCode()) {
                case 400:
                    errorMessage = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
                    break;
                case 401:
                    errorMessage = getString(getResources().getIdentifier("error_description_player_not_found", "string", getActivity().getPackageName()));
                    break;
                case 402:
                    errorMessage = getString(getResources().getIdentifier("error_description_player_already_registered", "string", getActivity().getPackageName()));
                    break;
                case 403:
                    errorMessage = getString(getResources().getIdentifier("error_description_nickname_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 404:
                    errorMessage = getString(getResources().getIdentifier("error_description_email_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 405:
                    errorMessage = getString(getResources().getIdentifier("error_description_old_password_missing", "string", getActivity().getPackageName()));
                    break;
                case 406:
                    errorMessage = getString(getResources().getIdentifier("error_description_old_password_wrong", "string", getActivity().getPackageName()));
                    break;
                case 411:
                    errorMessage = getString(getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName()));
                    break;
                case -1009:
                    errorMessage = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
                    break;
                default:
                    errorMessage = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
            }

            // The title is fixed for update failures; only the message depends on the code.
            String errorTitle = getString(getResources().getIdentifier("alert_update_error_title", "string", getActivity().getPackageName()));

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(errorTitle, errorMessage);
        }

        @Override
        public void arenaConnectorDeleteAccountSuccess() {
            // The delete flow uses the same pending flag and progress dialog as saving.
            saveInProgress = false;
            // Hide progressDialog
            BDArenaConsoleActivity.progressDialog.dismiss();

            // Go back to previous fragment
            getActivity().onBackPressed();

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(getString(R.string.alert_delete_account_success), getString(R.string.alert_delete_account_success_message));
        }

        @Override
        public void arenaConnectorDeleteAccountFailedForLocalPlayerWithError(BDArenaError error) {
            saveInProgress = false;
            // Hide progressDialog
            BDArenaConsoleActivity.progressDialog.dismiss();

            String errorMessage = null;
            // Same code-to-message table as for update failures; only the title below is
            // different.
            switch (error.getCode()) {
                case 400:
                    errorMessage = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
                    break;
                case 401:
                    errorMessage = getString(getResources().getIdentifier("error_description_player_not_found", "string", getActivity().getPackageName()));
                    break;
                case 402:
                    errorMessage = getString(getResources().getIdentifier("error_description_player_already_registered", "string", getActivity().getPackageName()));
                    break;
                case 403:
                    errorMessage = getString(getResources().getIdentifier("error_description_nickname_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 404:
                    errorMessage = getString(getResources().getIdentifier("error_description_email_already_in_use", "string", getActivity().getPackageName()));
                    break;
                case 405:
                    errorMessage = getString(getResources().getIdentifier("error_description_old_password_missing", "string", getActivity().getPackageName()));
                    break;
                case 406:
                    errorMessage = getString(getResources().getIdentifier("error_description_old_password_wrong", "string", getActivity().getPackageName()));
                    break;
                case 411:
                    errorMessage = getString(getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName()));
                    break;
                case -1009:
                    errorMessage = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
                    break;
                default:
                    errorMessage = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
            }

            // The title for delete failures, shown with the message chosen above.
            String errorTitle = getString(getResources().getIdentifier("alert_delete_account_error_title", "string", getActivity().getPackageName()));

            ((BDArenaConsoleActivity) getActivity()).showAlertDialog(errorTitle, errorMessage);
        }
    }
}
