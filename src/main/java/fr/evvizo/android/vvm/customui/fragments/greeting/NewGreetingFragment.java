/*
 * Hosts the greeting screen as two swipeable tabs, recording first and the existing greeting
 * second. GreetingPagerAdapter supplies the pages to a ViewPager2, and TabLayoutMediator labels
 * them. The fragment notifies the host listener on creation and sets the toolbar title on each
 * resume.
 */
package fr.evvizo.android.vvm.customui.fragments.greeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;

import it.iliad.android.vvm.R;

public class NewGreetingFragment extends InteractionFragment
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs once per fragment creation, before the view exists.
		this.getListener().manageGreeting(3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.fragment_new_greeting, container, false);

		ViewPager2 viewPager = rootView.findViewById(R.id.pager);
		GreetingPagerAdapter adapter = new GreetingPagerAdapter(this);
		// With a limit of 2 and only two pages, both page fragments stay created, so both receive
		// StatusCode events while started.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(adapter);

		TabLayout tabLayout = rootView.findViewById(R.id.tabs);
		TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager,
				(tab, position) ->
				{
					// Set the text for each tab.
					switch (position)
					{
					case 0:
						tab.setText(getString(R.string.recorder_record_new1));
						break;
					case 1:
						tab.setText(getString(R.string.existing_greeting));
						break;
					default:
						break;
					}
				});
		mediator.attach();

		return rootView;
	}

	@Override
	public void onResume()
	{
		// change the title
		super.onResume();
		getListener().setToolbarTitle(getString(R.string.greeting_message));

	}
}
