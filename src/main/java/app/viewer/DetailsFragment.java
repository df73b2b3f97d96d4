/*
 * Shows a three-page tabbed pager (sky chart, orbit view, info page) and picks the starting page
 * from the host of an optional "detail_location" argument URI. The adapter fixes the page order,
 * and TabLayout takes its titles from getPageTitle.
 */
package app.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.drabemex.viewer.R;

import app.ar.overlay.SkyChartFragment;
import app.data.NavLinks;
import app.orbit.gl.OrbitFragment;

import draterix.DrateRixFragment;

import java.net.URI;

public class DetailsFragment extends Fragment {
    /**
     * Position 0 is the sky chart, 1 the orbit view and 2 the info page; getPageTitle, getItem and
     * the host switch in onCreateView must keep this same mapping.
     */
    public class DetailsPagerAdapter extends FragmentPagerAdapter {

        public DetailsPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed, while the pages around it stop at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // This is the outer fragment's context. It is null when detached, and then the English
            // fallback titles are returned.
            final Context ctx = getContext();
            switch (position) {
                case 1:
                    return ctx != null ? ctx.getString(R.string.tab_orbit) : "Orbit";
                case 2:
                    return ctx != null ? ctx.getString(R.string.tab_info) : "Info";
                default:
                    return ctx != null ? ctx.getString(R.string.tab_skychart) : "Sky chart";
            }
        }

        @Override
        public int getCount() {
            // The count must equal the number of cases handled in getItem and getPageTitle.
            return 3;
        }

        /**
         * Any position other than 1 or 2 gets the sky chart, as in getPageTitle.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new OrbitFragment();
                case 2:
                    return new DrateRixFragment();
                default:
                    return new SkyChartFragment();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_details, container, false);
        final ViewPager viewPager = v.findViewById(R.id.pager);
        final DetailsPagerAdapter pagerAdapter = new DetailsPagerAdapter(getChildFragmentManager());
        final TabLayout tabLayout = v.findViewById(R.id.tabLayout);
        // With three pages and a limit of 2, every page stays within range of the current one, so
        // none is destroyed when swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Host "orbit" selects page 1, "info" page 2, and any other host page 0. Without the
        // argument the pager stays on page 0.
        if (getArguments() != null && getArguments().containsKey("detail_location")) {
            final String location = getArguments().getString("detail_location");
            final URI detailUri = NavLinks.toUri(location);
            switch (detailUri.getHost()) {
                case "orbit":
                    viewPager.setCurrentItem(1);
                    break;
                case "info":
                    viewPager.setCurrentItem(2);
                    break;
                default:
                    viewPager.setCurrentItem(0);
                    break;
            }
        }
        return v;
    }
}
