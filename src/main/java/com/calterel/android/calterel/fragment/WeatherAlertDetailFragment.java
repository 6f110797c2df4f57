/*
 * Renders one weather alert out of a list, chosen by index, together with a row of icons for all
 * alerts and arrows to step between them. create stores the location name, the list and the index
 * as arguments, and onCreateView reads them back to build the whole screen. Colors and strings are
 * picked at runtime by joining the alert's level or raw type into resource names. The fragment
 * never changes the shown alert itself: arrows and icons only report to a
 * WeatherAlertDetailListener, so setListener must be called before the user taps. A rectangle ad
 * is requested each time the view is built.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adv.MeteoRectangleAdView;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.model.weather.WeatherAlert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WeatherAlertDetailFragment extends Fragment {


    /**
     * Rebuilt from the arguments on every onCreateView.
     */
    private ArrayList<WeatherAlert> weatherAlerts;
    /**
     * Index of the shown alert; it must lie between 0 and size - 1, or the get call below throws.
     */
    private int currentIndex;

    private WeatherAlertDetailListener listener;


    /**
     * Values go into the arguments bundle so they can be read back in onCreateView; index must be
     * valid for the list.
     */
    public static WeatherAlertDetailFragment create(String locationName, ArrayList<WeatherAlert> weatherAlerts, int index) {

        Bundle bundle = new Bundle();
        bundle.putString("location_name", locationName);
        // The list's elements must be Serializable whenever the bundle is serialized.
        bundle.putSerializable("alerts", weatherAlerts);
        bundle.putInt("index", index);

        WeatherAlertDetailFragment frag = new WeatherAlertDetailFragment();
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_weather_alert_detail, container, false);


        Bundle bundle = getArguments();
        weatherAlerts = (ArrayList<WeatherAlert>) bundle.getSerializable("alerts");
        currentIndex = bundle.getInt("index");

        String locationName = bundle.getString("location_name");
        ((TextView) v.findViewById(R.id.location_name)).setText(locationName);




        // All header, title and date content below comes from this one alert.
        WeatherAlert weatherAlert = weatherAlerts.get(currentIndex);



        // The color name is built from the level: level "Yellow" looks up color
        // weather_alert_yellow. An unknown name gives id 0, and setBackgroundResource(0) removes
        // the background.
        v.findViewById(R.id.weather_alert_detail_header).setBackgroundResource(getResources().getIdentifier("weather_alert_" + weatherAlert.getLevel().toLowerCase(), "color", this.getContext().getPackageName()));



        String alertTitle;

        // Word order depends on the language: for "ita" the generic alert word comes first,
        // otherwise the level word comes first. A string resource must exist for each level, or
        // getString throws Resources.NotFoundException.
        if (weatherAlert.isAlert()) {

            if (getResources().getString(R.string.languageid).equalsIgnoreCase("ita")) {

                alertTitle = getResources().getString(R.string.weather_alert) + " " + getResources().getString(getResources().getIdentifier("weather_alert_" + weatherAlert.getLevel().toLowerCase(), "string", this.getContext().getPackageName()));
            } else {

                alertTitle = getResources().getString(getResources().getIdentifier("weather_alert_" + weatherAlert.getLevel().toLowerCase(), "string", this.getContext().getPackageName())) + " " + getResources().getString(R.string.weather_alert);
            }

        } else {

            // Distress entries are named from the raw type instead of the level: type "Fog" looks
            // up weather_distress_fog.
            if (getResources().getString(R.string.languageid).equalsIgnoreCase("ita")) {

                alertTitle = getResources().getString(R.string.weather_distress) + " " + getResources().getString(getResources().getIdentifier("weather_distress_" + weatherAlert.getRawType().toLowerCase(), "string", this.getContext().getPackageName()));

            } else {

                alertTitle = getResources().getString(getResources().getIdentifier("weather_distress_" + weatherAlert.getRawType().toLowerCase(), "string", this.getContext().getPackageName())) + " " + getResources().getString(R.string.weather_distress);
            }

        }

        ((TextView) v.findViewById(R.id.alert_kind_title)).setText(alertTitle);


        ((TextView) v.findViewById(R.id.alert_type_title)).setText(weatherAlert.getDescription());
        ((ImageView) v.findViewById(R.id.alert_icon)).setImageResource(weatherAlert.getIconResource());


        // The date getters declare ParseException; if either fails, the date label keeps its
        // layout text.
        try {

            // Formats in the default locale, e.g. "05-03 / h 14:30".
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM / 'h' HH:mm");
            ((TextView) v.findViewById(R.id.date_label)).setText(getString(R.string.weather_alert_date_label, (dateFormat.format(weatherAlert.getStartsAtDate())), dateFormat.format(weatherAlert.getEndsAtDate())));

        } catch (ParseException exception) {

        }

        if (!weatherAlert.isAlert()){
            // The logo is shown only for real alerts, not for distress entries.
            v.findViewById(R.id.logo_protezione_civile).setVisibility(View.GONE);
        }

        if (weatherAlerts.size() > 0) {

            // An arrow is made visible only when a neighbour exists: with 3 alerts and index 2 the
            // left arrow shows and the right one does not.
            if (currentIndex > 0) {

                View arrowLeft = v.findViewById(R.id.arrow_left);
                arrowLeft.setVisibility(View.VISIBLE);
                arrowLeft.setOnClickListener(view -> {

                    // Throws if setListener has not been called before the tap.
                    this.listener.alertArrowLeftClicked();
                });
            }

            if (currentIndex < weatherAlerts.size() - 1) {

                View arrowRight = v.findViewById(R.id.arrow_right);
                arrowRight.setVisibility(View.VISIBLE);
                arrowRight.setOnClickListener(view -> {

                    this.listener.alertArrowRightClicked();
                });
            }
        }


        TextView mainTitle = v.findViewById(R.id.weather_alert_title);
        TextView mainDesc = v.findViewById(R.id.weather_alert_desc);


        if (weatherAlert.isAlert()) {
            // Compared case-insensitively; any level other than yellow or orange gets the red
            // title.
            if (weatherAlert.getLevel().equalsIgnoreCase("yellow")) {

                mainTitle.setText(R.string.weather_alert_title_yellow);

            } else if (weatherAlert.getLevel().equalsIgnoreCase("orange")) {

                mainTitle.setText(R.string.weather_alert_title_orange);

            } else {

                mainTitle.setText(R.string.weather_alert_title_red);
            }

            mainDesc.setText(R.string.weather_alert_desc);


        } else {

            // Same name lookup as the distress title above, so a missing resource throws here too.
            String distressType = getResources().getString(getResources().getIdentifier("weather_distress_" + weatherAlert.getRawType().toLowerCase(), "string", this.getContext().getPackageName()));
            mainTitle.setText(getString(R.string.weather_alert_title_distress, distressType));
            mainDesc.setText(R.string.weather_alert_distress_desc);
        }




        LinearLayout iconsContainer = v.findViewById(R.id.weather_alerts_icon_container);
        LinearLayout iconsContainer2 = v.findViewById(R.id.weather_alerts_icon_container_2);

        // One icon per alert, including the one currently shown.
        for (int i=0;i<weatherAlerts.size();i++) {

            WeatherAlert currentWeatherAlert = weatherAlerts.get(i);

            // The container is passed only for layout parameters; attach is false so the frame can
            // go into either row.
            FrameLayout iconFrame = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_weather_alert_list, iconsContainer, false);


            // Marks the icon of the alert being shown.
            if (currentIndex == i) iconFrame.findViewById(R.id.selected_bg).setBackgroundResource(R.color.standard_list_item_background_darker);

            iconFrame.findViewById(R.id.icon_bg).setBackgroundResource(getResources().getIdentifier("weather_alert_" + currentWeatherAlert.getLevel().toLowerCase(), "color", this.getContext().getPackageName()));

            ((ImageView) iconFrame.findViewById(R.id.icon_image)).setImageResource(currentWeatherAlert.getIconResource());

            // Copy of i for the lambda, because the loop variable is not effectively final.
            int index = i;
            iconFrame.setOnClickListener(view -> {

                this.listener.alertItemClicked(index);

            });


            // with six or more alerts the second half goes on the second row
            if (weatherAlerts.size() >= 6 && i >= weatherAlerts.size()/2){

                // Example: with 7 alerts size/2 is 3, so indices 3 to 6 go here; with 5 alerts
                // every icon stays in the first row.
                iconsContainer2.addView(iconFrame);

            } else {

                iconsContainer.addView(iconFrame);
            }

        }


        if (!weatherAlert.isAlert()) {

            // INVISIBLE rather than GONE, so the container still takes up its space in the layout.
            v.findViewById(R.id.alert_time_container).setVisibility(View.INVISIBLE);
        }


        MeteoRectangleAdView adView = new MeteoRectangleAdView(getActivity(), -1, FirebaseRemoteConfigManager.getInstance().getAdvAdUnitRectangle(), "Banner 300x250 basso", false, false);
        // The ad is requested before the view is added to its container.
        adView.performSingleRequest();
        ((FrameLayout) v.findViewById(R.id.ad_container)).addView(adView);

        return v;
    }



    /**
     * Must be called before the user taps an arrow or an icon; the click handlers call the
     * listener without a null check.
     */
    public void setListener(WeatherAlertDetailListener listener) {

        this.listener = listener;
    }

    /**
     * Reports taps only; the host decides which alert to show next, and alertItemClicked passes
     * the tapped icon's index in the list.
     */
    public interface WeatherAlertDetailListener {
        void alertArrowLeftClicked();
        void alertArrowRightClicked();
        void alertItemClicked(int index);
    }
}
