/*
 * Builds a ViewPager of day pages for one channel, each page a ListView of that day's programs.
 * The channel id comes from the fragment arguments, and reloadViewPager starts the pager on today.
 * When the pager creates a page, loadDay fills its list from the application-wide dayProgramsCache
 * or, on a miss, from a program/list request whose result is then cached. The pages array keeps
 * the live list for each position, so that notifyAllDataChange and autoRefreshCurrentProgram can
 * redraw the lists against the current program, which is read from the current user each time.
 */
package de.rallerel.novoetv.mbl.tv.channels;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.MyJsonObjectRequest;
import de.rallerel.novoetv.mbl.models.Program;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The channel's program guide, one page a day from DAYS_BACK days ago to DAYS_AHEAD days ahead.
 * A day's programs come from program/list and are kept in Moovi.dayProgramsCache. A tap plays a
 * past program from the archive and the one on air live; others only show their info.
 */
public class ProgramsFragment extends Fragment {
    /**
     * Together with DAYS_AHEAD this gives 3 + 2 + 1 = 6 pages at positions 0 to 5, with today at
     * position 3.
     */
    static final int DAYS_BACK = 3;
    static final int DAYS_AHEAD = 2;

    int channelId;
    Moovi mooviApp;
    ViewPager mViewPager;
    /**
     * Holds the lists of the pages the pager currently keeps, keyed by position. instantiateItem
     * adds an entry and destroyItem removes it, so a day far off screen may have no entry here.
     */
    final SparseArray<ListView> pages = new SparseArray<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mooviApp = (Moovi) getActivity().getApplication();
        mViewPager = (ViewPager) inflater.inflate(R.layout.fragment_programs, container, false);
        // The channel id must be read before reloadViewPager, because the pages it creates load
        // their programs for that id.
        setupBundleProperties();
        reloadViewPager();
        return mViewPager;
    }

    public void setupBundleProperties() {
        channelId = getArguments().getInt(TvActivity.bundleChannelId, 0);
    }

    public void reloadViewPager() {
        // The old lists belong to the adapter being replaced; clearing them first keeps their
        // positions from being confused with the new adapter's pages.
        pages.clear();
        mViewPager.setAdapter(new DaysAdapter());
        // Opens straight on today at position DAYS_BACK, with no scroll animation, rather than on
        // the oldest day at position 0.
        mViewPager.setCurrentItem(DAYS_BACK, false);
    }

    public void notifyAllDataChange() {
        // Redrawing every held list makes each row run isCurrent again, so the highlight moves to
        // the program now on air.
        for (int i = 0; i < pages.size(); i++) {
            ((ProgramsAdapter) pages.valueAt(i).getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Shows the day of the program now playing and scrolls its list to it.
     */
    public void autoRefreshCurrentProgram() {
        Program current = mooviApp.getCurrentUser().currentProgram;
        // mViewPager is null until onCreateView has run, and without a current program with a
        // start time there is nothing to find.
        if (mViewPager == null || current == null || current.timeStart == null) return;
        for (int position = 0; position <= DAYS_BACK + DAYS_AHEAD; position++) {
            // Days are compared as the API's day strings, so the time within the day does not
            // matter; a current program whose start falls on yesterday's API day selects position
            // 2.
            if (Moovi.getApiDay(dayDate(position)).equals(Moovi.getApiDay(current.timeStart))) {
                mViewPager.setCurrentItem(position, false);
                ListView list = pages.get(position);
                // A page the pager has not built yet has no list here; such a page scrolls itself
                // to the current program once loadDay fills it.
                if (list != null) scrollToCurrent(list);
            }
        }
        notifyAllDataChange();
    }

    static Date dayDate(int position) {
        Calendar calendar = Calendar.getInstance();
        // The offset is counted from now: position 0 is three days back and position 5 is two days
        // ahead. Calendar rolls over month ends, so position 0 on the 2nd gives a date in the
        // previous month.
        calendar.add(Calendar.DAY_OF_MONTH, position - DAYS_BACK);
        return calendar.getTime();
    }

    boolean isCurrent(Program program) {
        Program current = mooviApp.getCurrentUser().currentProgram;
        // The match is by start time only, not by object or channel, so a cached copy of the
        // program counts as current whenever its start equals the current program's start.
        return current != null && current.timeStart != null && current.timeStart.equals(program.timeStart);
    }

    void scrollToCurrent(ListView list) {
        ProgramsAdapter adapter = (ProgramsAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // There is no break, so if several rows match, the last of them ends up selected.
            if (isCurrent(adapter.getItem(i))) list.setSelection(i);
        }
    }

    void loadDay(final ListView list, final View emptyView, Date date) {
        final ProgramsAdapter adapter = (ProgramsAdapter) list.getAdapter();
        final String day = Moovi.getApiDay(date);
        // The key joins the channel id and the API day, so each channel's days are cached
        // separately.
        final String cacheKey = channelId + "_" + day;
        if (mooviApp.dayProgramsCache.containsKey(cacheKey)) {
            // A cached day fills the list at once, with no request and no token refresh.
            adapter.addAll(mooviApp.dayProgramsCache.get(cacheKey));
            // The empty view is attached only once data or an answer is in, so the reload view
            // does not show while a request is still running.
            list.setEmptyView(emptyView);
            scrollToCurrent(list);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);
        params.put("cid", Integer.toString(channelId));
        params.put("day", day);
        MyJsonObjectRequest request = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("program/list", params), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // This is set on every outcome, so after an error or an empty day the list shows
                // the reload view instead of a blank page.
                list.setEmptyView(emptyView);
                try {
                    if (response.has("error_description")) {
                        // A critical error code sends the user to log in again, while any other
                        // error only shows the server's text. Either way nothing is cached, so the
                        // day is requested again the next time the page is built.
                        if (Moovi.isErrorCritical(response.getInt("error"))) {
                            mooviApp.reLogin(getActivity());
                        } else {
                            Toast.makeText(mooviApp, response.getString("error_description"), Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    ArrayList<Program> programs = new ArrayList<Program>();
                    JSONArray jPrograms = response.getJSONArray("programs");
                    for (int i = 0; i < jPrograms.length(); i++) {
                        Program program = new Program();
                        // Each program gets its channel before parsing; the channel is looked up
                        // in the current user's channel list by this fragment's id.
                        program.setChannel(mooviApp.getCurrentUser().getChannelById(channelId));
                        program.fillFromJson(jPrograms.getJSONObject(i));
                        programs.add(program);
                    }
                    // Only a fully parsed day is stored; a JSONException part way through leaves
                    // both the cache and the list unchanged.
                    mooviApp.dayProgramsCache.put(cacheKey, programs);
                    adapter.addAll(programs);
                    scrollToCurrent(list);
                    // A successful answer extends the life of the login token.
                    mooviApp.getCurrentUser().refreshAuthkeyExpire();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                list.setEmptyView(emptyView);
                // A network failure caches nothing, so the day is requested again when its page is
                // rebuilt.
                Toast.makeText(mooviApp, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        });
        mooviApp.getVolleyQueue().add(request);
    }

    class DaysAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Six pages: the three days before today, today itself, and the two days after.
            return DAYS_BACK + DAYS_AHEAD + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The middle page is titled "today"; every other page is titled with the day of its
            // date.
            return position == DAYS_BACK ? getString(R.string.tv_today) : Moovi.getDay(dayDate(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_programs_day, container, false);
            ListView list = page.findViewById(R.id.programs_list);
            ProgramsAdapter adapter = new ProgramsAdapter();
            list.setAdapter(adapter);
            list.setOnItemClickListener(adapter);
            pages.put(position, list);
            // Loading starts as soon as the pager builds a page, and that includes the
            // neighbouring pages it builds before they come into view.
            loadDay(list, page.findViewById(R.id.epg_reload), dayDate(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Dropping the entry keeps notifyAllDataChange and autoRefreshCurrentProgram away from
            // a list the pager has let go.
            pages.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    class ProgramsAdapter extends ArrayAdapter<Program> implements AdapterView.OnItemClickListener {
        ProgramsAdapter() {
            super(getActivity(), R.layout.program_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.program_item, parent, false);
            final Program program = getItem(position);
            ((TextView) item.findViewById(R.id.program_time)).setText(Moovi.getTime(program.timeStart));
            ((TextView) item.findViewById(R.id.program_name)).setText(program.name);
            // The background is chosen again on every bind, because recycled rows may carry the
            // highlight of another program.
            item.setBackgroundResource(isCurrent(program) ? R.drawable.round_program_item_selected : R.drawable.round_program_item);
            // The info button always opens the drawer, even for a program that a tap on the row
            // would play.
            item.findViewById(R.id.program_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TvActivity) getActivity()).mProgramInfoDrawer.open(program);
                }
            });
            return item;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Program program = getItem(position);
            TvActivity activity = (TvActivity) getActivity();
            // A program on air goes to the live channel, a past program with a record plays from
            // its start in the archive, and anything else, such as a future program or a past one
            // without a record, only opens its info.
            if (program.isOnAir()) {
                activity.throwToChannel(channelId, true);
            } else if (program.isPast() && program.hasRecord) {
                activity.throwToTimeshift(channelId, program.timeStart.getTime());
            } else {
                activity.mProgramInfoDrawer.open(program);
            }
            // All pages are redrawn so the highlight follows any change of the current program
            // after the tap.
            notifyAllDataChange();
        }
    }
}
