/*
 * Builds a horizontal strip of episode items for one season of the current video and returns the
 * inflated view for the activity to place. initView must run before reloadAdapter, since it
 * creates the adapter that reloadAdapter redraws. initView reads the season's episode ids from the
 * current user's video, sets the title and scrolls to the current video id. Each row is bound by
 * looking up the episode at its position, highlighting the selected one and loading its logo
 * asynchronously. Tapping a row loads that episode into the activity's info drawer.
 */
package de.rallerel.novoetv.mbl.tv.vod;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.RoundRectCornerImageView;
import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;
import de.rallerel.novoetv.mbl.models.Film;

import java.util.ArrayList;

public class VideoSeasonFragment {
    VideoActivity mContext;
    View fragment;
    int seasonId;
    RecyclerView seriesGrid;
    ArrayList<Integer> serieIds;
    SeriesArrayAdapter mAdapter;

    public static final String bundleSeasonId = "seasonId";
    public static final String bundleSeasonName = "seasonName";
    String seasonName;
    int itemHeight;

    public VideoSeasonFragment(VideoActivity context, int season_id, String season_name) {
        mContext = context;
        seasonId = season_id;
        seasonName = season_name;
        itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.channel_item_height);
    }

    public View initView() {
        fragment = LayoutInflater.from(mContext).inflate(R.layout.fragment_program_info_season, null, false);
        Moovi app = (Moovi) mContext.getApplication();
        // The adapter counts rows from this id list, while each row's data comes from
        // getSeriesOfSeasonId at the same position, so both lists are read index for index.
        serieIds = app.getCurrentUser().currentVideo.getSerieIdsOfSeasonId(seasonId);

        seriesGrid = fragment.findViewById(R.id.serialsGrid);
        mAdapter = new SeriesArrayAdapter(serieIds);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        seriesGrid.setLayoutManager(layoutManager);
        seriesGrid.setItemAnimator(new DefaultItemAnimator());
        seriesGrid.setAdapter(mAdapter);
        seriesGrid.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list sets the activity's blockDrawerSwipe flag; returning false
                // leaves the event unconsumed so the list still scrolls.
                mContext.blockDrawerSwipe = true;
                return false;
            }
        });

        // Names shorter than three characters hide the title, so "S1" is hidden and "Season 1" is
        // shown; the empty check is already covered by the length test.
        if (seasonName.equals("") || seasonName.length() < 3) {
            fragment.findViewById(R.id.seasonTitle).setVisibility(View.GONE);
        } else {
            ((TextView) fragment.findViewById(R.id.seasonTitle)).setText(seasonName);
        }

        // indexOf gives -1 when the current video is not in this season, and index 0 is already
        // the start, so only a positive index scrolls; an id at index 4 scrolls to position 4.
        int scrollPosition = serieIds.indexOf(app.getCurrentUser().currentVideoId);
        if (scrollPosition > 0)
            seriesGrid.scrollToPosition(scrollPosition);

        return fragment;
    }

    public void reloadAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    private class SeriesArrayAdapter extends RecyclerView.Adapter<SeriesArrayAdapter.MyViewHolder> implements IconFragment {
        private ArrayList<Integer> moviesList;
        SeriesArrayAdapter that=null;

        /**
         * Overwritten on every bind and shared by all rows, which is why the click handler reads
         * the id from the button tag instead of this field.
         */
        Film.Season.Serie serie;

        public SeriesArrayAdapter(ArrayList<Integer> moviesList) {
            this.moviesList = moviesList;
            that=this;
        }

        @Override
        public void iconLoaded(ObjectWithIcon object, boolean big) {
            // Any finished icon load redraws every row, so the row whose logo arrived swaps its
            // progress bar for the image on rebind.
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_program_info_serie_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            View convertView = holder.convertView;

            // Clears the recycled view's previous click handler and title first, so a row that
            // returns early or finds no episode shows the error text and does nothing on tap.
            convertView.findViewById(R.id.icon_button).setOnClickListener(null);
            ((TextView)convertView.findViewById(R.id.serie_title)).setText(R.string.error_getting_data);

            Moovi app = (Moovi) mContext.getApplication();
            if (app == null || app.getCurrentUser() == null)
                return;
            // Any exception, such as a position beyond the season's list, leaves serie null and
            // the row in its error state.
            try {
                serie = app.getCurrentUser().currentVideo.getSeriesOfSeasonId(seasonId).get(position);
            } catch (Exception e) {
                serie = null;
            }

            if (serie != null) {
                TextView titleView = convertView.findViewById(R.id.serie_title);
                titleView.setText(serie.name);

                ViewGroup container = convertView.findViewById(R.id.serie_item_container);
                // Highlight the explicitly selected episode, or the current video if none is selected
                boolean isSelected = false;
                if(mContext.currentSelectedSerie==0)
                    isSelected=(serie.id == app.getCurrentUser().currentVideoId);
                else
                    isSelected= serie.id==mContext.currentSelectedSerie;

                container.setBackgroundResource(isSelected ? R.drawable.round_program_item_selected : R.drawable.round_program_item);
                RoundRectCornerImageView logo = convertView.findViewById(R.id.serie_logo);
                Button serie_button = convertView.findViewById(R.id.icon_button);
                serie_button.setTag(serie.id);
                // Without a downloaded small icon the image is hidden behind a progress bar and an
                // async load starts with this adapter as callback, which later triggers
                // iconLoaded.
                if (!serie.isSmallIconDownloaded()) {
                    logo.setVisibility(View.GONE);
                    convertView.findViewById(R.id.serie_logo_progressbar).setVisibility(View.VISIBLE);
                    serie.getLogoAcync(that);
                } else {
                    logo.setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.serie_logo_progressbar).setVisibility(View.GONE);
                    logo.setRadius(mContext.getResources().getDimension(R.dimen.round_corner_radius));
                    logo.setImageBitmap(serie.icon);
                }

                serie_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads back the id stored in the tag during binding, so the handler does
                        // not depend on the shared serie field.
                        int serieId=Integer.parseInt(view.getTag().toString());
                        // An open drawer reloads the episode in place with false; a closed one
                        // loads with true and is then shown.
                        if(mContext.mVideoInfoDrawer.isOpened())
                            mContext.mVideoInfoDrawer.loadFilm(serieId,false);
                        else{
                            mContext.mVideoInfoDrawer.loadFilm(serieId,true);
                            mContext.mVideoInfoDrawer.show();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the id list given at construction, not the series list used while
            // binding.
            return moviesList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            /**
             * Holds the whole inflated row, through which binding finds every child view.
             */
            public View convertView;

            MyViewHolder(View v) {
                super(v);
                convertView = v;
            }
        }
    }
}
