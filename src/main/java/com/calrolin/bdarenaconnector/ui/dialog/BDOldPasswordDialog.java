/*
 * Dialog fragment that asks for a single password and hands a non-empty entry to the fragment that
 * opened it through BDOldPasswordDialogListener. newInstance registers the listener as target
 * fragment; onCreateDialog inflates the layout by resource name, fetches the edit text and both
 * buttons and styles them from BDArenaUISettings; onActivityCreated then attaches the click
 * listener, so onCreateDialog must have run first. Cancel, back and outside touches close it
 * without any callback.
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
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

public class BDOldPasswordDialog extends DialogFragment implements View.OnClickListener {
	
	private EditText oldPasswordEditText;
	private Button okButton, cancelButton;
	
	public static BDOldPasswordDialog newInstance( BDOldPasswordDialogListener listener ) {
		
		BDOldPasswordDialog dialog = new BDOldPasswordDialog();
		// The listener must be a Fragment or this cast throws.
		dialog.setTargetFragment((Fragment)listener, 1);
		return dialog;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       
       // Both button fields are assigned in onCreateDialog; attaching listeners here relies on
       // that having run, or these calls throw NullPointerException.
       okButton.setOnClickListener(this);
       cancelButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		if ( v == cancelButton ) {
		
			dismiss();
		
		} else if ( v == okButton ) {
			
			String password = oldPasswordEditText.getText().toString();
			
			// An empty entry is ignored and the dialog stays open; a non-empty one goes to the
			// listener unchanged before the dialog closes.
			if ( password.length() > 0 ) {
				
				((BDOldPasswordDialogListener)getTargetFragment()).onPasswordInsert(password);
				dismiss();
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The layout is looked up by this exact name in the host app's package and its root must
		// be a RelativeLayout, or the cast throws.
		int layoutResourceId = getResources().getIdentifier("bdarenaconnector_me_oldpasssword_layout", "layout", getActivity().getPackageName());
		RelativeLayout baseLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(layoutResourceId, null, false);
		
		int oldPasswordEditTextResourceId = getResources().getIdentifier("oldPasswordEditText", "id", getActivity().getPackageName());
		oldPasswordEditText = (EditText) baseLayout.findViewById(oldPasswordEditTextResourceId);
		oldPasswordEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		int okButtonResourceId = getResources().getIdentifier("okButton", "id", getActivity().getPackageName());
		okButton = (Button) baseLayout.findViewById(okButtonResourceId);
		okButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		int tColor;
		
		// -1 means no text colour is set in BDArenaUISettings, so the named colour resource is
		// resolved instead.
		if ( BDArenaUISettings.getUIButtonTextColor() != -1 ) {
			tColor = BDArenaUISettings.getUIButtonTextColor();
		} else {
			tColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		okButton.setTextColor(tColor);
		
		// The OK button takes the confirm-button drawable, else its resource id, else a tint of
		// layer 0 of the layout's own LayerDrawable background, whose first layer must be a
		// GradientDrawable.
		if ( BDArenaUISettings.getDialogConfirmButtonDrawable() != null ) {
			
			// setBackground needs API 16; older devices get setBackgroundDrawable instead.
			if (Build.VERSION.SDK_INT >= 16){
	            
	        	okButton.setBackground(BDArenaUISettings.getDialogConfirmButtonDrawable());
	        } else{
	        	
	        	okButton.setBackgroundDrawable(BDArenaUISettings.getDialogConfirmButtonDrawable());
	        }
			
		} else if ( BDArenaUISettings.getDialogConfirmButtonResource() != -1 ) {
			
			okButton.setBackgroundResource(BDArenaUISettings.getDialogConfirmButtonResource());
			
		} else {
			
			int buttonColor;
			
			if ( BDArenaUISettings.getButtonColor() != -1 ) {
				buttonColor = BDArenaUISettings.getButtonColor();
			} else {
				buttonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
			}
			
			((GradientDrawable)((LayerDrawable)okButton.getBackground()).getDrawable(0)).setColor(buttonColor);
			
		}
		
		int cancelButtonResourceId = getResources().getIdentifier("cancelButton", "id", getActivity().getPackageName());
		cancelButton = (Button) baseLayout.findViewById(cancelButtonResourceId);
		cancelButton.setTypeface(BDArenaUISettings.getBoldTypeface());
		
		if ( BDArenaUISettings.getUIButtonTextColor() != -1 ) {
			tColor = BDArenaUISettings.getUIButtonTextColor();
		} else {
			tColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
		}
		cancelButton.setTextColor(tColor);
		
		// Cancel follows the same order with the cancel drawable and resource settings and the
		// shared button colour.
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
		// Back presses and outside touches close the dialog without calling onPasswordInsert.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(baseLayout);
		
		return dialog;
	}

	
	public interface BDOldPasswordDialogListener {
		
		public void onPasswordInsert( String oldPassword );
	}
}
