/*
 * Shows a choice of three subscription plans and reports the user's pick to a listener.
 * inflateAndLoad inflates the layout and then loadDialog binds the child views, asks
 * BillingManager for the available subscriptions and fills each plan row whose product id matches.
 * Tapping a row restyles all three rows and records selectedProductIndex. The continue button uses
 * that index to pick from productDetailsList and pass the product to the listener, while the back
 * and limited buttons call the listener directly. setListener must be called before the back,
 * limited or continue buttons are tapped, because those handlers call the listener without a null
 * check.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.BillingManager;

import java.util.List;

public class DialogExtras extends RelativeLayout {

    private DialogExtrasListener listener;
    private LinearLayout majorPlanButton;
    private LinearLayout midPlanButton;
    private LinearLayout lowerPlanButton;
    private LinearLayout backToConsentButton;
    private LinearLayout continueButton;
    private RelativeLayout continueLimitedButton;
    private TextView majorPlan;
    private TextView majorPlanPrice;
    private TextView majorPlanPriceMontly;
    private TextView midPlan;
    private TextView midPlanPrice;
    private TextView midPlanPriceMontly;
    private TextView lowerPlan;
    private TextView lowerPlanPrice;
    private TextView continueTitle;
    private TextView continueSubtitle;
    private TextView continueInfos;
    private TextView freeTrial;

    /**
     * Index into productDetailsList: 0 for the annual row, 1 for the semestral row and 2 for the
     * monthly row. It starts at 0, so pressing continue without tapping a row picks the annual
     * product.
     */
    private int selectedProductIndex = 0;

    public DialogExtras(Context context) {
        super(context);
    }

    /**
     * The cast requires the root of dialog_extras to be a DialogExtras. Inflating with a null
     * parent leaves attaching the view to the caller. loadDialog runs only after inflation because
     * findViewById needs the children to exist.
     */
    public static DialogExtras inflateAndLoad(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        DialogExtras dialog = (DialogExtras) inflater.inflate(R.layout.dialog_extras, null, false);
        dialog.loadDialog();
        return dialog;
    }

    /**
     * Stays null until the billing callback runs. After that it has three slots ordered like
     * selectedProductIndex, and a slot stays null if no returned product matched its id.
     */
    private ProductDetails[] productDetailsList;
    /**
     * Kept so the annual row's click handler can rebuild the continue_info text after the other
     * rows replaced it. It is still null if that row is tapped before prices arrive.
     */
    private String annualFormattedPrice;

    private void loadDialog() {

        majorPlanButton = findViewById(R.id.major_plan_button);
        midPlanButton = findViewById(R.id.mid_plane_button);
        lowerPlanButton = findViewById(R.id.lower_plan_button);
        continueButton = findViewById(R.id.continue_button);

        majorPlan = findViewById(R.id.major_plan);
        majorPlanPrice = findViewById(R.id.major_plan_price);
        majorPlanPriceMontly = findViewById(R.id.major_plan_price_monthly);
        freeTrial = findViewById(R.id.free_trial);

        midPlan = findViewById(R.id.mid_plan);
        midPlanPrice = findViewById(R.id.mid_plan_price);
        midPlanPriceMontly = findViewById(R.id.mid_plan_price_montly);

        lowerPlan = findViewById(R.id.lower_plan);
        lowerPlanPrice = findViewById(R.id.lower_plan_price);

        backToConsentButton = findViewById(R.id.back_to_consent);

        continueLimitedButton = findViewById(R.id.continue_limited_button);

        continueTitle = findViewById(R.id.extra_continue_title);
        continueSubtitle = findViewById(R.id.extra_continue_subtitle);
        continueInfos = findViewById(R.id.extra_continue_info_text);

        // The callback fills both the text views and productDetailsList, so the rows show no
        // prices until it has run.
        BillingManager.getInstance(getContext()).getAvailableSubscriptions(productDetails -> {

            // A fresh array is made on every callback, so a repeated callback drops the products
            // matched earlier.
            productDetailsList = new ProductDetails[3];

            for (ProductDetails details : productDetails) {

                // Defaults used when a product has no offer data or reading it throws: empty price
                // text and a 0 amount.
                String formattedPrice = "";
                float priceAmount = 0;

                // Price of the last pricing phase of the first offer; any failure leaves the defaults
                try {
                    if (details.getSubscriptionOfferDetails() != null) {

                        ProductDetails.SubscriptionOfferDetails offeringDetailsList = details.getSubscriptionOfferDetails().get(0);

                        List<ProductDetails.PricingPhase> pricingPhaseList = offeringDetailsList.getPricingPhases().getPricingPhaseList();
                        // Only the last pricing phase of the first offer is read; any earlier
                        // phases in that list are not shown.
                        formattedPrice = pricingPhaseList.get(pricingPhaseList.size() - 1).getFormattedPrice();
                        // Converts micros to currency units; for example, 59990000 micros becomes
                        // 59.99.
                        priceAmount = (float) pricingPhaseList.get(pricingPhaseList.size() - 1).getPriceAmountMicros() / 1000000;
                    }
                } catch (Exception e) {

                }

                // Ids are compared ignoring case. A product matching none of the three ids is
                // skipped and fills no slot.
                if (details.getProductId().equalsIgnoreCase(BillingManager.EXTRA_SUB_ANNUALE)) {
                    productDetailsList[0] = details;
                    majorPlanPrice.setText(formattedPrice);

                    // Monthly equivalent of the annual price; for example, 59.99 / 12 gives about
                    // 5.0, passed as a float argument to the extra_sub_month string.
                    majorPlanPriceMontly.setText(getResources().getString(R.string.extra_sub_month, priceAmount / 12));
                    annualFormattedPrice = formattedPrice;

                    // The continue texts start in the annual wording because the selected index
                    // starts at 0.
                    continueTitle.setText(getResources().getString(R.string.continua));
                    continueSubtitle.setText(getResources().getString(R.string.continue_description, formattedPrice));
                    continueInfos.setText(getResources().getString(R.string.continue_info, formattedPrice));

                } else if (details.getProductId().equalsIgnoreCase(BillingManager.EXTRA_SUB_SEMESTRALE)) {
                    productDetailsList[1] = details;
                    midPlanPrice.setText(formattedPrice);

                    // Monthly equivalent of the six-month price; for example, 35.99 / 6 gives
                    // about 6.0.
                    midPlanPriceMontly.setText(getResources().getString(R.string.extra_sub_month, priceAmount / 6));

                } else if (details.getProductId().equalsIgnoreCase(BillingManager.EXTRA_SUB_MENSILE)) {
                    productDetailsList[2] = details;
                    // The monthly row has only a price, with no per-month line.
                    lowerPlanPrice.setText(formattedPrice);
                }
            }

        });

        // The three row handlers differ only in which row gets the selected background and
        // base_cmp text colour, and in the continue texts they set. A change to one row's styling
        // must also be made in the other two handlers.
        majorPlanButton.setOnClickListener(v -> {

            if (getContext() != null) {
                majorPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_selected));
                midPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_deselected));
                lowerPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_deselected));

                majorPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));
                majorPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));
                majorPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));
                // freeTrial is coloured together with the annual row, so it takes the selected
                // colour only when that row is chosen.
                freeTrial.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));

                midPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                midPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                midPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                lowerPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                lowerPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                continueTitle.setText(getResources().getString(R.string.continua));
                // Shows the subtitle again and restores the annual info text, undoing what the
                // other two handlers change.
                continueSubtitle.setVisibility(View.VISIBLE);
                continueInfos.setText(getResources().getString(R.string.continue_info, annualFormattedPrice));

                selectedProductIndex = 0;
            }

        });

        // Selecting the semestral row hides the subtitle and switches to the continua_2 and
        // continue_info_2 texts, which carry no price argument.
        midPlanButton.setOnClickListener(v -> {

            if (getContext() != null) {
                majorPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_deselected));
                midPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_selected));
                lowerPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_deselected));

                majorPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                majorPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                majorPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                freeTrial.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                midPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));
                midPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));
                midPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));

                lowerPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                lowerPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                continueTitle.setText(getResources().getString(R.string.continua_2));
                continueSubtitle.setVisibility(View.GONE);
                continueInfos.setText(getResources().getString(R.string.continue_info_2));

                selectedProductIndex = 1;
            }

        });

        // Uses the same continue texts as the semestral row; only the highlighted row and the
        // index differ.
        lowerPlanButton.setOnClickListener(v -> {

            if (getContext() != null) {
                majorPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_deselected));
                midPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_deselected));
                lowerPlanButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_button_extra_selected));

                majorPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                majorPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                majorPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                freeTrial.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                midPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                midPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                midPlanPriceMontly.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                lowerPlan.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));
                lowerPlanPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.base_cmp));

                continueTitle.setText(getResources().getString(R.string.continua_2));
                continueSubtitle.setVisibility(View.GONE);
                continueInfos.setText(getResources().getString(R.string.continue_info_2));

                selectedProductIndex = 2;
            }

        });

        // Both buttons call the listener directly, with no change to the selection state.
        backToConsentButton.setOnClickListener(v -> listener.backToConsentPressed());

        continueLimitedButton.setOnClickListener(v -> listener.continueLimitedPressed());

        // Before prices arrive productDetailsList is null and purchaseItem receives null.
        // Afterwards it can still receive null if the selected slot was never matched.
        continueButton.setOnClickListener(v -> {
                    if (productDetailsList != null) {
                        listener.purchaseItem(productDetailsList[selectedProductIndex]);
                    } else {
                        listener.purchaseItem(null);
                    }
                }
        );

    }

    /**
     * Replaces any earlier listener; only the most recent one receives clicks.
     */
    public void setListener(DialogExtrasListener listener) {
        this.listener = listener;
    }

    /**
     * Two-argument constructor used when the view is inflated from XML; the other constructors
     * only pass their arguments to RelativeLayout.
     */
    public DialogExtras(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogExtras(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialogExtras(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Callbacks for the three actions; the handlers for the plan rows do not call it.
     */
    public interface DialogExtrasListener {

        void backToConsentPressed();

        void continueLimitedPressed();

        /**
         * The argument can be null, so implementations must handle a purchase request with no
         * product.
         */
        void purchaseItem(ProductDetails productDetails);
    }
}
