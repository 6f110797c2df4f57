/*
 * Wraps a dialog layout whose two buttons forward taps to a listener as subscribe or continue
 * events. Instances are meant to come from inflateAndLoad, which inflates the layout and wires the
 * buttons; the constructors alone leave the buttons unwired.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.R;

public class DialogCMPIntro extends LinearLayout {

    public interface DialogCMPInfoListener {
        void subscribeButtonPressed();
        void continueButtonPressed();
    }

    private DialogCMPInfoListener listener;
    private RelativeLayout continueButton;
    private RelativeLayout subscribeButton;



    public DialogCMPIntro(Context context) {
        super(context);
    }

    public DialogCMPIntro(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogCMPIntro(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialogCMPIntro(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * The root of the inflated layout must be this class, or the cast fails. It is inflated
     * without a parent, so the caller must attach it.
     */
    public static DialogCMPIntro inflateAndLoad(Context context) {
        DialogCMPIntro dialog = (DialogCMPIntro) LayoutInflater.from(context).inflate(R.layout.dialog_cmp_intro, null,false);
        dialog.loadDialog();
        return dialog;
    }



    private void loadDialog() {
        continueButton = findViewById(R.id.continue_button);
        subscribeButton = findViewById(R.id.subscribe_button);
        // The listener field is read at tap time, so setListener may follow inflateAndLoad as long
        // as it comes before the first tap.
        subscribeButton.setOnClickListener(view -> {
            listener.subscribeButtonPressed();
        });
        continueButton.setOnClickListener(view -> {
            listener.continueButtonPressed();
        });
    }

    public void setListener(DialogCMPInfoListener listener){
        this.listener = listener;
    }




}
