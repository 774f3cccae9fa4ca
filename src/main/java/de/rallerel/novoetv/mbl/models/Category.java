package de.rallerel.novoetv.mbl.models;

import de.rallerel.novoetv.mbl.components.Moovi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of category/list with its channels; the favorites category is built by the app.
 */
public class Category {
    public static final int FAVORITE_CATEGORY_ID = -1;

    public int id;
    public String name = "";
    public boolean hiddenCategory = false;
    public ArrayList<Channel> channels = new ArrayList<>();

    public void fillFromJson(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        hiddenCategory = json.optBoolean("hidden", false);
    }

    /**
     * Takes the user's channels whose ids stand in the favorites, in favorites order.
     */
    public void fillWithFavorites(Moovi app) {
        channels.clear();
        for (String channelId : app.favoritesArray) {
            Channel channel = app.getCurrentUser().getChannelById(Integer.parseInt(channelId));
            if (channel != null && !channels.contains(channel)) channels.add(channel);
        }
    }

    public void syncCategoryChannels(ArrayList<Channel> allChannels) {
        channels.clear();
        for (Channel channel : allChannels) {
            if (channel.categoryId == id) channels.add(channel);
        }
    }
}
