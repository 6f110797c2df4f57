/*
 * Chooses a content URL that describes the screen currently shown, for ad targeting: the Amazon
 * attribute in the middle-swipe loader, and ad-manager request builders through setContentUrl.
 * getContentUrl asks FragmentsManager for the current content fragment and maps its class to a
 * section URL. Forecast screens instead get a locality URL built from the current Meteo data and
 * the location database. Any path that cannot produce a more specific URL falls back to
 * DEFAULT_URL.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.calterel.android.calterel.fragment.DayDetailPagerFragment;
import com.calterel.android.calterel.fragment.EarthquakeFragment;
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.fragment.HomeNewsFragment;
import com.calterel.android.calterel.fragment.NewsListFragment;
import com.calterel.android.calterel.fragment.RadarListFragment;
import com.calterel.android.calterel.fragment.RadarMapsNewFragment;
import com.calterel.android.calterel.fragment.SatelliteListFragment;
import com.calterel.android.calterel.fragment.SnowFragment;
import com.calterel.android.calterel.fragment.SnowLocalityFragment;
import com.calterel.android.calterel.fragment.SnowResortDetailFragment;
import com.calterel.android.calterel.fragment.TrafficDetailFragment;
import com.calterel.android.calterel.fragment.TrafficListFragment;
import com.calterel.android.calterel.fragment.VideoListFragment;
import com.calterel.android.calterel.fragment.VideoSkyFragment;
import com.calterel.android.calterel.fragment.WebcamHomeFragment;
import com.calterel.android.calterel.fragment.WebcamLocationFragment;
import com.calterel.android.calterel.fragment.WebcamRegionFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Meteo;

import java.util.Map;

public class ContentUrlMapper {

  private static final String DEFAULT_URL = "https://www.weather.example";
  /**
   * Each section URL is the base with a fixed path appended.
   */
  private static final String RADAR_URL = DEFAULT_URL + "/portale/radar-italia";
  private static final String WEBCAM_URL = DEFAULT_URL + "/webcam";
  private static final String SNOW_URL = DEFAULT_URL + "/neve";
  private static final String SATELLITE_URL = DEFAULT_URL + "/portale/situazione-immagini-satellite";
  private static final String VIDEO_URL = DEFAULT_URL + "/video/";
  private static final String TRAFFIC_URL = DEFAULT_URL + "/traffico/";
  private static final String NEWS_URL = DEFAULT_URL + "/notizie/";
  private static final String EARTHQUAKE_URL = DEFAULT_URL + "/terremoto/";

  @NonNull
  public static String getContentUrl(@NonNull Context context) {
    FragmentsManager fragmentsManager = FragmentsManager.getInstance();
    if (fragmentsManager != null) {
      // A null fragment matches no instanceof test, so the method returns DEFAULT_URL.
      Fragment fragment = fragmentsManager.getActualContentFragment();
      if (fragment instanceof HomeFragment ||
          fragment instanceof DayDetailPagerFragment) {
        // Without current Meteo data, a forecast screen falls through to DEFAULT_URL.
        Meteo meteo = fragmentsManager.getCurrentMeteoInfo();
        if (meteo != null) {
          // Any exception in this block, such as a missing map entry, a null value or a failed
          // cast, is swallowed, and the method returns DEFAULT_URL.
          try {
            // The "nome_db" entry is preferred over "nome", and spaces become '+', so a name "A B"
            // turns into "A+B".
            String localityName = (String) (meteo.getLocalita().get("nome_db") != null ? meteo.getLocalita().get("nome_db") : meteo.getLocalita().get("nome"));
            localityName = localityName.replace(" ", "+");
            Map<String, String> fsInfo = DBUtils.getLocationGeoInfo(context, (String) meteo.getLocalita().get("lid"));
            // A continent other than Europe (compared ignoring case) adds a hyphen and the
            // lowercased name: "Asia" gives "/meteo-asia/<name>", while Europe gives
            // "/meteo/<name>".
            String contUrlPostfix = !((String) fsInfo.get("continente_nome")).equalsIgnoreCase("europa") ? "-" + ((String) fsInfo.get("continente_nome")).toLowerCase() : "";
            String mappedUrl = DEFAULT_URL + "/meteo" + contUrlPostfix + "/" + localityName;
            // A URL supplied with the Meteo data replaces the built one, but the day suffix below
            // is still appended to it.
            if (meteo.getAdvContentUrl() != null) {
              mappedUrl = meteo.getAdvContentUrl();
            }
            if (fragment instanceof DayDetailPagerFragment) {
              int selectedDayIndex = ((DayDetailPagerFragment) fragment).getSelectedDayIndex();
              // Index 0 adds nothing, 1 and 2 add fixed words, and 3 or more add the number, so
              // index 4 gives "/4". Negative indexes add nothing.
              switch (selectedDayIndex) {
                case 0:
                  // do nothing
                  break;
                case 1:
                  mappedUrl += "/domani";
                  break;
                case 2:
                  mappedUrl += "/dopodomani";
                  break;
                default:
                  if (selectedDayIndex > 2) {
                    mappedUrl += "/" + selectedDayIndex;
                  }
                  break;
              }
            }
            return mappedUrl;
          } catch (Exception ignored) {}
        }
      } else if (fragment instanceof RadarMapsNewFragment
          || fragment instanceof RadarListFragment) {
        return RADAR_URL;
      } else if (fragment instanceof WebcamHomeFragment
          || fragment instanceof WebcamRegionFragment
          || fragment instanceof WebcamLocationFragment) {
        return WEBCAM_URL;
      } else if (fragment instanceof VideoSkyFragment
          || fragment instanceof VideoListFragment) {
        return VIDEO_URL;
      } else if (fragment instanceof SatelliteListFragment) {
        return SATELLITE_URL;
      } else if (fragment instanceof TrafficListFragment || fragment instanceof TrafficDetailFragment) {
        return TRAFFIC_URL;
      } else if (fragment instanceof HomeNewsFragment || fragment instanceof NewsListFragment) {
        return NEWS_URL;
      } else if (fragment instanceof EarthquakeFragment) {
        return EARTHQUAKE_URL;
      } else if (fragment instanceof SnowFragment
          || fragment instanceof SnowLocalityFragment
          || fragment instanceof SnowResortDetailFragment) {
        return SNOW_URL;
      }
    }
    return DEFAULT_URL;
  }

  /**
   * Writes the same URL that getContentUrl returns into the request builder.
   */
  public static void setContentUrl(@NonNull AdManagerAdRequest.Builder builder, @NonNull Context context) {
    builder.setContentUrl(getContentUrl(context));
  }

}
