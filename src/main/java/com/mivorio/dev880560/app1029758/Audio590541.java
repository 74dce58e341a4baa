/*
 * Shows a playlist of audio tracks in a RecyclerView above a player control bar, and drives a
 * bound audio service by sending it start intents built from the service's own action strings. The
 * playlist is built straight from resource arrays, or, when those arrays need expanding, comes
 * from a playlist manager service that loads a cached JSON file or expands the arrays and answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers three receivers, and onStop undoes both, so broadcast-driven UI updates arrive only
 * while the activity is visible. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the activity's playlist and the service's playlist. Track context menus open a
 * track info dialog, share text, queue cache downloads, or set a track as a system sound after a
 * write-settings and then a storage permission step.
 */
package com.mivorio.dev880560.app1029758;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import java.io.File;
import java.io.IOException;

public class Audio590541 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ItemContextMenuListener {
	private static boolean defaultFlag = true;

    // Current theme colors
    private int activeTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from the toolbar theme, or makes it equal to activeTint when the theme attribute is
     * missing.
     */
    private int inactiveTint = -536870913;
    /**
     * Last swatch colour from onToolbarSwatchReady, which stores it only when the swatch is not -1
     * and paints the music controls background with it.
     */
    private int toolbarSwatchColor;

    // The text currently displayed in the track title bar
    private String statusText;

    // AudioService is bound whenever the activity is visible
    private AudioService audioService;
    /**
     * Becomes true only in onServiceConnected, and false again in onServiceDisconnected or onStop,
     * so audioService can be non-null while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call, so onStart does not bind twice while a connection is
     * still on its way. onStop clears it together with serviceBound, which lets the next onStart
     * bind again.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers it only when it is null, and onStop unregisters it and sets it back to null, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate because onStart and onStop register and unregister every
     * receiver through it. Only broadcasts sent through the same local manager inside this process
     * reach those receivers.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // Set while the activity is being retained across a configuration change
    private boolean retainingInstance;

    /**
     * Set only by cacheServiceConnection. Every cache action in onContextItemSelected checks it
     * and, when it is null, sends an equivalent start intent to the cache service instead, except
     * cancelling, which needs the reference.
     */
    private AudioCacheService audioCacheService;
    /**
     * Mirrors the cache connection state: true after onServiceConnected, false after
     * onServiceDisconnected.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    // Background task for updating the cached status of all tracks
    private CacheSyncTask cacheSyncTask;

    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons chooses
     * which one and looks each button up lazily if onCreate could not find it.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by every blinker tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;

    /**
     * Cached view references that are looked up on first use. onStop clears progressSeekBar and
     * trackTitleText, so the next refresh finds them again in the current layout.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means no request.
	 * onServiceConnected or refreshPlaylistAdapter uses it once and then resets it to -1 so it is
	 * never played twice.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are available; it is
	 * consumed in the same places as autoPlayTrack.
	 */
	private boolean autoPlayPending;

	/**
	 * Feature switches: shareMenuEnabled keeps or removes the share action in the options menu,
	 * and the others decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

    /**
     * String resource for the app label used in the fallback share text. -1 means it has not been
     * chosen yet, so onCreate fills it from AppInfo's default.
     */
    int appLabelResId = -1;

    /**
     * Loader fetching info for pendingTrackItem. Cancelling the progress dialog cancels it,
     * onDestroy cancels it too, and showTrackInfo or clearTrackInfo drop the reference once a
     * result arrives.
     */
    InfoLoadTask metadataTask;
    /**
     * URL that isNewHtmlContent treats as already failed, so a live stream's page at that URL is
     * not fetched again. It is volatile so a write made on another thread is seen by the UI
     * thread, and it survives recreation through instance state.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being loaded. onSaveInstanceState stores it as a parcelable, and
     * onCreate treats a restored item as a track info request still in progress.
     */
    AudioItem pendingTrackItem;
	/**
	 * Fields rendered by refreshTrackInfoViews. showTrackInfo fills them, and they go through
	 * instance state so the result dialog shows the same text after recreation, with the
	 * description scroll position kept as trackInfoScrollY.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info result dialog, inflated anew each time onCreateDialog builds
     * that dialog.
     */
    private View trackInfoView;
	/**
	 * Single toast reused by showToast, so a quick run of mode changes replaces the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
	 * decides whether onCreate loads through the manager, whether onStop saves the playlist, and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * A spinner request waiting for the refresh menu item to exist. startRefreshSpinner sets it
     * when there is no item yet, and onCreateOptionsMenu starts the spinner once the item has been
     * found.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    /**
     * True while the track info result dialog should be visible. The dialog's OK and cancel
     * handlers clear it, and showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The list and its layout manager. The layout manager's first fully visible position is saved
	 * as "listIndex" and restored by refreshPlaylistAdapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Activity-side playlist. It may become the very same object the service holds
	 * (onServiceConnected) or be replaced by the manager's loaded or expanded playlist
	 * (PlaylistManagerReceiver).
	 */
	private Playlist playlist;
    /**
     * One checker shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Keep requested permission state between messages to user or dialog/dismiss detect
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overrides the inherited hook with an empty body and does not call the superclass, so nothing
     * runs here when the user leaves through the Home key.
     */
    @Override
	protected void onUserLeaveHint() {}

	/**
     * Get the type of activity for analytics.
     *
     * @return java.lang.String the type to use in analytics calls
     */
    @Override
	protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }
	/**
     * Get the title of the activity for analytics.
     *
     * @return java.lang.String the activity title to use in analytics events
     */
    @Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio590541_activity_title);
    }
	/**
     * Get the name of the custom analytics event type to use for this activity.
     *
     * @return java.lang.String the name to use in analytics events
     */
    private static String getAnalyticsEventName() {
    	// Lowercasing the type gives the event name "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }
	/**
     * Get the parent class names array.
     *
     * @return java.lang.String[] an array of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
    	// String array resource listing the class names of the activities above this one.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
	/**
     *  Indicates whether the class uses the custom toolbar.
     *
     *  @return boolean true if the user can use the toobar, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
	/**
     *  Indicates whether the parent can be reached.
     *
     *  @return boolean true if the parent of the current class can be reached
     */
    @Override
    protected boolean isParentReachable() {
		// Reachability is decided by the shared checker for this activity and the key "material".
		return parentChecker.isReachable(this, "material");
    }
	/**
     * Return whether this activity should handle a custom color mapping to its window icons.
     *
     * @return true if this activity handles a color mapping, false otherwise
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
	/**
     * Indicate that we are on the detail activity
     *
     * @return boolean true if we are on the detail activity
     */
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    /**
	 * Set the content view.
	 */
    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate then looks up the controls stub, the recycler and the ad
        // layout in it, and every lookup except the recycler tolerates a missing view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Plays the track that was clicked in the list.
     *
     * @param index index of the clicked track
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored. Any other index goes to
        // playTrackAtIndex, which also moves the playlist's current index.
        if (index < 0) {
            return;
        }
        playTrackAtIndex(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

	/**
     * Fills the context menu for the track at the given index.
     *
     * @param contextMenu context menu to fill
     * @param itemIndex index of the track in the playlist
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// With no playlist or an out-of-range index no entries are added, so no track menu is
		// shown.
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
        // The item id of every entry is the track index, and the group id names the action;
        // onContextItemSelected reads both back. A null item gets a generic header and no info
        // entry, but the other entries are still offered.
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
        	contextMenu.setHeaderTitle(item.title);
			contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
        	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		// Setting a ringtone also needs telephony hardware, so devices that report no phone type
		// do not get the entry.
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(CONTEXT_MENU_GROUP_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
		}
    }

	@Override
	public void onClick(View v) {
        if (v == null) {
            return;
        }
		int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
				// The service gets this playlist before every play and its advance mode is reset
				// to 0. The track index is the playlist's current index, or 0 without a playlist,
				// so a playlist whose current index is 2 starts at track 2.
				audioService.setPlaylist(playlist);
                audioService.trackAdvanceMode = 0;

                String action = audioService.getPlayAction();
                // The action string comes from the service instance and the target class from
                // getClass, so the intent reaches the exact class that is bound.
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYER_TYPE", 0);
                startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
            // When the service is playing this playlist the step is done by the service; otherwise
            // only the selection moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
            	if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else {
            	if (playlist != null) {
					// Update playlist and UI
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }
        } else if (id == R.id.indicator_shuffle) {
			// The toggle reads the saved preference, not the playlist field, so it flips whatever
			// mode was last stored. SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes
			// SEQUENTIAL.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Every step is
            // stored and announced with a toast.
            switch (repeatMode) {
                case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
                case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
            }
        }
    }
	/**
	 * Handles a selection from a track's context menu.
	 *
	 * @param item
	 *          indicates which option was selected
	 * @return true if the selection was handled here
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries built by onCreateItemContextMenu carry the track index as their item id, so an
		// id of -1 marks a foreign item and goes to the superclass.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// loader that matches the item's type.
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_METADATA);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
				// The sound-setting entries need two permissions in order: system write settings
				// first, then external storage. With write settings already granted, the flow goes
				// straight to the storage step; otherwise it opens a confirmation dialog that
				// leads to the system settings screen and resumes in onActivityResult.
				if (ringtoneAllowed) {
					// Trigger set as ringtone
					if (canWriteSettings()) {
						requestStoragePermissionThenApply(CONTEXT_MENU_GROUP_SET_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, id);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
				if (notificationAllowed) {
					// Trigger set as notification sound
					if (canWriteSettings()) {
						requestStoragePermissionThenApply(CONTEXT_MENU_GROUP_SET_NOTIFICATION, id);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, id);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SET_ALARM:
				if (alarmAllowed) {
					// Trigger set as alarm sound
					if (canWriteSettings()) {
						requestStoragePermissionThenApply(CONTEXT_MENU_GROUP_SET_ALARM, id);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM, id);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed) {
					// Builds a plain-text send intent from the track's now-playing text. Without a
					// playlist or an item a toast is shown and no intent is started.
					Intent shareIntent = null;
					String text = "";

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(id);
						if (shareItem != null) {
							text = buildNowPlayingText(shareItem);
							// Empty text falls back to the listening-to string with the app label.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getText(this, appLabelResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download-then-play: builds a PLAY intent for the audio service carrying the track
			// index, the playlist id, the manager prefix, the title and a pending intent that
			// reloads the playlist JSON, and hands it to the cache service to fire once the
			// download is ready.
			case 11:
				// Download the track and play it when the download is ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Only cacheable items that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Separate request codes from RequestCodes.next keep the load and play
						// pending intents distinct, so creating one does not replace the other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev880560.app1029758.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYLIST_MANAGER_PREFIX",
							Audio590541_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.TITLE", title);
						}
						Intent loadIntent = Audio590541_PlaylistManager.createLoadIntent(this,
							"Audio590541_playlist.json");
						playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// If no pending intent can be made the user gets a toast, and the
						// selection still counts as handled.
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						// With a cache service reference the download is queued directly.
						// Otherwise a DOWNLOAD intent is sent through the application context with
						// the source URI, the autoplay flag and the play intent as extras.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev880560.app1029758.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same download request as above, with autoplay off and no play intent.
			case 12:
				// Download the track without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev880560.app1029758.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the cache service reference; without it nothing happens, because no
			// intent fallback exists for this action.
			case 13:
				// Cancel a download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups start playback of the selected track through the normal play path.
			case 14:
			case 15:
				playTrackAtIndex(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pauses only when the service is playing this playlist and the chosen track is the
			// current one. Autoplay is switched off first so the service does not move on to
			// another track.
			case 16:
				// Pause the track if it is the current one
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.trackAdvanceMode = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				// Stop the track if it is the current one
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.trackAdvanceMode = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// On the current track of the playing playlist this seeks the player to 0 and also
			// resets the stored position. For any other track only the stored position in the
			// cache service is reset. The list is redrawn only when one of the two happened.
			case 18:
				// Rewind the track to its start
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.trackAdvanceMode = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getTrackKey(id), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getTrackKey(id), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly or through a DELETE intent carrying the source URI.
			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev880560.app1029758.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every recognised group reports the selection as handled, even when its guards skipped
		// the action.
		return true;
	}

    /**
     * Context menu group ids. The sound-setting groups double as permission request codes in
     * requestPermissions and onRequestPermissionsResult, so they must not clash with request codes
     * the superclass handles.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog: the progress
     * dialog shown while info loads, and the result dialog.
     */
    private static final int DIALOG_METADATA_RESULT = 2;
    private static final int DIALOG_METADATA = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart runs, because the receivers are registered through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio590541_activity_title);

        // Inflates the control bar into the stub. NO_ID keeps the id of the inflated layout's root
        // instead of replacing it with an inflated id. If inflating yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
		// setHasFixedSize tells the list that its own size does not change with the adapter's
		// content, so item updates do not trigger a re-measure of the list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

       // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getDefaultResId(this);
        }

        // True when the track info dialog was showing or being prepared
        boolean gettingTrackInfo = false;
        // Restores dialog and spinner state saved by onSaveInstanceState under the same keys.
        // gettingTrackInfo ends up true if the result dialog was showing or an info load was
        // pending, and that later forces a fresh playlist load.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // The key spelling "LastBad7Html" must match the one used in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status text is shown at once, before the service reconnects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read auto-play intent extra
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		// Get playlist from manager app (expand if needed) and display list of files
		if (!Audio590541_PlaylistManager.isLoadingOrExpanding(this)) {
			 playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio590541_track_types, R.array.Audio590541_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				boolean useCache = !showingTrackInfo && !gettingTrackInfo;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, well within int range. The cached playlist
				// is accepted when it is younger than that, and a max age of 0 asks for a fresh
				// load while a track info dialog is involved.
				long maxAgeMillisecs = useCache ? 24 * 60 * 60 * 1000 : 0; // One day or zero
				requestPlaylistLoad(maxAgeMillisecs);
			} else {
				// Create initial playlist state using static (expanded) arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio590541/playlist_1029758_880560_590541";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio590541_track_files,
					R.array.Audio590541_track_titles,
					R.array.Audio590541_track_descriptions,
					R.array.Audio590541_track_types);
				// Built playlists get their modes from preferences, so the saved shuffle and
				// repeat settings win over any defaults.
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getSavedShuffleMode();
				tracksBuilder.repeatMode = getSavedRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				// Creates or refreshes the adapter with the new playlist and honours a pending
				// auto-play request.
				refreshPlaylistAdapter();
			}
		} else {
			// Responses will reset the playlist
			if (savedInstanceState == null) {
				// The chained assignment sets both flags from one check, but only on first
				// creation; on recreation the restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio590541_track_types, R.array.Audio590541_track_files);
			}
			// The spinner is started only when the manager is expanding, not when it is only
			// loading or saving.
			if (Audio590541_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

        // Stores the display rotation; displayRotation stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Set current theme colors
        applyThemeColors(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_METADATA:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and drops the pending
                // item, so a late result does not open the result dialog. removeDialog forces a
                // new dialog next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the metadata download task
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                return dialog;
            case DIALOG_METADATA_RESULT:
                // The info view is inflated again each time this dialog is built, so
                // refreshTrackInfoViews always writes into the current dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        public void onClick(DialogInterface dlg, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            default:
                return super.onCreateDialog(id);
        }
    }
	/**
	 * @param menu Menu
	 * @return boolean value which says whether the menu is visible
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is always shown in the toolbar with its icon, or removed entirely when
        // sharing is switched off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set refresh action icon
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the superclass's three-argument variant so it can add
        // its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * @param item item which was selected by the user
	 * @return true if the item was handled here or by the superclass
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // dispatched false sends the item on to the superclass after any local handling.
        boolean dispatched = true;
		switch (item.getItemId()) {
		// This entry always shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			{
				// Save the list position and re-expand the playlist
				savePlaybackPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
        // Repeat entries need a playlist; without one the item goes to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                dispatched = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                dispatched = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                dispatched = false;
            }
            break;
        // Both shuffle entries apply the mode here and also let the superclass handle the item.
        case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            dispatched = false;
            break;
        case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // let the superclass handle it as well
            dispatched = false;
			break;
        case R.id.share:
            // Share text prefers the service's now-playing text when a track is prepared, ignoring
            // the no-track placeholder, and appends the URI for tracks with a web link. For a
            // now-playing text "Song" with a link, the result is the listening-to text, a space,
            // and the URI.
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    if (!nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null) {
                    if (currentTrack.hasWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getText(this, appLabelResId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            break;
		// The stop entry sends the stop action to the service, if the service is known.
		case R.id.stop:
			{
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent stopIntent = new Intent(action, null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
            break;
        default:
            dispatched = false;
        }
		// Unhandled items and items marked for shared handling go to the superclass.
		return dispatched ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * @param menu Menu
	 * @return boolean value
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Set submenu state based on user selections
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu shuffleMenu = modeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int resId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                modeMenuItem = shuffleMenu.findItem(resId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu repeatMenu = modeMenuItem.getSubMenu();
            if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                modeMenuItem = repeatMenu.findItem(resId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Perform actions to configure the activity when it is about to be displayed to the user.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Re-reading the player type here picks up any preference change made while the activity
		// was hidden.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			String action = "com.mivorio.dev880560.app1029758.audio.action.START";
			Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev880560.app1029758.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev880560.app1029758.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev880560.app1029758.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev880560.app1029758.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev880560.app1029758.broadcast.ERROR");
			// Adding the default category lets broadcasts that carry no category or the default
			// category match the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev880560.app1029758.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev880560.app1029758.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects as well; with no service the player UI is reset to its
		// empty state.
		refreshPlayerUi();
	}

    /**
     * Builds "listening to" text for a track. Title "Song", album "A" and year "1999" give "Song
     * (A, 1999)", and artist "B" alone gives "Song (B)". Without a title the URI is used, and a
     * null track yields the listening-to string with an empty part.
     */
    private String buildNowPlayingText(AudioItem track) {
		String preamble = "";
        if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = (album != null) && album.length() > 0;
				boolean hasArtist = (artist != null) && artist.length() > 0;
				boolean hasYear = (year != null) && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// A track with a web link gets its URI appended after a space.
				if (track.hasWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
				preamble = title;
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					preamble = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, preamble);
	}

    /**
     * Publishes the playlist through the manager's static holder before starting the SAVE request,
     * so the service saves this playlist to the JSON file.
     */
    private void savePlaylistToCache() {
		String action = "com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this,
			Audio590541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME",
			"Audio590541_playlist.json");
		Audio590541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	/**
	 * Asks the playlist manager to expand the playlist from the track arrays and save it.
	 */
	private void expandPlaylist() {
		String action = "com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(action, null, getApplicationContext(),
			Audio590541_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio590541/playlist_1029758_880560_590541";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();
		Audio590541_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio590541_track_files);
		intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio590541_track_titles);
		intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio590541_track_descriptions);
		intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio590541_track_types);
		intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", "Audio590541_playlist.json");
		intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

    /**
     * Asks the manager to load the JSON playlist if it is younger than maxAgeMillisecs. It answers
     * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
		String action = "com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this,
			Audio590541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME",
			"Audio590541_playlist.json");
		intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist. It then restores
	 * the scroll position saved as "listIndex", where 0 means the top.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
		if (currentAdapter == null) {
			currentAdapter =
				new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590541);
			recyclerView.setAdapter(currentAdapter);
		} else {
			AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Honor a pending auto-play request
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
            	boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAtIndex(autoPlayTrack);
                }
                // Clear one-time intent extra
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAtIndex(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
	}

    /**
     * Moves the playlist's current index first, so the play intent and the list agree on the
     * track. Nothing is sent unless the adapter has an item at that index and the service is
     * known.
     */
    private void playTrackAtIndex(int index) {
		// Select the track in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem trackSelected = null;
		AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
		if (audioAdapter != null) {
			trackSelected = (AudioItem) audioAdapter.getItem(index);
		}
		if (trackSelected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackAdvanceMode = 0;
            audioService.setAutoPlay(false);
            final String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev880560.app1029758.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitleText find it again.
            trackTitleText = null;

            // When the service is not bound, the same play intent is also used to bind. Otherwise
            // the player UI is refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
	}

    /**
     * With the refresh menu item available its action view is expanded at once. Otherwise
     * refreshSpinning records the request, and it is also saved in instance state.
     */
    private void startRefreshSpinner() {
        boolean start = true;
        if (refreshMenuItem != null) {
            start = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // Without a menu item the spinner starts once the options menu is created
        refreshSpinning = start;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
	/**
     * Save the list position and the playlist's playback state.
     */
	private void savePlaybackPosition() {
		// Saves the first fully visible row, with NO_POSITION (-1) stored as 0, plus the
		// playlist's player state name and current index. commit writes synchronously.
		if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// Save current play state and track
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Saves the list position whenever the activity leaves the foreground.
		super.onPause();
		savePlaybackPosition();
		// Cleared on every pause and set again only by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels the info loader and drops the service reference before the activity goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate used.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Perform actions to configure the activity when the activity is no longer visible to the user.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio590541_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToCache();
        }
		// Cancelling stops the sync loop at its next isCancelled check, and onPostExecute then
		// skips the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The bound service, or a binding still waiting for its connection, is released while the
		// activity is not visible. onStart binds again, because the requested flag is cleared here
		// too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Drops view references and the spinner state that belong to the visible UI.
		trackTitleText = null;
		progressSeekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void refreshTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
            // Reset dialog view
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
			View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
			heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
			heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
			heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the text has been laid out; scrolling
					// before layout would have no content height to scroll through.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		    case DIALOG_METADATA_RESULT:
				refreshTrackInfoViews();
		        break;
		    case DIALOG_METADATA:
		        final AudioItem pendingAudioItem = pendingTrackItem;
		        if (pendingAudioItem != null) {
		            // Live streams use MetadataLoader on the stream URL, unless that URL is the
		            // one already known to be bad; then the dialog opens at once with empty info.
		            if (pendingAudioItem.type.isLiveStream()) {
		                if (isNewHtmlContent(pendingAudioItem.uri)) {
		                    pendingTrackItem = pendingAudioItem;
		                    MetadataLoader task = new MetadataLoader(new Audio590541TrackInfoDialogListener(this, pendingAudioItem));
		                    metadataTask = task;
		                    task.execute(new String[] {pendingAudioItem.uri});
		                } else {
		                    showTrackInfo(pendingAudioItem, TrackInfo.empty());
		                }
		            } else {
		                pendingTrackItem = pendingAudioItem;
		                TrackInfoListener handler = new Audio590541TrackDetailsHandler(this, pendingAudioItem);
		                // Assets are read through a file descriptor, and other tracks through
		                // RemoteInfoLoader on their URI.
		                if (pendingAudioItem.isAsset()) {
		                    AssetInfoLoader task = new AssetInfoLoader(handler);
		                    metadataTask = task;
		                    try {
		                        // Asset paths are relative to the playlist folder when it has one.
		                        // An empty folder, or no playlist yet, means the URI is used as the
		                        // path.
		                        String assetPath = (playlist == null || playlist.folder == null || "".equals(playlist.folder))
		                            ? pendingAudioItem.uri : playlist.folder + "/" + pendingAudioItem.uri;
		                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
		                    } catch (IOException e) {
		                        e.printStackTrace();
		                        metadataTask = null;
		                        pendingTrackItem = null;
		                        if (uiHandler != null) {
		                            uiHandler.post(new Audio590541TrackInfoErrorToast(this));
		                        }
		                    }
		                } else {
		                    RemoteInfoLoader task = new RemoteInfoLoader(handler);
		                    metadataTask = task;
		                    task.execute(new String[] {pendingAudioItem.uri});
		                }
		            }
		        } else {
		            // Without a pending item the progress dialog is removed through a posted
		            // runnable, so the removal runs after the current prepare pass finishes.
		            if (uiHandler != null) {
		                uiHandler.post(new Runnable() {
		                    public void run() {
		                        removeDialog(DIALOG_METADATA);
		                    }
		                });
		            }
		        }
		        break;
		}
	}

	/**
	 * Callback to provide the resolution of the permission request.
	 *
	 * @param requestCode same code originally passed to request permission
	 * @param permissions array containing permission(s) originally set
	 * @param grantResult result(s) for this permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], final int[] grantResult) {
		// The request code is the context menu group that asked. A grant applies the pending track
		// with the matching sound type, and a denial does nothing. Pending state is cleared for
		// every request code.
		switch (requestCode) {
		case CONTEXT_MENU_GROUP_SET_RINGTONE:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_GROUP_SET_ALARM:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResult);
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Reloads or re-expands an expandable playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		// Reloads or re-expands only an expandable playlist, based on the manager's stored status.
		// EXPANDED re-expands, SAVED loads with the one-day limit, and any other status does
		// nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio590541_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 24 * 60 * 60 * 1000; // One day
				requestPlaylistLoad(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called by the system when the activity is started or is plunged back into.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
    /**
     * Overrides the default method to handle special cases for using non-configuration instances.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys mirror those read in onCreate. The dialog's live scroll position is captured only
        // while the result dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Returns false for a null URL or the last known bad page, and true otherwise.
     */
    private boolean isNewHtmlContent(String url) {
        boolean newContent = false;
        if (url != null) {
            // Skip a page already known to be bad
            if (!url.equals(lastBadHtml)) {
                newContent = true;
            }
        }
        return newContent;
    }

    /**
     * Re-finds the seek bar on every call. With no service, or a service playing another playlist,
     * the bar is disabled and zeroed, the title shows no-track and the list is redrawn.
     */
    private void refreshPlayerUi() {
		progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        SeekBar seekbar = progressSeekBar;
        if (seekbar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // AudioService is not yet bound or is not playing this playlist so ensure clean UI
                seekbar.setEnabled(false);
                seekbar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekbar.setEnabled(true);
            // For a prepared track the bar's maximum is the duration. The title is replaced only
            // when no title is cached or the placeholder is showing. A position of -1 shows 0:00,
            // and while playing the progressUpdater is scheduled one second ahead.
            if (audioService.isPrepared()) {
                // Show time for the current track
                seekbar.setMax(audioService.getDuration());
                if (trackTitleText == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int current = audioService.getCurrentPosition();
                String currentTimeText;
                if (current != -1) {
                    seekbar.setProgress(current);
                    currentTimeText = TimeFormat.format(current);
                } else {
                    seekbar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);
                int total = audioService.getDuration();
                setTotalTimeText((total != -1) ? TimeFormat.format(total) : "0:00");
                if (audioService.isPlaying()) {
                    seekbar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // No track prepared
                seekbar.setProgress(0);
            }
            // User drags seek the service only when it is playing this playlist; the time text
            // follows the drag either way.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Seek to new location and update the current time text
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Zeroes the bar and time text, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

	/**
     * @return boolean indicating whether or not telephony hardware is available
     */
    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // means none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass that brings the cache service's per-track records in line with files on
     * storage and with the player. owner must be set before execute, and the pass returns TRUE
     * when it changed any record.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio590541 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean storageReadable = ConnectivityChecker.isReadable();
                boolean downloadingEnabled = ConnectivityChecker.isAvailable();

                // Synchronize with the player state
                if (owner.audioService != null) {
                    // A track counts as current only when the service plays this playlist and the
                    // track matches the service's current item; otherwise it is compared with an
                    // empty item.
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem itemPlaying = playingCurrentPlaylist
                        ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean targetIsCurrent = item.isSameAs(itemPlaying);

                            if (owner.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // A cached entry stays cached only while the cache's storage is
                                // readable and its file exists. Without readable storage, every
                                // cached entry is cleared.
                                if (cacheItem.cached) {
                                    // Only keep the item cached if its file exists
                                    boolean fileExists =
                                        storageReadable
                                            && (owner.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                        storageReadable
                                            && (owner.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        owner.audioCacheService.setCached(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // If downloading is allowed, nudge the queue
                                if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Only download cacheable content, not live streams
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (
                                    (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && ((!playingCurrentPlaylist) || !targetIsCurrent)) {
                                    // Streaming or Playing status is stale
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Item that matches current target may be streaming, playing or paused
                            if ((playingCurrentPlaylist && targetIsCurrent)) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached and downloaded checks run; player
                    // states are left untouched.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists =
                                        storageReadable
                                            && (owner.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                        storageReadable
                                            && (owner.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        owner.audioCacheService.setCached(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist == null) {
                    // Do nothing, playlist has not been loaded yet
                } else if (owner.audioCacheService == null) {
                }
            }
            // The change flag is boxed for onPostExecute, which redraws the list only when it is
            // TRUE and the task was not cancelled.
            return new Boolean(result);
        }
        @Override
        protected final void onCancelled() {}
        @Override
        protected final void onPostExecute(Object result) {
			Boolean sync = (Boolean) result;
            if (!isCancelled() && sync) {
                // Refresh adapter to update the UI icons
                if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

	 public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	 /**
     * Receives broadcasts from the audio service and updates the player UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // The service is not playing this activity's playlist
                return;
            }

            if ("com.mivorio.dev880560.app1029758.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.STATE");
				intent.getIntExtra("com.mivorio.dev880560.app1029758.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				// Preparing shows the new title, the pause button and a zeroed bar. Playing runs a
				// full refresh. Paused shows play and starts blinking. Stopped zeroes the progress
				// and blanks a real title.
				if (state == AudioService.PlayerState.Preparing) {
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressSeekBar != null) {
						progressSeekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				} else if (state == AudioService.PlayerState.Playing) {
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
				} else if (state == AudioService.PlayerState.Paused) {
					updatePlayPauseButtons(false);
					startBlinking();
				} else if (state == AudioService.PlayerState.Stopped) {
					// Reset the current play time
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
				}
				// Refresh track list to show the current state of this track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev880560.app1029758.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar seekbar = progressSeekBar;
                if (seekbar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev880560.app1029758.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev880560.app1029758.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the user interface
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. While the service is stopped and a
                // real status title is showing, the new text is replaced by an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // Do not display service text overriding the user status text while stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev880560.app1029758.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev880560.app1029758.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title bar in place of the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

	 /**
	  * Receives the results of the set ringtone service.
	  */
	 public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The two ringtone result actions are matched here, and neither changes the activity.
			if ("com.mivorio.dev880560.app1029758.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev880560.app1029758.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	* Receives the broadcasts of the playlist manager.
	*/
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The playing check compares the service with the old playlist before it is replaced;
			// a service with no playlist counts as playing it. Saved modes then override the
			// loaded ones, the service is merged, and the playlist is saved back.
			if ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Copy the loaded playlist into the UI
				Playlist loadedPlaylist = Audio590541_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylistToCache();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackAdvanceMode = 0;
					}

					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or outdated saved playlist leads to expansion from the arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but without saving, since the expand request already
                // asked the manager to save, and the spinner stops.
                boolean isPlayingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Copy the expanded playlist into the UI
				Playlist expandedPlaylist = Audio590541_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackAdvanceMode = 0;
                    }
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev880560.app1029758.Audio590541.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only an expanding error
				// affects this screen, by stopping the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the track it is playing selected.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Compares the service's playlist with this.playlist, which both callers have already set
		// to newPlaylist. prepareComparison runs before any comparison. An identical playlist only
		// gets the player state; a different, unrelated playlist is left out and the method
		// returns early.
		if (audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				Playlist.prepareComparison();
				if (!previousPlaylist.isIdenticalTo(playlist)) {
					if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points to the item being
					// played. Otherwise the item is searched in the new list, first as an item and
					// then by URI: an item found at position 4 there becomes index 4, and -1
					// leaves the index unchanged.
					int selectedTrack = previousPlaylist.getCurrentIndex();
					if (selectedTrack == -1
						|| !AudioItem.areSame(previousPlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
						AudioItem itemPlaying = audioService.getCurrentItem();
						if (itemPlaying != null) {
							selectedTrack = newPlaylist.indexOf(itemPlaying);
							if (selectedTrack == -1) {
								selectedTrack = newPlaylist.indexOfUri(itemPlaying.uri);
							}
						} else {
							selectedTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedTrack)) {
						newPlaylist.setCurrentIndex(selectedTrack);
					}
				}
				// Every handover copies the service's player state and resets the advance mode.
				// With no previous playlist the new one is handed over directly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackAdvanceMode = 0;
		}
	}

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. A stored name must match a RepeatMode constant or
     * valueOf throws. The playlist, service and OFF fallbacks apply only when no preferences are
     * available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedRepeatMode = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        if (repeatMode == null) {
            // Retained repeat mode
            if (playlist != null) {
				repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

	/**
	 * Same scheme for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String savedShuffleMode = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
		}
		if (shuffleMode == null) {
			// Retained shuffle mode
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

		/**
     * @return boolean true if the app may write system settings
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) writing settings needs no runtime grant, so it is assumed allowed.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Callable from any thread: the fields are cleared here and the UI work is posted to
     * uiHandler. TrackInfo.empty() is compared by identity, so only a real result produces stream
     * statistics.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_METADATA);
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
                        String titleText = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            // With a song title, item title "Radio" and song "Tune" become
                            // "Radio", a blank line, then "Tune", using the platform line
                            // separator.
                            titleText = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        trackInfoTitle = titleText;
                        // Listener counts, peak, maximum and bitrate fill the statistics section,
                        // one per line.
                        StringBuilder buf = new StringBuilder()
                            .append(getString((trackInfo.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)).append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate,
                                trackInfo.bitrate));
                        trackInfoShoutcast = buf.toString();
                    } else {
                        // Info was not available in expected form
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, the description comes from the
                    // item, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_METADATA_RESULT);
                    isNewHtmlContent(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished track info load: its task and pending item.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Shows the next track info dialog from its top.
     */
    void resetTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Rotation read in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

	/**
     * Bind to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and refreshes the UI. If the service holds
        // a non-empty playlist that is the same as this one, the activity adopts the service's
        // object so both share it; an empty or missing service playlist is replaced by this
        // activity's.
        public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Service already has this playlist
						playlist = servicePlaylist;
                        audioService.trackAdvanceMode = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.trackAdvanceMode = 0;
					audioService.setAutoPlay(false);
				}
                // A pending auto-play request is carried out here once both playlist and service
                // exist, and both flags are cleared.
                if (autoPlayTrack >= 0) {
 					playTrackAtIndex(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
               } else if (autoPlayPending) {
                    playTrackAtIndex(0);
                    autoPlayPending = false;
                }
			}
			updateModeIndicators();
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the cache file before requesting the load, so the load reads the right file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio590541_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheBound and cacheSession are reset, but audioCacheService keeps its reference, so
            // later null checks on it still pass.
            cacheSession = null;
        }
    };

    /**
     * Update the current player timing display values.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the bar and time text, and reposts itself every 1000 ms while the service plays.
        // It stops after a pause or once onStop has cleared the seek bar. A position of -1 shows
        // 0:00.
        public final void run() {
            if (audioService != null) {
                SeekBar seekbar = progressSeekBar;
                if (seekbar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekbar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekbar.setProgress(progress);
						setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        // Starts the timer that drives the time-text blink shown while paused.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stops blinking and leaves the time text visible, so it never stays hidden at an
        // invisible tick; nothing happens if the text view was never found.
        BlinkTimer timer = blinker;
        if (timer != null && currentTimeText != null) {
            timer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Each tick shows or hides the current-time text according to blinkState and then flips it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkState
                    ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

	/**
	 * Built with the activity on the main thread, so posted runnables run there; background
	 * loaders rely on it through showTrackInfo.
	 */
	private final Handler uiHandler = new Handler();

	private void applyThemeColors(int toolbarColor) {
        // -1 means read the text colour from the toolbar theme; with no theme attribute activeTint
        // keeps its value. A real colour is used as is.
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeRes));
                activeTint = toolbarColor;
            }
        } else {
            activeTint = toolbarColor;
        }

        // The inactive tint starts equal to the active one and is derived from the theme when the
        // attribute resolves. Play, pause, previous, next and the time texts get the active tint,
        // and the mode indicators the inactive one until updated.
        inactiveTint = activeTint;
        int styleRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, styleRes), activeTint);
        }
		ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint,
                PorterDuff.Mode.SRC_IN);
        }
		TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
		textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
		imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint,
                PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint,
                PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as this one.
        return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	private void setTrackTitleText(String text) {
        // Retain the status text
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

	private void updatePlayPauseButtons(boolean playing) {
        // Shows pause only while the service plays this playlist, and play in every other case.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	private void updateModeIndicators() {
		// Both indicators reflect the saved preferences, not the playlist fields.
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String popupMsg) {
        // Turning shuffle on reshuffles this playlist. The service's playlist gets the mode too,
        // and is reshuffled only when its order differs from this one's; when it already matches,
        // it is left as is. The mode is then stored and announced.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
            }
        }
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (popupMsg != null && popupMsg.length() > 0) {
            showToast(popupMsg);
        }
    }

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupMsg) {
        // The service, the playlist, the indicator and the stored preference all get the new
        // repeat mode.
        if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (popupMsg != null && popupMsg.length() > 0) {
            showToast(popupMsg);
        }
    }

	/**
	 * SEQUENTIAL resets the icon and dims it, SHUFFLE keeps the icon with the active tint, and any
	 * other mode is dimmed.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
			int iconColor = -1;
            switch (shuffleMode) {
                case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveTint;
                    break;
                case SHUFFLE:
                    iconColor = activeTint;
                    break;
                default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain icon, dimmed for
	 * OFF and active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
			int iconColor = -1;
            switch (repeatMode) {
                case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveTint;
                    break;
                case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeTint;
                    break;
                case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iconColor = activeTint;
                    break;
                default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

	 private String getSoundTypeName(int ringtoneType) {
        int resId = -1;
        // Maps a RingtoneManager type to its display name and throws for any other type.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
	/**
	 * Asks the SetRingtoneService to set the given track as a system sound.
	 *
	 * @param index index of the item to set as the ringtone
	 * @param ringtoneType RingtoneManager type of the sound to set
	 */
	private void setAsSystemSound(int index, int ringtoneType) {
		// Needs external storage mounted, a valid track that is not a live stream, and telephony
		// for ringtones. The service receives the track, the playlist folder and the sound type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev880560.app1029758.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev880560.app1029758.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev880560.app1029758.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void requestStoragePermissionThenApply(final int soundTypeGroup, int index) {
		// Records the pending request, then applies it at once if storage permission is already
		// granted. Otherwise it asks, after a rationale dialog when the system suggests one, using
		// the context menu group as the request code so onRequestPermissionsResult can pick the
		// sound type.
		pendingPermissionType = soundTypeGroup;
		pendingTrackIndex = index;

		int res = android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (res != PackageManager.PERMISSION_GRANTED) {
			// Explain the request first if the system suggests it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio590541.this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or cancelling the rationale ends the flow, so the pending
							// state is reset.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio590541.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundTypeGroup);
			}
		} else {
			switch(soundTypeGroup) {
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_GROUP_SET_ALARM:
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// An immediate apply clears the pending state, just like a permission result does.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int soundTypeGroup, int index) {
		// Opens the system write-settings screen for this package after confirmation. The answer
		// returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, and a refusal here clears
		// the pending state.
		pendingPermissionType = soundTypeGroup;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
					Intent intent = new Intent(action);
					intent.setData(Uri.parse("package:com.mivorio.dev880560.app1029758"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dlg) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code of the write-settings screen; it differs from the context menu groups that
     * serve as permission codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case (REQUEST_CODE_WRITE_SETTINGS):
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestStoragePermissionThenApply(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					// Permission refused, clear saved state
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showToast(String text) {
		// Empty or null text shows nothing. Otherwise one toast is reused and updated.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file holding the shuffle and repeat modes. It is separate from
		// getPreferences, which keeps the list position and player state per activity.
		return getSharedPreferences("com.mivorio.dev880560.app1029758.AudioActivity", MODE_PRIVATE);
	}

	@Override
    public void onBackPressed() {
        // Back press keeps the inherited behaviour.
        super.onBackPressed();
    }
}
