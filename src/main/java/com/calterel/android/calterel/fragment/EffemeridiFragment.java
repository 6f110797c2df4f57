/*
 * Shows a title-less dialog on a transparent window with five entries from the Meteo object passed
 * under "meteo_info", and sends an "ephemeris" push event for each newly created instance. A tap
 * on the content or outside it closes the dialog, and every dismissal also closes the main
 * activity's menu.
 */
package com.calterel.android.calterel.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.Meteo;

public class EffemeridiFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when restored from saved state, so recreation does not send the event twice.
        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "ephemeris");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Meteo meteo = (Meteo) getArguments().getSerializable("meteo_info");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_effemeridi,  null);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView mValue = (TextView) layout.findViewById(R.id.effe_value);

        // Order: sole_sorge, sole_tramonta, a blank line, then luna_leva, luna_cala and
        // fase_lunare, one per line.
        mValue.setText(meteo.getEffemeridi().get("sole_sorge") + "\n" + meteo.getEffemeridi().get("sole_tramonta") +
                "\n\n" + meteo.getEffemeridi().get("luna_leva") + "\n" + meteo.getEffemeridi().get("luna_cala") +
                "\n" + meteo.getEffemeridi().get("fase_lunare"));

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background removes the default dialog frame so only the inflated layout
        // shows.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layout);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether from a content tap, an outside touch or the back key.
        FragmentsManager.getInstance().getMainActivity().closeMenu();
    }
}
