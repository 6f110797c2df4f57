/*
 * Lets the user create a new weather alert or edit an existing one, then sends it to the server
 * and returns to the alert list. The arguments from newInstance decide the mode in onCreate, which
 * fills the fields either with defaults or from the stored alert, before any view exists.
 * onCreateView then finds the views, and onViewCreated builds the choice lists and copies the
 * fields into the views. Clicks open search screens, type lists and dialogs, whose callbacks
 * (onLocationSet, onTypeSelected, onDialogItemSelected) update the same fields. The save action
 * copies the fields into meteoAlert and hands it to WSManager, and each WS callback dismisses the
 * progress dialog and shows the list again.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.search.MeteoAlertSearchFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.MeteoAlert;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class MeteoAlertDetailFragment extends Fragment implements View.OnClickListener, MeteoAlertSearchFragment.MeteoAlertLocationSetListener, MeteoAlertTypesFragment.TypeSelectedListener, DialogMultipleChoiceList.DialogItemSelectedListener, WSManager.WSManagerListener
{
    /**
     * Codes saved in the alert's Q value for the three precipitation levels.
     * customizeSettingsForAlertType maps the level labels to these codes, and
     * setValuesForAlertType maps them back.
     */
    private static final String PRECIPITATIONS_1 = "1";
    private static final String PRECIPITATIONS_2 = "2";
    private static final String PRECIPITATIONS_3 = "3";

    /**
     * Request ids passed to MeteoAlertTypesFragment and handed back to onTypeSelected, so it can
     * tell a pick of the alert type from a pick of the precipitation level.
     */
    private static final int TYPE_ID = 0;
    private static final int TYPE_SETTINGS_ID = 1;

    /**
     * Dialog ids passed to DialogMultipleChoiceList and handed back to onDialogItemSelected, which
     * uses them to route temperature picks and notice picks.
     */
    private static final int TEMPERATURE_DIALOG_ID = 2;
    private static final int NOTICE_DIALOG_ID = 3;

	/**
	 * Set in onCreate to true when an existing alert was passed in. It chooses the title, the
	 * visibility of the state row, whether an analytics event is sent, and the save mode.
	 */
	private boolean editMode = false;
	
	/**
	 * The object that is filled and sent on save. In edit mode it is replaced by the passed alert,
	 * so values that startSaveRequest does not overwrite stay as they were loaded, and the id is
	 * kept for matching in onWSResponse.
	 */
	private MeteoAlert meteoAlert = new MeteoAlert();
	/**
	 * Handed on to MeteoAlertFragment after a save. It stays null if the arguments carry no list.
	 */
	private ArrayList<MeteoAlert> meteoAlertsList;

	private EditText nameET;
	
	private TextView locationTV;
    /**
     * The chosen location. placetype picks the analytics category in startSaveRequest and is sent
     * as the location type.
     */
    private int placeid;
    private String placename;
    private int placetype;
    
    private TextView typeTV;
    private String alerttype;
    private String alertname;
    private ArrayList<String> alertTypesList;
    
    private EditText typeSettingsET;
    private TextView typeSettingsTV;
    private TextView typeSettingsLabel;
    private View typeSettingsDivider;
    
    /**
     * settingsLabelValue is the text shown or typed for the type setting. settingsValue is the
     * precipitation code, or the text of the edit field for types 6 and 7.
     */
    private String settingsLabelValue;
    private String settingsValue;
    
    private TextView noticeTV;
    private String noticeLabelValue;
    /**
     * noticeTime is a number string taken from daysHoursList (1 to 24). noticeType is "D" for days
     * or "H" for hours.
     */
    private String noticeTime;
    private String noticeType;

    private CheckBox validityCB;
    private TextView validityFromTV;
    private TextView validityToTV;
    /**
     * Validity bounds as Unix seconds in string form. Both null means the alert has no validity
     * period.
     */
    private String fromTimestampString;
    private String toTimestampString;

    private View stateContainer;
    private ImageView stateIMG;
	/**
	 * "1" means active and "0" inactive. stateIMG toggles it, and it is sent only in edit mode.
	 */
	private String state = "1";

	private ProgressDialog progressDialog;
	
	private ArrayList<String> precipitationsTypesList;
	private ArrayList<String> temperaturesList;
	/**
	 * temperatureComparison is "m" for less-than and "M" for more-than.
	 */
	private String temperatureValue;
    private String temperatureComparison;
    private ArrayList<String> daysHoursList;


    /**
     * Shows or hides the settings row for the current alerttype. Types 2 to 4 have no setting.
     * Types 0 and 1 show the precipitation label and also set settingsValue from it; a label that
     * matches none of the three leaves settingsValue unchanged. Type 5 shows the temperature text,
     * and types 6 and 7 show an editable field. It is run from onViewCreated and after a
     * temperature pick.
     */
    private void customizeSettingsForAlertType()
    {
        if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_2)) || alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_3)) || alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_4)))
        {
            typeSettingsLabel.setVisibility(View.GONE);
            typeSettingsTV.setVisibility(View.GONE);
            typeSettingsET.setVisibility(View.GONE);
            typeSettingsDivider.setVisibility(View.GONE);
        }
        else
        {
            typeSettingsLabel.setVisibility(View.VISIBLE);
            typeSettingsDivider.setVisibility(View.VISIBLE);

            if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_0)) || alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_1)))
            {
                typeSettingsTV.setVisibility(View.VISIBLE);
                typeSettingsET.setVisibility(View.GONE);

                typeSettingsLabel.setText(getString(R.string.meteo_alert_type_settings_0));

                if (settingsLabelValue != null && !settingsLabelValue.isEmpty())
                {
                    typeSettingsTV.setText(settingsLabelValue);
                    if (settingsLabelValue.equalsIgnoreCase(getString(R.string.meteo_alert_type_settings_0_param_0)))
                    {
                        settingsValue = PRECIPITATIONS_1;
                    }
                    else if (settingsLabelValue.equalsIgnoreCase(getString(R.string.meteo_alert_type_settings_0_param_1)))
                    {
                        settingsValue = PRECIPITATIONS_2;
                    }
                    else if (settingsLabelValue.equalsIgnoreCase(getString(R.string.meteo_alert_type_settings_0_param_2)))
                    {
                        settingsValue = PRECIPITATIONS_3;
                    }
                }
            }

            else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_5)))
            {
                typeSettingsTV.setVisibility(View.VISIBLE);
                typeSettingsET.setVisibility(View.GONE);

                typeSettingsLabel.setText(getString(R.string.meteo_alert_type_settings_5));

                if (settingsLabelValue != null && !settingsLabelValue.isEmpty())
                {
                    typeSettingsTV.setText(settingsLabelValue);
                }
            }

            else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_6)))
            {
                typeSettingsTV.setVisibility(View.GONE);
                typeSettingsET.setVisibility(View.VISIBLE);
                // Posting delays the setText until the current UI-thread work is done. It
                // therefore takes effect after anything else that writes this field while the view
                // is built, such as restored instance state.
                typeSettingsET.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        typeSettingsET.setText(settingsLabelValue);
                    }
                });
                typeSettingsLabel.setText(getString(R.string.meteo_alert_type_settings_6));
            }
            else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_7)))
            {
                typeSettingsTV.setVisibility(View.GONE);
                typeSettingsET.setVisibility(View.VISIBLE);
                typeSettingsET.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        typeSettingsET.setText(settingsLabelValue);
                    }
                });
                typeSettingsLabel.setText(getString(R.string.meteo_alert_type_settings_7));
            }
        }
    }

    /**
     * Builds the fragment in add mode, because no "meteo_alert" key is set. The name position N
     * gives a default name of the meteo_alert string followed by " N". defaultAlertType is matched
     * against the type strings ignoring case; if nothing matches, no default settings are applied.
     */
    public static MeteoAlertDetailFragment newInstance(ArrayList<MeteoAlert> meteoAlertsList, int defaultNamePosition, String defaultAlertType)
    {
        MeteoAlertDetailFragment fragment = new MeteoAlertDetailFragment();
        Bundle args = new Bundle();
		args.putInt("default_name_position", defaultNamePosition);
        args.putString("default_alert_type", defaultAlertType);
        args.putSerializable("meteo_alert_list", meteoAlertsList);
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Builds the fragment in edit mode. onCreate sees the "meteo_alert" key and loads its values
	 * into the fields.
	 */
	public static MeteoAlertDetailFragment newInstance(ArrayList<MeteoAlert> meteoAlertsList, MeteoAlert meteoAlert)
	{
		MeteoAlertDetailFragment fragment = new MeteoAlertDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable("meteo_alert", meteoAlert);
		args.putSerializable("meteo_alert_list", meteoAlertsList);
		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * Opens a date picker on today, or on the date in databaseKey. That value is read as
	 * "dd/MM/yy" by fixed character positions: "07/03/25" gives day 7, month index 2 (Calendar
	 * months start at 0) and year 2025. The minimum date is one second before now, so today can
	 * still be picked but past days cannot.
	 */
	@SuppressLint("NewApi")
	public void showDatePicker(DatePickerDialog.OnDateSetListener dateSetListener, String databaseKey)
	{
		Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR);

        if (databaseKey != null)
        {
            day = Integer.valueOf(databaseKey.substring(0, 2));
            month = Integer.valueOf(databaseKey.substring(3, 5)) - 1;
            year = Integer.valueOf(databaseKey.substring(6, 8)) + 2000;
        }


		DatePickerDialog datePickerDialog = new DatePickerDialog(new ContextThemeWrapper(getActivity(), R.style.calteRel_Theme_Light), dateSetListener, year, month, day);
	
		datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
		datePickerDialog.show();
	}
	
    /**
     * Fills the setting fields when a type is first set or changed: precipitation level 1, less
     * than 0ºC, "30" for type 6 and "50" for type 7. Types 2 to 4 change nothing here.
     */
    private void setDefaultValueForAlertType()
	{
        if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_0)) || alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_1)))
		{
			settingsLabelValue = getString(R.string.meteo_alert_type_settings_0_param_0);
			settingsValue = PRECIPITATIONS_1;
		}
        else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_5)))
		{
			temperatureValue = "0";
			temperatureComparison = "m";
			settingsLabelValue = getString(R.string.less_than) + " " + temperatureValue + "ºC";
		}
		else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_6)))
		{
			settingsLabelValue = "30";
		}
		else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_7)))
		{
			settingsLabelValue = "50";
		}	
	}
	
	/**
	 * Reverses the stored alert values into the settings fields. A Q of "1" maps to param_0, "2"
	 * to param_1, and any other value to param_2. For temperature, a T of "5" with Z "M" gives the
	 * more_than text plus " 5ºC". Any exception, such as a null value, is swallowed, and fields
	 * assigned before it keep their new values.
	 */
	private void setValuesForAlertType()
	{
		try
		{
            if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_0)) || alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_1)))
            {
                settingsValue = meteoAlert.getQ();
                if (meteoAlert.getQ().equalsIgnoreCase(PRECIPITATIONS_1))
                {
                    settingsLabelValue = getString(R.string.meteo_alert_type_settings_0_param_0);
                }
                else if (meteoAlert.getQ().equalsIgnoreCase(PRECIPITATIONS_2))
                {
                    settingsLabelValue = getString(R.string.meteo_alert_type_settings_0_param_1);
                }
                else
                {
                    settingsLabelValue = getString(R.string.meteo_alert_type_settings_0_param_2);
                }
            }
			else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_5)))
			{
				temperatureValue = meteoAlert.getT();
                temperatureComparison = meteoAlert.getZ();
                if (temperatureComparison.equals("m"))
                {
                    settingsLabelValue = getString(R.string.less_than) + " " + temperatureValue + "ºC";
                }
                else
                {
                    settingsLabelValue = getString(R.string.more_than) + " " + temperatureValue + "ºC";
                }
			}
			else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_6)))
			{
				settingsLabelValue = meteoAlert.getV();
			}
			else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_7)))
			{
				settingsLabelValue = meteoAlert.getM();
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Turns picker values into "dd/MM/yy" and stores the bound as seconds at local midnight. For
	 * example, 2025, month 2 and day 7 become "07/03/25". A from date after the stored to date, or
	 * a to date before the stored from date, shows a toast and leaves the old bound; equal dates
	 * are accepted. Parse errors are ignored.
	 */
	private void setDateAndComputeTimestamp(TextView dateView, int year, int month, int day)
	{
		// Keeps the last two digits of a four-digit year.
		String yearString = String.valueOf(year).substring(2);
		// Calendar months start at 0, so March arrives as 2 and is shown as 03.
		month += 1;
		String monthString = String.valueOf(month);
		if (monthString.length() <= 1)
		{
			monthString = "0" + monthString;
		}

		String dayString = String.valueOf(day);
 			if (dayString.length() <= 1)
		{
			dayString = "0" + dayString;
		}

		String dateString = dayString + "/" + monthString + "/" + yearString;
		
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
	    	Date dateValue = (Date)formatter.parse(dateString);

			// The view is compared by identity to decide which bound is being set.
			if (dateView == validityFromTV)
			{
				if (toTimestampString != null)
				{
					Timestamp toTimestamp = new Timestamp(Long.parseLong(toTimestampString) * 1000);
					Timestamp fromTimestamp = new Timestamp(dateValue.getTime());

					if (fromTimestamp.after(toTimestamp))
					{
						Toast.makeText(getActivity(), R.string.meteo_alert_validity_message, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				validityFromTV.setText(getString(R.string.meteo_alert_period_from_short) + " " + dateString);
				// getTime is in milliseconds and the bounds are kept in seconds, which is why
				// other code multiplies by 1000 when reading them back.
				fromTimestampString = String.valueOf(dateValue.getTime()/1000);
			}
			else
			{
				if (fromTimestampString != null)
				{
					Timestamp fromTimestamp = new Timestamp(Long.parseLong(fromTimestampString) * 1000);
					Timestamp toTimestamp = new Timestamp(dateValue.getTime());

					if (toTimestamp.before(fromTimestamp))
					{
						Toast.makeText(getActivity(), R.string.meteo_alert_validity_message, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				validityToTV.setText(getString(R.string.meteo_alert_period_to_short) + " " + dateString);
				toTimestampString = String.valueOf(dateValue.getTime()/1000);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * The plus action saves the alert in the current mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_plus:
				startSaveRequest(editMode);
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds the clicked view by reference comparison against the stored view fields.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == locationTV)
		{
			// Opens the location search. The result comes back through onLocationSet.
			FragmentsManager.getInstance().setContentFragment(MeteoAlertSearchFragment.newInstance(this));
		}
		else if (v == typeTV)
		{
			FragmentsManager.getInstance().setContentFragment(MeteoAlertTypesFragment.newInstance(alertTypesList, this, TYPE_ID));
		}
        else if (v == typeSettingsTV)
        {
            // typeSettingsTV is visible only for types 0, 1 and 5, so the else branch serves the
            // precipitation types 0 and 1.
            if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_5)))
            {
                // The dialog's first column uses index 0 for less-than and index 1 for more-than.
                int currentChoice = 0;
                if (temperatureComparison.equals("M"))
                {
                    currentChoice = 1;
                }

                // The "ºC" suffix makes the starting value match the entries in temperaturesList.
                DialogMultipleChoiceList dialog = DialogMultipleChoiceList.newInstance(this, TEMPERATURE_DIALOG_ID, temperaturesList, getString(R.string.less_than), getString(R.string.more_than), temperatureValue + "ºC", currentChoice);
                dialog.show(getChildFragmentManager(), "DIALOG");
            }

            else
            {
                FragmentsManager.getInstance().setContentFragment(MeteoAlertTypesFragment.newInstance(precipitationsTypesList, this, TYPE_SETTINGS_ID));
            }
		}
		else if (v == noticeTV)
		{
            // The unit column uses index 0 for days and index 1 for hours.
            int currentType = 0;
            if (noticeType.equals("H"))
            {
                currentType = 1;
            }

            DialogMultipleChoiceList dialog = DialogMultipleChoiceList.newInstance(this, NOTICE_DIALOG_ID, daysHoursList, getString(R.string.days_dialog), getString(R.string.hours_dialog), noticeTime, currentType);
            dialog.show(getChildFragmentManager(), "DIALOG");
        }
		else if (v == validityFromTV)
		{
			// While the view still shows its placeholder text, no date has been chosen, so the
			// picker opens on today.
			String defaultValue = null;
			if (!validityFromTV.getText().toString().equals(getString(R.string.meteo_alert_period_from)))
			{
				// Drops the short "from" prefix and its space, leaving "dd/MM/yy".
				defaultValue = validityFromTV.getText().toString().substring(getString(R.string.meteo_alert_period_from_short).length() + 1);
			}

            showDatePicker(new DatePickerDialog.OnDateSetListener()
                           {
                               @Override
                               public void onDateSet(DatePicker view, int year, int month, int day)
                               {
                                   setDateAndComputeTimestamp(validityFromTV, year, month, day);
                               }

                           }
                    , defaultValue);
		}
		else if (v == validityToTV)
		{
			String defaultValue = null;
			if (!validityToTV.getText().toString().equals(getString(R.string.meteo_alert_period_to)))
			{
				// Same as above with the "to" prefix.
				defaultValue = validityToTV.getText().toString().substring(getString(R.string.meteo_alert_period_to_short).length() + 1);
			}
			
			showDatePicker(new DatePickerDialog.OnDateSetListener()
							{
							    @Override
							    public void onDateSet(DatePicker view, int year, int month, int day)
							    {
							    	setDateAndComputeTimestamp(validityToTV, year, month, day);
							    }

							}
							, defaultValue);
			
		}
		else if (v == stateIMG)
		{
			// Toggles between active and inactive and swaps the button image to match.
			if (state.equals("0"))
			{
				state = "1";
				stateIMG.setImageResource(R.drawable.meteoalert_activation_green_button);
			}
			else
			{
				state = "0";
				stateIMG.setImageResource(R.drawable.meteoalert_activation_red_button);
			}
		}
	}

    /**
     * The presence of "meteo_alert" in the arguments decides between add mode and edit mode. All
     * fields are set here, before the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
			if (args.getSerializable("meteo_alert_list") != null)
			{
				meteoAlertsList = (ArrayList<MeteoAlert>)args.getSerializable("meteo_alert_list");
			}

			MeteoAlert meteoAlert = (MeteoAlert)args.getSerializable("meteo_alert");
			if (meteoAlert == null)
			{
				// In add mode the location defaults to the first favourite marked as predefined.
				// If there is none, placename stays null and placeid and placetype stay 0.
				for (Map<String, String> eachFavourite : DBUtils.getFavourites(getActivity(), false))
				{
					if (Integer.parseInt(eachFavourite.get("predefined")) == 1)
					{
						placename = eachFavourite.get("citta");
						placeid = Integer.parseInt(eachFavourite.get("id"));
						placetype = Integer.parseInt(eachFavourite.get("type"));
						break;
					}
				}

				editMode = false;
				
				int alertNamePosition = args.getInt("default_name_position", 0);
                alertname = getString(R.string.meteo_alert) + " " + alertNamePosition;

                alerttype = args.getString("default_alert_type");

                // A new alert gives notice one day ahead by default.
                noticeTime = "1";
                noticeType = "D";
                noticeLabelValue = "1 " + getString(R.string.days_dialog);

                setDefaultValueForAlertType();
			}
			else
			{
				editMode = true;

				this.meteoAlert = meteoAlert;

				alertname = meteoAlert.getName();
                // The type is saved in lower case, so its first letter is capitalised here for
                // display in typeTV.
                alerttype = meteoAlert.getType().substring(0, 1).toUpperCase() + meteoAlert.getType().substring(1);

                noticeTime = meteoAlert.getNoticeTime();
                noticeType = meteoAlert.getNoticeType();
				state = meteoAlert.getState();
				
				if (noticeType.equalsIgnoreCase("D"))
                {
                    noticeLabelValue = noticeTime + " " + getString(R.string.days_dialog);
                }
                else
                {
                    noticeLabelValue = noticeTime + " " + getString(R.string.hours_dialog);
                }

				// A validity period is loaded only when both bounds are non-empty.
				if (meteoAlert.getDateStart() != null && !meteoAlert.getDateStart().isEmpty() && meteoAlert.getDateEnd() != null && !meteoAlert.getDateEnd().isEmpty())
				{
					fromTimestampString = meteoAlert.getDateStart();
					toTimestampString = meteoAlert.getDateEnd();
				}
				
				placeid = Integer.parseInt(meteoAlert.getLocation());
				placetype = Integer.parseInt(meteoAlert.getLocationType());
				// The stored alert holds only the location id and type, so the display name is
				// looked up from them.
				placename = DBUtils.getLocName(String.valueOf(placeid), String.valueOf(placetype), getActivity());

				setValuesForAlertType();
			}
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.alert_detail_actions, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * onCreate has already run, so editMode already picks the right title. Each field that later
     * code reads is bound to its view here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		setHasOptionsMenu(true);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
		
		if (!editMode)
		{
			FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.meteo_alert_add));
		}
		else
		{
			FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.meteo_alert_edit_0));
		}
		FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);

        View v = inflater.inflate(R.layout.fragment_meteo_alert_detail, container, false);

        nameET = (EditText)v.findViewById(R.id.name_et);

		locationTV = (TextView)v.findViewById(R.id.location_tv);
		locationTV.setOnClickListener(this);
		
		typeTV = (TextView)v.findViewById(R.id.type_tv);
        typeTV.setOnClickListener(this);

        typeSettingsLabel = (TextView)v.findViewById(R.id.type_settings_label);

        typeSettingsTV = (TextView)v.findViewById(R.id.type_settings_tv);
        typeSettingsTV.setOnClickListener(this);

        typeSettingsET = (EditText)v.findViewById(R.id.type_settings_et);
        typeSettingsET.setOnClickListener(this);

        typeSettingsDivider = v.findViewById(R.id.type_settings_divider);

		noticeTV = (TextView)v.findViewById(R.id.notice_tv);
		noticeTV.setOnClickListener(this);
        
		validityCB = (CheckBox)v.findViewById(R.id.validity_cb);
        // Unchecking the box clears both bounds, so a save then sends empty dates. Checking it
        // only reveals the two fields.
        validityCB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (validityCB.isChecked())
                {
                    validityFromTV.setVisibility(View.VISIBLE);
                    validityToTV.setVisibility(View.VISIBLE);
                }
                else
                {
                    validityFromTV.setVisibility(View.GONE);
                    validityToTV.setVisibility(View.GONE);
					fromTimestampString = null;
					toTimestampString = null;
                }
            }
        });

        validityFromTV = (TextView)v.findViewById(R.id.validity_from_tv);
        validityFromTV.setOnClickListener(this);

        validityToTV = (TextView)v.findViewById(R.id.validity_to_tv);
        validityToTV.setOnClickListener(this);

		stateContainer = v.findViewById(R.id.state_container);
		stateIMG = (ImageView)v.findViewById(R.id.state_img);
		stateIMG.setOnClickListener(this);

		// The dialog cannot be cancelled. It is shown while a save runs and dismissed in every WS
		// callback.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.widget_wait));
		progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
		
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The position of each type in this list matches its type number.
        alertTypesList = new ArrayList<>();
        alertTypesList.add(getString(R.string.meteo_alert_type_0));
        alertTypesList.add(getString(R.string.meteo_alert_type_1));
        alertTypesList.add(getString(R.string.meteo_alert_type_2));
        alertTypesList.add(getString(R.string.meteo_alert_type_3));
        alertTypesList.add(getString(R.string.meteo_alert_type_4));
        alertTypesList.add(getString(R.string.meteo_alert_type_5));
        alertTypesList.add(getString(R.string.meteo_alert_type_6));
        alertTypesList.add(getString(R.string.meteo_alert_type_7));

        precipitationsTypesList = new ArrayList<>();
        precipitationsTypesList.add(getString(R.string.meteo_alert_type_settings_0_param_0));
        precipitationsTypesList.add(getString(R.string.meteo_alert_type_settings_0_param_1));
        precipitationsTypesList.add(getString(R.string.meteo_alert_type_settings_0_param_2));

        temperaturesList = new ArrayList<>();
        // Counts down from 40 to -20, which gives 61 entries with the warmest first.
        int tempTemperature = 40;
        while (tempTemperature >= -20)
        {
            temperaturesList.add(tempTemperature + "ºC");
            tempTemperature -= 1;
        }

        daysHoursList = new ArrayList<>();
        // The same 1 to 24 values serve for both days and hours.
        int computedHour = 1;
        while (computedHour <= 24)
        {
            daysHoursList.add(String.valueOf(computedHour));
            computedHour += 1;
        }

        if (alertname != null && !alertname.isEmpty())
        {
            nameET.setText(alertname);
        }

        if (placename != null && !placename.isEmpty())
        {
            locationTV.setText(placename);
        }

        if (alerttype != null && !alerttype.isEmpty())
        {
            typeTV.setText(alerttype);
            customizeSettingsForAlertType();
        }

        if (noticeLabelValue != null && !noticeLabelValue.isEmpty())
        {
            noticeTV.setText(noticeLabelValue);
        }

		// Stored bounds are drawn again through setDateAndComputeTimestamp, which also snaps them
		// to local midnight. The from bound is handled first and is checked against the loaded to
		// bound. Any exception clears both bounds, and the box stays checked.
		if (fromTimestampString != null && toTimestampString != null)
		{
			validityCB.setChecked(true);
			validityFromTV.setVisibility(View.VISIBLE);
			validityToTV.setVisibility(View.VISIBLE);
			
			
			try
			{
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
				
				Timestamp fromTimestamp = new Timestamp(Long.parseLong(fromTimestampString) * 1000);
				Timestamp toTimestamp = new Timestamp(Long.parseLong(toTimestampString) * 1000);
				
				Date fromDate = new Date(fromTimestamp.getTime());
				Date toDate = new Date(toTimestamp.getTime());

				Calendar cal = Calendar.getInstance(); 
				cal.setTime(fromDate);
				int year  = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day   = cal.get(Calendar.DAY_OF_MONTH);
				setDateAndComputeTimestamp(validityFromTV, year, month, day);

				cal.setTime(toDate);
				year  = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day   = cal.get(Calendar.DAY_OF_MONTH);
				setDateAndComputeTimestamp(validityToTV, year, month, day);
			}
			catch(Exception pe)
			{
				fromTimestampString = null;
				toTimestampString = null;
			}
		}

		// The state row appears only when editing, but the image always reflects state.
		if (editMode)
		{
			stateContainer.setVisibility(View.VISIBLE);
		}
		if (state.equals("0"))
		{
			stateIMG.setImageResource(R.drawable.meteoalert_activation_red_button);
		}
		else
		{
			stateIMG.setImageResource(R.drawable.meteoalert_activation_green_button);
		}
    }

	/**
	 * Only stores the values. locationTV reads placename in onViewCreated.
	 */
	@Override
	public void onLocationSet(String placename, int placeid, int placetype)
	{
		this.placename = placename;
		this.placeid = placeid;
		this.placetype = placetype;
	}

    /**
     * Changing the type resets its settings to the defaults for the new type. A precipitation pick
     * stores only the label, which customizeSettingsForAlertType later turns into settingsValue.
     */
    @Override
    public void onTypeSelected(String type, int id)
    {
        if (id == TYPE_ID)
        {
            alerttype = type;
            setDefaultValueForAlertType();
        }
        else if (id == TYPE_SETTINGS_ID)
        {
            this.settingsLabelValue = type;
        }
    }

    /**
     * A temperature pick arrives as, for example, "12ºC". Dropping the last two characters leaves
     * "12". Less-than gives "m" and anything else gives "M", and the label becomes the comparison
     * text plus " 12ºC".
     */
    @Override
    public void onDialogItemSelected(int dialogId, String firstChoice, String secondChoice)
    {
        if (dialogId == TEMPERATURE_DIALOG_ID)
        {
            String temperatureString = secondChoice.substring(0, secondChoice.length() - 2);
            temperatureValue = temperatureString;

            temperatureComparison = "M";

            if (firstChoice.equalsIgnoreCase(getString(R.string.less_than)))
            {
                temperatureComparison = "m";
            }
            settingsLabelValue = firstChoice + " " + secondChoice;

            customizeSettingsForAlertType();
        }
        else if (dialogId == NOTICE_DIALOG_ID)
        {
            // The notice label reads as number then unit. The type is "H" only when the hours unit
            // was picked.
            noticeLabelValue = secondChoice + " " + firstChoice;
            noticeTV.setText(noticeLabelValue);

            noticeTime = secondChoice;
            noticeType = "D";
            if (firstChoice.equalsIgnoreCase(getString(R.string.hours_dialog)))
            {
                noticeType = "H";
            }
        }
    }

	/**
	 * Hides the soft keyboard when the fragment comes back. getCurrentFocus may return null, and
	 * the empty catch absorbs that failure.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		try
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * An empty name cancels the save without any message. The parameter mirrors the field, since
	 * the only caller passes editMode, so the analytics check and the later state check agree.
	 */
	private void startSaveRequest(boolean editMode)
	{
		if (nameET.getText().toString().isEmpty())
		{
			return;
		}

		alertname = nameET.getText().toString();

		// A checked box requires both bounds. Otherwise the toast is shown and nothing is sent.
		if (validityCB.isChecked())
		{
			if (fromTimestampString == null || toTimestampString == null)
			{
				Toast.makeText(getActivity(), R.string.meteo_alert_validity_message, Toast.LENGTH_SHORT).show();
				return;
			}

			meteoAlert.setDateStart(fromTimestampString);
			meteoAlert.setDateEnd(toTimestampString);
		}
		else
		{
			meteoAlert.setDateStart("");
			meteoAlert.setDateEnd("");
		}
		
		if (!editMode)
        {
            // Only new alerts send an analytics event, with the category chosen by placetype.
            // Place types not listed send none.
            switch(placetype)
            {
                case 0:
                case 10:
                    AnalyticsUtils.getInstance().sendEvent("meteo.alert", "aggiunta allerta", "città-" + placeid + "-" + alerttype.toLowerCase(Locale.ITALIAN));
                    break;
                case 1:
                case 2:
                case 3:
                    AnalyticsUtils.getInstance().sendEvent("meteo.alert", "aggiunta allerta", "mare-" + placeid + "-" + alerttype.toLowerCase(Locale.ITALIAN));
                    break;
                case 4:
                    AnalyticsUtils.getInstance().sendEvent("meteo.alert", "aggiunta allerta", "neve-" + placeid + "-" + alerttype.toLowerCase(Locale.ITALIAN));
                    break;
                case 5:
                    AnalyticsUtils.getInstance().sendEvent("meteo.alert", "aggiunta allerta", "strada-" + placeid + "-" + alerttype.toLowerCase(Locale.ITALIAN));
                    break;
            }
		}

		meteoAlert.setName(alertname);
		meteoAlert.setLocation(String.valueOf(placeid));
		meteoAlert.setLocationType(String.valueOf(placetype));
		meteoAlert.setType(alerttype.toLowerCase(Locale.ITALIAN));
		// A new alert is always saved as active; the edit branch below keeps the state the user
		// chose.
		meteoAlert.setState("1");
        meteoAlert.setNoticeTime(noticeTime);
        meteoAlert.setNoticeType(noticeType);
		
		if (this.editMode)
		{
			meteoAlert.setState(state);
		}
		
		// All five settings values are cleared first, so a value left over from a previous type is
		// not sent with the new one.
		meteoAlert.setQ(null);
		meteoAlert.setT(null);
		meteoAlert.setZ(null);
		meteoAlert.setV(null);
		meteoAlert.setM(null);

        if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_0)) || alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_1)))
        {
            meteoAlert.setQ(settingsValue);
        }
        else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_5)))
        {
            meteoAlert.setT(temperatureValue);
            meteoAlert.setZ(temperatureComparison);
        }
        else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_6)))
        {
            // For types 6 and 7 the value is read from the edit field at save time, not from
            // settingsLabelValue.
            settingsValue = typeSettingsET.getText().toString();
            meteoAlert.setV(settingsValue);
        }
        else if (alerttype.equalsIgnoreCase(getString(R.string.meteo_alert_type_7)))
        {
            settingsValue = typeSettingsET.getText().toString();
            meteoAlert.setM(settingsValue);
        }

		progressDialog.show();

		// Location type 4 is sent as 0. This happens after the analytics switch, which still sees
		// 4.
		if (meteoAlert.getLocationType().equals("4"))
		{
			meteoAlert.setLocationType("0");
		}
		
		// The result comes back through one of the three WS callbacks below.
		WSManager wsManager = new WSManager(getActivity(), this);
		wsManager.saveMeteoAlertItem(meteoAlert, editMode);
	}

	/**
	 * The check for activity and view skips all UI work if the fragment is no longer attached.
	 * After a connection error the list is opened fresh, without the passed list.
	 */
	@Override
	public void onWSConnectionError()
	{
        if (getActivity() != null && getView() != null)
        {
            progressDialog.dismiss();

            FragmentsManager.getInstance().clearBackStack();
            FragmentsManager.getInstance().setContentFragment(new MeteoAlertFragment(), true);
            ((MainActivity)getActivity()).showConnectionError();
        }
	}

	/**
	 * The saved alert replaces the entry with the same id at the same index. If no entry matches,
	 * it is added at the end, and the list screen is opened with the updated list.
	 */
	@Override
	public void onWSResponse(Object responseDictionary)
	{
        if (getActivity() != null && getView() != null)
        {
            progressDialog.dismiss();

            FragmentsManager.getInstance().clearBackStack();

            MeteoAlert updatedMeteoAlert = (MeteoAlert)responseDictionary;
            boolean foundInList = false;
            if (meteoAlertsList != null)
            {

                for (int i = 0; i < meteoAlertsList.size(); i++)
                {
                    MeteoAlert meteoAlertIterator = meteoAlertsList.get(i);
                    if (meteoAlertIterator.getId().equals(updatedMeteoAlert.getId()))
                    {
                        meteoAlertsList.remove(meteoAlertIterator);
                        meteoAlertsList.add(i, updatedMeteoAlert);

                        FragmentsManager.getInstance().setContentFragment(MeteoAlertFragment.newInstance(meteoAlertsList), true);

                        foundInList = true;
                        break;
                    }
                }
            }
            if (!foundInList)
            {
                meteoAlertsList.add(updatedMeteoAlert);
                FragmentsManager.getInstance().setContentFragment(MeteoAlertFragment.newInstance(meteoAlertsList), true);
            }
        }
	}

	/**
	 * After a parse error the back stack is cleared and a fresh list is shown, the same as after a
	 * connection error.
	 */
	@Override
	public void onWSError(Exception e)
	{
        if (getActivity() != null && getView() != null)
        {
            Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_SHORT).show();

            progressDialog.dismiss();

            FragmentsManager.getInstance().clearBackStack();
            FragmentsManager.getInstance().setContentFragment(new MeteoAlertFragment(), true);
        }
	}
}
