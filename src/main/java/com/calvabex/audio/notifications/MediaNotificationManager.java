/*
 * Builds the media-style notification for the audio service's current track and playback state.
 * The constructor creates reusable play, pause, rewind and forward actions as media-button
 * intents, then cancels any notifications still showing. Each getNotification call builds a fresh
 * notification, creating the channel on Android O and later when it doesn't exist yet. Album art
 * is loaded synchronously through Glide, falling back to the app icon. The genre string written by
 * the audio catalog decides live or on-demand: live tracks get only play/pause, while on-demand
 * tracks add rewind and forward when the playback state allows them. Tapping the notification
 * opens the section front for a nonzero section id.
 */
package com.calvabex.audio.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioService;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

public class MediaNotificationManager
{
	private static final String TAG = MediaNotificationManager.class.getSimpleName();
	private final AudioService mService;

	private final NotificationManager mNotificationManager;

	private final NotificationCompat.Action mPlayAction;
	private final NotificationCompat.Action mPauseAction;
	private final NotificationCompat.Action mRewindAction;
	private final NotificationCompat.Action mFastForwardAction;

	/**
	 * The channel is created on the first build and reused on later builds.
	 */
	private static final String CHANNEL_ID = "audio_player_channel";
	private static final int REQUEST_CODE = 501;
	/**
	 * Also used as the request code of the content intent.
	 */
	public static final int NOTIFICATION_ID = 412;

	public MediaNotificationManager(AudioService service)
	{
		mService = service;

		mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		// Each action sends its media-button key through MediaButtonReceiver to the service's
		// session; the actions are built once and reused in every notification.
		mPlayAction = new NotificationCompat.Action(R.drawable.ic_play_arrow_white_24dp, "Play",
				MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY));
		mPauseAction = new NotificationCompat.Action(R.drawable.ic_pause_white_24dp, "Pause",
				MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE));
		mRewindAction = new NotificationCompat.Action(R.drawable.ic_action_rewind, "Rewind",
				MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_REWIND));
		mFastForwardAction = new NotificationCompat.Action(R.drawable.ic_action_forward, "Forward",
				MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_FAST_FORWARD));

		// Clears leftover notifications from this app so a new player starts with nothing showing.
		mNotificationManager.cancelAll();
	}

	@TargetApi(Build.VERSION_CODES.O)
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy: ");
	}

	public NotificationManager getNotificationManager()
	{
		return mNotificationManager;
	}

	public Notification getNotification(MediaMetadataCompat metadata, @NonNull PlaybackStateCompat state, MediaSessionCompat.Token token)
	{
		// Only STATE_PLAYING shows the pause button; buffering, paused or stopped show play.
		boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;
		NotificationCompat.Builder notificationBuilder = buildNotification(state, token, isPlaying, metadata);
		return notificationBuilder.build();
	}

	private NotificationCompat.Builder buildNotification(@NonNull PlaybackStateCompat state, MediaSessionCompat.Token token, boolean isPlaying, MediaMetadataCompat metadata)
	{
		if (isAndroidOOrHigher())
		{
			createChannel();
		}

		Bitmap albumArt = null;

		try
		{
			Uri uri = Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
			// get() blocks until a 144x144 bitmap is ready. Any failure, including a null art URI
			// rejected by Uri.parse, is caught and falls back to the app icon below.
			albumArt = Glide.with(mService).asBitmap().load(uri).submit(144, 144).get();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (albumArt == null)
		{
			albumArt = BitmapFactory.decodeResource(mService.getResources(), R.drawable.app_icon);
		}

		final String genreCat = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
		boolean isLiveAudio = false;
		// A missing or empty genre also counts as live, so only an explicit non-"true" value such
		// as "false" enables seeking. For example, station entries ("true") get no seek buttons,
		// while news entries ("false") can have them.
		if ((TextUtils.isEmpty(genreCat)) || (genreCat.equals("true")))
		{
			isLiveAudio = true;
		}

		boolean hasRewind = !isLiveAudio && (state.getActions() & PlaybackStateCompat.ACTION_REWIND) != 0;
		boolean hasForward = !isLiveAudio && (state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0;
		// The indices refer to the actions in the order they are added below: optional rewind,
		// then play/pause, then optional forward. With both seek buttons, [0,1,2] shows rewind,
		// play/pause and forward. With one seek button, [0,1] shows two actions, and with none,
		// [0] shows play/pause alone. Changing the add order requires changing these arrays to
		// match.
		int[] inds = (hasRewind && hasForward) ? new int[]{0, 1, 2} : (hasRewind || hasForward) ? new int[]{0, 1} : new int[]{0};
		// The catalog stores the section id under the disc-number key; a missing key reads as 0,
		// which yields no content intent.
		long sectionId = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService, CHANNEL_ID);

		// add style and action
		notificationBuilder.setStyle(
				new androidx.media.app.NotificationCompat.MediaStyle()
						.setMediaSession(token)
						.setShowActionsInCompactView(inds)
						.setShowCancelButton(true)
						.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_STOP))
		)
				.setColorized(true)
				.setColor(AppConfig.getAppColorScheme())
				.setSmallIcon(R.drawable.ic_audiotrack_light)
				.setContentIntent(createContentIntent((int) sectionId))
				.setOnlyAlertOnce(true)
				.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
				.setUsesChronometer(false)
				.setShowWhen(false)
				.setSubText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
				.setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
				.setLargeIcon(albumArt)
				.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_STOP))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		// add action based on state
		if (!isLiveAudio)
		{
			if ((state.getActions() & PlaybackStateCompat.ACTION_REWIND) != 0)
			{
				notificationBuilder.addAction(mRewindAction);
			}
		}

		// Always present, so index 0 or 1 in the compact view is valid in every case.
		notificationBuilder.addAction(isPlaying ? mPauseAction : mPlayAction);

		if (!isLiveAudio)
		{
			if ((state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0)
			{
				notificationBuilder.addAction(mFastForwardAction);
			}
		}
		return notificationBuilder;
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel()
	{
		// An existing channel is left untouched so the user's channel settings persist. A new
		// channel is high importance but has no sound, lights or vibration.
		if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null)
		{
			// The user-visible name of the channel.
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Audio Player", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("Audio Player");
			notificationChannel.setSound(null, null);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			mNotificationManager.createNotificationChannel(notificationChannel);
			Log.d(TAG, "createChannel: New channel created");
		}
		else
		{
			Log.d(TAG, "createChannel: Existing channel reused");
		}
	}

	private boolean isAndroidOOrHigher()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	private PendingIntent createContentIntent(int sectionId)
	{
		android.util.Log.d("TEST", "MediaNotificationManager::createContentIntent() sectionId: " + sectionId);

		// Section 0 returns no intent, so tapping the notification opens nothing.
		if (sectionId == 0)
		{
			return null;
		}

		final Intent openUI = new Intent(mService.getApplicationContext(), SectionFrontActivity.class);
		openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openUI.putExtra("SectionId", sectionId);
		openUI.putExtra("AudioPlayer", true);

		// The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras
		// are replaced by the latest section id.
		return PendingIntent.getActivity(mService.getApplicationContext(), NOTIFICATION_ID, openUI, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
