/*
 * Dialog fragment that asks for an email and password and reports the result to the fragment that
 * opened it through BDLoginDialogListener. newInstance registers that listener as target fragment
 * and can pass an email that onCreateDialog puts into the email field. onCreateDialog inflates the
 * layout by resource name from the host app's package, applies typefaces, text colours and button
 * backgrounds from BDArenaUISettings, and wires the clickable views to onClick, which routes each
 * tap to dismissal or a listener call.
 */
package com.calrolin.bdarenaconnector.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

public class BDLoginDialog extends DialogFragment implements View.OnClickListener {
	
	private TextView dialogTitleTextView, emailTextView, passwordTextView, dialogForgotPassLabel;
	private EditText emailEditText, passwordEditText;
	private Button submitButton, cancelButton;
	
	public static BDLoginDialog newInstance( BDLoginDialogListener listener ) {
		
		BDLoginDialog dialog = new BDLoginDialog();
		// The listener must be a Fragment or the cast throws; no arguments are set, which
		// onCreateDialog checks for.
		dialog.setTargetFragment((Fragment)listener, 1);
		return dialog;
	}
	
	public static BDLoginDialog newInstance( BDLoginDialogListener listener, String email ) {
		
		BDLoginDialog dialog = new BDLoginDialog();
		dialog.setTargetFragment((Fragment)listener, 1);
		
		Bundle b = new Bundle();
		b.putString("email", email);
		dialog.setArguments(b);
		
		return dialog;
	}
	
	@Override
	public void onClick(View v) {
		
		// Views are told apart by identity, so these fields must be the ones assigned in
		// onCreateDialog.
		if ( v == cancelButton ) {
		
			dismiss();
		
		} else if ( v == submitButton ) {
			
			String email = emailEditText.getText().toString();
			String password = passwordEditText.getText().toString();
			
			// Submit does nothing while either field is empty: the dialog stays open and no
			// callback fires. Otherwise the listener gets both texts as typed, before the dialog
			// closes.
			if ( email.length() > 0 && password.length() > 0 ) {
				
				((BDLoginDialogListener)getTargetFragment()).onSubmitClick(email, password);
				dismiss();
			}
		} else if ( v == dialogForgotPassLabel ) {
			
			((BDLoginDialogListener)getTargetFragment()).onForgotPasswordClick();
			dismiss();
		}
	}
	
	@SuppressLint({ "InflateParams", "NewApi" })
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Layout and view ids are looked up by name at runtime in the host app's package, so the
		// app must provide resources with exactly these names.
		View baseLayout = getActivity().getLayoutInflater().inflate(getResources().getIdentifier("bdarenaconnector_login_dialog_layout", "layout", getActivity().getPackageName()), null, false);
		
		int dialogTitleTextViewResourceId = getResources().getIdentifier("dialogTitleTextView", "id", getActivity().getPackageName());
		dialogTitleTextView = (TextView) baseLayout.findViewById(dialogTitleTextViewResourceId);
		dialogTitleTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		int emailTextViewResourceId = getResources().getIdentifier("emailTextView", "id", getActivity().getPackageName());
		emailTextView = (TextView) baseLayout.findViewById(emailTextViewResourceId);
		emailTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		int passwordTextViewResourceId = getResources().getIdentifier("passwordTextView", "id", getActivity().getPackageName());
		passwordTextView = (TextView) baseLayout.findViewById(passwordTextViewResourceId);
		passwordTextView.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		int emailEditTextResourceId = getResources().getIdentifier("emailEditText", "id", getActivity().getPackageName());
		emailEditText = (EditText) baseLayout.findViewById(emailEditTextResourceId);
		emailEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		// Arguments are null when the one-argument newInstance was used, hence both checks before
		// pre-filling the email.
		if ( getArguments() != null && getArguments().getString("email") != null ) {
			emailEditText.setText(getArguments().getString("email"));
		}
		
		int passwordEditTextResourceId = getResources().getIdentifier("passwordEditText", "id", getActivity().getPackageName());
		passwordEditText = (EditText) baseLayout.findViewById(passwordEditTextResourceId);
		passwordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		 
		int forgotPassLabelResourceId = getResources().getIdentifier("dialogForgotPassLabel", "id", getActivity().getPackageName());
		
		dialogForgotPassLabel = (TextView) baseLayout.findViewById(forgotPassLabelResourceId);
		dialogForgotPassLabel.setTypeface(BDArenaUISettings.getNormalTypeface());
		dialogForgotPassLabel.setOnClickListener(this);
		
		int submitButtonResourceId = getResources().getIdentifier("submitButton", "id", getActivity().getPackageName());
		submitButton = (Button) baseLayout.findViewById(submitButtonResourceId);
		submitButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		int tColor;
		
		// -1 marks a text colour left unset in BDArenaUISettings; then the colour resource it
		// names is resolved instead.
		if ( BDArenaUISettings.getUIButtonTextColor() != -1 ) {
			tColor = BDArenaUISettings.getUIButtonTextColor();
		} else {
			tColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		submitButton.setTextColor(tColor);
		
		submitButton.setOnClickListener(this);
		
		// Backgrounds fall back in three steps: a configured drawable, then a configured resource
		// id, with -1 meaning none, then tinting the layout's own background.
		if ( BDArenaUISettings.getDialogConfirmButtonDrawable() != null ) {
			
			// setBackground exists from API 16; older versions get the deprecated
			// setBackgroundDrawable with the same effect.
			if (Build.VERSION.SDK_INT >= 16){
	            
	        	submitButton.setBackground(BDArenaUISettings.getDialogConfirmButtonDrawable());
	        } else{
	        	
	        	submitButton.setBackgroundDrawable(BDArenaUISettings.getDialogConfirmButtonDrawable());
	        }
			
		} else if ( BDArenaUISettings.getDialogConfirmButtonResource() != -1 ) {
			
			submitButton.setBackgroundResource(BDArenaUISettings.getDialogConfirmButtonResource());
			
		} else {
			
			int buttonColor;
			
			// This fallback tints layer 0 of the button's current background, so the layout must
			// give it a LayerDrawable whose first layer is a GradientDrawable, or the casts below
			// throw.
			if ( BDArenaUISettings.getButtonColor() != -1 ) {
				buttonColor = BDArenaUISettings.getButtonColor();
			} else {
				buttonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
			}
			
			((GradientDrawable)((LayerDrawable)submitButton.getBackground()).getDrawable(0)).setColor(buttonColor);
			
		}
		
		int cancelButtonResourceId = getResources().getIdentifier("cancelButton", "id", getActivity().getPackageName());
		cancelButton = (Button) baseLayout.findViewById(cancelButtonResourceId);
		cancelButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		// The cancel button repeats the submit button's colour and background rules, but with the
		// cancel drawable and resource settings.
		if ( BDArenaUISettings.getUIButtonTextColor() != -1 ) {
			tColor = BDArenaUISettings.getUIButtonTextColor();
		} else {
			tColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		cancelButton.setTextColor(tColor);
		
		cancelButton.setOnClickListener(this);
		
		if ( BDArenaUISettings.getDialogCancelButtonDrawable() != null ) {
			
			if (Build.VERSION.SDK_INT >= 16){
	            
	        	cancelButton.setBackground(BDArenaUISettings.getDialogCancelButtonDrawable());
	        } else{
	        	
	        	cancelButton.setBackgroundDrawable(BDArenaUISettings.getDialogCancelButtonDrawable());
	        }
			
		} else if ( BDArenaUISettings.getDialogCancelButtonResource() != -1 ) {
			
			cancelButton.setBackgroundResource(BDArenaUISettings.getDialogCancelButtonResource());
			
		} else {
			
			int buttonColor;
			
			if ( BDArenaUISettings.getButtonColor() != -1 ) {
				buttonColor = BDArenaUISettings.getButtonColor();
			} else {
				buttonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
			}
			
			((GradientDrawable)((LayerDrawable)cancelButton.getBackground()).getDrawable(0)).setColor(buttonColor);
			
		}
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and touches outside dismiss the dialog without calling the listener.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(baseLayout);
		
		return dialog;
	}

	
	public interface BDLoginDialogListener {
		
		public void onSubmitClick( String username, String password );
		public void onForgotPasswordClick();
	}
}
