/*
 * Preference screen built on the framework PreferenceActivity. It loads its headers from an XML
 * resource and accepts only SettingsFragment as a fragment to host. It then moves the framework's
 * content view into a layout with a toolbar, whose navigation icon is the back arrow.
 */
package fr.evvizo.android.vvm.customui.activities;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.fragments.settings.SettingsFragment;

import it.iliad.android.vvm.R;

import java.util.List;

@Deprecated
public class VVMPreferencesActivity extends PreferenceActivity{

	private static final AppLogger logger = AppLogger.forClass(VVMPreferencesActivity.class);
	private Toolbar toolbar;

	/**
	 * PreferenceActivity asks this before instantiating a fragment named in a header or intent.
	 * Only SettingsFragment's exact class name is accepted, and every other name is refused.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected boolean isValidFragment(String fragmentName) {
        logger.debug("FRAGMENT NAME : " + fragmentName);

        return fragmentName.equals(SettingsFragment.class.getName());
    }

	@Override
	public void onBuildHeaders(List<Header> target) {

		logger.debug("onBuildHeaders");

		super.onBuildHeaders(target);
        // These headers are appended after whatever the superclass has already added to target.
        loadHeadersFromResource(R.xml.vvmpreferences_headers_unkown, target);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get the original content
		ViewGroup contentView = findViewById(android.R.id.content);
		// The framework's own content is the first child of android.R.id.content. It is moved, not
		// recreated, so the preference list keeps its views.
		View content = contentView.getChildAt(0);

		// create the main layout where we will put toolbar and content
		LinearLayout root = (LinearLayout) View.inflate(this,
				R.layout.customui_settings, null);

		// remove original content and add it to my layout
		contentView.removeAllViews();
		// removeAllViews must come first, because a view that still has a parent cannot be added
		// to another layout.
		root.addView(content);

		// add layout to previous "contentView" frame layout
		contentView.addView(root);


		// add toolbar to new layout
		toolbar = root.findViewById(R.id.toolbar);
		// The toolbar must exist in customui_settings, and that layout's root must be a
		// LinearLayout for the cast above. The activity's title is copied onto the toolbar.
		toolbar.setTitle(getTitle());
		Drawable upArrow = AppCompatResources.getDrawable(toolbar.getContext(), R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationIcon(upArrow);
		toolbar.setNavigationOnClickListener(new FinishClickListener(this));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
