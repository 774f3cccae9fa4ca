/*
 * Shows one tab of search results as a grid of cards, fetched from the search endpoint through
 * Volley, and sends clicks on a card to channel, film or timeshift playback in the hosting
 * SearchActivity. onCreate reads the tab number and filter from the arguments. onCreateView
 * inflates the layout and calls initView, which builds the adapter once, sizes the grid and starts
 * the first load. A load runs only while this tab is the activity's current tab. Each request
 * takes an id from the activity's shared counter and adds it to validRequests, and a response
 * whose id is absent from that list is dropped. onDestroyView drops the adapter and list contents
 * so a recreated view starts empty.
 */
package de.rallerel.novoetv.mbl.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.MyJsonObjectRequest;
import de.rallerel.novoetv.mbl.components.RoundRectCornerImageView;
import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;
import de.rallerel.novoetv.mbl.models.Channel;
import de.rallerel.novoetv.mbl.models.SearchResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment extends Fragment {

    /**
     * Argument keys read in onCreate; getArguments() is used without a null check, so the fragment
     * must be created with a bundle.
     */
    public static final String bundleTabNumber = "tabNumber";
    public static final String bundleFilter = "searchFilter";


    protected Moovi mooviApp;
    SearchActivity mContext;
    View rootView;
    TextView noResultsView;
    GridView searchResultsGrid;
    ArrayAdapter<SearchResult> adapter;
    ArrayList<SearchResult> resultsList = new ArrayList<SearchResult>();
    RequestQueue volleyQueue;
    /**
     * Updated by the scroll listener on every scroll callback and read back by focusSelection to
     * restore the grid position.
     */
    int gridFirstVisiblePosition = 0;
    int tabNumber = 0;
    /**
     * Sent as the search_filter parameter and compared with the activity's current filter to
     * decide whether to show the loading overlay on setup.
     */
    String searchFilter;
    
    int resultsOnPage = 20;
    int totalResults = 0;
    int lastPage = 0;
    int itemHeight;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemHeight = getResources().getDimensionPixelOffset(R.dimen.channel_item_height);

        // The filter may be absent; a null filter skips the overlay check in initView but is still
        // put into the request parameters.
        searchFilter = getArguments().getString(bundleFilter);
        tabNumber = getArguments().getInt(bundleTabNumber);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("MOOVI", "Debug1: SearchResultsFragment created view in onCreateView");
        rootView = inflater.inflate(R.layout.fragment_search_results, container, false);
        // Both casts assume the host activity is a SearchActivity and the application is Moovi;
        // any other host throws ClassCastException here.
        mooviApp = (Moovi)getActivity().getApplication();
        mContext = (SearchActivity) getActivity();
        volleyQueue = mooviApp.getVolleyQueue();


        searchResultsGrid = rootView.findViewById(R.id.search_results_grid);
        noResultsView = rootView.findViewById(R.id.search_not_found_text);
        // Initial text before any search has run; loadSearchResultsList hides it and only shows it
        // again for an empty query or an empty result set.
        noResultsView.setText(R.string.search_not_called);
        initView();
        return rootView;
    }

    public void initView(){


        // A non-null adapter means this view was already set up; onDestroyView nulls it so a
        // recreated view runs the full setup again.
        if(adapter != null)
            return;

        adapter = new SearchResultsArrayAdapter(mContext, resultsList);
        searchResultsGrid = rootView.findViewById(R.id.search_results_grid);
        searchResultsGrid.setAdapter(adapter);

        // The overlay is shown only when this tab's filter matches the filter the activity
        // currently has selected.
        if(mContext.currentSearchFilter != null && searchFilter != null && searchFilter.equals(mContext.currentSearchFilter.filter)){
            mContext.showSearchResultsOverlay();
        }

        // Column sizing comes before the first load so results appear in the final layout.
        adjustGridView();
        loadSearchResultsList();

        searchResultsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs on every scroll-state transition (touch scroll, fling, idle), so blurSearch
                // can be called several times per gesture.
                mContext.blurSearch();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                gridFirstVisiblePosition = firstVisibleItem;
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
        Log.d("MOOVI", "Debug1: SearchResultsFragment destroyed in onDestroyView");
        // A null adapter makes pending response callbacks skip their UI updates and lets initView
        // rebuild when the view returns.
        adapter = null;
        resultsList.clear();
    }


    public void reloadSearchResultsList(){
        loadSearchResultsList();
    }

    /**
     * Clears the current results, shows the overlay and sends a GET to the search URL. The
     * listener appends the parsed results to resultsList, the list the adapter wraps, and
     * refreshes the grid on the UI thread. On tab 0 an empty query stops early with the "not
     * called" text and sends nothing.
     */
    public void loadSearchResultsList(){

        //Если на экране не тот же таб, который прислал запрос - игнорируем запрос
        if(tabNumber != mContext.currentSearchFilterTabPosition)
            return;


        //Генерим id запроса
        int requestId = mContext.globalReqCounter;
        // The id comes from the activity's shared counter, so tabs never reuse an id: with the
        // counter at 7, this request gets id 7 and the counter moves to 8.
        mContext.globalReqCounter++;
        // The id is registered so its response can be matched in onResponse, where a response
        // whose id is missing from this list is discarded.
        mContext.validRequests.add(requestId);


        // Old results are discarded before the request, but the grid is only redrawn when the
        // empty-query branch or the response calls notifyDataSetChanged.
        resultsList.clear();
        mContext.showSearchResultsOverlay();
        noResultsView.setVisibility(View.GONE);


        String searchText = mContext.searchTextView.getText().toString();
        // Only tab 0 treats empty text as "no search"; other tabs still send a request with an
        // empty search_text.
        if( (tabNumber == 0) &&    searchText.equals("")){
            noResultsView.setText(R.string.search_not_called);
            noResultsView.setVisibility(View.VISIBLE);
            if (adapter != null) adapter.notifyDataSetChanged();
            // No response will arrive to hide the overlay, so it is hidden here.
            mContext.hideSearchResultsOverlayWithDelay();
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            params.put("search_text", URLEncoder.encode(searchText, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("search_filter", searchFilter);

        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);
        params.put("req_id", Integer.toString(requestId));
        // The full parameter is sent only when showForbiddenContent is exactly 1.
        if(Moovi.showForbiddenContent == 1) params.put("full", "1");


        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getSearchUrl("search", params), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            //Если ответ на старый отмененный запрос пришел - просто прерываем обработку
                            if (!response.has("req_id"))
                                return;
                            if (mContext.validRequests.indexOf(response.getInt("req_id")) == -1){
                                Log.d("MOOVI", "Response " + response.getInt("req_id") + " ignored");
                                return;
                            }

                            Log.d("MOOVI", "Response: " + response.toString());

                            // On an error response, codes that isErrorCritical accepts trigger a
                            // re-login and other codes show the description. Either way the method
                            // returns without touching the results.
                            if (response.has("error_description")) {
                                if (Moovi.isErrorCritical(response.getInt("error"))) {
                                    try {
                                        mooviApp.reLogin(mContext);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    mContext.showError(response.getString("error_description"));
                                }
                                return;
                            }
                            if (response.has("search_results")) {
                                totalResults = response.getInt("count");
                                JSONArray results = response.getJSONArray("search_results");
                                // Each array entry is parsed by SearchResult.fillFromJson and
                                // appended to the list the adapter wraps; an entry that fails to
                                // parse aborts the loop through the JSONException handler.
                                for (int i = 0; i < results.length(); i++) {
                                    SearchResult result = new SearchResult();
                                    result.fillFromJson(results.getJSONObject(i));
                                    resultsList.add(result);
                                }
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the view was destroyed while the request ran, the
                                        // adapter is null and no UI update happens.
                                        if (adapter != null) {

                                            // An empty search_results array switches the
                                            // placeholder to the "not found" text.
                                            if (resultsList.size() == 0) {
                                                noResultsView.setText(R.string.search_not_found);
                                                noResultsView.setVisibility(View.VISIBLE);
                                            }

                                            adapter.notifyDataSetChanged();
                                            mContext.hideSearchResultsOverlayWithDelay();
                                        }
                                    }
                                });
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Fragment.getResources throws IllegalStateException when the fragment is
                    // detached; the empty catch swallows that case.
                    mContext.showError(getResources().getString(R.string.connection_error));
                } catch (Exception e) {}
            }
        }
        );

        volleyQueue.add(jsObjRequest);


    }


    /**
     * Binds SearchResult items to recycled card views. It also serves as the IconFragment
     * callback, so a finished logo download redraws the grid.
     */
    private class SearchResultsArrayAdapter extends ArrayAdapter<SearchResult> implements IconFragment{

        public SearchResultsArrayAdapter(Context context, ArrayList<SearchResult> results){
            super(context, R.layout.fragment_search_result_item, results);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.fragment_search_result_item, null);
            }

            // A recycled view keeps the listeners of its previous item; clearing them first means
            // a row with a null item has no stale click target.
            convertView.findViewById(R.id.icon_button).setOnClickListener(null);
            convertView.findViewById(R.id.search_item_info).setOnClickListener(null);

            ((TextView)convertView.findViewById(R.id.search_title)).setText(R.string.error_getting_data);
            ((TextView)convertView.findViewById(R.id.search_details)).setText("");
            ((TextView)convertView.findViewById(R.id.search_details2)).setText("");

            RoundRectCornerImageView iconView = convertView.findViewById(R.id.search_logo);
            // Resets the logo to full width and standard height because the channel branch below
            // shrinks it on views that may be recycled here.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(getActivity().getResources().getDimension(R.dimen.channel_logo_height)));
            iconView.setLayoutParams(params);
            iconView.setRadius(getActivity().getResources().getDimension(R.dimen.round_corner_radius));


            SearchResult item = getItem(position);

            if(item != null){
                TextView titleView = convertView.findViewById(R.id.search_title);
                TextView detailsView = convertView.findViewById(R.id.search_details);
                TextView details2View = convertView.findViewById(R.id.search_details2);
                ImageView typeImageView = convertView.findViewById(R.id.search_type_image);

                // Three display kinds by item.type: "vod", "channel", and every other type, which
                // is shown as a program with a start time.
                if(item.type.equals("vod")){
                    titleView.setText(item.name);
                    detailsView.setText(item.description);
                    details2View.setText("");
                    typeImageView.setImageResource(R.drawable.search_megogo);
                }else {

                    // program_begin_time is in seconds and Date uses milliseconds, so 3600 becomes
                    // 3,600,000 ms before comparing with the current time.
                    boolean isFutureProgram = (item.program_begin_time*1000L > (new Date().getTime()));
                    Date startDate = new Date(item.program_begin_time*1000L);
                    if(item.type.equals("channel")){
                        titleView.setText(item.name);
                        String timeDetailsText = mContext.getResources().getString(R.string.on_air) + " " + Moovi.getDay(startDate) + " " + Moovi.getTime(startDate);
                        detailsView.setText(timeDetailsText);
                        details2View.setText(item.program_name == null? "" : item.program_name);
                    }else{
                        titleView.setText(item.program_name);
                        String timeDetailsText = "";
                        // Programs that already started get the record_from prefix; future ones
                        // show only day and time, followed by the channel name.
                        if(!isFutureProgram)
                            timeDetailsText = mContext.getResources().getString(R.string.record_from) + " ";
                        timeDetailsText += Moovi.getDay(startDate) + " " + Moovi.getTime(startDate);
                        detailsView.setText(timeDetailsText + " " + item.name);
                        details2View.setText("");
                    }

                    if(item.type.equals("channel"))
                        typeImageView.setImageResource(R.drawable.search_channel);
                    else{
                        // Non-channel rows get the coming-soon icon for a future start and the
                        // archive icon otherwise.
                        if(isFutureProgram)
                            typeImageView.setImageResource(R.drawable.search_comingsoon);
                        else
                            typeImageView.setImageResource(R.drawable.search_archive);
                    }

                    // Channel rows show the current program name on the second line; empty second
                    // lines are collapsed.
                    details2View.setVisibility(details2View.getText().equals("")? View.GONE : View.VISIBLE);

                }

                convertView.setBackgroundResource(R.drawable.round_program_item);

                // item.id is the string that throwToObject splits on "_" to pick the target type,
                // id and, for archive items, start time.
                convertView.findViewById(R.id.search_item_info).setTag(item.id);
                convertView.findViewById(R.id.search_item_info).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Highlights the info view's parent; the icon button's listener below goes
                        // two levels up to reach the card.
                        ViewGroup parent = (ViewGroup)view.getParent();
                        parent.setBackgroundResource(R.drawable.round_program_item_selected);
                        throwToObject(view.getTag().toString(), false);

                        // The highlight is not stored anywhere, so the delayed redraw through
                        // getView restores the normal background.
                        resetClickSelection();
                    }
                });


                Button button = convertView.findViewById(R.id.icon_button);
                button.setTag(item.id);

                // Logo source: a channel result whose Channel the current user has locally uses
                // that bitmap; otherwise the item's own icon is used, downloaded asynchronously if
                // missing.
                boolean hasLocalIcon = false;
                if(item.type.equals("channel")){
                    Channel chn = mooviApp.getCurrentUser().getChannelById(item.channel_id);
                    if(chn != null){
                        // Channel logos get fixed width and height with padding margins and square
                        // corners, unlike the rounded full-width default.
                        params = new RelativeLayout.LayoutParams(Math.round(getActivity().getResources().getDimension(R.dimen.channel_logo_width)), Math.round(getActivity().getResources().getDimension(R.dimen.channel_logo_height)));
                        int margins = Math.round(getActivity().getResources().getDimension(R.dimen.channel_item_padding));
                        params.setMargins(margins, margins, margins, margins);
                        iconView.setLayoutParams(params);
                        iconView.setRadius(0);
                        convertView.findViewById(R.id.search_logo).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.search_logo_progressbar).setVisibility(View.GONE);
                        hasLocalIcon = true;

                        iconView.setImageBitmap(chn.icon);
                    }
                }
                if(!hasLocalIcon){
                    if(!item.isSmallIconDownloaded()){
                        //Иконка не готова - показываем загрузчик и запрашиваем ее
                        convertView.findViewById(R.id.search_logo).setVisibility(View.GONE);
                        convertView.findViewById(R.id.search_logo_progressbar).setVisibility(View.VISIBLE);
                        // The adapter is passed as the callback; iconLoaded then redraws and this
                        // branch finds the icon downloaded.
                        item.getLogoAcync(this);
                    }
                    else{

                        convertView.findViewById(R.id.search_logo).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.search_logo_progressbar).setVisibility(View.GONE);
                        iconView.setImageBitmap(item.icon);
                        // When no local icon was set, params is still the full-width object from
                        // the top of getView, so vod posters gain the extra padding margins on it.
                        if(item.type.equals("vod")) {
                            int offset = Math.round(getActivity().getResources().getDimension(R.dimen.vod_poster_padding));
                            params.setMargins(offset, offset, offset, offset);
                            iconView.setLayoutParams(params);
                        }
                    }
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewGroup parent = (ViewGroup)view.getParent().getParent();
                        parent.setBackgroundResource(R.drawable.round_program_item_selected);
                        throwToObject(view.getTag().toString(), false);
                        resetClickSelection();
                    }
                });



            }else{
                // A null item leaves the view with the error placeholder title and no click
                // handlers, and reports the error.
                mContext.showError(getResources().getString(R.string.search_error_text));
            }
            return convertView;
        }


        @Override
        public void iconLoaded(ObjectWithIcon loadedObject, boolean isBigIcon) {
            // Any finished icon triggers a redraw of the whole grid, not just the row that owns
            // it.
            notifyDataSetChanged();
        }

        /**
         * A Timer thread fires once after 500 ms, cancels its own timer and posts
         * notifyDataSetChanged to the UI thread. The empty catches absorb failures if the fragment
         * or adapter is gone by then.
         */
        private void resetClickSelection(){
            //Сброс выделения через полсекунды после клика
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    timer.cancel();
                    try {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {}
                            }
                        });
                    } catch (Exception e) {}
                }
            };
            timer.schedule(task, 500);

        }

    }

    public void focusSelection(){
        // Returns the grid to the first visible position recorded by the scroll listener.
        searchResultsGrid.setSelection(gridFirstVisiblePosition);
    }


    /**
     * Column width is the screen width minus both screen paddings and the gaps between columns,
     * divided by the column count: 3 or 2 in wide-screen mode, 2 or 1 otherwise. For example,
     * wide-screen landscape with width 1920, padding 32 and offset 16 gives (1920 - 64 - 32) / 3 =
     * 608.
     */
    public void adjustGridView(){
        searchResultsGrid.setNumColumns(GridView.AUTO_FIT);

        int defaultoffset = getResources().getDimensionPixelSize(R.dimen.default_list_margin);
        final int screenHorizontalPadding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if(Moovi.useWideScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                searchResultsGrid.setColumnWidth((displayMetrics.widthPixels - screenHorizontalPadding * 2 - defaultoffset * 2) / 3);
            } else {
                searchResultsGrid.setColumnWidth((displayMetrics.widthPixels - screenHorizontalPadding * 2 - defaultoffset) / 2);
            }
        }else{

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                searchResultsGrid.setColumnWidth((displayMetrics.widthPixels - screenHorizontalPadding * 2 - defaultoffset) / 2);
            } else {
                searchResultsGrid.setColumnWidth(displayMetrics.widthPixels - screenHorizontalPadding * 2);
            }

        }
        searchResultsGrid.setVerticalSpacing(defaultoffset);
        searchResultsGrid.setHorizontalSpacing(defaultoffset);
        // NO_STRETCH keeps the computed width, so AUTO_FIT fits the intended number of columns.
        searchResultsGrid.setStretchMode(GridView.NO_STRETCH);

    }

    /**
     * Parses targets of the form kind_id or archive_id_startSeconds. For "archive_12_3600", the
     * start is 3,600,000 ms, which is in the past, so the call is throwToTimeshift(12, 3600000,
     * autoPlay). A future start shows an information dialog instead, and unknown kinds are only
     * logged.
     */
    public void throwToObject(String throwTarget, boolean autoPlay){
        String[] arr = throwTarget.split("_");
        if(arr[0] != null && arr[0].equals("channel"))
            mContext.throwToChannel(Integer.parseInt(arr[1]), autoPlay);
        else if(arr[0] != null && arr[0].equals("vod"))
            mContext.throwToFilm(Integer.parseInt(arr[1]), autoPlay);
        else if(arr[0] != null && arr[0].equals("archive")){
            long startOfProgramm = Long.parseLong(arr[2])*1000;

            long currentDate = (new Date().getTime());
            if(startOfProgramm > currentDate ){
                try {
                    String messageBody =  mContext.getResources().getString(R.string.future_program_text);
                    Date programStartDate = new Date(startOfProgramm);
                    // The future_program_text string carries {DATE} and {TIME} placeholders that
                    // are filled from the program start.
                    messageBody = messageBody.replace("{DATE}", Moovi.getDay(programStartDate));
                    messageBody = messageBody.replace("{TIME}", Moovi.getTime(programStartDate));
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getResources().getString(R.string.future_program_title))
                            .setMessage(messageBody)
                            .setIcon(R.mipmap.ic_launcher)
                            .setNegativeButton(R.string.close, null)
                            .setCancelable(true);
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else
                mContext.throwToTimeshift(Integer.parseInt(arr[1]), startOfProgramm, autoPlay);
        }
        else
            Log.d("MOOVI", "UNKNOWN Throw to ID = " + throwTarget + " with autoPlay=" + autoPlay);
    }

}
