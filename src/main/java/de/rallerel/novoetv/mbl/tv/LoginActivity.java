/*
 * Signs the user in and preloads data before opening the channel list. onCreate shows the loading
 * layout when a login and password are already known, and the login form otherwise. onResume
 * measures the screen and loads settings, then resumeUI logs in automatically, recreates to switch
 * layouts, or fills the form. A successful login runs a chain of Volley requests in which each
 * step starts only from the previous step's success callback: login, loadIconsList,
 * loadCategoiesList, loadChannelsList, favorites, paused content, then redirectToChannels. A
 * server error_description, a JSON error or a network error stops the chain in printError, which
 * shows the reload and new-login buttons.
 */
package de.rallerel.novoetv.mbl.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.EditTextHintRemoval;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.MyJsonObjectRequest;
import de.rallerel.novoetv.mbl.components.ZipManager;
import de.rallerel.novoetv.mbl.models.Category;
import de.rallerel.novoetv.mbl.models.Channel;
import de.rallerel.novoetv.mbl.models.User;
import de.rallerel.novoetv.mbl.tv.channels.ChannelsActivity;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private final static long ZIP_LOGO_EXPIRED = 24 * 60 * 60 * 1000;
	/**
	 * When true, a known login and password lead straight to the loading layout and login().
	 */
	boolean autoLogin = true;
	/**
	 * Set only when the server answers the login with error_description. clickReload then clears
	 * the cached password before recreating.
	 */
	boolean resetPasswordIfError = false;
	/**
	 * Password of the request in flight, kept so the success callback caches only a password the
	 * server accepted.
	 */
	String localPassword;
	TextView errorText;
	/**
	 * Normalized manufacturer and model string, built in login() and copied into User.deviceUid.
	 */
	String device = "undefined";

	Moovi mooviApp;

	ZipManager zipManager;

	RequestQueue volleyQueue;

	// форма
	TextView loginField;
	TextView passwordField;

	/**
	 * True while the loading layout is shown. resumeUI uses it to choose between logging in,
	 * filling the form and recreating to swap layouts.
	 */
	boolean firstLoadingScreen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mooviApp = (Moovi)getApplication();
		volleyQueue = mooviApp.getVolleyQueue();

		// тут главное произвести быстрые манипуляции, чтобы приложение подключалось быстро
		if (this.autoLogin && !Moovi.mooviLogin.equals("") && !Moovi.mooviPassword.equals("")) {
			// resumeUI repeats this test after settingsGet has run. If the answer has changed by
			// then, resumeUI recreates so that onCreate picks the other layout.
			setContentView(R.layout.activity_loading);
			//лоадинг остаётся, если резюма не будет
			firstLoadingScreen = true;
		}
		else {
			setContentView(R.layout.activity_login);
			// The form fields exist only in this layout and stay null on the loading layout, which
			// is why resumeUI touches them only when firstLoadingScreen is false.
			firstLoadingScreen = false;
			//ищем и заполняем поля
			loginField = findViewById(R.id.login);
			passwordField = findViewById(R.id.password);
			//логика "hint" при тыке
			loginField.setOnFocusChangeListener(new EditTextHintRemoval(R.string.login_hint));
			passwordField.setOnFocusChangeListener(new EditTextHintRemoval(R.string.password_hint));
		}

		errorText = findViewById(R.id.error_text);
		errorText.setMovementMethod(LinkMovementMethod.getInstance()); //для работы ссылок
		zipManager = new ZipManager();

		Moovi.appVersion = mooviApp.getAppVersion();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//определяем диагональ экрана
		double sizeInch = getScreenSize();
		Log.d("MOOVI","Screen " + sizeInch + "inch. detected");
		// A diagonal above Moovi.minTabletDiagonal sets the wide-screen flag. This method never
		// sets it back to false.
		if (sizeInch > Moovi.minTabletDiagonal) {
			Moovi.useWideScreen = true;
		}

		// resumeUI runs as the callback of settingsGet, so its checks see the static Moovi values
		// as they are once that call finishes, not as they were in onCreate.
		mooviApp.settingsGet(this, new Runnable() {
			@Override
			public void run() {
				resumeUI();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pending requests are cleared on pause. When the loading layout is showing, the next
		// resumeUI starts the chain again from login.
		mooviApp.clearVolleyQueue();
	}


	public void resumeUI() {
		// тут главное произвести быстрые манипуляции, чтобы приложение подключалось быстро
		if (autoLogin && !Moovi.mooviLogin.equals("") && !Moovi.mooviPassword.equals("")) {
			// On the loading layout it logs in directly. On the form layout with both values known
			// it recreates, so that onCreate switches to the loading layout.
			if (firstLoadingScreen) {
				login(Moovi.mooviLogin, Moovi.mooviPassword);
			}
			else {
				recreate();
			}
		}
		else if (!Moovi.mooviLogin.equals("")) {
			//при пустом логине остаётся форма авторизации
			if (firstLoadingScreen) {

				//нужно пересоздаться, иначе лоадинг очень долго будет показываться
				recreate();

			} else {
				// Only the login is known here, so the form is shown with the remembered values
				// and the spinner hidden.
				if (findViewById(R.id.loading_progressbar) != null) {
					findViewById(R.id.loading_progressbar).setVisibility(View.GONE);
				}

				//тупо заполняем все по памяти
				errorText.setText(R.string.login_description);
				// While autoLogin is true, reaching this branch means mooviPassword is empty, so
				// the password field ends up blank.
				passwordField.setText(Moovi.mooviPassword);
				loginField.setText(Moovi.mooviLogin);
			}
		}
	}

	public void clickLogin(View view) {
		//убираем экранную клавиатуру
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// An empty field stops here with an inline error, before anything is cached or sent.
		if (loginField.getText().toString().equals("")) {
			loginField.setError(getString(R.string.empty_login));
			return;
		}
		if (passwordField.getText().toString().equals("")) {
			passwordField.setError(getString(R.string.empty_login));
			return;
		}

		// The login is cached before the request, but the password is cached only after the server
		// accepts it in onResponse, so a failed attempt does not store the new password.
		mooviApp.storeLoginInCache(loginField.getText().toString());
		login(loginField.getText().toString(), passwordField.getText().toString());
	}

	public void login(String login, String password) {
		//показываем спинер загрузки
		if (findViewById(R.id.loading_progressbar) != null) {
			findViewById(R.id.loading_progressbar).setVisibility(View.VISIBLE);
		}
		errorText.setText("");

		//параметры для запроса
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", login);
		params.put("password", password);
		// getMacAddr reports a missing wlan0 address as an empty string, which gives a Mac value
		// ending in "_".
		String macAddress = "na";
		try {
			macAddress = getMacAddr();
		}
		catch (Exception e) {}

		//добавляем в uid название модели устройства
		device = Build.MANUFACTURER + " " + Build.MODEL;
		// Example: manufacturer "Maker" and model "Model A-1" give "Maker Model A-1", then
		// "maker_model_a1", so Mac becomes "maker_model_a1_" followed by the address.
		device = device.replace(" ", "_").replace("-", "").toLowerCase();
		params.put("Mac", device + "_" + macAddress);
		params.put("model", device);
		params.put("firmware", mooviApp.getAppVersion());
		params.put("device", "androidMobile");

		localPassword = password;
		resetPasswordIfError = false; //если не задан, логично не сбрасывать при ошибке

		//создаём запрос
		MyJsonObjectRequest loginJsonObjectRequest = new MyJsonObjectRequest(
				Request.Method.GET,
				Moovi.getApiUrl("login", params),
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("MOOVI", "Response: " + response.toString());
							if (response.has("error_description")) {
								//сброс памяти аутентификации, если ошибка авторизации
								resetPasswordIfError = true;
								printError(response.getString("error_description"));
							} else {
								//заполняем объект текущей авторизации
								mooviApp.storePasswordInCache(localPassword);

								// clientId comes from the static Moovi.mooviLogin, not from the
								// login parameter of this call.
								User user = new User();
								user.clientId = Moovi.mooviLogin;
								// getString and getBoolean throw JSONException on a missing key.
								// So a response without authkey, provider, show_stand_by or
								// provider_logo lands in the catch below before the user is
								// stored.
								user.authKey = response.getString("authkey");
								// The auth key expiry starts from this response. Later list
								// responses call refreshAuthkeyExpire again.
								user.refreshAuthkeyExpire();
								user.operatorName = response.getString("provider");
								user.deviceUid = device;
								user.showStandby = response.getBoolean("show_stand_by");
								user.providerLogo = response.getString("provider_logo");

								//логотип для каналов без текущей иконки ставим дефолтный
								User.defaultNoLogoIcon =
										((BitmapDrawable)(getResources()
												.getDrawable(R.drawable.no_logo)))
												.getBitmap();

								//проверяем, показывать ли контент, который по подписке
								String mode = response.getString("unsubscribed_content");
								// showForbiddenContent is 0 (hide), 1 (show) or 2 (settings
								// default). "hide" forces 0 and locks the setting. With 2,
								// "hide_default" gives 0 and any other mode gives 1, so
								// "show_default" gives 1. A 0 or 1 already chosen in settings is
								// kept.
								if (mode == null || mode.equals("hide")) {
									Moovi.showForbiddenContent = 0;
									Moovi.blockLockedSettings = true; //заблочим кнопку показа заблоченых
								}
								else {
									if (Moovi.showForbiddenContent == 2) {
										//режим задан в settings - "по умолчанию" - задаём из зарпосом API
										if (mode.equals("hide_default")) {
											Moovi.showForbiddenContent = 0;
										} else {
											Moovi.showForbiddenContent = 1;
										}
									}
								}

								//признак отображения вкладки Megogo
								if (!response.has("tariff_options") || response.getString("tariff_options").contains("megogo")) {
									Moovi.blockMegogoMenu = false;
								}
								else { //убираем Megogo
									Moovi.blockMegogoMenu = true;
								}

								//запись в память
								mooviApp.setCurrentUser(user);//отметка в mooviApp

								//идём дальше
								loadIconsList();
							}
						} catch (JSONException e) {
							// A JSON error stops the chain with an error text and the reload button.
							e.printStackTrace();
							printError(getString(R.string.error_getting_data));
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							printError(getResources().getString(R.string.connection_error));
						} catch (Exception e) {}
					}
				}
		);


		// Nothing more happens here. The rest of the chain runs from the callbacks above.
		volleyQueue.add(loginJsonObjectRequest);
	}

	public String getMacAddr() {
		try {
			// Looks for the interface named wlan0, ignoring case. Any other outcome, including an
			// exception, yields "".
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder address = new StringBuilder();
				for (byte b : macBytes) {
					// Masking with 0xFF prints negative bytes as two hex digits, but leading zeros
					// are not padded, so bytes 0x0A and 0xFF give "a:ff".
					address.append(Integer.toHexString(b & 0xFF) + ":");
				}

				if (address.length() > 0) {
					// Removes the trailing colon left by the loop.
					address.deleteCharAt(address.length() - 1);
				}
				return address.toString();
			}
		} catch (Exception ex) {
		}
		return "";
	}


	public void loadIconsList() {
		// проверяем авторизацию
		if (!mooviApp.getCurrentUser().valid) {
			recreate();
			return;
		}

		// anyway go to next step
		loadCategoiesList();
	}

	public void loadCategoiesList() {
		//проверяем авторизацию
		if (!mooviApp.getCurrentUser().valid) {
			recreate();
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", Moovi.mooviLogin);
		params.put("authkey", mooviApp.getCurrentUser().authKey);
		// full=1 is sent only in mode 1. Modes 0 and 2 request the default list.
		if (Moovi.showForbiddenContent == 1) {
			params.put("full","1");
		}

		MyJsonObjectRequest getCategoiesListJsonObjectRequest = new MyJsonObjectRequest(
				Request.Method.GET,
				Moovi.getApiUrl("category/list", params),
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("MOOVI", "Response: " + response.toString());
							if (response.has("error_description")) {
								printError(response.getString("error_description"));
							} else {
								//грохаем память, чтобы не было дублей
								mooviApp.categories.clear();

								//заливаем категории в приложение
								JSONArray categories = response.getJSONArray("categories");
								// Favorites goes right after the first entry, even if that entry
								// failed to parse, so categories A and B become A, Favorites, B.
								// An empty array adds no Favorites.
								for (int i = 0; i < categories.length(); ++i) {
									try {
										JSONObject tempCategory = categories.getJSONObject(i);
										//составляем категории из списка
										Category category = new Category();
										category.fillFromJson(tempCategory);
										//заносим в память
										mooviApp.categories.add(category);
									} catch (Exception e) {
										// A malformed category is skipped, and the loop continues
										// with the next one.
										e.printStackTrace();
									}
									//после первой категории добавляем "Избранное"
									if (i == 0) {
										//добавляем избранное
										Category favorites = new Category();
										favorites.id = Category.FAVORITE_CATEGORY_ID; //избранное
										favorites.name = getString(R.string.favorites); //Избранное

										mooviApp.categories.add(favorites);
									}
								}

								//go to next step:
								loadChannelsList();

								//продлеваем срок действия authkey
								User user = mooviApp.getCurrentUser();
								// The expiry is extended once the channel request has been queued,
								// not when it is answered.
								if (user != null && user.valid) {
									user.refreshAuthkeyExpire();
								}
							}
						} catch (JSONException e) {
							// A missing categories array ends the chain here with an error.
							printError(getString(R.string.error_getting_data));
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							printError(getString(R.string.connection_error));
						} catch (Exception e) {
						}
					}
				}
		);

		volleyQueue.add(getCategoiesListJsonObjectRequest);
	}


	public void loadChannelsList() {
		//проверяем авторизацию
		if (!mooviApp.getCurrentUser().valid) {
			recreate();
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", Moovi.mooviLogin);
		params.put("authkey", mooviApp.getCurrentUser().authKey);
		if (Moovi.showForbiddenContent == 1) {
			params.put("full","1");
		}

		MyJsonObjectRequest getChannelListJsonObjectRequest = new MyJsonObjectRequest(
				Request.Method.GET,
				Moovi.getApiUrl("channel/list", params),
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("MOOVI", "Response: " + response.toString());
							if (response.has("error_description")) {
								printError(response.getString("error_description"));
							} else {
								//грохаем память, чтобы не было дублей
								mooviApp.getCurrentUser().channels.clear();

								//заливаем каналы в приложение
								JSONArray channels = response.getJSONArray("channels");
								for (int i = 0; i < channels.length(); ++i) {
									try {
										// With parental control on, channels whose parent_control
										// is 18 or more are skipped. Without it, getInt is never
										// evaluated because of short-circuiting. A getInt failure
										// only drops that channel, because the catch is per
										// channel.
										JSONObject tempChannel = channels.getJSONObject(i);
										//если задан родительский контроль, не берём канал 18+
										if (!mooviApp.hasParentalControl() || tempChannel.getInt("parent_control") < 18) {
											// составляем каналы из списка
											Channel channel = new Channel();
											//задаём различные параметры
											channel.setIconSize(
													getResources().getDimensionPixelSize(R.dimen.channel_logo_width),
													getResources().getDimensionPixelSize(R.dimen.channel_logo_height)
											);
											// Icons get a cache directory only when
											// Moovi.useArchiveIcons is set.
											if (Moovi.useArchiveIcons) {
												//каталог для кэша иконок
												channel.iconCacheDir = LoginActivity.this.getCacheDir().toString();
											}

											channel.fillFromJson(tempChannel);
											// Restores the channel's previously chosen track from
											// the cache, by channel id.
											channel.selectedTrack = mooviApp.getChannelTrackFromCache(channel.id);

											//заносим в память
											mooviApp.getCurrentUser().channels.add(channel);

											// если текущий канал не задан, берём первый
											if (mooviApp.getCurrentUser().currentChannelId == 0) {
												// The first accepted channel becomes current only
												// while currentChannelId is still 0.
												mooviApp.getCurrentUser().currentChannelId = channel.id;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								//заполняем избранное
								fillFavoritesContentList();

								//продлеваем срок действия authkey
								User user = mooviApp.getCurrentUser();
								if (user != null && user.valid) {
									user.refreshAuthkeyExpire();
								}

								//признак отображения вкладки Megogo
								if (response.has("tariff_options") && !response.getString("tariff_options").contains("megogo")) {
									Moovi.blockMegogoMenu = true;
								}
								else {
									Moovi.blockMegogoMenu = false;
								}

							}
						} catch (JSONException e) {
							printError(getString(R.string.error_getting_data));
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							printError(getString(R.string.connection_error));
						} catch (Exception e) {
						}
					}
				}
		);

		volleyQueue.add(getChannelListJsonObjectRequest);
	}

	public void fillFavoritesContentList() {
		// Runs fillMyContentList twice in a row. The true run goes first and its success starts
		// the false run in fillPausedContentList. A failure in either run ends in printError.
		mooviApp.fillMyContentList(new Runnable() {
			@Override
			public void run() {
				fillPausedContentList();
			}
		}, new Runnable(){
			@Override
			public void run() {
				printError(getString(R.string.connection_error));
			}
		}, true);
	}

	public void fillPausedContentList() {
		// The second run. Its success is the last step before the switch to the channel list.
		mooviApp.fillMyContentList(new Runnable() {
			@Override
			public void run() {
				redirectToChannels();
			}
		}, new Runnable(){
			@Override
			public void run() {
				printError(getString(R.string.connection_error));
			}
		}, false);
	}

	public void redirectToChannels() {
		//заполняем категории из каналов
		for (Category category: mooviApp.categories) {
			if (category.id == Category.FAVORITE_CATEGORY_ID) {
				category.fillWithFavorites(mooviApp);
			} else {
				category.syncCategoryChannels(mooviApp.getCurrentUser().channels);
			}
		}

		Intent intent = new Intent(this, ChannelsActivity.class);
		// Clearing the task removes this activity, so back from the channel list cannot return to
		// login.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}


	//методы обработки

	public void printError(String error) {
		// Ends a chain step. Every view is looked up and null-checked, so the method works with
		// whichever layout is shown.
		errorText.setText(error);
		if (findViewById(R.id.reload_button) != null) {
			findViewById(R.id.reload_button).setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.newlogin_button) != null) {
			findViewById(R.id.newlogin_button).setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.loading_progressbar) != null) {
			findViewById(R.id.loading_progressbar).setVisibility(View.GONE);
		}
	}

	/**
	 * Diagonal in inches, from pixels over physical dpi. Example: 1080x1920 px at 480 dpi gives
	 * 2.25 by 4 inches and sqrt(2.25² + 4²) ≈ 4.59. Returns 0 if reading the metrics throws.
	 */
	public double getScreenSize() {
		double size = 0;
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float widthInch = (float) dm.widthPixels / dm.xdpi;
			float heightInch = (float) dm.heightPixels / dm.ydpi;

			size = Math.sqrt(Math.pow(widthInch, 2) + Math.pow(heightInch, 2));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return size;
	}

	public void clickReload(View view) {
		// Only a server rejection of the credentials clears the password. Network and parsing
		// failures recreate with the password left in place.
		if (resetPasswordIfError) {
			localPassword = "";
			mooviApp.storePasswordInCache("");
		}
		recreate();
	}

	public void clickNewlogin(View view) {
		// Clears the local and cached password before recreating, whereas clickReload does so only
		// after a rejection.
		localPassword = "";
		mooviApp.storePasswordInCache("");
		recreate();
	}


}
