/*
 * Info screen that shows the current user's provider name, client id and device uid, plus the app
 * version. The values and the drawer are set up on every onResume after the base class checks run,
 * and pending Volley requests are cleared on pause.
 */
package de.rallerel.novoetv.mbl.tv;

import android.os.Bundle;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;

public class MenuInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu_info);
	}

	@Override
	protected void onResume() {
		super.onResume();

		initMenuValues();
		initDrawer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mooviApp.clearVolleyQueue();
	}

	private void initMenuValues() {
		((TextView)findViewById(R.id.menu_provider)).setText(mooviApp.getCurrentUser().operatorName);
		((TextView)findViewById(R.id.menu_login)).setText(mooviApp.getCurrentUser().clientId);
		((TextView)findViewById(R.id.menu_uid)).setText(mooviApp.getCurrentUser().deviceUid);
		((TextView)findViewById(R.id.menu_version)).setText(mooviApp.getAppVersion());
	}


	@Override
	public String getActivityMenuId() {
		return "menu_info";
	}
}
