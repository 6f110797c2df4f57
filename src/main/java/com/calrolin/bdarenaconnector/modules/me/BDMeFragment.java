/*
 * Shows the local player's profile card and lets the user log in, log out, reset a password, or go
 * on to registration or profile editing. onCreateView inflates and styles the views from
 * BDArenaUISettings and fills them through updateUserInfo. onActivityCreated then registers the
 * inner Observer with the shared BDArenaConnector and labels the two buttons by registration
 * state. Button taps and the login and reset dialog callbacks show the console activity's shared
 * progress dialog before starting connector requests. The Observer's callbacks later dismiss that
 * dialog and redraw the card or show an alert, and onDestroyView removes the observer.
 */
package com.calrolin.bdarenaconnector.modules.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.dialog.BDLoginDialog;
import com.calrolin.bdarenaconnector.ui.dialog.BDResetPasswordDialog;
import com.calrolin.bdarenaconnector.utils.BDUtils;

/**
 * Acts as its own click listener for both buttons and as the listener for the login and
 * reset-password dialogs, so all of their callbacks arrive on this instance.
 */
public class BDMeFragment extends Fragment implements View.OnClickListener, BDLoginDialog.BDLoginDialogListener, BDResetPasswordDialog.BDResetPasswordDialogListener{

	private BDCircleImageView photoImage;
	private TextView nameTextView;
	private TextView infoTextView;
	private Button logInOutBTN;
	private Button registerBTN;
	
	private TextView registerPolicyText;
	/**
	 * True from the moment the exit fade starts until the fragment swap in the animation's end
	 * callback has run, which stops that swap from happening more than once.
	 */
	private boolean animatingExit = false;
	/**
	 * Holds the email from the last login attempt so a failed attempt can reopen the login dialog
	 * with it. It is cleared after success or after that reopening.
	 */
	private String tmpEmail = null;
	
	private BDArenaConnector connector = BDArenaConnector.getInstance();
	
	/**
	 * Created lazily and kept in a field so that unregisterEventsObserver in onDestroyView
	 * receives the same object that was registered.
	 */
	private BDArenaConnectorAdapter observer;
	
	private BDArenaConnectorAdapter getObserver(){
		if (observer == null) {
			observer = new Observer();
		}
		return observer;
	}
	
	/**
	 * Fills the card from the connector's cached local player and does nothing when there is none.
	 * A registered player gets the avatar thumbnail if one exists; everyone else gets the default
	 * avatar.
	 */
	private void updateUserInfo(){
		BDArenaPlayerData localPlayer = connector.getLocalPlayerData();
		
		if (localPlayer != null) {
			nameTextView.setText(localPlayer.getNickname());
				
				// An age of -1 clears the info line and skips the age and gender text entirely.
				if (localPlayer.getAge() == -1) {
					infoTextView.setText("");
				}else{
					localPlayer.getGender();
					boolean male = localPlayer.isMale();
					String gender = "";
					if (male) {
						gender = getString(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()));
					}else{
						gender = getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName()));
					}
					
					String info = "";
					
					// Age and gender are shown only for registered players, and each part only
					// when its UI setting is on. For example, age 25, male, with both flags set
					// gives "25 <years_old>, <gender_male>". With only the age flag set, it gives
					// "25 <years_old>". With neither flag, or for an unregistered player, the line
					// is empty.
					if (localPlayer.isRegistered() && BDArenaUISettings.showLocalPlayerAgeInMeSection() && BDArenaUISettings.showLocalPlayerGenderInMeSection()) {
						info = localPlayer.getAge() + " " + getString(getResources().getIdentifier("years_old", "string", getActivity().getPackageName())) + ", " + gender;
					}else if(localPlayer.isRegistered() && BDArenaUISettings.showLocalPlayerAgeInMeSection()){
						info = localPlayer.getAge() + " " + getString(getResources().getIdentifier("years_old", "string", getActivity().getPackageName()));
					}else if(localPlayer.isRegistered() && BDArenaUISettings.showLocalPlayerGenderInMeSection()){
						info = gender;
					}
					infoTextView.setText(info);
				}
				
				// Avatar choice depends on the connector's registration flag rather than on the
				// cached player object.
				if (connector.isLocalPlayerRegistered()) {
					
					// The thumbnail is requested at the size from the photo_width and photo_height
					// dimension resources, converted through BDUtils.convertDpToPixel.
					if (localPlayer.getAvatarImageThumb().length() > 0) {
						photoImage.setImageUrl(localPlayer.getAvatarImageThumb(),
				                (int)BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity()),
				                (int)BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity())
						);
					}else{
						// A configured default avatar resource of -1 selects the library's bundled
						// default drawable instead.
						int defRes = -1;
						if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
							defRes = BDArenaUISettings.getDefaultAvatarImageResource();
						}else{
							defRes = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
						}
						
						photoImage.setDefaultImage(defRes);
					}
				}else{
					
					int defRes = -1;
					if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
						defRes = BDArenaUISettings.getDefaultAvatarImageResource();
					}else{
						defRes = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
					}
					
					photoImage.setDefaultImage(defRes);
				}
		}
	}
	
	/**
	 * Runs after onCreateView, so the buttons already exist when their labels are set here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Registration happens here and removal in onDestroyView; events that arrive outside that
		// window never reach this fragment.
		observer = getObserver();
		BDArenaConnector.getInstance().registerEventsObserver(observer);
		
		// Labels match the two actions onClick takes for each registration state: logout and edit
		// profile when registered, login and register otherwise.
		if (connector.isLocalPlayerRegistered()) {
			logInOutBTN.setText(getString(getResources().getIdentifier("logout", "string", getActivity().getPackageName())));
			registerBTN.setText(getString(getResources().getIdentifier("edit_profile", "string", getActivity().getPackageName())));
		}else{
			logInOutBTN.setText(getString(getResources().getIdentifier("login", "string", getActivity().getPackageName())));
			registerBTN.setText(getString(getResources().getIdentifier("register", "string", getActivity().getPackageName())));
		}
		
	}

	/**
	 * Dispatches by comparing the clicked view with the two button fields. Clicks on any other
	 * view fall through both checks.
	 */
	@Override
	public void onClick(View v) {
	
		if (v == registerBTN) {
			// One fade-out animation object is shared by the name, info and both buttons so they
			// disappear together over 750 ms.
			Animation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(750);
			// Keeping the faded state prevents the views from flashing back to full opacity before
			// the fragment is replaced.
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The same animation runs on four views, so this end callback can be reached
					// more than once. The flag is cleared after the first swap, so only one
					// replacement is committed.
					if (animatingExit) {
						Fragment newf = null;
						
						// The destination is decided at the end of the fade, using the
						// registration state at that moment: edit profile for registered players,
						// registration otherwise.
						if (connector.isLocalPlayerRegistered()) {
							newf = new BDMeEditProfileFragment();
						}else{
							newf = new BDProfileRegistrationFragment();
						}
						
						// The replacement goes into the console activity's content_fragment
						// container, and the activity is told about the new fragment right after
						// the commit.
						int contentID = getResources().getIdentifier("content_fragment", "id", getActivity().getPackageName());
						
						getActivity().getSupportFragmentManager()
			            	.beginTransaction()
			            	.replace(contentID, newf)
			            	.commit();
						
						
						((BDArenaConsoleActivity)getActivity()).setCurrentFragment(newf);
						animatingExit = false;
					}
				}
			});
			// The flag must be set before the animations start so that the end callback sees it.
			animatingExit = true;
			
			nameTextView.startAnimation(alphaAnimation);
			infoTextView.startAnimation(alphaAnimation);
			
			// Both buttons are disabled during the fade so no second tap can start another
			// transition or a login request.
			registerBTN.setEnabled(false);
			registerBTN.startAnimation(alphaAnimation);
			
			logInOutBTN.setEnabled(false);
			logInOutBTN.startAnimation(alphaAnimation);
		}
		
		// Logging out shows the progress dialog first; the Observer's logout success or failure
		// callback dismisses it.
		if (v == logInOutBTN) {
			
			if (connector.isLocalPlayerRegistered()) {
				BDArenaConsoleActivity.progressDialog.show();
				BDArenaConnector.getInstance().logout();
			}else{
				// The login dialog reports back through onSubmitClick or onForgotPasswordClick on
				// this fragment.
				BDLoginDialog
					.newInstance(this)
					.show(getFragmentManager(), "DIALOG_LOGIN");
			}
			
		}
		
	}
	
	/**
	 * The lint suppression covers the setBackground call, which is reached only when the platform
	 * version check passes.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Layouts, ids, strings and drawables are all looked up by name at runtime through
		// getIdentifier against the host activity's package.
		View v = inflater.inflate(getResources().getIdentifier("bdarenaconnector_me_layout", "layout", getActivity().getPackageName()), container, false);
		
		photoImage = (BDCircleImageView)v.findViewById(getResources().getIdentifier("photoImage", "id", getActivity().getPackageName()));
		// Every color below follows the same rule: a configured value other than -1 wins,
		// otherwise the color comes from the resource id given by BDArenaUISettings.
		int circleColor;
		if (BDArenaUISettings.getAvatarImageBorderColor() != -1) {
			circleColor = BDArenaUISettings.getAvatarImageBorderColor();
		}else{
			circleColor = getResources().getColor(BDArenaUISettings.getAvatarImageBorderColorResource());
		}
		photoImage.setCircleColor(circleColor);
		photoImage.setRingSize(3);
		
		nameTextView = (TextView) v.findViewById(getResources().getIdentifier("nameTextView", "id", getActivity().getPackageName()));
		nameTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		int nameTextViewColor;
		if (BDArenaUISettings.getUITextColor() != -1) {
			nameTextViewColor = BDArenaUISettings.getUITextColor();
		} else {
			nameTextViewColor = getResources().getColor(BDArenaUISettings.getTextColorResource());
		}
		nameTextView.setTextColor(nameTextViewColor);
		
		infoTextView = (TextView) v.findViewById(getResources().getIdentifier("infoTextView", "id", getActivity().getPackageName()));
		infoTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		int infoTextViewColor;
		if (BDArenaUISettings.getUITextColor() != -1) {
			infoTextViewColor = BDArenaUISettings.getUITextColor();
		}else{
			infoTextViewColor = getResources().getColor(BDArenaUISettings.getTextColorResource());
		}
		infoTextView.setTextColor(infoTextViewColor);
		
		logInOutBTN = (Button)v.findViewById(getResources().getIdentifier("log_in_out_button", "id", getActivity().getPackageName()));
		logInOutBTN.setTypeface(BDArenaUISettings.getNormalTypeface());
		int logInOutBTNColor;
		if (BDArenaUISettings.getUIButtonTextColor() != -1) {
			logInOutBTNColor = BDArenaUISettings.getUIButtonTextColor();
		}else{
			logInOutBTNColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		logInOutBTN.setTextColor(logInOutBTNColor);
		logInOutBTN.setOnClickListener(this);

		
		// Background precedence: a configured drawable first, then a configured resource id,
		// otherwise the layout's own background is tinted.
		if (BDArenaUISettings.getLoginLogoutButtonDrawable() != null) {
			// setBackground exists only from Jelly Bean on; older platforms use the deprecated
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				logInOutBTN.setBackground(BDArenaUISettings.getLoginLogoutButtonDrawable());
	        }else{
	        	logInOutBTN.setBackgroundDrawable(BDArenaUISettings.getLoginLogoutButtonDrawable());
	        }
		}else if(BDArenaUISettings.getLoginLogoutButtonResource() != -1){
			logInOutBTN.setBackgroundResource(BDArenaUISettings.getLoginLogoutButtonResource());
		}else{
			int buttonColor;
			if (BDArenaUISettings.getButtonColor() != -1) {
				buttonColor = BDArenaUISettings.getButtonColor();
			}else{
				buttonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
			}
			// The tint path assumes the layout gives this button a LayerDrawable whose first layer
			// is a GradientDrawable. Any other background would make these casts throw.
			LayerDrawable ld = (LayerDrawable)logInOutBTN.getBackground();
			GradientDrawable lfd = (GradientDrawable)ld.getDrawable(0);
			lfd.setColor(buttonColor);
		}
		
		registerBTN = (Button)v.findViewById(getResources().getIdentifier("register_button", "id", getActivity().getPackageName()));
		registerBTN.setTypeface(BDArenaUISettings.getNormalTypeface());
		int registerBTNColor;
		if (BDArenaUISettings.getUIButtonTextColor() != -1) {
			registerBTNColor = BDArenaUISettings.getUIButtonTextColor();
		}else{
			registerBTNColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		registerBTN.setTextColor(registerBTNColor);
		registerBTN.setOnClickListener(this);
		
		if (BDArenaUISettings.getEditRegisterButtonDrawable() != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				registerBTN.setBackground(BDArenaUISettings.getEditRegisterButtonDrawable());
	        }else{
	        	registerBTN.setBackgroundDrawable(BDArenaUISettings.getEditRegisterButtonDrawable());
	        }
		}else if(BDArenaUISettings.getEditRegisterButtonResource() != -1){
			registerBTN.setBackgroundResource(BDArenaUISettings.getEditRegisterButtonResource());
		}else{
			int buttonColor;
			if (BDArenaUISettings.getButtonColor() != -1) {
				buttonColor = BDArenaUISettings.getButtonColor();
			}else{
				buttonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
			}
			LayerDrawable ld = (LayerDrawable)registerBTN.getBackground();
			GradientDrawable lfd = (GradientDrawable)ld.getDrawable(0);
			lfd.setColor(buttonColor);
		}
		
		// Tapping the privacy text opens the policy URL for the language named by the "language"
		// string resource in an ACTION_VIEW intent.
		registerPolicyText = (TextView) v.findViewById(getResources().getIdentifier("ad_privacy_policy", "id", getActivity().getPackageName()));
		registerPolicyText.setTypeface(BDArenaUISettings.getNormalTypeface());
		int registerPolicyTextColor;
		if (BDArenaUISettings.getUIPrivacyPolicyTextColor() != -1) {
			registerPolicyTextColor = BDArenaUISettings.getUIPrivacyPolicyTextColor();
		}else{
			registerPolicyTextColor = getResources().getColor(BDArenaUISettings.getPrivacyPolicyTextColorResource());
		}
		registerPolicyText.setTextColor(registerPolicyTextColor);
		
		registerPolicyText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pp = BDArenaSettings.getPrivacyURL(getString(getResources().getIdentifier("language", "string", getActivity().getPackageName())));
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pp));
				startActivity(browserIntent);
			}
		});
		
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setText(getResources().getString(getResources().getIdentifier("close", "string", getActivity().getPackageName())));
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		// Runs only after every view field is assigned, because updateUserInfo writes to all of
		// them.
		updateUserInfo();
		
		// A retained instance keeps its fields, including tmpEmail and the observer, across
		// configuration changes.
		setRetainInstance(true);
		return v;
	}
	
	/**
	 * Unregisters the observer created in onActivityCreated, so connector events stop touching
	 * views that no longer exist.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		BDArenaConnector.getInstance().unregisterEventsObserver(observer);
	}

	/**
	 * Called from the login dialog; it opens the reset dialog with this fragment as its listener.
	 */
	@Override
	public void onForgotPasswordClick() {
		BDResetPasswordDialog.newInstance(this).show(getFragmentManager(), "DIALOG_RESET_PASS");
	}

	/**
	 * The outcome arrives through the Observer's reset-password callbacks, which dismiss the
	 * progress dialog.
	 */
	@Override
	public void onResetClick(String email) {
		
		BDArenaConsoleActivity.progressDialog.show();
		BDArenaConnector.getInstance().resetPassword(email);
	}

	@Override
	public void onSubmitClick(String email, String password) {
		BDArenaConsoleActivity.progressDialog.show();
		// Saved before the request so the failure callback can prefill the login dialog with this
		// email.
		tmpEmail = email;
		BDArenaConnector.getInstance().loginWithEmail(email, password);
	}
	
	/**
	 * Bridges connector events to the UI. Each callback that ends a request started here dismisses
	 * the shared progress dialog and then either redraws the card or shows an alert.
	 */
	private class Observer extends BDArenaConnectorAdapter{
		
		
		@Override
		public void arenaConnectorLoginSuccessForLocalPlayerWithData(final BDArenaPlayerData data) {
			
			// Success needs no retry email, so it is dropped before the card switches to the
			// logged-in layout.
			tmpEmail = null;
			
			updateForLoggedStatus(data);
			BDArenaConsoleActivity.progressDialog.dismiss();
			
		}
		
		@Override
		public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error) {
			
			BDArenaConsoleActivity.progressDialog.dismiss();
			
			String alertMsg = "";
			
			// Each listed error code picks its own message string. Any other code falls back to
			// the internal-error message.
			switch (error.getCode()) {
				case -1009:
					alertMsg = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
					break;
				case 400:
					alertMsg = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
					break;
				case 410:
					alertMsg = getString(getResources().getIdentifier("error_description_unable_to_bind_device_with_given_auid", "string", getActivity().getPackageName()));
					break;
				case 409:
					alertMsg = getString(getResources().getIdentifier("error_description_no_player_found_with_given_credentials", "string", getActivity().getPackageName()));
					break;
				case 411:
					alertMsg = getString(getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName()));
					break;
				default:
					alertMsg = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
					break;
			}

			
			String alertTitle = getString(getResources().getIdentifier("alert_login_error_title", "string", getActivity().getPackageName()));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(alertTitle);
			builder.setMessage(alertMsg);
			// Unlike showAlertDialog, this button reopens the login dialog when tapped, so the
			// user can retry right away.
			builder.setPositiveButton(getResources().getIdentifier("close", "string", getActivity().getPackageName()), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			    
					// reopen the login dialog prefilled with the email that failed
					BDLoginDialog
					.newInstance(BDMeFragment.this, tmpEmail)
					.show(getFragmentManager(), "DIALOG_LOGIN");
					// Cleared after use so a later failure does not prefill an email it did not
					// attempt.
					tmpEmail = null;
					
					dialog.dismiss();
				}
			});
			
			builder.create().show();
				
			
		}

		/**
		 * Updates only the name and avatar from the received data; the info line and button labels
		 * are left unchanged.
		 */
		@Override
		public void arenaConnectorAuthReceivedForLocalPlayerWithData(final BDArenaPlayerData data, boolean loggedIn, boolean logMsg) {
			
			// The Handler is bound to the looper of the thread delivering this callback, so the
			// view update runs later on that looper, after the callback returns.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					nameTextView.setText(data.getNickname());
					
					if (data.getAvatarImageThumb().length() > 0) {
					
						photoImage.setImageUrl(data.getAvatarImageThumb(),
				                (int)BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity()),
				                (int)BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity())
						);
						
					}else{
						
						int defRes = -1;
						if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
							defRes = BDArenaUISettings.getDefaultAvatarImageResource();
						}else{
							defRes = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
						}
						
						photoImage.setDefaultImage(defRes);
						
					}
				}
			});
			
		}
		
		/**
		 * The alert shows the connector's own error description instead of a code-mapped string.
		 */
		@Override
		public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error) {
			
			BDArenaConsoleActivity.progressDialog.dismiss();
			
			String alertTitle = getString(getResources().getIdentifier("alert_forgot_pass_error", "string", getActivity().getPackageName()));
			String alertMsg = error.getDescription();
			showAlertDialog(alertTitle, alertMsg);
			
		}
		
		/**
		 * The success alert uses fixed strings; the email passed to this callback is not shown.
		 */
		@Override
		public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email) {
			
			BDArenaConsoleActivity.progressDialog.dismiss();
			
			String alertTitle = getString(getResources().getIdentifier("alert_forgot_pass_success_title", "string", getActivity().getPackageName()));
			String alertMsg = getString(getResources().getIdentifier("alert_forgot_pass_success", "string", getActivity().getPackageName()));
			showAlertDialog(alertTitle, alertMsg);
			
		}
		
		/**
		 * Resets the card to the logged-out layout before dismissing progress, so the old profile
		 * is not visible once the dialog closes.
		 */
		@Override
		public void arenaConnectorLogoutSuccess() {
			
			updateForUnloggedStatus();
			BDArenaConsoleActivity.progressDialog.dismiss();
			
		}
		
		/**
		 * Maps error codes like the login failure handler but has fewer cases. The alert uses
		 * showAlertDialog, so closing it only dismisses it.
		 */
		@Override
		public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error) {
			
			BDArenaConsoleActivity.progressDialog.dismiss();
			
			String alertMsg = "";
			
			switch (error.getCode()) {
				case -1009:
					alertMsg = getString(getResources().getIdentifier("error_description_connection_error", "string", getActivity().getPackageName()));
					break;
				case 400:
					alertMsg = getString(getResources().getIdentifier("error_description_missing_parameters_in_request", "string", getActivity().getPackageName()));
					break;
				case 411:
					alertMsg = getString(getResources().getIdentifier("error_description_player_not_registered_yet", "string", getActivity().getPackageName()));
					break;
				default:
					alertMsg = getString(getResources().getIdentifier("error_description_internal", "string", getActivity().getPackageName()));
					break;
			}
			
			String alertTitle = getString(getResources().getIdentifier("alert_logout_error_title", "string", getActivity().getPackageName()));
			showAlertDialog(alertTitle, alertMsg);
			
		}
	}
	
	/**
	 * Builds a one-button alert whose "close" button just dismisses it. Used for reset-password
	 * results and logout failures.
	 */
	public void showAlertDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getActivity().getString(getResources().getIdentifier("close", "string", getActivity().getPackageName())), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		
		builder.create().show();
	}
	
	/**
	 * Called after a successful login with the returned player data. Unlike updateUserInfo, it
	 * checks neither registration nor an age of -1 before building the info line.
	 */
	protected void updateForLoggedStatus(BDArenaPlayerData data){
		logInOutBTN.setText(getString(getResources().getIdentifier("logout", "string", getActivity().getPackageName())));
		registerBTN.setText(getString(getResources().getIdentifier("edit_profile", "string", getActivity().getPackageName())));
		
		nameTextView.setText(data.getNickname());
		
		String ageInfo = "";
		
		data.getGender();
		boolean male = data.isMale();
		String gender = "";
		if (male) {
			gender = getActivity().getString(getResources().getIdentifier("gender_male", "string", getActivity().getPackageName()));
		}else{
			gender = getActivity().getString(getResources().getIdentifier("gender_female", "string", getActivity().getPackageName()));
		}
		
		// Follows the same flag rules as updateUserInfo, for example "25 <years_old>,
		// <gender_female>" for a female player aged 25 with both flags on.
		if(BDArenaUISettings.showLocalPlayerAgeInMeSection() && BDArenaUISettings.showLocalPlayerGenderInMeSection()){
			ageInfo = data.getAge() + " " + getString(getResources().getIdentifier("years_old", "string", getActivity().getPackageName())) + ", " + gender;
		}else if(BDArenaUISettings.showLocalPlayerAgeInMeSection()){
			ageInfo = data.getAge() + " " + getString(getResources().getIdentifier("years_old", "string", getActivity().getPackageName()));
		}else if(BDArenaUISettings.showLocalPlayerGenderInMeSection()){
			ageInfo = gender;
		}
		
		infoTextView.setText(ageInfo);
		
		// An empty thumbnail string falls back to the configured or bundled default avatar.
		if (data.getAvatarImageThumb().length() > 0) {
		
			photoImage.setImageUrl(data.getAvatarImageThumb(),
	                (int)BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_width", "dimen", getActivity().getPackageName())), getActivity()),
	                (int)BDUtils.convertDpToPixel(getResources().getDimension(getResources().getIdentifier("photo_height", "dimen", getActivity().getPackageName())), getActivity())
			);
			
		}else{
			
			int defRes = -1;
			if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
				defRes = BDArenaUISettings.getDefaultAvatarImageResource();
			}else{
				defRes = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
			}
			
			photoImage.setDefaultImage(defRes);
			
		}
		
		
	}
	
	/**
	 * Restores the logged-out state: login and register labels, an empty name and info line, and
	 * the default avatar.
	 */
	protected void updateForUnloggedStatus(){
		logInOutBTN.setText(getString(getResources().getIdentifier("login", "string", getActivity().getPackageName())));
		registerBTN.setText(getString(getResources().getIdentifier("register", "string", getActivity().getPackageName())));
		
		nameTextView.setText("");
		infoTextView.setText("");
		
		// Uses the same -1 fallback rule for the default avatar as the other avatar paths in this
		// fragment.
		int defRes = -1;
		if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
			defRes = BDArenaUISettings.getDefaultAvatarImageResource();
		}else{
			defRes = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getActivity().getPackageName());
		}
		
		photoImage.setDefaultImage(defRes);
	}

}
