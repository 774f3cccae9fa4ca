/*
 * Builds the drawer rows from two parallel lists, ids and titles, then routes a tapped row's id
 * either to logout or to a new screen. The adapter marks the current screen's row each time a row
 * is drawn. linkButton ties any button to opening and closing the drawer's start edge. The order
 * of the addEntry calls sets the row order, and a row's position is used directly as an index into
 * menuIds.
 */
package de.rallerel.novoetv.mbl.components;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.tv.BaseActivity;
import de.rallerel.novoetv.mbl.tv.MenuInfoActivity;
import de.rallerel.novoetv.mbl.tv.MenuLockedActivity;
import de.rallerel.novoetv.mbl.tv.MenuParentalActivity;
import de.rallerel.novoetv.mbl.tv.MenuWatchActivity;
import de.rallerel.novoetv.mbl.tv.SearchActivity;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import java.util.ArrayList;

/**
 * The side menu of every BaseActivity screen: the app's screens and logout. The entry of the
 * current screen (BaseActivity.getActivityMenuId) is marked and does nothing.
 */
public class DrawerMenu {
    /**
     * The one id that open hands to logout instead of mapping to a screen class.
     */
    static final String LOGOUT = "menu_logout";

    BaseActivity mActivity;
    ListView mList;
    DrawerLayout mDrawerLayout;
    /**
     * menuIds and menuTitles are kept in step by addEntry, so index i of each and list row i all
     * refer to the same entry.
     */
    ArrayList<String> menuIds = new ArrayList<>();
    ArrayList<String> menuTitles = new ArrayList<>();

    public DrawerMenu(BaseActivity activity, ListView list, DrawerLayout drawerLayout) {
        mActivity = activity;
        mList = list;
        mDrawerLayout = drawerLayout;

        addEntry("menu_channels", R.string.menu_channels);
        addEntry("menu_search", R.string.menu_search);
        addEntry("menu_watch", R.string.menu_watch);
        addEntry("menu_parental", R.string.menu_parental);
        // When Moovi.blockLockedSettings is set, this entry is skipped and every later row moves
        // up by one. Both lists shift together, so position lookups still match.
        if (!Moovi.blockLockedSettings) {
            addEntry("menu_locked", R.string.menu_locked);
        }
        addEntry("menu_info", R.string.menu_info);
        addEntry(LOGOUT, R.string.menu_logout);

        mList.setAdapter(new ArrayAdapter<String>(activity, R.layout.drawer_list_item, menuTitles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // This check runs on every draw. A recycled convertView that is not the current
                // row gets its background reset to 0, so it cannot keep an old highlight.
                boolean current = menuIds.get(position).equals(mActivity.getActivityMenuId());
                view.setBackgroundResource(current ? R.drawable.round_program_item_selected : 0);
                return view;
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(menuIds.get(position));
            }
        });
    }

    private void addEntry(String id, int title) {
        menuIds.add(id);
        menuTitles.add(mActivity.getString(title));
    }

    /**
     * The drawer closes first, whatever follows. Choosing the current screen's own id stops after
     * the close, and logout is passed to mooviApp. Every other id is mapped to an activity class.
     */
    void open(String menuId) {
        close();
        if (menuId.equals(mActivity.getActivityMenuId())) return;
        if (menuId.equals(LOGOUT)) {
            mActivity.mooviApp.logout(mActivity);
            return;
        }
        Class<?> screen;
        switch (menuId) {
            case "menu_search":
                screen = SearchActivity.class;
                break;
            case "menu_watch":
                screen = MenuWatchActivity.class;
                break;
            case "menu_parental":
                screen = MenuParentalActivity.class;
                break;
            case "menu_locked":
                screen = MenuLockedActivity.class;
                break;
            case "menu_info":
                screen = MenuInfoActivity.class;
                break;
            // "menu_channels" has no case of its own and ends up here, as does any id not listed
            // above.
            default:
                screen = ChannelsActivity.class;
        }
        // No finish call is made here; this screen only starts the next one.
        mActivity.startActivity(new Intent(mActivity, screen));
    }

    /**
     * A null button is ignored. A tap toggles by reading the drawer's state at that moment, so
     * opening by swipe and then tapping closes it.
     */
    public void linkButton(View button) {
        if (button == null) return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOpened()) {
                    close();
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    public boolean isOpened() {
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void close() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }
}
