/*
 * Hosts the usage screen. It has a header with the balance, billing period, plan label and last
 * refresh time, a two-tab ViewPager2 of UsageDetailFragment pages, and a floating button that
 * passes a refresh request to the host listener. onCreateView binds the views, gets the default
 * shared preferences and fills the header once. After that, the header is refilled whenever
 * "last_received_sms_ts" changes. onResume registers the preference listener and creates two
 * broadcast receivers for SMS send and delivery results, which show toasts on failure; onPause
 * unregisters those receivers.
 */
package fr.evvizo.android.vvm.customui.fragments.usage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.log.AppLogger;
import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import fr.evvizo.android.vvm.message.ConsumptionInfo;
import it.iliad.android.vvm.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UsageFragment extends InteractionFragment {


    /*****************************************
     **************** MEMBERS *****************
     ******************************************/
    private final static AppLogger LOG = AppLogger.forClass(UsageFragment.class);

    private TextView refreshTimeText;
    private TextView forfaitText;
    private TextView dateText;
    private TextView totalEurosText;

    private ViewPager2 usagePager;
    private FragmentStateAdapter pagerAdapter;
    private TabLayout tabLayout;

    private FloatingActionButton fab;

    private SharedPreferences preferences;
    /**
     * Replaced by new instances on each onResume; onPause unregisters whichever pair is current at
     * that point.
     */
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;

    /*****************************************
     ******************** UI *****************
     ******************************************/
    private void updateViews(){
        // When getActivity() is null the header is left unchanged and keeps its previous text.
        if(getActivity() == null){
            LOG.debug("context is null, can't refresh");
            return;
        }
        // Same data source as the detail pages: a new ConsumptionInfo is built and updated on each
        // call.
        ConsumptionInfo usage = new ConsumptionInfo(getActivity());
        usage.update();

        // The balance is passed as a format argument to ic_layout_off_plan, so the string resource
        // decides where it appears in the text.
        totalEurosText.setText(requireContext().getString(R.string.ic_layout_off_plan, usage.getBalance()));
        dateText.setText(usage.getBillingPeriod() + getContext().getString(R.string.ic_included));
        forfaitText.setText(usage.getPduTypeLabel());

        // A stored 0, or a missing key, means no SMS timestamp has been saved yet, and the no-data
        // text is shown instead of a date.
        long timestamp = this.preferences.getLong("last_received_sms_ts", 0);
        if (timestamp != 0) {
            String formattedUpDate;
            // The pattern comes from a resource. SimpleDateFormat formats the epoch-millisecond
            // value in the device's default locale and time zone, so the same stored timestamp can
            // display differently on two devices.
            SimpleDateFormat sdf = new SimpleDateFormat(getContext().getString(R.string.ic_dateformat));
            formattedUpDate = sdf.format(new Date(timestamp));
            refreshTimeText.setText(getString(R.string.ic_layout_last_refresh, formattedUpDate));
        } else {
            refreshTimeText.setText(R.string.ic_type_no_data);
        }
    }


    /*****************************************
     ************** INITS VIEWS ***************
     ******************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_usage_main, container, false);

        // Header --------------------------------------------------------------------------------------------------

        this.refreshTimeText = view.findViewById(R.id.ic_textViewRefreshTS);// Header
        this.forfaitText = view.findViewById(R.id.ic_textViewForfait); // Header
        this.dateText = view.findViewById(R.id.ic_TextView_date);
        this.totalEurosText = view.findViewById(R.id.ic_TextView_total_euros);
        // Tells the host that this fragment adds menu items, so the options menu callbacks are
        // delivered to it.
        setHasOptionsMenu(true);

        // This must be assigned before updateViews runs below, which reads it. It is the same
        // default preference file that UsageDetailFragment listens to, so one timestamp write
        // refreshes the header and both tabs.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());


        this.usagePager = view.findViewById(R.id.usagePager);
        // The adapter is built from this fragment, so the pages are child fragments tied to its
        // lifecycle.
        this.pagerAdapter = new UsagePagerAdapter(this);
        this.usagePager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 2 keeps the hidden tab's view alive, so switching tabs
        // does not rebuild it.
        this.usagePager.setOffscreenPageLimit(2);
        this.tabLayout = view.findViewById(R.id.tabs);

        // Positions 0 and 1 must match UsagePagerAdapter, which makes position 0 the national
        // page; any other position would leave its tab without text. attach() links the tabs and
        // the pager so that selecting either one updates the other.
        new TabLayoutMediator(tabLayout, usagePager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                switch(position){
                    case 0:
                        tab.setText(getContext().getString(R.string.national));
                        break;
                    case 1:
                        tab.setText(getContext().getString(R.string.international));
                        break;
                }
            }
        }).attach();

        // Fills the header at creation, before any preference change, so the last stored values
        // show at once.
        this.updateViews();

        this.fab = view.findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.debug("AskConsoWorker !");
                // The click only forwards the request through getListener(); the header changes
                // only when updateViews runs again.
                getListener().requestUsageRefresh();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // These unregister the receivers created in onResume. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so every onPause must follow
        // a matching onResume.
        getActivity().unregisterReceiver(sentReceiver);
        getActivity().unregisterReceiver(deliveredReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title is restored whenever this screen becomes active again.
        getListener().setToolbarTitle(getContext().getString(R.string.usage));
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // New receivers are created on each onResume. Only the four listed failure codes show a toast;
        // RESULT_OK and any other code show nothing.
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultCode() holds the code that the SMS sender set on the sent broadcast.
                // For example, RESULT_ERROR_RADIO_OFF shows the radio-off message.
                switch (getResultCode()) {
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getActivity(), getContext().getString(R.string.error_generic_failure), Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getActivity(), getContext().getString(R.string.error_radio_off), Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getActivity(), getContext().getString(R.string.error_null_pdu), Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getActivity(), getContext().getString(R.string.error_no_service), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // For delivery reports only RESULT_CANCELED shows a toast; RESULT_OK and any other
                // code show nothing.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivity(), getContext().getString(R.string.error_sms_no_delivered), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Registered on the activity, these receive only broadcasts whose action is exactly
        // "SMS_SENT" or "SMS_DELIVERED", and only between this fragment's onResume and onPause.
        getActivity().registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"));
        getActivity().registerReceiver(deliveredReceiver, new IntentFilter("SMS_DELIVERED"));
    }


    // PREFERENCES MANAGING -----------------------------------------------------------------------
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals("last_received_sms_ts")) {
                UsageFragment.this.updateViews();
            }
        }
    };
}
