/*
 * Shows the user's saved content as a grid of cards, either paused recordings or favorites
 * depending on the filter argument. initView copies the matching static list from Moovi into a
 * fresh WatchResultsArrayAdapter, and the adapter binds each record as either a film or a TV
 * recording. Each card stores its identifiers in view tags; the click handlers parse those tags
 * back and hand off playback to the hosting MenuWatchActivity. Delete asks for confirmation,
 * removes the record through the application, collapses the card and then rebuilds the list with
 * initView. A touch overlay forwards every event to the grid and adds pull-down-to-reload, but
 * only while the scroll listener reports the grid at its top.
 */
package de.rallerel.novoetv.mbl.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.RoundRectCornerImageView;
import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;
import de.rallerel.novoetv.mbl.models.MycontentRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WatchResultsFragment extends Fragment {

    /**
     * Argument key for the filter. The value "paused" selects the timeshift records and
     * "favorites" selects the favorite records; any other value yields an empty grid.
     */
    public static final String bundleFilter = "watchFilter";
    String watchFilter;
    View rootView;
    MenuWatchActivity mContext;
    View noResultsView;
    View reloadIcon;
    /**
     * First visible grid position, kept current by the scroll listener set in initView.
     * Pull-to-reload runs only while it is 0, and focusSelection restores it.
     */
    int gridFirstVisiblePosition = 0;

    int itemHeight;
    GridView watchResultsGrid;
    /**
     * Replaced on every initView call and nulled in onDestroyView. The delayed refresh in
     * resetClickSelection reads this field, not the adapter instance that scheduled the refresh.
     */
    ArrayAdapter<MycontentRecord> adapter;

    protected Moovi mooviApp;


    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so the
     * filter is passed in the arguments bundle.
     */
    public WatchResultsFragment() {
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("MOOVI", "Debug1: WatchResultsFragment created view in onCreateView");
        // getArguments() must be non-null and carry the filter. The casts below require the host
        // to be a MenuWatchActivity and the application to be Moovi; otherwise they throw
        // ClassCastException.
        watchFilter = getArguments().getString(bundleFilter);
        rootView = inflater.inflate(R.layout.fragment_watch_results, container, false);
        mooviApp = (Moovi) getActivity().getApplication();
        mContext = (MenuWatchActivity) getActivity();

        watchResultsGrid = rootView.findViewById(R.id.watch_results_grid);
        noResultsView = rootView.findViewById(R.id.empty_list_container);
        reloadIcon = rootView.findViewById(R.id.reload_icon);

        // initView needs rootView, noResultsView and mContext set first. initReloadHandler needs
        // reloadIcon and the grid.
        initView();
        initReloadHandler();

        return rootView;
    }

    /**
     * Implements IconFragment so that records can call iconLoaded on it when an asynchronous logo
     * download finishes.
     */
    private class WatchResultsArrayAdapter extends ArrayAdapter<MycontentRecord> implements IconFragment {

        public WatchResultsArrayAdapter(Context context, ArrayList<MycontentRecord> data) {
            super(context, R.layout.fragment_watch_item, data);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView. Every bind therefore resets listeners, texts,
            // logo size and background before filling in the new record, so nothing from a
            // previous row leaks into this one.
            View item = convertView;

            if (item == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                item = inflater.inflate(R.layout.fragment_watch_item, null);
            }

            item.findViewById(R.id.icon_button).setOnClickListener(null);
            item.findViewById(R.id.watch_item_info).setOnClickListener(null);
            ((TextView) item.findViewById(R.id.watch_title)).setText(R.string.error_getting_data);
            ((TextView) item.findViewById(R.id.watch_details)).setText("");
            ((TextView) item.findViewById(R.id.watch_details2)).setText("");

            RoundRectCornerImageView logoView = item.findViewById(R.id.watch_logo);
            // Default logo layout is full width at channel-logo height with rounded corners.
            // Channel rows that already have an icon replace this with a fixed-size, unrounded
            // layout below.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(mContext.getResources().getDimension(R.dimen.channel_logo_height)));
            logoView.setLayoutParams(params);
            logoView.setRadius(mContext.getResources().getDimension(R.dimen.round_corner_radius));


            // A null record keeps the placeholder error title and gets no click or delete
            // handlers.
            MycontentRecord record = getItem(position);
            Button iconButton = item.findViewById(R.id.icon_button);
            ImageButton deleteButton = item.findViewById(R.id.delete_watched_item_button);
            ViewGroup watchInfo = item.findViewById(R.id.watch_item_info);
            if (record != null) {

                // Film branch. Its cards carry the film id and play position, and details2 is left
                // empty so it is hidden further down.
                if (record.isVod) {
                    ((TextView) item.findViewById(R.id.watch_title)).setText(record.name);
                    ((TextView) item.findViewById(R.id.watch_details)).setText(record.description);
                    ((TextView) item.findViewById(R.id.watch_details2)).setText("");
                    ((ImageView) item.findViewById(R.id.watch_type_image)).setImageResource(R.drawable.search_megogo);
                    // Tags travel with the view so that a recycled row's listener always reads the
                    // current record. The handlers parse them through toString and parseInt, so
                    // each value must print as a decimal integer.
                    watchInfo.setTag(R.string.watch_key_film_id, record.filmId);
                    watchInfo.setTag(R.string.watch_key_film_timeshift, record.playTime);
                    watchInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int filmId = Integer.parseInt(v.getTag(R.string.watch_key_film_id).toString());
                            int playTime = Integer.parseInt(v.getTag(R.string.watch_key_film_timeshift).toString());
                            ((ViewGroup) v.getParent()).setBackgroundResource(R.drawable.round_program_item_selected);
                            mContext.throwToFilm(filmId, playTime, false);
                            resetClickSelection();
                        }
                    });


                    iconButton.setTag(R.string.watch_key_film_id, record.filmId);
                    iconButton.setTag(R.string.watch_key_film_timeshift, record.playTime);
                    iconButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int filmId = Integer.parseInt(v.getTag(R.string.watch_key_film_id).toString());
                            int playTime = Integer.parseInt(v.getTag(R.string.watch_key_film_timeshift).toString());
                            ((ViewGroup) v.getParent().getParent()).setBackgroundResource(R.drawable.round_program_item_selected);
                            mContext.throwToFilm(filmId, playTime, false);
                            resetClickSelection();
                        }
                    });

                    deleteButton.setTag(R.string.watch_key_film_id, record.filmId);
                    deleteButton.setTag(R.string.watch_key_is_favorite, record.isFavorite);
                    deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final int filmId = Integer.parseInt(v.getTag(R.string.watch_key_film_id).toString());
                            // The card is captured before the dialog opens so that the collapse
                            // animation targets the row that was tapped.
                            final View deletingView = (View) v.getParent().getParent();
                            final boolean isFavorite = Boolean.parseBoolean(v.getTag(R.string.watch_key_is_favorite).toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(mContext.getResources().getString(R.string.watch_delete_confirm))
                                    .setMessage(mContext.getResources().getString(R.string.watch_delete_confirm_text))
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // The record is removed first. animateDelete then
                                                    // ends in initView, which rebuilds the grid from the
                                                    // updated static list.
                                                    mooviApp.removeMyContentFilmRecord(mContext,
                                                            filmId, isFavorite);
                                                    animateDelete(deletingView);
                                                }
                                            });
                            builder.create().show();
                        }
                    });
                } else {
                    ((TextView) item.findViewById(R.id.watch_title)).setText(record.channel.name);
                    if (record.timeStart != null) {
                        // Favorite channel rows show the start time and title on one line; paused
                        // recordings show day and time, with the title moved to details2.
                        String strDetails;
                        if (record.isFavorite) {
                            strDetails = Moovi.getTime(record.timeStart) + " " + record.name;
                            ((TextView) item.findViewById(R.id.watch_details2)).setText("");
                        } else {
                            strDetails = mContext.getResources().getString(R.string.record_from) + " " + Moovi.getDay(record.timeStart) + " " + Moovi.getTime(record.timeStart);
                            ((TextView) item.findViewById(R.id.watch_details2)).setText(record.name);
                        }
                        ((TextView) item.findViewById(R.id.watch_details)).setText(strDetails);
                    }
                    ((ImageView) item.findViewById(R.id.watch_type_image)).setImageResource(R.drawable.search_channel);
                    // The start time is stored as a string of epoch milliseconds, with "0" and
                    // shift 0 when there is none. For example, a start time at 1,000 ms is stored
                    // as "1000" and read back with Long.parseLong.
                    String timeStart = "0";
                    int timeShift = 0;
                    if (record.timeStart != null) {
                        timeStart = Long.toString(record.timeStart.getTime());
                        timeShift = record.playTime;
                    }
                    watchInfo.setTag(R.string.watch_key_channel, record.channel.id);
                    watchInfo.setTag(R.string.watch_key_timestart, timeStart);
                    watchInfo.setTag(R.string.watch_key_timeshift, timeShift);
                    watchInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int channelId = Integer.parseInt(v.getTag(R.string.watch_key_channel).toString());
                            long timeStart = Long.parseLong(v.getTag(R.string.watch_key_timestart).toString());
                            int timeShift = Integer.parseInt(v.getTag(R.string.watch_key_timeshift).toString());
                            ((ViewGroup) v.getParent()).setBackgroundResource(R.drawable.round_program_item_selected);
                            mContext.throwToTimeshift(channelId, timeStart, timeShift, false);
                            resetClickSelection();
                        }
                    });

                    iconButton.setTag(R.string.watch_key_channel, record.channel.id);
                    iconButton.setTag(R.string.watch_key_timestart, timeStart);
                    iconButton.setTag(R.string.watch_key_timeshift, timeShift);
                    iconButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int channelId = Integer.parseInt(v.getTag(R.string.watch_key_channel).toString());
                            long timeStart = Long.parseLong(v.getTag(R.string.watch_key_timestart).toString());
                            int timeShift = Integer.parseInt(v.getTag(R.string.watch_key_timeshift).toString());
                            ((ViewGroup) v.getParent().getParent()).setBackgroundResource(R.drawable.round_program_item_selected);
                            mContext.throwToTimeshift(channelId, timeStart, timeShift, false);
                            resetClickSelection();
                        }
                    });

                    deleteButton.setTag(R.string.watch_key_channel, record.channel.id);
                    deleteButton.setTag(R.string.watch_key_timestart, timeStart);
                    // Boolean.valueOf prints as "true" or "false", which the delete handler reads
                    // back with parseBoolean.
                    deleteButton.setTag(R.string.watch_key_is_favorite, Boolean.valueOf(record.isFavorite));
                    deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final int channelId = Integer.parseInt(v.getTag(R.string.watch_key_channel).toString());
                            // A record stored without a start time comes back as 0 here, so the
                            // removal receives new Date(0).
                            final long startTime = Long.parseLong(v.getTag(R.string.watch_key_timestart).toString());
                            final View deletingView = (View) v.getParent().getParent();
                            final boolean isFavorite = Boolean.parseBoolean(v.getTag(R.string.watch_key_is_favorite).toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(mContext.getResources().getString(R.string.watch_delete_confirm))
                                    .setMessage(mContext.getResources().getString(R.string.watch_delete_confirm_text))
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    mooviApp.removeMyContentTvRecord(mContext,
                                                            channelId, new Date(startTime), isFavorite);
                                                    animateDelete(deletingView);
                                                }
                                            });
                            builder.create().show();
                        }
                    });
                }

                TextView details2View = item.findViewById(R.id.watch_details2);
                // details2 is collapsed whenever a branch left it empty. That covers film rows and
                // favorite channel rows.
                details2View.setVisibility((details2View.getText().length() == 0) ? View.GONE : View.VISIBLE);

                // Resetting the background here is what clears the selected highlight when
                // resetClickSelection triggers a rebind.
                item.setBackgroundResource( R.drawable.round_program_item );

                boolean isLoaded = false;

                // Channel rows whose record already has an icon draw the channel's bitmap at the
                // fixed logo size with padding margins and square corners, and skip the download
                // entirely.
                if (! record.isVod && record.icon != null) {
                    params = new RelativeLayout.LayoutParams(Math.round(mContext.getResources().getDimension(R.dimen.channel_logo_width)),
                            Math.round(mContext.getResources().getDimension(R.dimen.channel_logo_height)));
                    int margin = Math.round(mContext.getResources().getDimension(R.dimen.channel_item_padding));
                    params.setMargins(margin, margin, margin, margin);
                    logoView.setLayoutParams(params);
                    logoView.setRadius(0);
                    item.findViewById(R.id.watch_logo).setVisibility(View.VISIBLE);
                    item.findViewById(R.id.watch_logo_progressbar).setVisibility(View.GONE);
                    logoView.setImageBitmap(record.channel.icon);
                    isLoaded = true;
                }

                if (! isLoaded)
                {
                    // Until the small icon counts as downloaded, the row shows a progress bar in
                    // place of the logo.
                    if (!record.isSmallIconDownloaded()) {
                        item.findViewById(R.id.watch_logo).setVisibility(View.GONE);
                        item.findViewById(R.id.watch_logo_progressbar).setVisibility(View.VISIBLE);
                        // The adapter itself receives the callback. iconLoaded rebinds all rows,
                        // also after a failed load, so this row takes the else branch once the
                        // small icon counts as downloaded.
                        record.getLogoAcync(this);
                    } else {
                        item.findViewById(R.id.watch_logo).setVisibility(View.VISIBLE);
                        item.findViewById(R.id.watch_logo_progressbar).setVisibility(View.GONE);
                        logoView.setImageBitmap(record.icon);
                        // Film posters keep the full-width params from the top of getView and gain
                        // the poster padding as margins.
                        if (record.isVod) {
                            int padding = Math.round(getActivity().getResources().getDimension(R.dimen.vod_poster_padding));
                            params.setMargins(padding, padding, padding, padding);
                            logoView.setLayoutParams(params);
                        }
                    }
                } 

            }


            return item;
        }

        @Override
        public void iconLoaded(ObjectWithIcon obj, boolean big) {
            // Rebinds every visible row; the big flag is not used. Rows whose icons are now ready
            // switch from the progress bar to the logo.
            notifyDataSetChanged();
        }

        /**
         * After 500 ms the timer cancels itself so its thread ends, then posts a rebind to the UI
         * thread. The rebind resets each card's background, so a tapped card stays highlighted for
         * about half a second. Exceptions are swallowed, including the one thrown when adapter is
         * null after onDestroyView.
         */
        private void resetClickSelection() {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    try {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {adapter.notifyDataSetChanged();}catch (Exception e){}
                            }
                        });
                    } catch (Exception e) {}
                }
            }, 500);
        }
        private void animateDelete(final View viewToHide) {

            // Animates the card's layout height from its measured height down to 0 over 300 ms.
            // When the animation ends, initView rebuilds the whole list, so the collapsed card
            // does not stay in place.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(viewToHide.getMeasuredHeight(), 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer)animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = viewToHide.getLayoutParams();
                    layoutParams.height = val;
                    viewToHide.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    initView();
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read as a pixel offset when the fragment is created.
        itemHeight = getResources().getDimensionPixelOffset(R.dimen.channel_item_height);

    }

    public void initView() {

        // Clearing the old adapter empties only its private copy of the list; the static Moovi
        // lists are untouched.
        if (adapter != null) {adapter.clear();}
        ArrayList<MycontentRecord> tempList = new ArrayList<>();
        // A copy is taken so the adapter holds a snapshot. Later changes to the Moovi lists appear
        // only on the next initView call.
        if (watchFilter.equals("paused")) {
            tempList = new ArrayList<>(Moovi.timeshiftRecords);
        } else
        if (watchFilter.equals("favorites")) {
            tempList = new ArrayList<>(Moovi.favoritesRecords);
        }
        noResultsView.setVisibility( (tempList.size() == 0) ? View.VISIBLE : View.GONE);

        adapter = new WatchResultsArrayAdapter(mContext, tempList);
        // The grid is looked up again on every call and sized again by adjustGridView before the
        // scroll listener is re-registered.
        watchResultsGrid = rootView.findViewById(R.id.watch_results_grid);
        watchResultsGrid.setAdapter(adapter);
        adjustGridView();
        watchResultsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                gridFirstVisiblePosition = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
        });

    }

    // Pulling the list down while it is scrolled to the top reloads its content
    private void initReloadHandler() {
        // Every event goes to the grid first so that scrolling and taps keep working, and the
        // overlay always consumes the event by returning true.
        rootView.findViewById(R.id.touchable_view).setOnTouchListener(new View.OnTouchListener() {
            // y1 is the touch-down height and y2 the current height. canceled records whether the
            // gesture has already been reset.
            private float y1 = 0, y2 = 0;
            static final int MIN_DISTANCE = 200;
            boolean canceled = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                watchResultsGrid.dispatchTouchEvent(event);
                // Once the grid is scrolled away from the first item, the pull logic is skipped
                // entirely.
                if (gridFirstVisiblePosition > 0) {return true;}
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y1 = event.getY();
                        canceled = false;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!canceled) {
                            cancelTouch();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        y2 = event.getY();
                        // Finger travel is quartered. A 400 px pull gives a 100 px top margin and
                        // alpha 0.5; the reload fires once the pull passes 800 px, where deltaY
                        // exceeds 200.
                        float deltaY = (y2 - y1) / 4;
                        // Upward moves are ignored, which also covers moves after cancelTouch has
                        // set y1 far below the screen.
                        if (deltaY < 0) {return true;}
                        setGridMargin(Math.round(deltaY));
                        reloadIcon.setAlpha(deltaY / 200);
                        if (deltaY > MIN_DISTANCE) {
                            // The success callback rebuilds the grid and the failure callback
                            // shows a connection-error toast. The last argument is true only for
                            // the favorites filter.
                            mooviApp.fillMyContentList(new Runnable() {
                                @Override
                                public void run() {
                                    initView();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_LONG).show();
                                }
                            }, watchFilter.equals("favorites"));
                            // Resets right away so the rest of the same gesture cannot fire
                            // another reload; only a new ACTION_DOWN resets y1.
                            cancelTouch();
                        }
                        
                }
                return true;
            }

            // Builds fresh MATCH_PARENT params for the grid on each call, so any other layout
            // rules the grid had are replaced.
            private void setGridMargin(int value) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, value, 0, 0);
                watchResultsGrid.setLayoutParams(layoutParams);
            }
            private void cancelTouch() {
                // A very large y1 makes every later deltaY negative until the next ACTION_DOWN.
                y1 = 1000000000;
                reloadIcon.setAlpha(0);
                canceled = true;
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) watchResultsGrid.getLayoutParams();
                // The grid only springs back when it has actually been pulled down, animating the
                // top margin from its current value to 0 over 300 ms.
                if (lp.topMargin > 0) {
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(lp.topMargin, 0);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer)animation.getAnimatedValue();
                            setGridMargin(val);
                        }
                    });
                    valueAnimator.setDuration(300);
                    valueAnimator.start();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MOOVI", "Debug1: WatchResultsFragment destroyed in onDestroyView");
        // Any delayed refresh still pending after this point hits a null adapter and is caught in
        // resetClickSelection.
        adapter = null;

    }

    public void focusSelection() {
        // Restores the selection to the first visible item that the scroll listener last reported.
        watchResultsGrid.setSelection(gridFirstVisiblePosition);
    }

    /**
     * Column counts come from the width: wide screens fit 3 columns in landscape and 2 in
     * portrait, other screens 2 and 1. The gaps between columns are subtracted. For example, at
     * 1920 px wide with padding 16 and margin 8 in wide landscape: (1920 - 32 - 16) / 3 = 624.
     * The division is integer, so fractions are dropped.
     */
    public void adjustGridView() {

        // AUTO_FIT combined with a fixed column width and NO_STRETCH lets the grid derive its
        // column count from the width computed below.
        watchResultsGrid.setNumColumns(GridView.AUTO_FIT);
        int margin = getResources().getDimensionPixelSize(R.dimen.default_list_margin);
        int pad = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (Moovi.useWideScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                watchResultsGrid.setColumnWidth((metrics.widthPixels - pad * 2 - margin * 2) / 3);
            } else {
                watchResultsGrid.setColumnWidth((metrics.widthPixels - pad * 2 - margin) / 2);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                watchResultsGrid.setColumnWidth((metrics.widthPixels - pad * 2 - margin) / 2);
            } else {
                watchResultsGrid.setColumnWidth(metrics.widthPixels - pad * 2);
            }
        }
        // The same margin is used both as the gap between rows and columns and in the width
        // arithmetic above, so the columns fit exactly.
        watchResultsGrid.setVerticalSpacing(margin);
        watchResultsGrid.setHorizontalSpacing(margin);
        watchResultsGrid.setStretchMode(GridView.NO_STRETCH);

    }

}
