/*
 * Inflates the voicemail options screen and hides its forwarding section when a ConsumptionInfo
 * built from the activity and then updated reports a PDU type of 1.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.log.AppLogger;
import fr.evvizo.android.vvm.message.ConsumptionInfo;
import it.iliad.android.vvm.R;

public class OptionVoicemailFragment extends Fragment {

	private static final AppLogger LOG = AppLogger.forClass(OptionVoicemailFragment.class);


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_option_voicemail, container, false);

		LinearLayout forwardLayout = rootView.findViewById(R.id.optionVoicemailForwardLayout);

		ConsumptionInfo conso = new ConsumptionInfo(getActivity());
		// update is called before getPduType is read, so the check uses whatever value update
		// sets.
		conso.update();

		// For any PDU type other than 1, the forward layout keeps the visibility it has in the
		// layout file.
		if (conso.getPduType() == 1) {
			forwardLayout.setVisibility(View.GONE);
		}

		return rootView;
	}

}
