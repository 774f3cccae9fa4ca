/*
 * Wraps a LibVLC media player for an activity that plays live channels, archived (timeshift)
 * programs and on-demand films. Each load method (loadChannel, loadFilm, startTimeshift) stops the
 * current stream and clears the error state. Where relevant it checks the parental age, then asks
 * the backend over Volley for a stream URL; on success it hands the URL to startPlayback, which
 * builds a new Media, fades the music volume in and plays. The fields playTime, playBackPaused,
 * playBackStalled and waitForStartCommand are shared by these methods, by a repeating one-second
 * timer and by the VlcMediacontrol and VlcEventListener objects created here. Call release to
 * cancel the timers and free the native player.
 */
package de.rallerel.novoetv.mbl.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.components.MyJsonObjectRequest;
import de.rallerel.novoetv.mbl.intarfaces.PlaybackActivity;
import de.rallerel.novoetv.mbl.models.Channel;
import de.rallerel.novoetv.mbl.models.Film;
import de.rallerel.novoetv.mbl.models.Program;
import de.rallerel.novoetv.mbl.models.User;
import de.rallerel.novoetv.mbl.tv.channels.TvActivity;
import de.rallerel.novoetv.mbl.tv.vod.VideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayer  {

    Activity mContext = null;
	Moovi mooviApp = null;
	private LibVLC mLibVLC = null;
	private MediaPlayer mMediaPlayer = null;
	private Media mMedia = null;
	private SurfaceView mVideoSurface = null;
	
	RequestQueue volleyQueue;

	/**
	 * Static, so it is shared by every instance. Once the constructor drops it to 0, it stays 0
	 * for later instances too, and every VLC branch in this class is skipped.
	 */
	public static int videoEngine = 1;
	public static final int VLC_ENGINE = 1;

	public ProgressBar bufferingProgressBar;

	public static final  long CHECK_STATUS_TIMEOUT = 180000;
	
	
		
	IVLCVout vlcVout = null;
	/**
	 * Milliseconds. The constructor seeds it with the wall clock, and startTimeshift sets it to
	 * the requested archive start. The tick timer advances it by 1000 per second of non-live
	 * playback. It is then used as the resume or reload position, divided by 1000 wherever seconds
	 * are needed.
	 */
	public  long playTime = 0;
	/**
	 * Starts true. In this class it is only set to true, when pausing. The tick counter and
	 * playPausePlayback read it together with playBackPaused.
	 */
	public boolean playBackStalled = true;
	
	public VlcMediacontrol vlcMediacontrol;
	private CountDownTimer softVolumeTimer;
	Uri nowPlayingUrl;
	private float currentMusicVolume = 0;
	/**
	 * -1 means no volume has been captured. While a fade is still running it keeps the volume
	 * captured before the fade, so back-to-back fades restore that volume and not a partly raised
	 * one.
	 */
	private int maxMusicVolume = -1;
	private float musicVolumeStep = 0;

	VlcEventListener mVlcEventListener;
	/**
	 * Set to true right before stopPlayBack calls stop(), so the flag is already in place when the
	 * resulting stop event is delivered.
	 */
	public boolean ignoreOneStopEvent = false;
	/**
	 * When true, playPausePlayback reloads the stream instead of toggling pause. startPlayback and
	 * loadChannel clear it.
	 */
	public boolean waitForStartCommand = false;
	CountDownTimer intervalTimer;
	CountDownTimer channelChangesTimer;
	CountDownTimer userStatusTimer;
	AudioManager audioManager;
	public boolean playBackPaused = true;
	
	static final boolean reloginIfInactive = false;
	
	/**
	 * The activity's Application must be Moovi and the activity must implement PlaybackActivity,
	 * or the casts below throw ClassCastException. The player is built before VlcMediacontrol
	 * receives it; without the VLC engine that control gets a null player.
	 */
	public VlcPlayer(Activity context){
		mContext = context;
		mooviApp = (Moovi ) context.getApplication();
		volleyQueue = mooviApp.getVolleyQueue();
				
		
		playTime = System.currentTimeMillis();
		
		
		
		// When the device model contains "SDK built", the engine flag is set to 0. The setup below
		// is then skipped, and mLibVLC, mMediaPlayer and vlcVout stay null.
		if(Build.MODEL.contains("SDK built"))
			videoEngine = 0;

		if (videoEngine == VLC_ENGINE) {

			// Create a new media player
			final ArrayList<String> args = new ArrayList<String>();
			args.add("--aout=opensles");
			args.add("--audio-time-stretch");
			args.add("--video-filter=deinterlace");
			args.add("--deinterlace-mode=linear");
			mLibVLC = new LibVLC(mContext, args);

			mMediaPlayer = new MediaPlayer(mLibVLC);
		
			mVlcEventListener = new VlcEventListener((PlaybackActivity) mContext);
			mMediaPlayer.setEventListener(mVlcEventListener);

		
			
			// Fetched once here. setVideoSurface and clearVideoSurface rely on it whenever the VLC
			// engine is active.
			vlcVout = mMediaPlayer.getVLCVout();

		}
		
		vlcMediacontrol = new VlcMediacontrol((PlaybackActivity) mContext);		
		vlcMediacontrol.setPlayerService(this);
		vlcMediacontrol.setMediaPlayer(mMediaPlayer);

		startMainIntervalTimer();
		
	}
	
	/**
	 * Frees the native objects in dependency order: media first, then the listener, the player and
	 * finally the LibVLC instance. The fields are then nulled, so later calls to startPlayback or
	 * stopPlayBack see a null player or library and do nothing.
	 */
	public void release() {
		if(intervalTimer != null) 
			intervalTimer.cancel();
		if(userStatusTimer != null)
			userStatusTimer.cancel();
		if (videoEngine == VLC_ENGINE) {
			if (mMedia != null)
				mMedia.release();
			if (mVlcEventListener != null)
				mVlcEventListener.release();
			if (mMediaPlayer != null)
				mMediaPlayer.release();
			if (mLibVLC != null)
				mLibVLC.release();

			mMedia = null;
			mMediaPlayer = null;
			mLibVLC = null;
		}
	}
	
	/**
	 * Binds the surface to VLC's video output. The listener is told about video size and layout
	 * changes.
	 */
	public void setVideoSurface(SurfaceView surface,IVLCVout.OnNewVideoLayoutListener newVideoLayoutListener){
		
		mVideoSurface = surface;
		if (videoEngine == VLC_ENGINE) {
			vlcVout.setVideoView(surface);
			vlcVout.attachViews(newVideoLayoutListener);
		}
		
	}
	
		
	
	public void setBufferingProgressBar(ProgressBar bar) {
		bufferingProgressBar = bar;
	}
	
	/**
	 * Dropping the progress bar means later load calls skip showing the buffering spinner until a
	 * new bar is set.
	 */
	public void clearVideoSurface() {

		
		if (videoEngine == VLC_ENGINE) {
			vlcVout.detachViews();
		}
		setBufferingProgressBar(null);
	}

	/**
	 * A 200-second countdown that ticks every second and restarts itself in onFinish, so it runs
	 * until release cancels it. A tick adds 1000 ms to playTime only for archive or VOD playback
	 * that is neither stalled, paused nor fast-rewinding. For example, 90 such ticks move playTime
	 * forward by 90000.
	 */
	private void startMainIntervalTimer() {

		if(intervalTimer != null) 
			intervalTimer.cancel();

		if (videoEngine == VLC_ENGINE) {
			intervalTimer = new CountDownTimer(200000, 1000) {

				public void onTick(long millisUntilFinished) {

					if (!isLivePlaying()
							&& !playBackStalled
							&& !playBackPaused
							&& vlcMediacontrol.fast_rewind_time == 0) {
						playTime += 1000;
					}
					
					
				}

				@Override
				public void onFinish() {
					// Re-arms the same timer for another 200-second cycle.
					cancel();
					start();
				}
			}.start();
		}

	}
			
	public MediaPlayer getMediaPlayer() {
				
		return mMediaPlayer;
		
	}
	
	/**
	 * Acts only when the player exists and is playing, so a paused player is not stopped here. The
	 * flag is set before stop() so the stop event can be recognised as requested.
	 */
	public void stopPlayBack() {
		
		if (videoEngine == VLC_ENGINE) {
			if (mMediaPlayer != null && mLibVLC != null && mMediaPlayer.isPlaying()) {
				ignoreOneStopEvent = true;
				mMediaPlayer.stop();
				playBackPaused = true;
				
			}
		}

	}
	
	public void startPlayback(Uri url) {
	
		startPlayback(url, 0);
	}
	
	/**
	 * position is in milliseconds and becomes a whole-second ":start-time" media option. For
	 * example, 125400 gives position/1000 = 125 through long division, so the option is
	 * start-time=125. A position of 0 or less starts from the beginning.
	 */
	public void startPlayback(Uri url,long position) {
		
		nowPlayingUrl = url;	
		waitForStartCommand = false;
		
		playBackPaused = false;
		
		if (videoEngine == VLC_ENGINE) {
			
			if(mLibVLC != null){
		
				// The previous Media is released before it is replaced, so its native object is
				// not leaked on each channel switch.
				if(mMedia != null)
					mMedia.release();
				
				mMedia = new Media(mLibVLC, nowPlayingUrl);
				
				if (position > 0)
					mMedia.addOption(":start-time="	+ Math.round(position / 1000));
				
				mMediaPlayer.setMedia(mMedia);
			
				// The fade starts before play(), so the stream begins silent instead of at full
				// volume.
				startSoftVolume();
					
				mMediaPlayer.play();
				
				vlcMediacontrol.showControl();
				vlcMediacontrol.checkPlayIcon();

				
			}
			
		
		}

		
	}

	/**
	 * Fades STREAM_MUSIC from 0 back to the captured volume over 2 s in 200 ms steps. For example,
	 * with a volume of 12 the step is 1.2, so the ticks set 1, 2, 3, 4 and so on after truncation
	 * to int. onFinish then sets exactly 12 and resets the captured value to -1. A new call
	 * cancels the running fade before it finishes, so the earlier capture is reused.
	 */
	private void startSoftVolume() {
		
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
		int cur = maxMusicVolume;
		if(cur == -1)
			cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxMusicVolume = cur;
		
		currentMusicVolume = 0;
		musicVolumeStep = maxMusicVolume/10f;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0, 0);
		
		if(softVolumeTimer != null) {
			softVolumeTimer.cancel();
		}
		
		softVolumeTimer = new CountDownTimer(2000, 200) {

			public void onTick(long millisUntilFinished) {
				
				if(audioManager != null)	{
					currentMusicVolume += musicVolumeStep;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)currentMusicVolume, 0);
				}
				
			}
			
			public void onFinish() {
				if(audioManager != null)	{
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVolume, 0);
					maxMusicVolume = -1;
				}
				
			}
		}.start();
		
	}

	/**
	 * Chooses one of three paths. It reloads when a start command is pending or the control asks
	 * for a reload on touch. It pauses when playback is running. It resumes when playback is
	 * paused, stalled and the player is not playing. Any other state changes nothing.
	 */
	public void playPausePlayback() {

		if (videoEngine == VLC_ENGINE) {
			
			if(waitForStartCommand || vlcMediacontrol.needToReloadOnTouch) {
				
				reloadPlayback();
				
			} else {
			
				if (!playBackPaused && !playBackStalled && mMediaPlayer.isPlaying()) {
					
					mMediaPlayer.pause();
					playBackPaused = true;
					
					// store current channel Programe
					if(videoEngine == VLC_ENGINE) {
						if (mContext != null) {
							Moovi app = (Moovi)mContext.getApplicationContext();
							if (app != null && app.getCurrentUser() != null) {
								Program currentProgram = app.getCurrentUser().currentProgram;
								Film currentFilm = app.getCurrentUser().currentVideo;
								// Pausing records a "my content" entry at playTime in seconds: a
								// TV record for live or archive playback with a current program,
								// or a film record for VOD with a current film.
								if (!isVodPlaying() && currentProgram != null) {
									app.addMyContentTvRecord(mContext, (int)(playTime/1000), false);
								} else if (isVodPlaying() && currentFilm != null) {
									app.addMyContentFilmRecord(mContext, (int)(playTime/1000), false);
								}
							}
						}
					}
					Log.d("MOOVI", "startTimeshift: playTime = " + playTime);
					
					playBackStalled = true;
					vlcMediacontrol.checkPlayIcon();
					
					return;
					
				}

				if (playBackPaused && playBackStalled && !mMediaPlayer.isPlaying()) {
					
					// With playTime at 0 and no VOD playing, nothing is resumed and only the play
					// icon is refreshed.
					if (playTime != 0 || isVodPlaying()) {
						Program currentProgram = mooviApp.getCurrentUser().currentProgram;				
						Film currentFilm = mooviApp.getCurrentUser().currentVideo;
						if(!isVodPlaying() && currentProgram != null) {
							// TV content is not un-paused. A new archive stream is requested
							// starting at playTime, and the record added on pause is removed.
							startTimeshift(playTime);
							if(videoEngine == VLC_ENGINE) {
								if (mContext != null) {
									Moovi app = (Moovi)mContext.getApplicationContext();
									if (app != null && app.getCurrentUser() != null) {
										app.removeMyContentTvRecord(mContext, currentProgram.channel.id, currentProgram.timeStart, false);
									}
								}
							}
							
						} else if (isVodPlaying() &&  currentFilm != null) {
							if(videoEngine == VLC_ENGINE) {
								// A film resumes on the same paused player, and its pause record
								// is removed.
								mMediaPlayer.play();
								playBackPaused = false;
								if (mContext != null) {
									Moovi app = (Moovi)mContext.getApplicationContext();
									if (app != null && app.getCurrentUser() != null) {
										app.removeMyContentFilmRecord(mContext, currentFilm.id, false);
									}
								}
							}
						}
					} 
								
					vlcMediacontrol.checkPlayIcon();
					return;
				}
			}
		}

	}

	/**
	 * With no control object, both isLivePlaying and isVodPlaying report true.
	 */
	public boolean isLivePlaying() {
		return (vlcMediacontrol == null) ? true : vlcMediacontrol.live;
	}	
	
	public boolean isVodPlaying() {
		return (vlcMediacontrol == null) ? true : vlcMediacontrol.vod;
	}
	
	/**
	 * The order matters. The channel id is stored first because getCurrentChannel below and later
	 * reloads read it. Playback then stops, the error is cleared, the spinner is shown and the
	 * control switches to live mode, all before the parental check can return early.
	 */
	public void loadChannel(int channelId) { 
		
		mooviApp.getCurrentUser().currentChannelId = channelId;
		
		waitForStartCommand = false;
		
		stopPlayBack();
		
		resetPlaybackError();
		
		if (videoEngine == VLC_ENGINE) {
			
			if(bufferingProgressBar != null) {
				bufferingProgressBar.setVisibility(View.VISIBLE);
			}	
		}
		
		vlcMediacontrol.setLive();
		
		int age = mooviApp.getCurrentUser().getCurrentChannel().parentControl;
		// Any channel rated under 18 clears the stored PIN result, so the next adult channel asks
		// again. An adult channel without a confirmed PIN shows the popup and sends no request;
		// the activity must be a TvActivity.
		if (age < 18) {
			Moovi.lastPinOk = false;
		}
		if(age >= 18 && !Moovi.lastPinOk) // запрашивать родительский пин если возраст канала >= 18
		{
			((TvActivity) mContext). showParentalPinPopup();
			return;
		}		

		Map<String, String> vars = new HashMap<>();
		vars.put("client_id", Moovi.mooviLogin);
		vars.put("authkey", mooviApp.getCurrentUser().authKey);
		vars.put("cid", Integer.toString(channelId));
		// "full"=1 is only sent when Moovi.showForbiddenContent is 1.
		if (Moovi.showForbiddenContent == 1)
			vars.put("full", "1");


		MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("channel/url", vars), null, new Response.Listener<JSONObject>() {

		    @Override
		    public void onResponse(JSONObject response) {

		    	try {
		    		
		    		Log.d("MOOVI","Response: "+response.toString());
		    		
		    		// If error_description is present, error codes Moovi deems critical trigger a
		    		// re-login and others appear in a dialog. The early return then skips the
		    		// authkey refresh. An empty url shows status_description as a stream error;
		    		// the authkey is still refreshed in that case.
		    		if(response.has("error_description"))
		    		{
		    			if(Moovi.isErrorCritical(response.getInt("error")))
		    			{
		    				try {
								mooviApp.reLogin(mContext);
							} catch (Exception e) {
								e.printStackTrace();
							}
		    			}
		    			else
		    				printError(response.getString("error_description"));
		    			
		    			return;
		    			
		    		}
		    		else
		    		{
		    			String url = response.getString("url");
		    			if(url.equals("")) {
		    				showPlaybackError(response.getString("status_description"));		    				
		    			}
		    			else  {
			    			startPlayback(Uri.parse(url));

		    			}
		    		}
		    		
		    		User currentUser = mooviApp.getCurrentUser();
		    		if (currentUser != null && currentUser.valid)
		    			currentUser.refreshAuthkeyExpire();
		    		
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	
		    }
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any failure to show the dialog, for example when the activity has gone, is
				// swallowed.
				try{
					printError(mContext.getString(R.string.connection_error));	
					}catch(Exception e){};
			}
		});

		// Access the RequestQueue through your singleton class.
		volleyQueue.add(jsObjRequest);		
	
	}
	
	/**
	 * performPos is a millisecond position passed to startPlayback as the start offset. Unlike
	 * loadChannel, there is no parental check here.
	 */
	public void loadFilm(int filmId,final long performPos) { 
		
		mooviApp.getCurrentUser().currentVideoId = filmId;
		
		stopPlayBack();
		
		resetPlaybackError();
		
		if (videoEngine == VLC_ENGINE) {
			
			if(bufferingProgressBar != null) {
				bufferingProgressBar.setVisibility(View.VISIBLE);
			}	
		}
		
		vlcMediacontrol.setVod();

		Map<String, String> vars = new HashMap<>();
		vars.put("client_id", Moovi.mooviLogin);
		vars.put("authkey", mooviApp.getCurrentUser().authKey);


		MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getCinemaUrl("video/"+filmId+"/stream", vars), null, new Response.Listener<JSONObject>() {

		    @Override
		    public void onResponse(JSONObject response) {

		    	try {
		    		
		    		Log.d("MOOVI","Response: "+response.toString());
		    		
		    		if(response.has("error_description"))
		    		{
		    			
		    			if(Moovi.isErrorCritical(response.getInt("error")))
		    			{
		    				try {
								mooviApp.reLogin(mContext);
							} catch (Exception e) {
								e.printStackTrace();
							}	
		    			}
		    			else
		    				printError(response.getString("error_description"));
		    			
		    			return;
		    			
		    		}
		    		else
		    		{
		    			String url = response.getString("url");
		    			if(url.equals("")) {
		    					showPlaybackError(response.getString("status_description"));

		    			}
		    			else {
		    			   startPlayback(Uri.parse(url),performPos);
		    			   	
		    			}
		    		}
		    		
		    		User currentUser = mooviApp.getCurrentUser();
		    		if (currentUser != null && currentUser.valid)
		    			currentUser.refreshAuthkeyExpire();
		    		
				} catch (JSONException e) {
				}
		    	
		    }
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				try{
				printError(mContext.getString(R.string.connection_error));
				}catch	(Exception e)	{};
			}
		});
		
	
		
		// Access the RequestQueue through your singleton class.
		volleyQueue.add(jsObjRequest);		
	
	}
	
	/**
	 * playTime is set to the requested start (milliseconds) before the request, so the tick
	 * counter continues from there. The backend receives time_start in seconds. The archive mode
	 * is set before the parental check, which may stop the request.
	 */
	public void startTimeshift(long time) {

		stopPlayBack();
		
		vlcMediacontrol.setArchive();
		this.playTime = time;
		resetPlaybackError();
		if (videoEngine == VLC_ENGINE) {
		
			if(bufferingProgressBar != null) {
				bufferingProgressBar.setVisibility(View.VISIBLE);
			}
		
		}
		
		int age = mooviApp.getCurrentUser().getCurrentChannel().parentControl;
		if (age < 18) {
			Moovi.lastPinOk = false;
		}
		if(age >= 18 && !Moovi.lastPinOk) // запрашивать родительский пин если возраст канала >= 18
		{
			((TvActivity) mContext). showParentalPinPopup();
			return;
		}	
		
		Map<String, String> vars = new HashMap<>();
		vars.put("client_id", Moovi.mooviLogin);
		vars.put("authkey", mooviApp.getCurrentUser().authKey);
		vars.put("cid", Integer.toString(mooviApp.getCurrentUser().currentChannelId));
		vars.put("time_start", Long.toString(time / 1000));
		if (Moovi.showForbiddenContent == 1)
			vars.put("full", "1");

		MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getApiUrl("channel/record_url", vars),
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							
							Log.d("MOOVI","Response: "+response.toString());
				    		if(response.has("error_description"))
				    		{
				    			if(Moovi.isErrorCritical(response.getInt("error")))
				    			{
				    				try {
										mooviApp.reLogin(mContext);
									} catch (Exception e) {
										e.printStackTrace();
									}	
				    			}
				    			else
				    				printError(response.getString("error_description"));
				    			
				    			return;
				    			
				    		}
				    		else
				    		{
				    			String url = response.getString("url");
				    			if(url.equals("")) {
				    					showPlaybackError(response.getString("status_description"));
				    			}
				    			else  {
				    				// The pattern captures the base path, a numeric stream start
				    				// in seconds and the token. For example, with a current time
				    				// of 1000100 s and a stream start of 1000000, the offset is
				    				// 100 and the URL becomes
				    				// base/mono-timeshift_rel-100.m3u8?token=.... An offset of 5
				    				// is raised to 20. A negative offset switches to the live
				    				// channel. URLs that do not match are played unchanged.
				    				Pattern pattern = Pattern.compile("(.*)\\/mono\\-([0-9]+)\\-[0-9a-z]+\\.m3u8\\?token\\=(.*)"); 
				    				Matcher matcher = pattern.matcher(url);
				    				if(matcher.find()) {
				    					int cur_time = (int)(System.currentTimeMillis()/1000);
				    					int streamStart = Integer.parseInt(matcher.group(2));
				    					cur_time = cur_time - streamStart;
				    					if(cur_time < 0) {
				    						// переходим в прямой эфир (времени в канале еще нет)
				    						((TvActivity) mContext).throwToChannel(mooviApp.getCurrentUser().currentChannelId, true);
				    						return;
				    					} else {
				    						if(cur_time < 20) {
				    							cur_time = 20;
				    						}
				    					
				    						url = matcher.group(1) + "/mono-timeshift_rel-" + cur_time + ".m3u8?token="+ matcher.group(3);	
				    						Log.d("MOOVI","new Url = "+url);
				    					}
				    				}
				    				
				    			   startPlayback(Uri.parse(url));

				    			   User currentUser = mooviApp.getCurrentUser();
				    			   if (currentUser != null && currentUser.valid)
				    				   currentUser.refreshAuthkeyExpire();
				    			}
				    		}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						try{
						printError(mContext.getString(R.string.connection_error));
						}catch	(Exception e)	{};
					}
				});
		
		

		// Access the RequestQueue through your singleton class.
		volleyQueue.add(jsObjRequest);

	
	}		
	
	/**
	 * Shows the message through the activity and puts the control into its error state.
	 */
	private void showPlaybackError(String msg) { // showStreamError
		
		if(mContext != null) {
			((PlaybackActivity) mContext).showStreamError(msg) ;
	    	if(vlcMediacontrol != null)
	    		vlcMediacontrol.playbackError();
		}
	}

	/**
	 * Undoes showPlaybackError: it passes an empty message to the activity and marks the control
	 * as OK.
	 */
	private void resetPlaybackError() {
		if(mContext != null) {
			((PlaybackActivity) mContext).showStreamError("") ;
	    	if(vlcMediacontrol != null)
	    		vlcMediacontrol.playbackOk();
		}		
	}
	/**
	 * Forwards to the activity with the current channel id and true.
	 */
	public void requestNewCurrentProgram(long time) {
		((PlaybackActivity) mContext). requestNewCurrentProgram(mooviApp.getCurrentUser().currentChannelId, time, true) ;
	}
	
	
	/**
	 * If a track is stored (non-zero), it is applied. If the player reports no track (0 or less),
	 * the stored value is applied too. Otherwise the player's current track is adopted as the
	 * selection. For example, stored 0 and player track 2 gives selectedTrack = 2 without calling
	 * setAudioTrack, while stored 3 calls setAudioTrack(3). Exceptions are only logged.
	 */
	public void setDefaultAudioTrack() {
		
		try {
			Moovi app = (Moovi)(mContext).getApplication();	    		
			
			if(vlcMediacontrol != null && vlcMediacontrol.live) {                                                                                
				Channel lastChannel = app.getCurrentUser().getChannelById(app.getCurrentUser().currentChannelId);
				if(lastChannel == null)
					return;
				
				if(lastChannel.selectedTrack != 0 || getMediaPlayer().getAudioTrack()  <=  0) {
					setAudioTrack(lastChannel.selectedTrack);
				} else {
					lastChannel.selectedTrack = getMediaPlayer().getAudioTrack() ;
				}			
				
				
						
			} else if(vlcMediacontrol != null && vlcMediacontrol.vod) {                                                                            
				Film currFilm = app.getCurrentUser().currentVideo;
				if(currFilm == null)
					return;
			
			if(currFilm.selectedTrack != 0 || getMediaPlayer().getAudioTrack()  <=  0) {
				setAudioTrack(currFilm.selectedTrack);
			} else {
				currFilm.selectedTrack = getMediaPlayer().getAudioTrack() ;
			}
				
			}		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the track to the player, then stores it on the current channel or film and in the
	 * per-id cache, depending on whether the control is in live or VOD mode.
	 */
	public void setAudioTrack(int id) {
		try {
			getMediaPlayer().setAudioTrack(id);
			Moovi app = (Moovi)(mContext).getApplication();

			if(vlcMediacontrol != null && vlcMediacontrol.live) {
				Channel currentChannel = app.getCurrentUser().getCurrentChannel();
				if(currentChannel != null)
					currentChannel.selectedTrack = id;
				app.storeChannelTrackInCache(currentChannel.id, id);
			} else if (vlcMediacontrol != null && vlcMediacontrol.vod) {
				Film currFilm = app.getCurrentUser().currentVideo;
				if(currFilm != null)
					currFilm.selectedTrack = id;
				app.storeFilmTrackInCache(currFilm.id, id);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

	
	/**
	 * Shows a cancelable error dialog on the activity; exceptions, for example from a finishing
	 * activity, are only logged.
	 */
	public void printError(String msg) {		

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Ошибка!")
					.setMessage(msg)
					.setIcon(R.mipmap.ic_launcher)
					.setCancelable(true);

			AlertDialog alert = builder.create();
			alert.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same dialog, but cancelling it (back key or tapping outside) triggers a re-login through the
	 * application.
	 */
	public void printErrorWithLogout(String msg) {		

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Ошибка!")
					.setMessage(msg)
					.setIcon(R.mipmap.ic_launcher)
					.setCancelable(true)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									if(mContext != null)
									{
										
										Moovi app = (Moovi)(mContext).getApplication();
										app.reLogin(mContext);
																				
									}
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void fillCurrentChannelWithAudioTracks(MediaPlayer.TrackDescription[] tracksDescriptions)	{
		
	}

	public void fillCurrentFilmWithAudioTracks(MediaPlayer.TrackDescription[] tracksDescriptions)	{
		
	}

	/**
	 * In a TvActivity it reloads the archive at playTime when a current program exists and
	 * playback is not live, and otherwise reloads the live channel. In a VideoActivity it reloads
	 * the film at playTime, unless playback is within the last 60000 ms of a positive duration.
	 * For example, with a duration of 3600000 and playTime of 3550000, 3540000 ≤ 3550000, so the
	 * next episode opens at 0. If there is no next episode, the activity finishes without saving
	 * the cache.
	 */
	public void reloadPlayback() {
		if(mContext instanceof TvActivity) {
			if(mooviApp.getCurrentUser().currentProgram != null && !isLivePlaying()) {
				startTimeshift(playTime);
			} else {
				loadChannel(mooviApp.getCurrentUser().currentChannelId);
			} 
		} else if(mContext instanceof VideoActivity) {
			Film film = mooviApp.getCurrentUser().currentVideo;
			
			if(film.duration > 0 && (film.duration - 60000) <= playTime ) {
				if(film.hasNextSerie()) {
					((VideoActivity) mContext).throwToFilm(film.getNextSerieId(), 0, true);
				} else { // если все-таки, это последняя серия, очистить кэш, т.к. серия просмотрена до конца
					((VideoActivity) mContext).doNotSaveCache = true;
					((VideoActivity) mContext).finish();
				}
				return;
			}
			loadFilm(mooviApp.getCurrentUser().currentVideoId, playTime);
		}
	}
}
