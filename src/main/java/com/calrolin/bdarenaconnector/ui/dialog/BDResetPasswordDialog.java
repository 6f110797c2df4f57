/*
 * Shows a modal dialog that collects an email address and hands it back to a host fragment.
 * newInstance records the listener as the target fragment. onCreateDialog inflates a layout found
 * by name in the activity's package and styles its views from BDArenaUISettings. onClick routes
 * both buttons: submit passes non-empty text to onResetClick on the target fragment and then
 * dismisses, and cancel only dismisses. The listener is reached only through getTargetFragment, so
 * instances must come from newInstance.
 */
package com.calrolin.bdarenaconnector.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

public class BDResetPasswordDialog extends DialogFragment implements View.OnClickListener {

    private TextView dialogTitleTextView;
    private TextView emailTextView;
    private EditText emailEditText;
    private Button submitButton;
    private Button cancelButton;


    public interface BDResetPasswordDialogListener {
        void onResetClick(String emailToReset);
    }

    /**
     * The listener is kept as the target fragment with request code 1 rather than in a field. It
     * must therefore be a Fragment that implements the interface; any other object fails this cast
     * with a ClassCastException.
     */
    public static BDResetPasswordDialog newInstance(BDResetPasswordDialogListener listener) {
        BDResetPasswordDialog newDialog = new BDResetPasswordDialog();
        newDialog.setTargetFragment((Fragment) listener, 1);
        return newDialog;
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons, so the clicked view is matched by reference against
        // the stored fields.
        if (v == cancelButton) {
            this.dismiss();
        } else if (v == submitButton) {
            String emailToReset = emailEditText.getText().toString();
            // Empty text leaves the dialog open and sends no callback. Text made only of spaces,
            // such as " ", has length 1 and is passed on.
            if (emailToReset.length() > 0) {
                ((BDResetPasswordDialogListener) getTargetFragment()).onResetClick(emailToReset);
                // Dismissal comes after the callback, so if onResetClick throws, the dialog stays
                // open.
                this.dismiss();
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The layout and view ids are looked up by name in the activity's package at runtime. A
        // missing name yields id 0, and then inflation or the following view calls fail. A null
        // root is used because the view becomes the dialog content later.
        @SuppressLint("InflateParams") View view = inflater.inflate(getResources().getIdentifier("bdarenaconnector_reset_password_dialog_layout", "layout", getActivity().getPackageName()), null, false);

        dialogTitleTextView = (TextView) view.findViewById(getResources().getIdentifier("dialogTitleTextView", "id", getActivity().getPackageName()));
        dialogTitleTextView.setTypeface(BDArenaUISettings.getBoldTypeface());

        emailTextView = (TextView) view.findViewById(getResources().getIdentifier("emailTextView", "id", getActivity().getPackageName()));
        emailTextView.setTypeface(BDArenaUISettings.getBoldTypeface());

        emailEditText = (EditText) view.findViewById(getResources().getIdentifier("emailEditText", "id", getActivity().getPackageName()));
        emailEditText.setTypeface(BDArenaUISettings.getBoldTypeface());
        submitButton = (Button) view.findViewById(getResources().getIdentifier("submitButton", "id", getActivity().getPackageName()));
        submitButton.setTypeface(BDArenaUISettings.getBoldTypeface());

        int submitButtonTextColor;
        // A value of -1 means no explicit text colour was set, so the colour resource id from the
        // settings is resolved instead.
        if (BDArenaUISettings.getUIButtonTextColor() != -1) {
            submitButtonTextColor = BDArenaUISettings.getUIButtonTextColor();
        } else {
            submitButtonTextColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        }
        submitButton.setTextColor(submitButtonTextColor);
        submitButton.setOnClickListener(this);

        // Backgrounds are chosen in this order: a configured drawable, then a drawable resource id
        // (-1 means unset), then a tint of the layout's own background. setBackground exists from
        // API 16, and older versions use setBackgroundDrawable.
        if (BDArenaUISettings.getDialogConfirmButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                submitButton.setBackground(BDArenaUISettings.getDialogConfirmButtonDrawable());
            } else {
                submitButton.setBackgroundDrawable(BDArenaUISettings.getDialogConfirmButtonDrawable());
            }
        } else if (BDArenaUISettings.getDialogConfirmButtonResource() != -1) {
            submitButton.setBackgroundResource(BDArenaUISettings.getDialogConfirmButtonResource());
        } else {
            int submitButtonColor;
            if (BDArenaUISettings.getButtonColor() != -1) {
                submitButtonColor = BDArenaUISettings.getButtonColor();
            } else {
                submitButtonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
            }
            // This branch requires the layout's default button background to be a LayerDrawable
            // whose layer 0 is a GradientDrawable; any other background throws ClassCastException
            // here.
            GradientDrawable submitButtonGradientDrawable = (GradientDrawable) ((LayerDrawable) submitButton.getBackground()).getDrawable(0);
            submitButtonGradientDrawable.setColor(submitButtonColor);
        }

        // The cancel button repeats the submit button's typeface, text colour and background
        // rules. It uses its own drawable and resource settings but shares the same button colour.
        cancelButton = (Button) view.findViewById(getResources().getIdentifier("cancelButton", "id", getActivity().getPackageName()));
        cancelButton.setTypeface(BDArenaUISettings.getBoldTypeface());

        int cancelButtonTextColor;
        if (BDArenaUISettings.getUIButtonTextColor() != -1) {
            cancelButtonTextColor = BDArenaUISettings.getUIButtonTextColor();
        } else {
            cancelButtonTextColor = getResources().getColor(BDArenaUISettings.getButtonTextColorResource());
        }
        cancelButton.setTextColor(cancelButtonTextColor);
        cancelButton.setOnClickListener(this);
        if (BDArenaUISettings.getDialogCancelButtonDrawable() != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                cancelButton.setBackground(BDArenaUISettings.getDialogCancelButtonDrawable());
            } else {
                cancelButton.setBackgroundDrawable(BDArenaUISettings.getDialogCancelButtonDrawable());
            }
        } else if (BDArenaUISettings.getDialogCancelButtonResource() != -1) {
            cancelButton.setBackgroundResource(BDArenaUISettings.getDialogCancelButtonResource());
        } else {
            int cancelButtonColor;
            if (BDArenaUISettings.getButtonColor() != -1) {
                cancelButtonColor = BDArenaUISettings.getButtonColor();
            } else {
                cancelButtonColor = getResources().getColor(BDArenaUISettings.getButtonColorResource());
            }
            GradientDrawable cancelButtonGradientDrawable = (GradientDrawable) ((LayerDrawable) cancelButton.getBackground()).getDrawable(0);
            cancelButtonGradientDrawable.setColor(cancelButtonColor);
        }

        // A plain Dialog without a title bar holds the inflated view. Pressing back or touching
        // outside cancels it like the cancel button, with no callback.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        return dialog;
    }

}
