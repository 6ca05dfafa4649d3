/*
 * Shows which kind of network the device is using and offers a button that opens a web page in an
 * external app. A NetworkReceiver, built when the view is created, is registered for connectivity
 * broadcasts in onResume and unregistered in onPause. On each broadcast it reads the active
 * network and calls one of three display methods. Those methods update the three icons, two text
 * views and button that onCreateView binds, so the views must exist before the receiver is
 * registered. Clicks on the button are handled by the fragment itself in onClick.
 */
package fr.evvizo.android.vvm.customui.fragments.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.AppLogger;
import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import fr.evvizo.android.vvm.util.FileLogger;
import it.iliad.android.vvm.R;

public class AccountFragment extends InteractionFragment implements View.OnClickListener {

    private static final AppLogger logger = AppLogger.forClass(AccountFragment.class);
    private static final FileLogger appLogger = FileLogger.forClass(AccountFragment.class);
    /**
     * Created in onCreateView. The same instance must be passed to registerReceiver in onResume
     * and to unregisterReceiver in onPause, since unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    private NetworkReceiver networkReceiver;

    //Network
    private TextView connectionTypeView;
    private TextView connectionDescriptionView;
    /**
     * Each display method below makes exactly one of these three icons visible and hides the other
     * two.
     */
    private ImageView wifiIcon;
    private ImageView dataIcon;
    private ImageView noConnectionIcon;
    private Button connectButton;

    // Network
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("NetworkReceiver - onReceive...");
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            logger.debug("networkInfo=" + networkInfo);

            if (networkInfo == null) {
                logger.debug("no networkConnection...");
                showNoConnection();
            } else {
                // A missing active network and any type other than mobile or Wi-Fi both end in
                // showNoConnection. For example, an Ethernet connection is shown as no connection
                // and disables the button.
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        showDataActivated();
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        showWifiActivated();
                        break;
                    default:
                        showNoConnection();
                }
            }

        }
    }

    // Network
    private void showWifiActivated() {
        logger.debug("wifi...");
        wifiIcon.setVisibility(View.VISIBLE);
        dataIcon.setVisibility(View.GONE);
        noConnectionIcon.setVisibility(View.GONE);
        connectionTypeView.setText(getContext().getString(R.string.wifi_activated));
        connectionDescriptionView.setText(getContext().getString(R.string.wifi_account_description));
        connectButton.setEnabled(true);
    }

    // Network
    private void showDataActivated() {
        logger.debug("mobile...");
        connectionTypeView.setText(getContext().getString(R.string.data_activated));
        connectionDescriptionView.setText(getContext().getString(R.string.data_account_description));
        wifiIcon.setVisibility(View.GONE);
        dataIcon.setVisibility(View.VISIBLE);
        noConnectionIcon.setVisibility(View.GONE);
        connectButton.setEnabled(true);
    }

    // Network
    void showNoConnection() {
        logger.debug("no conenction...");
        wifiIcon.setVisibility(View.GONE);
        dataIcon.setVisibility(View.GONE);
        noConnectionIcon.setVisibility(View.VISIBLE);
        connectionTypeView.setText(getContext().getString(R.string.no_connection));
        connectionDescriptionView.setText(getContext().getString(R.string.no_connection_description));
        // With no network the button is disabled, so onClick cannot try to open the page while
        // offline.
        connectButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(it.iliad.android.vvm.R.layout.fragment_account_layout, container, false);


        // Network
        connectionTypeView = view.findViewById(R.id.connection_type);
        connectionDescriptionView = view.findViewById(R.id.connection_description);
        connectButton = view.findViewById(R.id.connect_auto);
        // The fragment is the listener for this button, and onClick tells clicks apart by view id.
        connectButton.setOnClickListener(this);
        wifiIcon = view.findViewById(R.id.wifi);
        dataIcon = view.findViewById(R.id.data);
        noConnectionIcon = view.findViewById(R.id.no_connection);

        // Network
        networkReceiver = new NetworkReceiver();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: it sets the toolbar title and then registers the receiver, so the
        // views are updated only while the fragment is in the foreground.
        getListener().setToolbarTitle(getString(R.string.account));
        // Network
        getContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_auto:
                appLogger.debug("connectWithId");
                Uri webpage = Uri.parse("https://provider.example/account/");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // Without an app able to handle the view intent, startActivity would throw
                // ActivityNotFoundException. In that case the click does nothing.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
        }

    }
}
