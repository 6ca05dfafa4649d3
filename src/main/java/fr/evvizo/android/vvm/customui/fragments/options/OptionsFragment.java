/*
 * Builds the options screen as three collapsible sections: app, voicemail and line. Tapping a
 * section's title either hides its details or shows them and hides the other two. The three detail
 * layouts are fields because every title's click handler touches all of them, and all three are
 * assigned in onCreateView before any click can arrive. Each time the fragment resumes, the
 * toolbar title is set again through the host listener inherited from InteractionFragment.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.log.AppLogger;
import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import it.iliad.android.vvm.R;

public class OptionsFragment extends InteractionFragment {

	private static final AppLogger logger = AppLogger.forClass(OptionsFragment.class);

	/**
	 * Detail panes shared by the three click handlers. After a click opens one pane, that pane is
	 * the only one of the three left visible.
	 */
	private LinearLayout appDetailsLayout;
	private LinearLayout voicemailDetailsLayout;
	private LinearLayout lineDetailsLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		onCreate(savedInstanceState);

		logger.debug("OptionsFragment");

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_option, container, false);

		// Tells the framework that the fragment takes part in the options menu.
		setHasOptionsMenu(true);

		LinearLayout appTitleLayout = rootView.findViewById(R.id.appOptionTitleLayout);
		appDetailsLayout = rootView.findViewById(R.id.appOptionDetailsLayout);
		// This handler reads voicemailDetailsLayout and lineDetailsLayout, which are only assigned
		// further down. That works because clicks arrive only after onCreateView has returned.
		appTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle interface
				if (appDetailsLayout.getVisibility() == View.VISIBLE) {
					// Example: with the app pane shown, a tap hides it and leaves the others as
					// they are; with it hidden, a tap shows it and hides the voicemail and line
					// panes.
					appDetailsLayout.setVisibility(View.GONE);
				} else {
					appDetailsLayout.setVisibility(View.VISIBLE);
					// Always hide other layout
					voicemailDetailsLayout.setVisibility(View.GONE);
					lineDetailsLayout.setVisibility(View.GONE);
				}
			}
		});

		LinearLayout voicemailTitleLayout = rootView.findViewById(R.id.voicemailConfigurationTitleLayout);
		voicemailDetailsLayout = rootView.findViewById(R.id.voicemailOptionDetailsLayout);
		voicemailTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle interface
				if (voicemailDetailsLayout.getVisibility() == View.VISIBLE) {
					voicemailDetailsLayout.setVisibility(View.GONE);
				} else {
					voicemailDetailsLayout.setVisibility(View.VISIBLE);
					// Always hide other layout
					appDetailsLayout.setVisibility(View.GONE);
					lineDetailsLayout.setVisibility(View.GONE);
				}
			}
		});

		// Same toggle as the two above, this time for the line pane.
		LinearLayout lineTitleLayout = rootView.findViewById(R.id.lineConfigurationTitleLayout);
		lineDetailsLayout = rootView.findViewById(R.id.lineOptionDetailsLayout);
		lineTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle interface
				if (lineDetailsLayout.getVisibility() == View.VISIBLE) {
					lineDetailsLayout.setVisibility(View.GONE);
				} else {
					lineDetailsLayout.setVisibility(View.VISIBLE);
					// Always hide other layout
					appDetailsLayout.setVisibility(View.GONE);
					voicemailDetailsLayout.setVisibility(View.GONE);
				}

			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set in onResume rather than in onCreateView, so it is applied again on every onResume call.
		getListener().setToolbarTitle(getString(R.string.fl_vvm_option));
	}


}
