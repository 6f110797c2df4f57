/*
 * Shows the forecast for one section of a highway and the tolls on it. The highway-wide Meteo
 * arrives in the arguments, and onCreateView picks the section at "selected_index" from its
 * getTratto() list. onStart fetches that section's own forecast through WSManager, but only while
 * sectionInfo is still null. onWSResponse stores the result and calls updateLayout, which draws
 * the background, five day cells and the toll list. Tapping a day opens DayDetailPagerFragment and
 * tapping a toll opens HomeFragment, both built from sectionInfo. onDestroyView gives back the
 * fake action bar background and the drawer indicator that onCreateView took away.
 */
package com.calterel.android.calterel.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AutoResizeTextView;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class HighwayDetailForecastFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener {

    /**
     * The highway-wide forecast taken from the arguments; it supplies the section map and the
     * custom background check.
     */
    private Meteo meteoInfo = null;
    /**
     * Stays null until the first web service response, and onStart uses that null to decide
     * whether to fetch or just redraw.
     */
    private Meteo sectionInfo = null;
    /**
     * The chosen section entry; its "id", "nome" and "simbolo" keys are read later.
     */
    private Map<String, String> selectedSection;
    private ProgressBar progressView;
    private View contentContainer;
    private ListView tollsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);

        /***disable drawer indicator***/
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        // The fake action bar background is hidden only while this fragment's view exists;
        // onDestroyView makes it visible again.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.GONE);
        FragmentsManager.getInstance().getMainActivity().updateSearchButtonVisibility(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);

        View view = inflater.inflate(R.layout.fragment_highway_detail, container, false);

		/*Parse arguments*/
        Bundle bundle = this.getArguments();
        meteoInfo = (Meteo) bundle.getSerializable("meteo_info");
        int selectedIndex = bundle.getInt("selected_index");
        // The index is the list position that HighwayForecastFragment passes, so it must fall
        // inside getTratto(); Bundle.getInt yields 0 when the key is absent.
        selectedSection = meteoInfo.getTratto().get(selectedIndex);

        progressView = (ProgressBar) view.findViewById(R.id.home_progress);
        contentContainer = view.findViewById(R.id.home_content_container);
        tollsList = (ListView) view.findViewById(R.id.tolls_list);

        // The action bar title and the subtitle both use the section's "nome".
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(selectedSection.get("nome"));

        ((AutoResizeTextView) view.findViewById(R.id.highway_header_code)).setText(bundle.getString("highway_code"));
        ((TextView) view.findViewById(R.id.highway_subtitle_label)).setText(String.format("%s %s", getString(R.string.highway_subtitle_weather), selectedSection.get("nome")));
        ((TextView) view.findViewById(R.id.highway_subtitle_code)).setText(R.string.highway_tolls_subtitle);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
    }

    /**
     * Needs sectionInfo to be set; it is called only from onWSResponse and from onStart once a
     * response has been stored.
     */
    private void updateLayout() {
        // A response can arrive after the fragment has left its activity or lost its view, so
        // drawing stops there.
        if (getActivity() == null || getView() == null) {
            return;
        }

        // The progress bar from the initial load gives way to the content.
        progressView.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);

        ImageView backgroundView = (ImageView) getView().findViewById(R.id.background_weather);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Backgrounds are chosen in order: a custom image when the highway forecast has one, then
        // the weather image if the "show_weather_bg" preference is on (default true), else none.
        if (MeteoResourceUtil.hasCustomAdv(meteoInfo)) {
            String backgroundUrl = MeteoResourceUtil.getCustomAdvUrl(getActivity(), meteoInfo);
            // Images are cached on disk, the view is cleared before loading starts, and RGB_565
            // uses two bytes per pixel instead of four.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .resetViewBeforeLoading(true)
                    .delayBeforeLoading(0)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(backgroundUrl, backgroundView, options);
        } else if (prefs.getBoolean("show_weather_bg", true)) {
            // Set weather background image
            int backgroundId = this.getResources().getIdentifier("sfondow" + selectedSection.get("simbolo"), "drawable", getActivity().getPackageName());
            // The drawable was looked up by name from "sfondow" plus the section's "simbolo", so a
            // simbolo of "3" gives "sfondow3".
            backgroundView.setImageResource(backgroundId);
            Animation alphaAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            backgroundView.startAnimation(alphaAnim);

        } else {
            // With the preference off, any image left from an earlier draw is cleared.
            backgroundView.setImageDrawable(null);
        }

        /* Populate days list with data extracted from XML */
        List<Map<String, String>> days = sectionInfo.getGiornaliero();

        // Exactly five cells are filled, so getGiornaliero() must hold at least five entries;
        // fewer throws IndexOutOfBoundsException.
        for (int i = 0; i < 5; i++) { //TODO parametrizzare numero giorni?
            Map<String, String> day = days.get(i);

            // Cell views are found by resource name, so i = 2 resolves the id named "f_day_2".
            int id = this.getResources().getIdentifier("f_day_" + i, "id", this.getActivity().getPackageName());
            final View dayContainer = this.getView().findViewById(id);
            // Each listener keeps its own loop index, so every cell opens its matching day.
            dayContainer.setOnClickListener(new ForecastClickListener(i));

            ImageView icon = (ImageView) dayContainer.findViewById(R.id.w_icon);
            icon.setImageResource(MeteoResourceUtil.getWeatherIcon(getActivity(), day.get("simbolo")));

            TextView maxTemp = (TextView) dayContainer.findViewById(R.id.w_text);
            // The cell text is the day's "numero" value, shown as given.
            maxTemp.setText(day.get("numero"));
        }

        //Fill tolls list
        SimpleAdapter tollsAdapter = new SimpleAdapter(getActivity(), sectionInfo.getCaselli(), R.layout.home_day_row, new String[]{"nome"}, new int[]{R.id.row_title});
        // Each toll map's "nome" fills row_title, and row positions follow getCaselli() order,
        // which onItemClick relies on.
        tollsList.setAdapter(tollsAdapter);
        tollsList.setOnItemClickListener(this);

    }

    /**
     * Holds the day index of one cell so a tap can open the pager at that day.
     */
    private class ForecastClickListener implements View.OnClickListener {

        private int position = 0;

        public ForecastClickListener(int position) {
            this.position = position;
        }

        public void onClick(View v) {
            // The pager gets the section forecast, not the highway one, together with the tapped
            // day.
            Fragment newContent = new DayDetailPagerFragment();
            Bundle args = new Bundle();
            args.putSerializable("meteo_info", sectionInfo);
            args.putInt("selected_day_index", position);
            newContent.setArguments(args);
            FragmentsManager.getInstance().setContentFragment(newContent);
        }

    }

    @Override
    public void onWSResponse(Object response) {
        // Keeping the response lets a later onStart redraw without fetching again.
        sectionInfo = (Meteo) response;

        updateLayout();
    }

    @Override
    public void onWSError(Exception e) {
        // The response may come after the fragment has left its activity, when the views and
        // getString can no longer be used.
        if (getActivity() == null) {
            return;
        }

        // Only the progress bar is hidden; the content stays hidden, and a toast reports the parse
        // error.
        progressView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();

    }

    @Override
    public void onWSConnectionError() {
        if (getActivity() == null) {
            return;
        }

        progressView.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showConnectionError();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first start fetches; later starts, such as coming back to this screen, redraw from
        // the stored sectionInfo.
        if (sectionInfo == null) {
			/*Fetch data*/
            int sections = Integer.parseInt(selectedSection.get("id"));
            WSManager wsm = new WSManager(getActivity(), this);
            // The second argument is 6 here, where HighwayForecastFragment passes the highway's
            // "type".
            wsm.getForecast(sections, 6);
        } else {
            updateLayout();
        }

    }

    /**
     * The position indexes getCaselli(), the same list the adapter displays.
     */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        Map<String, String> item = sectionInfo.getCaselli().get(position);

        Fragment newContent = new HomeFragment();
        Bundle args = new Bundle();
        // The toll's "cid" is passed on as "lid", and "backButtonShow" makes HomeFragment show a
        // back button.
        args.putInt("lid", Integer.parseInt(item.get("cid")));
        args.putInt("type", 7);
        args.putBoolean("backButtonShow", true);
        newContent.setArguments(args);
        FragmentsManager.getInstance().setContentFragment(newContent, false);
    }
}
