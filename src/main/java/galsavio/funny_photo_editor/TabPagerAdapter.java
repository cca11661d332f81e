/*
 * Tab pager adapter that keeps each fragment and its tab title in two parallel lists, so the order
 * of addFragment calls is the order of the tabs.
 */
package galsavio.funny_photo_editor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * The fragment and its title are added together, which keeps index i of both lists paired.
     */
    void addFragment(Fragment fragment, String str) {
        fragments.add(fragment);
        titles.add(str);
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return titles.get(i);
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
