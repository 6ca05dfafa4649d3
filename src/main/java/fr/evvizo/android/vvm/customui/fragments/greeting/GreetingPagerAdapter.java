package fr.evvizo.android.vvm.customui.fragments.greeting;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import it.iliad.android.vvm.R;

/**
 * A {@link FragmentStateAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
 */
public class GreetingPagerAdapter extends FragmentStateAdapter
{

	/**
	 * Only the length is read here. It fixes the page count at two.
	 */
	private static final int[] PAGE_TYPES = new int[] { R.string.recorder_record_new2, R.string.greeting_message };

	public GreetingPagerAdapter(Fragment fragment)
	{
		super(fragment);

	}

	@Override
	public Fragment createFragment(final int position)
	{
		// A single fragment adapter can be used to display N different pages
		switch (position)
		{
		case 0:
			return new RecordGreetingFragment();
		case 1:
		// Any position other than 0 gives the existing-greeting page.
		default:
			return new ExistingGreetingFragment();
		}
	}

	@Override
	public int getItemCount()
	{
		return PAGE_TYPES.length;
	}

}
