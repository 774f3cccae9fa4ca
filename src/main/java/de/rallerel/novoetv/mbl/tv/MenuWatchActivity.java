/*
 * Shows watch lists as swipeable tabs, one WatchResultsFragment per entry of the watch_titles and
 * watch_sysnames arrays, each given its sysname as the watchFilter argument. Each resume with a
 * valid auth key rebuilds the pager, refreshes the fragments' grids and reselects the tab last
 * chosen through the page listener. When the static Moovi.needToReloadWatchList flag is set,
 * content is fetched again and the grid rebuilt. The throw methods start TvActivity or
 * VideoActivity for a chosen item, turning the time from seconds into milliseconds.
 */
package de.rallerel.novoetv.mbl.tv;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.MooviSlidingTabLayout;
import de.rallerel.novoetv.mbl.models.Program;
import de.rallerel.novoetv.mbl.tv.channels.TvActivity;
import de.rallerel.novoetv.mbl.tv.vod.VideoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MenuWatchActivity extends BaseActivity {
    ViewPager watchFilterViewPager;
    WatchFilterPagerAdapter watchFilterPagerAdapter;
    public MooviSlidingTabLayout watchFilterTabLayout;
    ArrayList<String> watchFilterTitles;
    ArrayList<String> watchFilterSysnames;
    /**
     * Set by onPageSelected and kept across initGrid rebuilds, so resuming reopens the last viewed
     * tab.
     */
    int currentWatchFilterTabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_watch);

        watchFilterViewPager = findViewById(R.id.watch_filter_viewpager);
        watchFilterTabLayout = findViewById(R.id.watch_filter_tabs);
        watchFilterTabLayout.setGradientViews(findViewById(R.id.left_watch_filter_tabbar_gradient), findViewById(R.id.right_watch_filter_tabbar_gradient));
        watchFilterTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.watch_titles)));
        // Both arrays are read by the same index in initGrid, so watch_sysnames needs at least as
        // many entries as watch_titles.
        watchFilterSysnames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.watch_sysnames)));

        initTabLayoutListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mooviApp.getCurrentUser().isAuthkeyValid()) {
            // Without a valid auth key none of the tab setup or the reload flag check below runs.
            return;
        }

        initGrid();
        reloadWatchFilterTabs();
        initDrawer();

        if (Moovi.needToReloadWatchList) {
            reloadMenuData();
            // The flag is cleared as soon as the reload starts, so a failed fetch is not retried
            // on the next resume.
            Moovi.needToReloadWatchList = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mooviApp.clearVolleyQueue();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-lays the existing fragments' grids for the new configuration without rebuilding the
        // adapter.
        reloadWatchFilterTabs();
    }

    public void reloadMenuData() {
        // Two fetches run in order: the one with true, then, only on its success, the one with
        // false, whose success rebuilds the grid; a failure at either step shows a connection
        // error toast instead.
        mooviApp.fillMyContentList(new Runnable() {
            @Override
            public void run() {
                mooviApp.fillMyContentList(new Runnable() {
                    @Override
                    public void run() {
                        initGrid();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                }, false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }, true);
    }

    public void initGrid() {
        // Each call rebuilds every tab from the title and sysname arrays, dropping the old pages
        // first.
        watchFilterViewPager.removeAllViews();
        // the last grid's fragments go, or the pager would take them up again by their tags
        if (watchFilterPagerAdapter != null) watchFilterPagerAdapter.clear();
        watchFilterPagerAdapter = new WatchFilterPagerAdapter(getSupportFragmentManager());

        for (int i = 0; i < watchFilterTitles.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putString("watchFilter", watchFilterSysnames.get(i));

            WatchResultsFragment tempFragment = new WatchResultsFragment();
            tempFragment.setArguments(bundle);
            watchFilterPagerAdapter.addFragment(tempFragment, watchFilterTitles.get(i));
        }

        watchFilterViewPager.setAdapter(watchFilterPagerAdapter);
        // Rebinding the tab strip keeps its tabs in step with the new adapter.
        watchFilterTabLayout.setViewPager(watchFilterViewPager);
    }

    private void reloadWatchFilterTabs() {
        // Fragments whose adapter is still null are skipped; the others get adjustGridView,
        // initView and focusSelection.
        for (int i = 0; i < watchFilterPagerAdapter.getCount(); i++) {
            WatchResultsFragment tempFragment = (WatchResultsFragment)watchFilterPagerAdapter.getItem(i);
            if ( tempFragment == null || tempFragment.adapter == null) {
                continue;
            }
            tempFragment.adjustGridView();
            if (tempFragment.adapter != null) {
                tempFragment.initView();
            } else {
                tempFragment.adapter.notifyDataSetChanged();
            }
            tempFragment.focusSelection();
        }
        // Reselects the tab held in currentWatchFilterTabPosition after the refresh.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                watchFilterTabLayout.setCurrentTab(currentWatchFilterTabPosition);
            }
        });
    }

    private void initTabLayoutListeners() {
        watchFilterViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("MOOVI", "onPageSelected");
                currentWatchFilterTabPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * time is in seconds and is sent to TvActivity in milliseconds: 90 becomes 90000. A
     * started_at above 0 is taken as epoch milliseconds for the program start. 0 or less clears
     * the current program.
     */
    public void throwToTimeshift(int id, long started_at, int time, boolean autoPlay) {
        Log.d("MOOVI", "THROW TO TIMESHIFT FROM WATCH ACTIVITY. time = " + started_at + ", timeshift " + time);
        // The channel id is set before getCurrentChannel is called below.
        mooviApp.getCurrentUser().currentChannelId = id;
        if (started_at > 0) {
            Program program = new Program();
            program.setChannel(mooviApp.getCurrentUser().getCurrentChannel());
            program.timeStart = new Date(started_at);
            mooviApp.getCurrentUser().currentProgram = program;
        } else {
            mooviApp.getCurrentUser().currentProgram = null;
        }

        mooviApp.clearStartCache();

        Intent intent = new Intent(this, TvActivity.class);
        intent.putExtra(TvActivity.intentChannelId, id);
        // started_at goes out unchanged, so TvActivity also receives values of 0 or less.
        intent.putExtra(TvActivity.intentProgramStartTime, started_at);
        // Multiplying by 1000L keeps the product in long: in int, anything past 2,147,483 s would
        // overflow, since 3,000,000 s gives 3,000,000,000 ms, above Integer.MAX_VALUE.
        intent.putExtra(TvActivity.intentPlayTime, (time * 1000L));
        intent.putExtra(TvActivity.intentAutoPlay, autoPlay);
        startActivity(intent);
    }

    public void throwToFilm(int id, int time, boolean autoPlay) {
        Log.d("MOOVI", "THROW TO FILM " + id + " with startTime=" + time);
        // The id is recorded on the user, and time in seconds becomes milliseconds, so 125 becomes
        // 125000.
        mooviApp.getCurrentUser().currentVideoId = id;
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(VideoActivity.intentVideoId, id);
        intent.putExtra(VideoActivity.intentVideoTime, (time * 1000L));
        intent.putExtra(VideoActivity.intentAutoPlay, autoPlay);
        startActivity(intent);
    }

    @Override
    public String getActivityMenuId() {
        return "menu_watch";
    }

    /**
     * Holds pages in two parallel lists that addFragment keeps the same length; getItem returns
     * the stored instances, so reloadWatchFilterTabs reaches the fragments the pager was given.
     */
    class WatchFilterPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mWatchFilterTitleList = new ArrayList<>();

        public WatchFilterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mWatchFilterTitleList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mWatchFilterTitleList.add(title);
        }

        public void clear() {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : mFragmentList) {
                ft.remove(f);
            }
            // commitNow finishes the removal synchronously, so the old fragments are gone before
            // initGrid attaches the new adapter.
            ft.commitNow();

            mFragmentList.clear();
            mWatchFilterTitleList.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mWatchFilterTitleList.get(position);
        }
    }
}
