/*
 * Handles only the done action: it hides the keyboard for the field's window and consumes the
 * event. Every other action returns false, so the field's default handling runs.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Closes the keyboard when the "done" key of a search field is pressed.
 */
public class DoneOnEditTextActionListener implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // Returned even when no input service was found, so done is always consumed.
            return true;
        }
        return false;
    }
}
