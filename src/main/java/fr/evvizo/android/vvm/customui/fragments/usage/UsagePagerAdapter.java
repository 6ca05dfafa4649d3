/*
 * Supplies the pages of the usage ViewPager2. The count is the length of TAB_TITLES, which is two,
 * and each page is a new UsageDetailFragment.
 */
package fr.evvizo.android.vvm.customui.fragments.usage;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import it.iliad.android.vvm.R;

public class UsagePagerAdapter extends FragmentStateAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.national, R.string.international};

    public UsagePagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getItemCount() {
        return TAB_TITLES.length;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Only position 0 gets IS_NATIONAL true, which gives the national page; position 1 gets
        // the international one, matching the tab labels set in UsageFragment.
        boolean isNational = (position == 0);
        Fragment fragment = new UsageDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_NATIONAL", isNational);
        fragment.setArguments(args);
        return fragment;
    }
}
