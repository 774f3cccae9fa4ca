package de.rallerel.novoetv.mbl.tv.vod;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;
import de.rallerel.novoetv.mbl.models.Film;

import java.util.ArrayList;

/**
 * The film's info panel: title, description, poster, the favorite star and one episode strip per
 * season. Closed, it shows the playing film below the video; opened, it covers the video and shows
 * the episode picked in a strip, with a button to play it.
 */
public class VideoInfoDrawer extends FrameLayout implements IconFragment {
    VideoActivity mContext;
    Moovi mooviApp;
    Film film;
    boolean opened = false;
    ArrayList<VideoSeasonFragment> seasonFragments = new ArrayList<>();

    ImageView poster;
    TextView title;
    TextView description;
    Button favoriteButton;
    View playButton;
    View closeButton;
    LinearLayout seasonsContainer;

    public VideoInfoDrawer(VideoActivity context) {
        super(context);
        mContext = context;
        mooviApp = (Moovi) context.getApplication();
        LayoutInflater.from(context).inflate(R.layout.view_video_info, this, true);
        poster = findViewById(R.id.video_info_poster);
        title = findViewById(R.id.video_info_title);
        description = findViewById(R.id.video_info_description);
        favoriteButton = findViewById(R.id.video_info_favorite);
        playButton = findViewById(R.id.video_info_play);
        closeButton = findViewById(R.id.video_info_close);
        seasonsContainer = findViewById(R.id.video_info_seasons);

        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the star is shown only for the playing film, which the watch list records use
                if (mooviApp.isFilmInFavorites(film.id)) {
                    mooviApp.removeMyContentFilmRecord(mContext, film.id, true);
                } else {
                    mooviApp.addMyContentFilmRecord(mContext, 0, true);
                }
                setupFavorite();
            }
        });
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = film.id;
                close();
                mContext.throwToFilm(id, 0, true);
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public boolean isOpened() {
        return opened;
    }

    public void show() {
        opened = true;
        closeButton.setVisibility(VISIBLE);
        mContext.updateVideoSurfaces();
    }

    /**
     * Back to the playing film below the video.
     */
    public void close() {
        opened = false;
        closeButton.setVisibility(GONE);
        mContext.currentSelectedSerie = 0;
        Film current = mooviApp.getCurrentUser().currentVideo;
        if (current != null)
            showFilm(current);
        mContext.updateVideoSurfaces();
    }

    /**
     * With play the film becomes the playing one from its start; otherwise only its info shows.
     */
    public void loadFilm(int filmId, boolean play) {
        if (play) {
            mContext.throwToFilm(filmId, 0, true);
            return;
        }
        mContext.currentSelectedSerie = filmId;
        mContext.requestFilm(filmId, new Response.Listener<Film>() {
            @Override
            public void onResponse(Film response) {
                showFilm(response);
            }
        });
    }

    /**
     * The strips are built again only for a new playing film; for a picked episode they are only
     * redrawn to mark it.
     */
    void showFilm(Film newFilm) {
        film = newFilm;
        boolean playing = film == mooviApp.getCurrentUser().currentVideo;
        title.setText(film.title);
        description.setText(film.description);
        favoriteButton.setVisibility(playing ? VISIBLE : GONE);
        playButton.setVisibility(playing ? GONE : VISIBLE);
        setupFavorite();
        if (film.isSmallIconDownloaded()) {
            poster.setImageBitmap(film.icon);
        } else {
            poster.setImageResource(R.drawable.no_logo);
            film.getLogoAcync(this);
        }
        if (playing) {
            seasonsContainer.removeAllViews();
            seasonFragments.clear();
            for (Film.Season season : film.seasons) {
                VideoSeasonFragment seasonFragment = new VideoSeasonFragment(mContext, season.id, season.name);
                seasonsContainer.addView(seasonFragment.initView());
                seasonFragments.add(seasonFragment);
            }
        } else {
            for (VideoSeasonFragment seasonFragment : seasonFragments) {
                seasonFragment.reloadAdapter();
            }
        }
    }

    void setupFavorite() {
        favoriteButton.setCompoundDrawablesWithIntrinsicBounds(mooviApp.isFilmInFavorites(film.id) ? R.drawable.favorite_selected : R.drawable.favorite, 0, 0, 0);
    }

    @Override
    public void iconLoaded(ObjectWithIcon object, boolean big) {
        if (object == film && film.icon != null) {
            poster.setImageBitmap(film.icon);
        }
    }
}
