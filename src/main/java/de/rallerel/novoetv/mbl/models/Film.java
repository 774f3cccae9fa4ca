/*
 * fillFromJson fills the film and builds nested Season and Serie objects from the "seasons" array.
 * Episode navigation walks those seasons in array order, comparing each Serie id with this film's
 * own id. Pictures go through ObjectWithIcon. A Film keeps whatever bitmap arrives, null included,
 * while a Serie falls back to the default no-logo icon.
 */
package de.rallerel.novoetv.mbl.models;

import android.graphics.Bitmap;

import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A film or an episode of the cinema API (video/{id}); an episode carries the seasons of its
 * series. duration is in ms (the API gives seconds).
 */
public class Film implements ObjectWithIcon {
    public int id;
    public String title = "";
    public String description = "";
    public String iconUrl = "";
    public Bitmap icon;
    public long duration;
    public int selectedTrack = 0;
    public ArrayList<Season> seasons = new ArrayList<>();

    public static class Season {
        public int id;
        public String name = "";
        public ArrayList<Serie> series = new ArrayList<>();

        /**
         * One episode entry of a season, with its own picture.
         */
        public static class Serie implements ObjectWithIcon {
            public int id;
            public String name = "";
            public String iconUrl = "";
            public Bitmap icon;

            public boolean isSmallIconDownloaded() {
                return icon != null;
            }

            public void getLogoAcync(IconFragment callback) {
                // With no URL, the default icon is set at once and the callback is never called.
                if (!iconUrl.equals("")) ObjectWithIcon.loadIcon(this, iconUrl, false, callback);
                else icon = User.defaultNoLogoIcon;
            }

            @Override
            public void iconReady(Bitmap bitmap, boolean big) {
                icon = bitmap != null ? bitmap : User.defaultNoLogoIcon;
            }
        }
    }

    public void fillFromJson(JSONObject json) throws JSONException {
        id = json.getInt("id");
        title = json.getString("title");
        description = json.optString("description");
        iconUrl = json.optString("icon");
        // For example 5400 s becomes 5400000 ms, and a missing key gives 0.
        duration = json.optLong("duration") * 1000;
        // Cleared first so that filling again replaces the seasons instead of appending to them.
        seasons.clear();
        JSONArray jSeasons = json.optJSONArray("seasons");
        // A missing "seasons" key leaves the list empty. Each season present must have a "series"
        // array, or getJSONArray throws JSONException.
        for (int i = 0; jSeasons != null && i < jSeasons.length(); i++) {
            JSONObject jSeason = jSeasons.getJSONObject(i);
            Season season = new Season();
            season.id = jSeason.getInt("id");
            season.name = jSeason.optString("name");
            JSONArray jSeries = jSeason.getJSONArray("series");
            for (int j = 0; j < jSeries.length(); j++) {
                Season.Serie serie = new Season.Serie();
                serie.id = jSeries.getJSONObject(j).getInt("id");
                serie.name = jSeries.getJSONObject(j).optString("name");
                serie.iconUrl = jSeries.getJSONObject(j).optString("icon");
                season.series.add(serie);
            }
            seasons.add(season);
        }
    }

    /**
     * Returns the live list of the first season with that id. An unknown id gives a fresh empty
     * list, never null.
     */
    public ArrayList<Season.Serie> getSeriesOfSeasonId(int seasonId) {
        for (Season season : seasons) {
            if (season.id == seasonId) return season.series;
        }
        return new ArrayList<>();
    }

    public ArrayList<Integer> getSerieIdsOfSeasonId(int seasonId) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Season.Serie serie : getSeriesOfSeasonId(seasonId)) {
            ids.add(serie.id);
        }
        return ids;
    }

    /**
     * The next episode after this one across all seasons in order, or 0 after the last.
     */
    public int getNextSerieId() {
        // Example: seasons [[3, 4], [7]] with id 4 sets found at episode 4, and the next step
        // returns 7 across the season boundary. With id 7, or an id not listed, the loops end and
        // 0 is returned.
        boolean found = false;
        for (Season season : seasons) {
            for (Season.Serie serie : season.series) {
                if (found) return serie.id;
                if (serie.id == id) found = true;
            }
        }
        return 0;
    }

    public boolean hasNextSerie() {
        // Runs the full season walk again on each call.
        return getNextSerieId() != 0;
    }

    public boolean isSmallIconDownloaded() {
        return icon != null;
    }

    /**
     * With no URL, nothing happens: icon stays null and the callback is never called.
     */
    public void getLogoAcync(IconFragment callback) {
        if (!iconUrl.equals("")) ObjectWithIcon.loadIcon(this, iconUrl, false, callback);
    }

    @Override
    public void iconReady(Bitmap bitmap, boolean big) {
        // A failed load stores null, so isSmallIconDownloaded keeps returning false.
        icon = bitmap;
    }
}
