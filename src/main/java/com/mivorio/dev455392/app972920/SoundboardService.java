/*
 * An AudioService subclass that drives soundboard playback from intents: onStartCommand maps each
 * action string to play, pause, skip, stop, rewind, URL playback, or the inherited conditional
 * pause and play calls. It manages audio focus through the inherited audioFocusHelper. On API 26
 * and later it uses one cached AudioFocusRequest, and before that it uses the stream-based call. A
 * receiver registered in onCreate and unregistered in onDestroy turns an audio-becoming-noisy
 * broadcast into a pause command. The playback callbacks are empty, so progress, errors and state
 * changes cause no extra reaction here.
 */
package com.mivorio.dev455392.app972920;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
    /**
     * Calling onStartCommand directly puts the noisy-output pause on the same dispatch path as an
     * external PAUSE intent.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate admits only this action, so broadcasts from that
            // registration always match.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        		Intent pauseIntent = new Intent("com.mivorio.dev455392.app972920.soundboard.action.PAUSE", null, context, AudioService.class);
        		pauseIntent.putExtra("com.mivorio.dev455392.app972920.extra.IGNORE_PAUSE_IF_STOPPED", true);
        		onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

	/**
	 * Built lazily by getAudioFocusRequest and then reused, so requestFocus and abandonFocus get
	 * the same request object.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	private final static String PLAY_ACTION = "com.mivorio.dev455392.app972920.soundboard.action.PLAY";
	private final static String PAUSE_ACTION = "com.mivorio.dev455392.app972920.soundboard.action.PAUSE";
	private final static String STOP_ACTION = "com.mivorio.dev455392.app972920.soundboard.action.STOP";
	private final static String SKIP_ACTION = "com.mivorio.dev455392.app972920.soundboard.action.SKIP";
	private final static String REWIND_ACTION = "com.mivorio.dev455392.app972920.soundboard.action.REWIND";
	private final static String URL_ACTION = "com.mivorio.dev455392.app972920.soundboard.action.URL";
	
	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	final int getStartFlags() {
		// START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
		// intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlaybackProgress(String position, long duration) {

	}

	@Override
	protected final void onPlaybackError(String message) {

	}

	@Override
	protected final void onPlaybackPaused() {

	}

	@Override
	protected final void onPlaybackStopped() {

	}

	@Override
	protected final void onPlaybackSkipped() {

	}

	@Override
	protected final void onPlaybackRewound() {

	}

	@Override
	public final String getPlayAction() {
		return PLAY_ACTION;
	}

	@Override
	public final String getPauseAction() {
		return PAUSE_ACTION;
	}

	@Override
	public final String getStopAction() {
		return STOP_ACTION;
	}

	@Override
	public final String getSkipAction() {
		return SKIP_ACTION;
	}

	@Override
	public final String getRewindAction() {
		return REWIND_ACTION;
	}
	
    @SuppressLint("NewApi")
	@Override
	final void requestAudioFocus() {
    	// AudioFocusRequest exists only from API 26 (O), hence the split path; older devices
    	// request focus by stream type.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // Skips the request while focus is already held. audioFocus becomes Focused only when
	        // the helper reports success, so a denied request leaves it unchanged.
	        if (audioFocus != AudioService.AudioFocus.Focused &&
	        		audioFocusHelper != null && 
	    			audioFocusHelper.requestFocus(this.getAudioFocusRequest())) {
	        	audioFocus = AudioService.AudioFocus.Focused;
	        }
    	} else {
	        if (audioFocus != AudioService.AudioFocus.Focused &&
	        		audioFocusHelper != null && 
	    			audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
	        	audioFocus = AudioService.AudioFocus.Focused;
	        }
    	}
    }
    
    @SuppressLint("NewApi")
	@Override
	final void abandonAudioFocus() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // Abandons only when focus is held, and passes the same cached request that was used
	        // to gain it.
	        if (audioFocus == AudioService.AudioFocus.Focused &&
	        		audioFocusHelper != null &&
	    			audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
	        	audioFocus = AudioService.AudioFocus.NoFocus;
	        }
    	} else {
	        if (audioFocus == AudioService.AudioFocus.Focused &&
	        		audioFocusHelper != null &&
	    			audioFocusHelper.abandonFocus()) {
	        	audioFocus = AudioService.AudioFocus.NoFocus;
	        }
    	}
    }
 
    @SuppressLint("NewApi")
	@TargetApi(26)
	@Override
    final AudioFocusRequest getAudioFocusRequest() {
    	// Only the first call builds the request; later calls return the cached one, so attribute
    	// values read here are fixed from then on.
    	if (audioFocusRequest == null) {
    		audioFocusRequest = 
    			new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
    			.setAudioAttributes(this.getAudioAttributes())  // AudioAttributes object
    			.setAcceptsDelayedFocusGain(true)
    			.setWillPauseWhenDucked(true)
    			.setOnAudioFocusChangeListener(audioFocusHelper)
    			.build();
    	}
    	
    	return audioFocusRequest;
    }	

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this instance is created on every onBind call.
		IBinder result = new ServiceBinder<SoundboardService>(this);
		
		return result;
	}
    
    @Override
    final void play(Intent intent) {
    	// Before starting to play a new sound, seek to position zero if a sound is already playing
    	if (this.playbackState == AudioService.PlaybackState.Playing) {
    		// canPerform keeps seekTo from running in a player state where seeking is not
    		// permitted.
    		if (this.mediaPlayer != null && this.mediaPlayer.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
    			this.mediaPlayer.seekTo(0);
    		}
    	}
    	
    	// The seek has to happen before super.play, so it acts on the sound that was playing when
    	// the intent arrived.
    	super.play(intent);
    	
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
    	// Runs once the player is prepared; the state and notification are set before
    	// startPlayback begins output.
    	setPlaybackState(AudioService.PlaybackState.Playing);
    	
    	// For example, a title "Bell" shows as "Bell (" + the playing string resource + ")".
    	setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    	
    	startPlayback();
    }
    
	@Override
    public void onCreate() {
		super.onCreate();
		
        // Listen for audio output becoming noisy (e.g. headphones unplugged)
        try {
            // Any exception is swallowed, so a failed registration does not stop the service from
            // being created.
            getApplicationContext().registerReceiver(becomingNoisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // the catch absorbs that, for example when registration in onCreate failed.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception e) {
        }
    }

    @SuppressLint("NewApi")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing and still returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            
            if (PLAY_ACTION.equals(action)) {
                play(intent);
            } else if (PAUSE_ACTION.equals(action)) {
                pause(true);
            } else if (SKIP_ACTION.equals(action)) {
                skip();
            } else if (STOP_ACTION.equals(action)) {
                stop();
            } else if (REWIND_ACTION.equals(action)) {
                rewind();
            } else if (URL_ACTION.equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev455392.app972920.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            	pauseIfPlaying();
            } else if ("com.mivorio.dev455392.app972920.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            	playIfPaused(intent);
        	}
        }

        // Returned directly instead of through getStartFlags, although both give START_NOT_STICKY.
        return START_NOT_STICKY;
    }

}
