package de.rallerel.novoetv.mbl.tv;

import android.widget.TextView;

import java.util.ArrayList;

// SKELETON: replaced by the search work
public class SearchActivity extends BaseActivity {
    public SearchFilter currentSearchFilter;
    public int currentSearchFilterTabPosition = 0;
    public int globalReqCounter = 0;
    public ArrayList<Integer> validRequests = new ArrayList<>();
    public TextView searchTextView;

    public static class SearchFilter {
        public String filter;
    }

    public void showSearchResultsOverlay() {
    }

    public void hideSearchResultsOverlayWithDelay() {
    }

    public void blurSearch() {
    }

    public void showError(String error) {
    }

    public void throwToChannel(int id, boolean autoPlay) {
    }

    public void throwToFilm(int id, boolean autoPlay) {
    }

    public void throwToTimeshift(int id, long startTime, boolean autoPlay) {
    }
}
