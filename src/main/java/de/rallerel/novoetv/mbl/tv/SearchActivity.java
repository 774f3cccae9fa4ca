/*
 * Builds a search screen whose tab pager holds one results fragment per entry of two parallel
 * string arrays: the tab titles, and the filter keys passed to each fragment. The text watcher and
 * the page listener both call search(). search() clears validRequests and asks the current tab's
 * fragment, found by the pager's fragment tag, to reload. currentSearchFilter and
 * currentSearchFilterTabPosition are public state that tracks the shown tab. The throwTo methods
 * store the chosen channel, program or video in the current user and start the player activity
 * with matching extras.
 */
package de.rallerel.novoetv.mbl.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.MooviSlidingTabLayout;
import de.rallerel.novoetv.mbl.models.Program;
import de.rallerel.novoetv.mbl.tv.channels.TvActivity;
import de.rallerel.novoetv.mbl.tv.vod.VideoActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Search: the text field over one tab per search filter (search_titles / search_sysnames), each
 * tab a SearchResultsFragment. Typing searches on the tab shown, changing tab searches there.
 * A result opens the channel live, its archive or the film.
 */
public class SearchActivity extends BaseActivity {
    /**
     * Set to the first filter in onCreate and then follows the selected page, so onCreate needs at
     * least one entry in search_titles, since get(0) on an empty list throws.
     */
    public SearchFilter currentSearchFilter;
    /**
     * search() builds the fragment tag from this index, so it has to match the page the pager has
     * selected.
     */
    public int currentSearchFilterTabPosition = 0;
    /**
     * Next request id; validRequests holds the ids of the running search, whose answers alone
     * are shown.
     */
    public int globalReqCounter = 0;
    public ArrayList<Integer> validRequests = new ArrayList<>();
    public TextView searchTextView;
    ViewPager searchFilterViewPager;
    MooviSlidingTabLayout searchFilterTabLayout;
    /**
     * One entry per title, in array order, so a pager position is also an index here.
     */
    ArrayList<SearchFilter> searchFilters = new ArrayList<>();

    /**
     * Pairs a tab's shown title with the key handed to its fragment under bundleFilter.
     */
    public static class SearchFilter {
        public String filter;
        public String title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchTextView = findViewById(R.id.search_text);
        searchFilterViewPager = findViewById(R.id.search_filter_viewpager);
        searchFilterTabLayout = findViewById(R.id.search_filter_tabs);
        searchFilterTabLayout.setGradientViews(findViewById(R.id.left_search_filter_tabbar_gradient), findViewById(R.id.right_search_filter_tabbar_gradient));

        String[] titles = getResources().getStringArray(R.array.search_titles);
        String[] sysnames = getResources().getStringArray(R.array.search_sysnames);
        // The loop runs over titles, so sysnames needs at least as many entries; a shorter
        // sysnames array throws ArrayIndexOutOfBoundsException and extra entries are ignored. For
        // example, 3 titles and 3 sysnames give three tabs.
        for (int i = 0; i < titles.length; i++) {
            SearchFilter searchFilter = new SearchFilter();
            searchFilter.filter = sysnames[i];
            searchFilter.title = titles[i];
            searchFilters.add(searchFilter);
        }
        currentSearchFilter = searchFilters.get(0);

        // FragmentPagerAdapter creates each page once and registers it in the fragment manager
        // under the tag "android:switcher:<pager id>:<position>", which is the tag search() looks
        // up.
        searchFilterViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle bundle = new Bundle();
                bundle.putString(SearchResultsFragment.bundleFilter, searchFilters.get(position).filter);
                bundle.putInt(SearchResultsFragment.bundleTabNumber, position);
                SearchResultsFragment fragment = new SearchResultsFragment();
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return searchFilters.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return searchFilters.get(position).title;
            }
        });
        searchFilterTabLayout.setViewPager(searchFilterViewPager);
        searchFilterViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position and filter are updated before search(), because search() finds the
                // fragment by the position; blurSearch also closes the keyboard and drops focus
                // from the field.
                currentSearchFilterTabPosition = position;
                currentSearchFilter = searchFilters.get(position);
                blurSearch();
                search();
            }
        });

        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, including each single character and a cleared field, starts a new
                // search; the clearing of validRequests in search() stops answers for older text
                // from counting.
                search();
            }
        });
        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's search or done key, only closes the
                // keyboard and is consumed; the results already come from the text watcher.
                blurSearch();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a valid auth key the drawer is not set up.
        if (!mooviApp.getCurrentUser().isAuthkeyValid()) return;
        initDrawer();
    }

    /**
     * Runs the search on the tab shown; answers to earlier searches no longer count. A tab whose
     * view is not made yet searches when it is.
     */
    void search() {
        validRequests.clear();
        // For position 1 the tag is "android:switcher:" + pager id + ":1"; a page the adapter has
        // not created yet gives null.
        SearchResultsFragment fragment = (SearchResultsFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.search_filter_viewpager + ":" + currentSearchFilterTabPosition);
        // Both checks skip a page that does not exist yet or whose list is not set up.
        if (fragment != null && fragment.adapter != null) fragment.reloadSearchResultsList();
    }

    public void showSearchResultsOverlay() {
        showOverlay();
    }

    public void hideSearchResultsOverlayWithDelay() {
        hideOverlayWithDelay();
    }

    public void blurSearch() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
        searchTextView.clearFocus();
    }

    public void showError(String error) {
        hideSearchResultsOverlayWithDelay();
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    public void throwToChannel(int id, boolean autoPlay) {
        // The stored program is cleared along with the start cache, and startTv gets 0 as both
        // start and play time.
        mooviApp.getCurrentUser().currentChannelId = id;
        mooviApp.getCurrentUser().currentProgram = null;
        mooviApp.clearStartCache();
        startTv(id, 0, autoPlay);
    }

    /**
     * Plays the channel's archive from startTime (epoch ms), the start of the found program.
     */
    public void throwToTimeshift(int id, long startTime, boolean autoPlay) {
        // The channel id is set first so that getCurrentChannel() returns this channel for the new
        // program; only the channel and timeStart are filled in here.
        mooviApp.getCurrentUser().currentChannelId = id;
        Program program = new Program();
        program.setChannel(mooviApp.getCurrentUser().getCurrentChannel());
        program.timeStart = new Date(startTime);
        mooviApp.getCurrentUser().currentProgram = program;
        mooviApp.clearStartCache();
        startTv(id, startTime, autoPlay);
    }

    private void startTv(int id, long startTime, boolean autoPlay) {
        Intent intent = new Intent(this, TvActivity.class);
        intent.putExtra(TvActivity.intentChannelId, id);
        // The same startTime goes out as both program start and play time, so archive playback
        // begins at the program's start; the live path passes 0 for both.
        intent.putExtra(TvActivity.intentProgramStartTime, startTime);
        intent.putExtra(TvActivity.intentPlayTime, startTime);
        intent.putExtra(TvActivity.intentAutoPlay, autoPlay);
        startActivity(intent);
    }

    public void throwToFilm(int id, boolean autoPlay) {
        mooviApp.getCurrentUser().currentVideoId = id;
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(VideoActivity.intentVideoId, id);
        // The film always starts at 0 ms here; no earlier position is passed.
        intent.putExtra(VideoActivity.intentVideoTime, 0L);
        intent.putExtra(VideoActivity.intentAutoPlay, autoPlay);
        startActivity(intent);
    }

    @Override
    public String getActivityMenuId() {
        return "menu_search";
    }
}
