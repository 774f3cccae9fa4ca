/*
 * Screen that switches Moovi.showForbiddenContent between 1, which shows content outside the
 * subscription, and 0, which hides it. onResume sets the hint, icon and button from the current
 * value and registers this activity as the button's listener. Each click flips the value, updates
 * the hint, icon and button, stores it with storeLockedInCache and reloads the current user's
 * channel list.
 */
package de.rallerel.novoetv.mbl.tv;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;

public class MenuLockedActivity extends BaseActivity implements View.OnClickListener {

	Button mButton;
	TextView mHintText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_locked);

		mButton = findViewById(R.id.button_enable);
		mHintText = findViewById(R.id.hint);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mHintText.setText(getString(R.string.locked_hint));
		mButton.setText(getString(Moovi.showForbiddenContent == 1 ? R.string.locked_hide : R.string.locked_show));

		mButton.setOnClickListener(this);

		showButton();//выставляем иконку и текст кнопки
		initDrawer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mooviApp.clearVolleyQueue();
	}


	private void showButton() {
		((ImageView)findViewById(R.id.locked_icon)).setImageResource(
				Moovi.showForbiddenContent == 1 ?
						R.drawable.menu_locked_selected :
						R.drawable.menu_locked
		);

		((Button)findViewById(R.id.button_enable)).setText(getString(Moovi.showForbiddenContent == 1 ? R.string.locked_hide: R.string.locked_show));

	}


	@Override
	public void onClick(View view) {
		//переключаем показ контента, недоступного по подписке
		Moovi.showForbiddenContent = Moovi.showForbiddenContent == 1 ? 0 : 1;
		// After a click the hint shows the enabled or disabled text, and the next onResume puts
		// back locked_hint.
		mHintText.setText(getString(Moovi.showForbiddenContent == 1 ? R.string.locked_disabled : R.string.locked_enabled));
		showButton();

		//записываем в кэш
		mooviApp.storeLockedInCache();

		//перезагружаем списки каналов и избранное
		mooviApp.getCurrentUser().reloadChannelsList(this, null, true);
	}

	@Override
	public String getActivityMenuId() {
		return "menu_locked";
	}
}
