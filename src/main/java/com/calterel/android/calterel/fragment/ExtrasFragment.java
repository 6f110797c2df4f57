/*
 * Shows the subscription paywall: three plan cards (annual, semiannual, monthly), a continue
 * button, legal links, a redeem-code dialog and an info dialog. onCreateView sets up the host
 * toolbar and binds every view. onViewCreated asks BillingManager for the available subscriptions
 * and wires all click handlers. The billing callback fills a three-slot ProductDetails array whose
 * indexes match selectedProductIndex, so the card tap chooses the slot and the continue button
 * passes that slot to launchBillingFlow. The plan cards only become usable after that callback,
 * because it is what reveals the main container and fills in the prices.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.util.List;

public class ExtrasFragment extends Fragment {

    /**
     * Root of the inflated layout; the billing callback looks up main_container through getView()
     * rather than this field.
     */
    private View view;
    private LinearLayout majorPlanButton;
    private LinearLayout midPlanButton;
    private LinearLayout lowerPlanButton;
    private LinearLayout continueButton;
    private TextView majorPlan;
    private TextView majorPlanPrice;
    private TextView freeTrial;
    private TextView majorPlanPriceMontly;
    private TextView midPlan;
    private TextView midPlanPrice;
    private TextView midPlanPriceMontly;
    private TextView lowerPlan;
    private TextView lowerPlanPrice;
    private TextView information;
    private TextView terms;
    private TextView privacy;
    private TextView extraCode;
    private TextView continueTitle;
    private TextView continueSubtitle;
    private TextView continueInfos;
    /**
     * Annual price text kept so the annual card's click handler can rebuild the continue info line
     * after another plan was selected; it is null until the billing callback has seen the annual
     * product.
     */
    private String annualFormattedPrice;
    /**
     * Slot 0 holds the annual product, 1 the semiannual and 2 the monthly; a slot stays null when
     * the store does not return that product id.
     */
    private ProductDetails[] productDetailsList;

    /**
     * Index into productDetailsList used by the continue button; the default 0 points at the
     * annual slot, and the card handlers set it to 0, 1 or 2.
     */
    private int selectedProductIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "Extras");

        // Puts the host activity's toolbar in drawer mode; phones get the menu icon, while tablets
        // get no navigation icon.
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        if (!getContext().getResources().getBoolean(R.bool.isTablet)) {
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon);
        } else {
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(null);
        }
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("");

        view = inflater.inflate(R.layout.fragment_extras, container, false);
        majorPlanButton = view.findViewById(R.id.major_plan_button);
        midPlanButton = view.findViewById(R.id.mid_plane_button);
        lowerPlanButton = view.findViewById(R.id.lower_plan_button);
        continueButton = view.findViewById(R.id.continue_button);

        majorPlan = view.findViewById(R.id.major_plan);
        majorPlanPrice = view.findViewById(R.id.major_plan_price);
        majorPlanPriceMontly = view.findViewById(R.id.major_plan_price_monthly);
        freeTrial = view.findViewById(R.id.free_trial);

        midPlan = view.findViewById(R.id.mid_plan);
        midPlanPrice = view.findViewById(R.id.mid_plan_price);
        midPlanPriceMontly = view.findViewById(R.id.mid_plan_price_montly);

        lowerPlan = view.findViewById(R.id.lower_plan);
        lowerPlanPrice = view.findViewById(R.id.lower_plan_price);

        information = view.findViewById(R.id.extra_service_info);
        terms = view.findViewById(R.id.terms);
        privacy = view.findViewById(R.id.privacy);

        extraCode = view.findViewById(R.id.extra_code);

        continueTitle = view.findViewById(R.id.extra_continue_title);
        continueSubtitle = view.findViewById(R.id.extra_continue_subtitle);
        continueInfos = view.findViewById(R.id.extra_continue_info_text);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The host's fake action bar background is hidden while this screen is in front and shown
        // again when it leaves, so onResume and onPause must stay paired.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The lambda parameter shadows the field of the same name: the loop reads the callback's
        // list, while this.productDetailsList inside the lambda is the fragment's field, because a
        // lambda's this is the enclosing instance. A fresh array is made on every callback, so
        // stale products never survive a reload.
        BillingManager.getInstance(getContext()).getAvailableSubscriptions(productDetailsList -> {
            this.productDetailsList = new ProductDetails[3];
            for (ProductDetails productDetails : productDetailsList) {

                String formattedPrice = "";
                float priceValue = 0;
                try {
                    // The price comes from the last pricing phase of the first offer; in the Play
                    // Billing model earlier phases are trials or intro prices, so the last one is
                    // the recurring price. Any exception leaves formattedPrice empty and
                    // priceValue 0.
                    if(productDetails.getSubscriptionOfferDetails() != null){

                        ProductDetails.PricingPhases pricingPhases = (productDetails.getSubscriptionOfferDetails().get(0)).getPricingPhases();
                        List<ProductDetails.PricingPhase> phases = pricingPhases.getPricingPhaseList();
                        formattedPrice = phases.get(phases.size()-1).getFormattedPrice();
                        // Billing prices are in micros, so for example 29990000 becomes 29.99.
                        priceValue = phases.get(phases.size()-1).getPriceAmountMicros()/1000000f;
                    }
                } catch (Exception ex) {
                }

                // Product ids are compared without case, and an id that matches none of the three
                // constants is skipped.
                if (productDetails.getProductId().equalsIgnoreCase(BillingManager.EXTRA_SUB_ANNUALE)) {
                    ExtrasFragment.this.productDetailsList[0] = productDetails;
                    majorPlanPrice.setText(formattedPrice);
                    // The monthly equivalent divides the annual price by 12, so 29.99 shows as
                    // about 2.50 per month if the format rounds to two decimals.
                    majorPlanPriceMontly.setText(ExtrasFragment.this.getString(R.string.extra_sub_month, (priceValue / 12f)));
                    annualFormattedPrice = formattedPrice;
                    // The continue texts are only filled from the annual product, which matches
                    // the default selection of index 0.
                    continueTitle.setText(ExtrasFragment.this.getString(R.string.continua));
                    continueSubtitle.setText(ExtrasFragment.this.getString(R.string.continue_description, formattedPrice));
                    continueInfos.setText(ExtrasFragment.this.getString(R.string.continue_info, annualFormattedPrice));
                } else if (productDetails.getProductId().equalsIgnoreCase(BillingManager.EXTRA_SUB_SEMESTRALE)) {
                    ExtrasFragment.this.productDetailsList[1] = productDetails;
                    midPlanPrice.setText(formattedPrice);
                    // The semiannual monthly equivalent divides by 6, so 17.99 gives about 3.00.
                    midPlanPriceMontly.setText(ExtrasFragment.this.getString(R.string.extra_sub_month, (priceValue / 6f)));
                } else if (productDetails.getProductId().equalsIgnoreCase(BillingManager.EXTRA_SUB_MENSILE)) {
                    ExtrasFragment.this.productDetailsList[2] = productDetails;
                    lowerPlanPrice.setText(formattedPrice);
                }
            }

            ((View) getView().findViewById(R.id.main_container)).setVisibility(View.VISIBLE);
        });


        // Each card handler paints its own card as selected and its text blue, resets the other
        // two cards to deselected and white, then rewrites the continue block and sets the index.
        // The getContext check skips all of this once the fragment is detached.
        majorPlanButton.setOnClickListener(v -> {

            if(getContext() != null) {

                majorPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_selected));
                midPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_deselected));
                lowerPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_deselected));
                majorPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));
                majorPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));
                majorPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));
                freeTrial.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));

                midPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                midPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                midPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                lowerPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                lowerPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                continueTitle.setText(ExtrasFragment.this.getString(R.string.continua));
                continueSubtitle.setVisibility(View.VISIBLE);
                // The subtitle is shown only for the annual plan; the other two handlers hide it
                // and use the second set of continue strings.
                continueInfos.setText(ExtrasFragment.this.getString(R.string.continue_info, annualFormattedPrice));
                selectedProductIndex = 0;
            }
        });

        // Selects the semiannual slot at index 1.
        midPlanButton.setOnClickListener(v -> {

            if(getContext() != null) {

                majorPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_deselected));
                midPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_selected));
                lowerPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_deselected));
                majorPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                majorPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                majorPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                freeTrial.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                midPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));
                midPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));
                midPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));
                lowerPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                lowerPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                continueTitle.setText(ExtrasFragment.this.getString(R.string.continua_2));
                continueSubtitle.setVisibility(View.GONE);
                continueInfos.setText(ExtrasFragment.this.getString(R.string.continue_info_2));
                selectedProductIndex = 1;
            }
        });

        // Selects the monthly slot at index 2.
        lowerPlanButton.setOnClickListener(v -> {

            if(getContext() != null) {

                majorPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_deselected));
                midPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_deselected));
                lowerPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_selected));
                majorPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                majorPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                majorPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                freeTrial.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                midPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                midPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                midPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                lowerPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));
                lowerPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.custom_blue));

                continueTitle.setText(ExtrasFragment.this.getString(R.string.continua_2));
                continueSubtitle.setVisibility(View.GONE);
                continueInfos.setText(ExtrasFragment.this.getString(R.string.continue_info_2));
                selectedProductIndex = 2;
            }
        });

        // Each hand-off to another activity (privacy, terms, redeem and billing) first calls
        // setSkipLoadInterstitial(true) on the host when it is MainActivity.
        privacy.setOnClickListener(v -> {
            if(getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
            }
            // The privacy URL comes from remote config and is opened with an ACTION_VIEW intent.
            String privacyPolicyUrl = FirebaseRemoteConfigManager.getInstance().getPrivacyPolicyUrl();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)));
        });

        terms.setOnClickListener(v -> {
            if(getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
            }
            // The terms URL is read the same way from remote config.
            String eulaURL = FirebaseRemoteConfigManager.getInstance().getEulaURL();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(eulaURL)));
        });

        extraCode.setOnClickListener(v -> {

            // Opens a dialog with a free-text field; OK appends the typed text as it is to the
            // Play Store redeem URL and opens it, while cancel just closes the dialog.
            EditText input = new EditText(getContext());
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext())
                    .setTitle("Extra Code")
                    .setView(input)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {

                        if(getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + input.getText()));
                        getContext().startActivity(intent);
                    })
                    .setNegativeButton(R.string.cancel, null);
            builder.show();
        });

        information.setOnClickListener(v -> {

            // The info text is remote-config HTML, rendered through Html.fromHtml into the dialog
            // message.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext())
                    .setTitle("Info")
                    .setMessage(Html.fromHtml(FirebaseRemoteConfigManager.getInstance().getExtraInfoText()))
                    .setPositiveButton(R.string.ok, null);
            builder.show();
        });

        continueButton.setOnClickListener(v -> {

            if(getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
            }

            // Starts the purchase for the product in the selected slot, so it depends on the
            // billing callback having filled that slot first.
            BillingManager.getInstance(ExtrasFragment.this.getContext()).launchBillingFlow(ExtrasFragment.this.getActivity(), productDetailsList[selectedProductIndex]);
        });
    }
}
