/*
 * Shows a strip of category buttons above a list of the chosen category's channels, all taken from
 * the Moovi application. currentCategoryId is the state the strip and the list share, and
 * showCategories rebuilds both from it. onResume rebuilds the lists for a valid user, onPause
 * clears the Volley queue, and a channel tap stores the channel in the current user and starts
 * TvActivity. On a fresh start with a valid user it opens TvActivity or VideoActivity when the app
 * reports a start state for either.
 */
package de.rallerel.novoetv.mbl.tv.channels;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.intarfaces.IconFragment;
import de.rallerel.novoetv.mbl.intarfaces.ObjectWithIcon;
import de.rallerel.novoetv.mbl.models.Category;
import de.rallerel.novoetv.mbl.models.Channel;
import de.rallerel.novoetv.mbl.tv.BaseActivity;
import de.rallerel.novoetv.mbl.tv.vod.VideoActivity;

import java.util.ArrayList;

/**
 * The channel list: the categories of Moovi.getCategories() and the channels of the chosen one.
 * A tap plays the channel in TvActivity. Opened with a stored last state, it goes on to the player
 * that restores it.
 */
public class ChannelsActivity extends BaseActivity {

	LinearLayout categoriesView;
	ListView channelsList;
	ChannelsAdapter adapter;
	/**
	 * Backing list of the adapter; it is cleared and refilled in place, so the adapter keeps
	 * seeing the same list.
	 */
	ArrayList<Channel> shownChannels = new ArrayList<>();
	/**
	 * Stays 0 until the first showCategories picks the first category.
	 */
	int currentCategoryId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channels);

		categoriesView = findViewById(R.id.categories);
		channelsList = findViewById(R.id.channels_list);
		adapter = new ChannelsAdapter();
		channelsList.setAdapter(adapter);
		channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChannel(shownChannels.get(position).id);
			}
		});

		// последнее состояние: плеер сам восстановит его из кэша
		if (savedInstanceState == null && mooviApp.getCurrentUser().valid) {
			// TV is checked before VOD, so if both report a start state only TvActivity opens.
			if (mooviApp.startFromTv()) {
				startActivity(new Intent(this, TvActivity.class));
			} else if (mooviApp.startFromVod()) {
				startActivity(new Intent(this, VideoActivity.class));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For an invalid user the lists and the drawer are left as they are.
		if (!mooviApp.getCurrentUser().valid) return;

		rebuildLists();
		initDrawer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mooviApp.clearVolleyQueue();
	}

	/**
	 * Rebuilds the lists and clears Moovi's rebuild flags: on resume, and when a reload flags them
	 * while this screen is shown.
	 */
	public void rebuildLists() {
		mooviApp.rebuildCategoryList = false;
		mooviApp.rebuildFavoritesList = false;
		showCategories();
	}

	/**
	 * Rebuilds the category strip; the chosen category stays while it still has channels.
	 */
	void showCategories() {
		ArrayList<Category> categories = mooviApp.getCategories();
		// Example: if the stored id 5 no longer exists, the first category's id is taken; an empty
		// category list gives 0 and no channels.
		if (mooviApp.getCategoryIndex(currentCategoryId) == -1) {
			currentCategoryId = categories.isEmpty() ? 0 : categories.get(0).id;
		}
		categoriesView.removeAllViews();
		for (final Category category : categories) {
			TextView item = (TextView) LayoutInflater.from(this).inflate(R.layout.category_item, categoriesView, false);
			item.setText(category.name);
			item.setSelected(category.id == currentCategoryId);
			item.setBackgroundResource(category.id == currentCategoryId ? R.drawable.round_program_item_selected : R.drawable.round_program_item);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The whole strip is rebuilt to move the selection highlight, and the channel
					// list is rebuilt with it.
					currentCategoryId = category.id;
					showCategories();
				}
			});
			categoriesView.addView(item);
		}
		shownChannels.clear();
		Category current = mooviApp.getCategoryById(currentCategoryId);
		// An id that matches no category leaves the list empty.
		if (current != null) shownChannels.addAll(current.channels);
		adapter.notifyDataSetChanged();
	}

	public void openChannel(int channelId) {
		// новый канал: программа будет построена в TvActivity
		mooviApp.getCurrentUser().currentChannelId = channelId;
		mooviApp.getCurrentUser().currentProgram = null;
		mooviApp.clearStartCache();

		Intent intent = new Intent(this, TvActivity.class);
		intent.putExtra(TvActivity.intentChannelId, channelId);
		// Both times are 0, as in SearchActivity's live start, and autoPlay is true.
		intent.putExtra(TvActivity.intentPlayTime, 0L);
		intent.putExtra(TvActivity.intentProgramStartTime, 0L);
		intent.putExtra(TvActivity.intentAutoPlay, true);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a press with the drawer closed finishes the
		// screen.
		if (mDrawerMenu != null && mDrawerMenu.isOpened()) {
			mDrawerMenu.close();
		} else {
			finish();
		}
	}

	@Override
	public String getActivityMenuId() {
		return "menu_channels";
	}

	class ChannelsAdapter extends ArrayAdapter<Channel> implements IconFragment {

		ChannelsAdapter() {
			super(ChannelsActivity.this, R.layout.channel_item, shownChannels);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.channel_item, parent, false);
			Channel channel = getItem(position);

			((TextView) item.findViewById(R.id.channel_name)).setText(channel.name);
			((TextView) item.findViewById(R.id.channel_program)).setText(channel.program_name);
			((TextView) item.findViewById(R.id.channel_program_time)).setText(
					Moovi.getTime(channel.program_begin_time) + " – " + Moovi.getTime(channel.program_end_time));
			ImageView logo = item.findViewById(R.id.channel_logo);
			// Without a downloaded icon the placeholder shows and an async load starts; iconLoaded
			// then redraws the whole list.
			if (channel.isSmallIconDownloaded()) {
				logo.setImageBitmap(channel.icon);
			} else {
				logo.setImageResource(R.drawable.no_logo);
				channel.getLogoAcync(this);
			}
			return item;
		}

		@Override
		public void iconLoaded(ObjectWithIcon object, boolean big) {
			notifyDataSetChanged();
		}
	}
}
