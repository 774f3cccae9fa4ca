/*
 * Base for the signed-in screens. onCreate caches the application object. onStart and onResume
 * send the activity to reLogin and finish it when the current user is invalid, and onResume also
 * does so when isAuthkeyValid fails. A valid resume binds the application's interval timers to
 * this activity, and onPause calls clearIntervalTimersContext. Subclasses call initDrawer after
 * their layout is set and may override getActivityMenuId. Back either closes an open drawer or
 * restarts the task at the channel list.
 */
package de.rallerel.novoetv.mbl.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.DrawerMenu;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;
import de.rallerel.novoetv.mbl.tv.channels.TvActivity;
import de.rallerel.novoetv.mbl.tv.vod.VideoActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {

	public Moovi mooviApp;
	public DrawerMenu mDrawerMenu;
	public Intent intent;
	/**
	 * Self reference that the anonymous TimerTask and Runnable in hideOverlayWithDelay use to
	 * reach the activity.
	 */
	public BaseActivity that;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mooviApp = (Moovi) this.getApplication();
		that = this;
	}

	public void initDrawer() {
		// Must run after setContentView with a layout that has the drawer_list, drawer_layout and
		// menu ids, because all three views are looked up here.
		mDrawerMenu = new DrawerMenu(this, (ListView) findViewById(R.id.drawer_list), (DrawerLayout) findViewById(R.id.drawer_layout));
		mDrawerMenu.linkButton(findViewById(R.id.menu));
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (mooviApp == null) recreate();
		if (!mooviApp.getCurrentUser().valid) {
			// идём на вход
			mooviApp.reLogin(this);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mooviApp == null) recreate();

		// Unlike onStart, resume also rejects an expired auth key, so a screen brought back after
		// a long pause goes to login instead of starting timers.
		if (!mooviApp.getCurrentUser().valid
				|| !mooviApp.getCurrentUser().isAuthkeyValid()) {
			//идём на вход
			mooviApp.reLogin(this);
			finish();
		}
		else {
			mooviApp.setIntervalTimers(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mooviApp.clearIntervalTimersContext();
	}

	@Override
	public void onBackPressed() {
		if (mDrawerMenu != null && mDrawerMenu.isOpened()) {
			mDrawerMenu.close();
		} else {
			// если не открыта крышка, то переходим на ТВ
			Intent intent = new Intent(that, ChannelsActivity.class);
			// NEW_TASK together with CLEAR_TASK removes every activity in the task, so back from
			// any screen with a closed drawer lands on a fresh channel list.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	public void getDisplayMetrics(DisplayMetrics DM) {
		// Player screens in landscape take the decor view size. Every other case, including player
		// screens in portrait, uses the default display metrics.
		if (this instanceof TvActivity || this instanceof VideoActivity) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				getScreenDisplayMetrics(DM);
			} else {
				getRealDisplayMetrics(DM);
			}
		}
		else {
			getScreenDisplayMetrics(DM);
		}
	}

	public void getScreenDisplayMetrics(DisplayMetrics DM) {
		this.getWindowManager().getDefaultDisplay().getMetrics(DM);
	}

	public void getRealDisplayMetrics(DisplayMetrics DM) {
		// Before the first layout pass the decor view reports 0 by 0, so this only gives real
		// sizes once the window is laid out.
		DM.widthPixels = this.getWindow().getDecorView().getWidth();
		DM.heightPixels = this.getWindow().getDecorView().getHeight();
	}

	public void hideKeyPad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The decor view's token is used, so the keyboard is hidden no matter which view holds
			// focus.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	public String getActivityMenuId() {
		return "unknown";
	}

	public void showOverlay() {
		findViewById(R.id.activity_overlay).setVisibility(View.VISIBLE);
	}

	public void hideOverlayWithDelay() {
		// Each call makes a new Timer. The task cancels its own timer after running once, so the
		// timer's thread ends about 300 ms later.
		final Timer timer = new Timer();
		timer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						// The TimerTask runs on the timer thread, so the view change is posted to
						// the UI thread.
						that.runOnUiThread(new Runnable() {
							public void run() {
								try {
									findViewById(R.id.activity_overlay).setVisibility(View.GONE);
								}
								catch (Exception e) {
									//нет оверлея, ок
								}
							}
						});
					}
				}, 300);
	}
}
