/*
 * Shows one page of detailed usage, national or international, picked by the IS_NATIONAL boolean
 * argument. onCreateView binds the text views and sets which optional sections are visible.
 * updateViews then builds a fresh ConsumptionInfo from the activity, calls update() on it and
 * copies its formatted values into those views, so it depends on onCreateView having run first.
 * onResume registers a listener on the default shared preferences and refills the views, and
 * onPause removes it, so while the page is resumed any write of the "last_received_sms_ts" key
 * refills it.
 */
package fr.evvizo.android.vvm.customui.fragments.usage;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.log.AppLogger;
import fr.evvizo.android.vvm.message.ConsumptionInfo;
import it.iliad.android.vvm.R;

public class UsageDetailFragment extends Fragment {

    private final static AppLogger LOG = AppLogger.forClass(UsageDetailFragment.class);
    /**
     * False unless the arguments set it to true; with no arguments the page shows the
     * international values.
     */
    private boolean isNational;

    private SharedPreferences preferences;
    private TextView voiceDurationText;
    private TextView voicePriceText;
    private TextView smsCountText;
    private TextView smsPriceText;
    private TextView smsPlusCountText;
    private TextView smsPlusPriceText;
    private TextView mmsCountText;
    private TextView mmsPriceText;
    private TextView dataCountText;
    private TextView dataPriceText;
    private TextView nationalDataQuotaText;
    private ProgressBar progressBar;
    private LinearLayout quotaLayout;
    private RelativeLayout smsPlusLayout;


    /**
     * The framework recreates fragments through this no-argument constructor, so the page type
     * travels in the arguments bundle instead of a constructor parameter.
     */
    public UsageDetailFragment() {
    }

    /**
     * Each call reads current values again through a new ConsumptionInfo instead of keeping one.
     * The national branch fills every row, including the sms-plus row. The international branch
     * fills the voice, sms, mms and data rows with other getters and leaves the sms-plus views
     * untouched; onCreateView has hidden them on that page.
     */
    private void updateViews(){
        ConsumptionInfo usage = new ConsumptionInfo(getActivity());
        usage.update();
        if (isNational){
            LOG.debug("manageUsageNational usage.getForfaitTypeInt()=" + usage.getPduType());
            this.voiceDurationText.setText(usage.getVoiceDuration(true));
            this.voicePriceText.setText(usage.getCreditCost());

            this.voicePriceText.setText(usage.getCreditCost());

            this.smsCountText.setText(usage.getSmsCount());
            this.smsPriceText.setText(usage.getVoiceFeeCost());
            this.smsPlusCountText.setText(usage.getOtherCount());
            this.smsPlusPriceText.setText(usage.getOtherCost());

            this.mmsCountText.setText(usage.getRoamingCount());
            this.mmsPriceText.setText(usage.getRoamingCost());

            this.dataCountText.setText(usage.getDataVolume());
            this.dataPriceText.setText(usage.getDataCost());

            //Forfait 2euros, show consumption
            if(usage.getPduType() == 1){
                LOG.debug("Forfait 2euros, show quota !  ");

                // The quota section appears only when getPduType() returns 1. For any other type
                // it is set to GONE again, so a type change between refills is reflected.
                Drawable drawable = getResources().getDrawable(R.drawable.custom_progress_bar);
                this.quotaLayout.setVisibility(View.VISIBLE);
                this.progressBar.setProgressDrawable(drawable);

                // The bar fills in proportion to getDataKilobytes over getExtraDataKilobytes. A
                // max of 1000 with 250 used shows a quarter filled. ProgressBar clamps progress to
                // its max, so 1200 against 1000 shows a full bar.
                this.progressBar.setMax(usage.getExtraDataKilobytes());
                this.progressBar.setProgress(usage.getDataKilobytes());

                // The label is the extra data volume string followed directly by the ic_in_plan
                // text, with no separator added here.
                this.nationalDataQuotaText.setText(usage.getExtraDataVolume() + getString(R.string.ic_in_plan));
            } else {
                this.quotaLayout.setVisibility(View.GONE);
            }
        } else {
            LOG.debug("manageUsageInternational usage=" + usage);
            this.voiceDurationText.setText(usage.getDataDuration(false));
            this.voicePriceText.setText(usage.getInternetCost());

            this.smsCountText.setText(usage.getMmsCount());
            this.smsPriceText.setText(usage.getMmsCost());
            this.mmsCountText.setText(usage.getPremiumCount());
            this.mmsPriceText.setText(usage.getPremiumCost());

            this.dataCountText.setText(usage.getRecentDataVolume());
            this.dataPriceText.setText(usage.getDataSurcharge());
            this.quotaLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getBoolean returns false when the key is absent, so a bundle without it also gives
            // the international page.
            this.isNational = getArguments().getBoolean("IS_NATIONAL");
        }
        // Takes the default preferences of the application context, the same store UsageFragment
        // reads, so both see the same timestamp key.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_usage_detailed, container, false);
        this.quotaLayout = rootView.findViewById(R.id.ic_layout_quota_in);
        this.smsPlusLayout = rootView.findViewById(R.id.sms_plus_layout);
        this.nationalDataQuotaText = rootView.findViewById(R.id.ic_TextView_nat_data_quota);
        this.progressBar = rootView.findViewById(R.id.ic_progressBar);

        this.voiceDurationText = rootView.findViewById(R.id.voice_duration);
        this.voicePriceText  = rootView.findViewById(R.id.voice_price);

        this.smsCountText = rootView.findViewById(R.id.sms_count);
        this.smsPriceText = rootView.findViewById(R.id.sms_price);
        this.smsPlusCountText = rootView.findViewById(R.id.sms_plus_count);
        this.smsPlusPriceText = rootView.findViewById(R.id.sms_plus_price);

        // Both branches hide the quota layout; updateViews shows it later when the plan type calls
        // for it. Only the national page shows the sms-plus row.
        if (isNational) {
            this.quotaLayout.setVisibility(View.GONE);
            this.smsPlusLayout.setVisibility(View.VISIBLE);
        } else {
            this.quotaLayout.setVisibility(View.GONE);
            this.smsPlusLayout.setVisibility(View.GONE);
        }

        this.mmsCountText = rootView.findViewById(R.id.mms_count);
        this.mmsPriceText  = rootView.findViewById(R.id.mms_price);

        this.dataCountText  = rootView.findViewById(R.id.data_count);
        this.dataPriceText  = rootView.findViewById(R.id.data_price);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so the listener is registered at most once at
        // any time.
        this.preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Views are refilled on each onResume, not only when the timestamp changes, so values read while
        // the page was hidden still appear.
        updateViews();
    }

    /**
     * Kept in a field so that onPause removes the same instance onResume added. SharedPreferences
     * holds its listeners only weakly, so this reference also keeps the listener alive.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Writes to any other key are ignored. These callbacks arrive on the main thread, so
            // the views can be set directly.
            if (key.equals("last_received_sms_ts")) {
                UsageDetailFragment.this.updateViews();
            }
        }
    };
}
