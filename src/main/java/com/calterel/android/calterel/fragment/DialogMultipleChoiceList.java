/*
 * Builds in code an AlertDialog with a horizontal pair of radio buttons above a single-choice
 * list. newInstance stores the values, both labels, the current value and the current option in
 * the arguments, and onCreateDialog rebuilds the view from them with the current option and value
 * already checked. The option is read only when a value is tapped, so switching the radio buttons
 * alone reports nothing. Cancel closes without any call.
 */
package com.calterel.android.calterel.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calterel.android.calterel.R;

import java.util.ArrayList;

/**
 * Dialog with two exclusive choices (e.g. less than / more than, days / hours) above a list of
 * values. Picking a value closes the dialog and hands the chosen first choice and value to the
 * listener with the dialog's id.
 */
public class DialogMultipleChoiceList extends DialogFragment {

    /**
     * Receives the dialog id, the label of the checked option, and the tapped value in
     * secondChoice.
     */
    public interface DialogItemSelectedListener {
        void onDialogItemSelected(int dialogId, String firstChoice, String secondChoice);
    }

    /**
     * Kept only in this field and not in the arguments, so a dialog the framework rebuilds from
     * its arguments has no listener; a tap then only closes it.
     */
    private DialogItemSelectedListener listener;

    public DialogMultipleChoiceList() {
        super();
    }

    public static DialogMultipleChoiceList newInstance(DialogItemSelectedListener listener, int dialogId, ArrayList<String> values,
                                                       String firstOption, String secondOption, String currentValue, int currentOption) {
        DialogMultipleChoiceList dialog = new DialogMultipleChoiceList();
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putStringArrayList("values", values);
        args.putString("first_option", firstOption);
        args.putString("second_option", secondOption);
        args.putString("current_value", currentValue);
        args.putInt("current_option", currentOption);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ArrayList<String> values = args.getStringArrayList("values");
        final String firstOption = args.getString("first_option");
        final String secondOption = args.getString("second_option");

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);

        final RadioGroup options = new RadioGroup(getActivity());
        options.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton first = new RadioButton(getActivity());
        // The platform button ids serve as fixed ids for the two options, so the checked one can
        // be told apart later.
        first.setId(android.R.id.button1);
        first.setText(firstOption);
        RadioButton second = new RadioButton(getActivity());
        second.setId(android.R.id.button2);
        second.setText(secondOption);
        options.addView(first);
        options.addView(second);
        // Option 1 checks the second button; any other value, including the default 0, checks the
        // first.
        options.check(args.getInt("current_option") == 1 ? android.R.id.button2 : android.R.id.button1);
        content.addView(options);

        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, values));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 when the current value is null or not in the list, and then nothing is
        // pre-checked.
        int current = values.indexOf(args.getString("current_value"));
        if (current >= 0) {
            list.setItemChecked(current, true);
            // Also scrolls the list so the checked value is in view.
            list.setSelection(current);
        }
        content.addView(list);

        // There is no positive button: tapping a value is the confirmation.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Uses the option checked at tap time, not the one set when the dialog opened.
            String choice = options.getCheckedRadioButtonId() == android.R.id.button2 ? secondOption : firstOption;
            if (listener != null) {
                listener.onDialogItemSelected(args.getInt("dialog_id"), choice, values.get(position));
            }
            // Dismissed after the listener call, whether or not a listener is set.
            dialog.dismiss();
        });
        return dialog;
    }
}
