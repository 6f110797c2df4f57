/*
 * Shows one highlighted place as a card with its name, an image loaded by Glide, and an optional
 * title and subtitle on an overlay. newInstance stores the HighlightedLifts object in the
 * arguments, and onCreateView reads it back and binds the views. A tap on the card opens either a
 * MainActivity deep link or an external ACTION_VIEW intent, depending on the click URL.
 */
package com.calterel.android.calterel.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.HighlightedLifts;

public class HighlightedLiftsFragment extends Fragment {
    /**
     * Bundle key shared by newInstance, which writes the object, and onCreateView, which reads it
     * back.
     */
    private static final String HIGHLIGHTED_LIFTS_ARGS_KEY = "highlightedLiftsKey";
    private HighlightedLifts highlightedLifts;

    private ViewGroup container;
    private TextView localityName;
    private ImageView localityImage;
    private TextView title;
    private TextView subtitle;
    private ViewGroup overlay;

    public HighlightedLiftsFragment() {
    }

    /**
     * Passing the object through the arguments instead of a field lets the framework supply it
     * again when it recreates the fragment.
     */
    public static HighlightedLiftsFragment newInstance(HighlightedLifts highlightedLifts) {
        HighlightedLiftsFragment highlightedLiftsFragment = new HighlightedLiftsFragment();
        Bundle args = new Bundle();
        args.putSerializable(HIGHLIGHTED_LIFTS_ARGS_KEY, highlightedLifts);
        highlightedLiftsFragment.setArguments(args);
        return highlightedLiftsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_highlighted_lifts, container, false);

        if (getArguments() != null) {
            this.highlightedLifts = (HighlightedLifts) getArguments().getSerializable(HIGHLIGHTED_LIFTS_ARGS_KEY);
        }

        container = rootView.findViewById(R.id.container);
        localityName = rootView.findViewById(R.id.localityName);
        localityImage = rootView.findViewById(R.id.localityImage);
        title = rootView.findViewById(R.id.title);
        subtitle = rootView.findViewById(R.id.subtitle);
        overlay = rootView.findViewById(R.id.overlay);

        container.setOnClickListener(v -> {

            if (highlightedLifts.getClickUrl() == null) {
                Intent deeplinkIntent = new Intent(getContext(), MainActivity.class);
                deeplinkIntent.setAction(MainActivity.TypeDeepLinks.LAUNCH_APP + "");
                deeplinkIntent.setData(Uri.parse("ilmeteofree://weather/" + highlightedLifts.getLid()));
                startActivity(deeplinkIntent);
            } else {
                // Any URL starting with "calterel" passes the first test, which also covers the
                // "ilmeteofree" and "ilmeteoplus" prefixes. Such URLs are routed inside the app.
                if (highlightedLifts.getClickUrl().startsWith("calterel") || highlightedLifts.getClickUrl().startsWith("ilmeteofree") || highlightedLifts.getClickUrl().startsWith("ilmeteoplus")) {
                    Intent deeplinkIntent = new Intent(getContext(), MainActivity.class);
                    deeplinkIntent.setAction(MainActivity.TypeDeepLinks.LAUNCH_APP + "");
                    deeplinkIntent.setData(Uri.parse(highlightedLifts.getClickUrl()));
                    startActivity(deeplinkIntent);
                } else {
                    // Any other URL goes to whatever app handles ACTION_VIEW. If none does,
                    // the tap is ignored.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(highlightedLifts.getClickUrl()));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        });

        localityName.setText((highlightedLifts.getName()));

        // Glide loads getImage() into the image view asynchronously, so the card can appear before
        // the picture does.
        Glide.with(getContext())
                .load(highlightedLifts.getImage())
                .into(localityImage);

        // Title and subtitle are set separately, so either one can show alone while the other view
        // keeps its layout default.
        if (highlightedLifts.getTitle() != null) {
            title.setText(highlightedLifts.getTitle());
        }
        if (highlightedLifts.getSubtitle() != null) {
            subtitle.setText(highlightedLifts.getSubtitle());
        }
        // The overlay is hidden only when both are null; a title or subtitle on its own keeps it
        // visible.
        if (highlightedLifts.getTitle() == null && highlightedLifts.getSubtitle() == null) {
            overlay.setVisibility(View.GONE);
        }

        return rootView;
    }
}
