/*
 * Shows one audio playlist in a RecyclerView through AudioListAdapter and controls its playback by
 * binding to AudioService and sending it play, pause, stop, previous and next intents. When the
 * track resources can be expanded, Audio590809_PlaylistManager loads, expands and saves the list,
 * and reports back through local broadcasts that PlaylistManagerReceiver applies; otherwise
 * onCreate builds a fixed list from resource arrays. Player changes arrive as AudioServiceReceiver
 * broadcasts and a one-second progress poll, which update the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the activity's playlist and the service's copy. A per-track context menu sets ringtones through
 * a permission chain, shares text, drives AudioCacheService downloads and opens a track info
 * dialog filled by background loaders.
 */
package com.mivorio.dev880560.app1029758;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio590809 extends MivorioActivity implements View.OnClickListener , AudioListAdapter.TrackClickListener , AudioListAdapter.ItemContextMenuListener {
  private static boolean initialized = true;
  private int toolbarColor;
  /**
   * -1 means not yet resolved. onCreate replaces it with AppInfo.getDefaultResId, and the share
   * paths use that text as the fallback "listening to" subject when no track text exists.
   */
  private int appNameResId = -1;

  /**
   * pendingRequestCode and pendingRequestTrack carry a ringtone request across the asynchronous
   * permission dialogs, the system settings screen and the permission callback. The codes are 1
   * for ringtone, 2 for notification sound and 3 for alarm sound. -1 in either field means nothing
   * is pending, and the paths that finish or abandon a request reset both.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestTrack = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Flipped by each blinkTimer tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeVisible=false;

  /**
   * Created when the activity is constructed, so posted Runnables run on that thread's looper.
   * showTrackInfo and the loader error paths use it to show, remove and swap dialogs in order.
   */
  private final Handler handler = new Handler();

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

  /**
   * Static, so every instance of this activity shares one checker.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The last text given to setTrackTitle. It is saved across restarts, and code compares it with
   * the no_track string to decide whether a real title is already showing.
   */
  private String statusText;
  /**
   * Builds the share text. Example: the title "A", the artist "B" and the year "2000" give "A (B,
   * 2000)". A track link is appended after a space. A track with no title falls back to its uri,
   * and a null item gives the template filled with an empty string.
   */
  private String buildNowPlayingText(AudioItem currentItem) {
    String nowPlaying = "";
    if (currentItem != null) {
      String title = currentItem.title;
      if (title != null && title.length() > 0) {
        String artist = currentItem.artist;
        String album = currentItem.album;
        String year = currentItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Only fields that are non-empty go inside the parentheses, joined by ", ". For example,
        // title "A" with no artist, album "C" and year "2000" gives "A (C, 2000)", and year "2000"
        // alone gives "A (2000)". A title with none of the three stays plain "A".
        if (hasArtist || hasAlbum || hasYear) {
          String trackInfo = title + " (";
          if (hasArtist) {
            trackInfo += artist;
            if (hasAlbum) trackInfo += ", " + album;
            if (hasYear) trackInfo += ", " + year;
          }
          else {
            if (hasAlbum) {
              trackInfo += album;
              if (hasYear) trackInfo += ", " + year;
            }
            else if (hasYear) trackInfo += year;
          }
          trackInfo += ")";
          title = trackInfo;
        }

        // For example, "A (B, 2000)" with a web link becomes "A (B, 2000) " followed by the item's
        // uri.
        if (currentItem.hasWebLink()) {
          if (title.length() > 0) title += " ";
          title += currentItem.uri;
        }

        nowPlaying = title;
      }
      else {
        String filename = currentItem.uri;
        if (filename != null && filename.length() > 0) nowPlaying = currentItem.uri;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio590809_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Stores the request before anything else, so the dialog listeners and
   * onRequestPermissionsResult can read it back later. With storage write already granted, it maps
   * the request code to a sound type and sets it at once: 1 to RINGTONE, 2 to NOTIFICATION and 3
   * to ALARM, whose constant is 4. It then clears the record. Otherwise it either explains the
   * need first or asks the system directly. The request code is passed on so the result callback
   * can map it back.
   */
  private void checkRingtonePermission(int requestCode, int track) {
    pendingRequestCode = requestCode;
    pendingRequestTrack = track;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case 1:
          setRingtone(track, RINGTONE);
          break;

        case 2:
          setRingtone(track, NOTIFICATION);
          break;

        case 3:
          setRingtone(track, ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingRequestTrack = -1;
    }
    else {
      // The rationale dialog only asks for the permission when the user confirms. Declining or
      // dismissing the dialog drops the stored request, so no later callback acts on it.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the field instead of the parameter, which holds the same code because the
                // method stored it on entry.
                ActivityCompat.requestPermissions(Audio590809.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
  }

  /**
   * progressWhenReady is true when a refresh spinner was requested before the options menu
   * existed. onCreateOptionsMenu then expands the action once the item is found. It is saved
   * across restarts.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
   * playlists and is saved across restarts.
   */
  private boolean needRefreshAction;
  /**
   * Null until the menu is created, and also null when the refresh item was removed.
   * showRefreshAction and hideRefreshAction treat null as "defer" and "nothing to collapse".
   */
  private MenuItem refreshMenuItem;

  /**
   * Starts the manager's LOAD action for the saved JSON file and passes maxAgeMillisecs along.
   * onCreate passes 0 while track info is being restored and one day otherwise; onRestart passes
   * one day. The outcome comes back later as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
   * broadcast.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent loadIntent = new Intent("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.action.LOAD", null, this, Audio590809_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", "Audio590809_playlist.json");
    loadIntent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(loadIntent);
  }

  /**
   * True while the info dialog (id 2) is shown. Its OK button and cancel clear it, and
   * onSaveInstanceState saves it so the dialog state survives a restart.
   */
  boolean showingTrackInfo;
  /**
   * The info dialog's texts are kept in fields, not views, so onSaveInstanceState can store them
   * and refreshTrackInfoViews can refill a recreated dialog.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * pendingItem is the item whose info is loading. onPrepareDialog reads it for dialog 3, and a
   * non-null value after a restart marks track info as being restored. pendingTask is the running
   * loader, cancelled in onDestroy or when the progress dialog is cancelled.
   */
  AudioItem pendingItem;
  InfoLoadTask pendingTask;
  /**
   * A live stream whose uri equals this value skips the metadata fetch in onPrepareDialog. It is
   * volatile and is saved across restarts.
   */
  volatile String lastBadHtml;

  /**
   * Receives loaded metadata, or TrackInfo.empty(), and swaps the progress dialog (id 3) for the
   * info dialog (id 2). The pending load is cleared at once, and the dialog work runs in a
   * Runnable posted to handler. With metadata, the title gains the current song after a blank
   * line, and a status block lists online state, current and unique listeners, peak, maximum and
   * bitrate, one per line. Artist, album and year are set to empty here, and the scroll position
   * restarts at the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo metaData) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) handler.post(new Runnable() {
      public final void run() {
        removeDialog(3);

        // The comparison with TrackInfo.empty() is by reference, so this branch runs for null or
        // for the exact object that empty() returns.
        if (metaData == null || metaData == TrackInfo.empty()) {
          trackInfoTitle = item.title;
          trackInfoShoutcast = "";
        }
        else {
          String line = System.getProperty("line.separator");
          trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + line + line + metaData.getSongTitle() : item.title;
          trackInfoShoutcast = getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                               getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + line +
                               getString(R.string.metadata_peak_listeners, metaData.peakListeners) + line +
                               getString(R.string.metadata_max_listeners, metaData.maxListeners) + line +
                               getString(R.string.metadata_bitrate, metaData.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        isNewHtml(item.uri);
      }
    });
  }

  /** Drops the finished track info load: its task and pending item. */
  void clearTrackInfo() {
    pendingTask = null;
    pendingItem = null;
  }

  /** Shows the next track info dialog from its top. */
  void resetTrackInfoDisplay() {
    trackInfoScrollY = 0;
  }

  /**
   * In SHUFFLE mode the current drawable is kept and tinted with the active iconColor. The other
   * modes reset the drawable and tint it with the inactive secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * After onServiceConnected adopts the service's list, the activity and the service may share one
   * Playlist object. The service copy is reshuffled only when its order differs from the activity
   * list, or when there is no activity list, so a shared object is not shuffled twice. The mode is
   * then shown, saved under PLAYLIST_MODE and announced when the message is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) audioServicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor pe = prefs.edit();
      if (pe != null) {
        pe.putString("PLAYLIST_MODE", shuffleMode.name());
        pe.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * OFF shows the plain repeat drawable in the inactive color. ONE_TRACK switches to the
   * repeat-one drawable, and ALL_TRACKS shows the plain drawable; both use the active iconColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (repeatMode) {
        case OFF:
          repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service takes the mode through its setter and the local playlist through its field. The
   * mode name is saved under REPEAT_MODE, and getSavedRepeatMode reads that key back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor pe = prefs.edit();
      if (pe != null) {
        pe.putString("REPEAT_MODE", repeatMode.name());
        pe.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Both buttons call okListener, which tells them apart by its button argument (BUTTON_POSITIVE
   * or BUTTON_NEGATIVE). Back or outside taps reach cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * One Toast is kept and its text replaced, so a new shuffle or repeat message takes over the
   * visible toast instead of queueing behind it.
   */
  private Toast toast = null;
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Both colors start as the same ARGB value, white with alpha 0xdf. applyToolbarTheme replaces
   * them: iconColor for active controls and secondaryColor for inactive indicators.
   */
  private int iconColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Exactly one of play and pause ends up visible. Pause shows only when isPlaying is true and the
   * service is playing this activity's list, so playback of another list still shows play here.
   * The button views are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Opaque white (0xFFFFFFFF) means "no color given". In that case iconColor comes from the text
   * color of the toolbar_theme style, and it stays unchanged when that attribute is missing.
   * secondaryColor starts equal to iconColor and becomes the theme's inactive variant when the
   * theme exists. onCreate passes white first, and onToolbarSwatchReady later passes the title
   * text color.
   */
  private void applyToolbarTheme(int color) {
    if (color != 0xFFFFFFFF) iconColor = color;
    else {
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) iconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
    }
    secondaryColor = iconColor;

    int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, toolbarTheme), iconColor);

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) title.setTextColor(iconColor);
    TextView time = (TextView)findViewById(R.id.time_current);
    if (time != null) time.setTextColor(iconColor);
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView total = (TextView)findViewById(R.id.time_total);
    if (total != null) total.setTextColor(iconColor);
  }

  /**
   * Set to true when the system asks for a retained instance across a configuration change, and
   * reset to false in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * When true, track 0 is played once the service and playlist are both ready. It is cleared
   * whenever an auto-play decision is made.
   */
  private boolean autoPlayPending;
  /**
   * Read from the launching intent's "AutoPlayTrack" extra, where -1 means none.
   * onServiceConnected or refreshList, whichever runs first with both a service and a playlist,
   * consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * True when Playlist.isExpandable reports that the track resources need the manager. It selects
   * the load/expand path in onCreate, the save in onStop and the status check in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * These flags gate the context-menu entries and are checked again in onContextItemSelected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * cacheSyncTask is cancelled and dropped in onStop. cacheSession is cleared when the cache
   * service disconnects.
   */
  private CacheSession cacheSession;
  private CacheSyncTask cacheSyncTask;

  /**
   * After restoring the UI and track info state, it gets a playlist in one of three ways. It may
   * wait for a load or expansion the manager is already running, ask the manager to load an
   * expandable playlist, or build a fixed playlist from resource arrays and show it at once. The
   * service binding and receivers are set up later in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio590809_activity_title);

    ViewStub music_controls = (ViewStub)this.findViewById(R.id.music_controls);
    if (music_controls != null) {
      music_controls.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated root with the id from its own layout instead of overriding
      // it.
      music_controls.setInflatedId(View.NO_ID);

      View inflated = music_controls.inflate();
      if (inflated == null) music_controls.setVisibility(View.GONE);
    }
    if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
    if (prev != null) prev.setOnClickListener(this);
    ImageButton next = (ImageButton)this.findViewById(R.id.next);
    if (next != null) next.setOnClickListener(this);
    ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (shuffle != null) shuffle.setOnClickListener(this);
    ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (repeat != null) repeat.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) appNameResId = AppInfo.getDefaultResId(this);

    // true when a track info dialog was showing or being loaded before the restart
    boolean restoringTrackInfo = false;

    // Keys here mirror those written in onSaveInstanceState, including the "LastBad7Html" key.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Track info counts as restoring when the dialog was showing or when a load was still
      // pending. Either case makes the playlist load below pass 0 as its age.
      restoringTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text right away, so it is shown before the service reconnects.
      if (statusText != null) setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // A manager job may still be running from before a restart. On a fresh start the expandable
    // flag is computed here; after a restart the saved values are used. The spinner shows only
    // while the manager is expanding.
    if (Audio590809_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio590809_track_types, R.array.Audio590809_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio590809_PlaylistManager.isExpanding(this)) showRefreshAction();
    }
    else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio590809_track_types, R.array.Audio590809_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Passes 0 as the age while track info is being restored, and one day otherwise.
        loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
      }
      else {
        // The fixed playlist gets the same name, source, modes and id (the class name) that
        // expandPlaylist uses. Unlike expandPlaylist, it adds its tracks from the four resource
        // arrays right here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio590809/playlist_1029758_880560_590809";
        builder = builder.addTracks(this, R.array.Audio590809_track_files,
                  R.array.Audio590809_track_titles, R.array.Audio590809_track_descriptions, R.array.Audio590809_track_types);

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        playlist = builder.build();
        refreshList();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();

    // White is the "no color" value, so the controls take theme colors until onToolbarSwatchReady
    // supplies the real ones.
    applyToolbarTheme(0xffffffff);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels the running info loader so it does not report to a destroyed activity. The pending
    // item and the service reference are also dropped.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing. Otherwise no
    // value is written, and onCreate's getInt default of 0 applies.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stores the list scroll position, player state and current track every time the activity
    // leaves the foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 is the write-settings screen opened by requestSettingsPermission. The result code
    // is not used; the permission is checked directly. If write access is now granted and a
    // request is remembered, the flow continues to the storage-permission step. Otherwise the
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestTrack != -1) checkRingtonePermission(pendingRequestCode, pendingRequestTrack);
      }
      else {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playbackType = PodcastPreferences.getPlayerType(this);

    // serviceStarting marks a bind that is waiting for onServiceConnected, so a second onStart or
    // playTrack does not bind again. onStop releases the binding in both states.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.mivorio.dev880560.app1029758.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYER_TYPE", 0);
      bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null. onStop unregisters it and sets it
    // back to null, so each start/stop pair registers it once. All three use
    // LocalBroadcastManager, so only broadcasts from inside this app arrive.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev880560.app1029758.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev880560.app1029758.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    // Brings the controls in line with whatever service is already bound. Before the first
    // connection this shows the idle state.
    refreshControls();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved when the activity stops, unless the manager is already
    // saving or expanding it.
    if (playlistExpandable && !Audio590809_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A binding still waiting for its connection is released too.
    if (serviceBound || serviceStarting) {
      unbindService(playServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views forces fresh lookups on the next start. In refreshControls, a null
    // titleView also lets the service's now-playing text replace the shown title.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists refresh here. An EXPANDED status starts a new expansion, and a
    // SAVED status reloads the file with a one-day age.
    if (playlistExpandable) {
      AdManager.onRestart();

      PlaylistStatus playlistStatus = Audio590809_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private boolean serviceStarting = false;
  private boolean serviceBound = false;
  /**
   * On connect, the binder's serviceRef gives the service instance. If the service already holds a
   * non-empty playlist that is the same list, the activity adopts that object so both sides share
   * it. If the service holds nothing, or an empty list, the activity's list is handed over. A
   * different non-empty list stays with the service untouched. A pending auto-play then runs: an
   * explicit track from the intent wins over track 0.
   */
  private ServiceConnection playServiceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

      serviceBound = true;
      refreshControls();

      // The time blink restarts when reconnecting to a paused service that holds this list.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) blinkTimer.start();

      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
            audioService.trackAdvanceMode = 0;
            audioService.setAutoPlay(false);

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.trackAdvanceMode = 0;
          audioService.setAutoPlay(false);
        }

        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators use the saved preferences, not the service's modes.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * On connect, selects "audio_cache.dat" and requests a load of this activity's own cache file.
   * On disconnect, clears the bound flag and the cache session.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.requestLoad("Audio590809_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheSession = null;
    }
  };

  /**
   * Each tick shows or hides the current-time label and then flips timeVisible, so the label
   * blinks while paused. stopTimeBlink stops the timer and makes the label visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      public final void run() {
    if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
    }
  }});

  /**
   * Polls the service position and reposts itself every 1000 ms only while the service reports
   * playing. The chain therefore ends on pause or stop, or when the service or seek bar is null. A
   * position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
      public final void run() {
        if (audioService == null || seekBar == null) return;
        int pos = audioService.getCurrentPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormat.format(pos));
        }
        else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
  }};

  /**
   * The seek bar is looked up on every call, and a missing bar means the controls are not
   * inflated, so nothing is done. If there is no service, or the service plays another list,
   * everything resets to idle and rows are redrawn. Otherwise, for a prepared player, it sets the
   * bar maximum to the duration, the position and both time labels, and starts polling when
   * playing.
   */
  private void refreshControls() {
    seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (seekBar == null) return;

    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
      return;
    }
    seekBar.setEnabled(true);

    if (audioService.isPrepared()) {
      seekBar.setMax(audioService.getDuration());
      // Replaces the title only when no title view is cached, nothing was shown yet, or the "no
      // track" text is showing. This keeps error messages and other set text in place.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());

      int pos = audioService.getCurrentPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTime(TimeFormat.format(pos));
      }
      else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      int duration = audioService.getDuration();
      setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
      if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
    }
    else {
      seekBar.setProgress(0);
    }

    // User drags always update the time label, but they seek only when the service is playing this
    // activity's list.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
          setCurrentTime(TimeFormat.format(progress));
        }
      }

      public final void onStartTrackingTouch(SeekBar seekBar) { }
      public final void onStopTrackingTouch(SeekBar seekBar) { }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible (-1), so refreshList can
   * scroll back. It also saves the player state and current index. These go into the activity's
   * own preferences file, not the getPrefs file that holds the modes.
   */
  private void savePlaybackState() {
    if (layoutManager == null) return;

    int layoutIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (layoutIndex == -1) layoutIndex = 0;

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", layoutIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Each entry's item id is the track position and its group id selects the action, and
   * onContextItemSelected decodes both. The ringtone entry appears only on devices with telephony.
   * An item that cannot be fetched gets a generic header and no track-info entry.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Reads the position from the item id and routes by group id. Ids of -1 go to the superclass. A
   * group that hits break still reaches the final return true, so the selection counts as handled.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1:
        if (!ringtoneEnabled) break;
        // Write-settings access comes first. Only then does checkRingtonePermission handle storage
        // access and set the sound.
        if (canWriteSettings()) checkRingtonePermission(1, position);
        else requestSettingsPermission(1, position);
        return true;

      case 2:
        if (!notificationEnabled) break;
        if (canWriteSettings()) checkRingtonePermission(2, position);
        else requestSettingsPermission(2, position);
        return true;

      case 3:
        if (!alarmEnabled) break;
        if (canWriteSettings()) checkRingtonePermission(3, position);
        else requestSettingsPermission(3, position);
        return true;

      case 4:
        if (!shareEnabled) break;
        Intent sendIntent = null;
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null) {
            String nowPlaying = buildNowPlayingText(currentItem);
            // Falls back to "listening to" plus the app's name when the built text is empty.
            if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppInfo.getText(this, appNameResId));
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
          }
          else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        if (sendIntent != null) {
          startActivity(sendIntent);
          return true;
        }
        break;

      // Stores the item and shows the progress dialog (id 3). onPrepareDialog then reads
      // pendingItem and starts the matching loader.
      case 6:
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null) {
            currentItem.type.isLiveStream();
            pendingItem = currentItem;
            showDialog(3);
          }
        }
        return true;

      // Download, then play. It builds a PLAY intent for this track that carries the playlist id,
      // the manager prefix, the title when present, and a PendingIntent that reloads the saved
      // playlist. The PLAY intent is wrapped in a PendingIntent and given to the cache service,
      // directly when bound or through a DOWNLOAD intent with AUTOPLAY set. Only cacheable items
      // that are not live streams qualify.
      case 11:
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();

            Playlist currentPlaylist = playlist;
            String title = currentItem.title;
            Intent playIntent = new Intent("com.mivorio.dev880560.app1029758.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYLIST_MANAGER_PREFIX", Audio590809_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.TITLE", title);
            Intent loadIntent = Audio590809_PlaylistManager.createLoadIntent(this, "Audio590809_playlist.json");
            // Each PendingIntent gets its own request code from RequestCodes, so it does not
            // replace one created earlier.
            playIntent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pintent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pintent != null) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(currentItem.uri, false, true, pintent);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev880560.app1029758.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", currentItem.uri);
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY_INTENT", pintent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;

      // Download without playback: AUTOPLAY is false and no play intent is attached.
      case 12:
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
            if (audioCacheService != null) audioCacheService.download(currentItem.uri);
            else {
              Intent intent = new Intent("com.mivorio.dev880560.app1029758.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", currentItem.uri);
              intent.putExtra("com.mivorio.dev880560.app1029758.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;

      // Cancelling needs a bound cache service; otherwise the selection falls through to the final
      // return true.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null) {
            audioCacheService.cancelDownload(currentItem.uri);
            return true;
          }
        }
        break;

      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop (17) act only when the service plays this list and this row is its current
      // track, so rows of another list are not touched.
      case 16:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.trackAdvanceMode = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        break;

      case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.trackAdvanceMode = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
          return true;
        }
        break;

      // Rewind. For the playing track it seeks the service to 0 and resets the cache's stored
      // position. For other tracks it only resets the stored position, which needs the cache
      // service. Rows are redrawn when something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.trackAdvanceMode = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) audioCacheService.setPlaybackPosition(playlist.getTrackKey(position), 0);
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setPlaybackPosition(playlist.getTrackKey(position), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      // Deletes the cached file, directly when the cache service is bound or through a DELETE
      // intent otherwise.
      case 19:
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null) {
            if (audioCacheService != null) audioCacheService.deleteCached(currentItem.uri);
            else {
              Intent intent = new Intent("com.mivorio.dev880560.app1029758.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev880560.app1029758.extra.FROM_URI", currentItem.uri);
              startService(intent);
            }
            return true;
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onTrackClick(int position) {
    if (position < 0) return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Pins share as an always-shown action, or removes it. The refresh item stays only for
   * expandable playlists, and a spinner requested earlier is expanded now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else menu.removeItem(R.id.share);

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) showRefreshAction();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * The submenu check marks are reset from the saved modes each time the menu opens. Any shuffle
   * mode other than SEQUENTIAL marks "on".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem rawShuffle = menu.findItem(R.id.shuffle_mode);
    if (rawShuffle != null) {
      SubMenu shuffle = rawShuffle.getSubMenu();
      if (shuffle != null) {
        MenuItem item = shuffle.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) item.setChecked(true);
      }
    }

    MenuItem rawRepeat = menu.findItem(R.id.repeat_mode);
    if (rawRepeat != null) {
      SubMenu repeat = rawRepeat.getSubMenu();
      if (repeat != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem item = repeat.findItem(menuId);
        if (item != null) item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.refresh:
        handled = true;
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // With a prepared player, the text is "listening to" plus the service's now-playing text,
      // followed by the track link when there is one. A "no track" text is dropped, leaving only
      // the link. Without a prepared player, the current playlist item is used. For example, a
      // link-only track gives just its uri.
      case R.id.share:
        handled = true;
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
          nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track))) nowPlaying = "";
          else nowPlaying = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasWebLink()) {
            if (nowPlaying.length() > 0) nowPlaying += " ";
            nowPlaying += currentItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppInfo.getText(this, appNameResId));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
        startActivity(sendIntent);
        break;
    }

    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int id) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();

      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              // removeDialog discards the managed dialog, so the next showDialog(3) builds it
              // again through onCreateDialog.
              removeDialog(3);
            }
          }
        });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Fills the track info dialog's views from the trackInfo fields.
   */
  void refreshTrackInfoViews() {
    if (showingTrackInfo && trackInfoView != null) {
      final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (title != null) {
        // An empty or missing title shows the track_has_no_title text instead.
        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
      }

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      // Each section's heading, separator line and text are shown together only when the text is
      // non-empty, and hidden together otherwise.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          // The scroll is posted so it runs after the dialog is laid out, when the saved offset
          // can take effect.
          if (scrollView != null) scrollView.post(new Runnable() {
            public final void run() {
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (textView != null) textView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) refreshTrackInfoViews();
    else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams whose uri equals lastBadHtml skip the network fetch and show empty
        // metadata.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            MetadataLoader streamLoader = new MetadataLoader(new InfoLoaderDialogListener(this, item));
            pendingTask = streamLoader;
            streamLoader.execute(new String[] { item.uri });
          }
          else showTrackInfo(item, TrackInfo.empty());
          return;
        }

        pendingItem = item;
        TrackInfoListener listener = new Audio590809TrackDetailsHandler(this, item);
        if (item.isAsset()) {
          AssetInfoLoader loader = new AssetInfoLoader(listener);
          pendingTask = loader;
          try {
            String audioPath = item.uri;
            // Asset paths are relative to the playlist folder when one is set, for example "audio"
            // and "a.mp3" give "audio/a.mp3". With no playlist yet the uri is the path.
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) audioPath = folder + "/" + audioPath;

            AssetFileDescriptor afd = getAssets().openFd(audioPath);
            loader.execute(new AssetFileDescriptor[] { afd });
          }
          catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) handler.post(new Audio590809TrackInfoErrorToast(this));
          }
          return;
        }

        RemoteInfoLoader loader = new RemoteInfoLoader(listener);
        pendingTask = loader;
        loader.execute(new String[] { item.uri });
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Returns false for a null uri or the uri stored in lastBadHtml, and true otherwise.
   */
  private boolean isNewHtml(String audioPath) {
    if (audioPath == null) return false;
    if (audioPath.equals(lastBadHtml)) return false;
    return true;
  }

  /**
   * Brings the cache records in line with the files on disk and the player's state, and reports
   * whether any record changed. It reads the activity's fields from a background thread, so
   * activity must be set before execute. Both loops check isCancelled before each item.
   * onPostExecute redraws the rows only when something changed and the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio590809 activity;
    @Override
    protected final void onCancelled() { }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean storageReadable = ConnectivityChecker.isReadable();
        boolean storageWritable = ConnectivityChecker.isAvailable();

        if (activity.audioService != null) {
          boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is playing another list, the current item is AudioItem.empty(), and
          // that is what each row is compared against.
          AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String audioPath = item.uri;

              boolean isCurrentTrack = item.isSameAs(currentItem);

              if (activity.audioCacheService.isItemTracked(audioPath)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);
                if (cacheItem.cached) {
                  // A cached flag only holds while its file still exists. When storageReadable is
                  // false the check is treated as "file missing" and the flag is cleared.
                  boolean fileExists = storageReadable && activity.audioCacheService != null &&
                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                       (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setCached(audioPath, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = storageReadable && activity.audioCacheService != null &&
                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                       (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                  if (fileExists) activity.audioCacheService.setCached(audioPath, true);
                  else activity.audioCacheService.setState(audioPath, CacheItem.CacheState.NONE);
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // QUEUED items start downloading only when storageWritable holds, and live streams
                // are never downloaded.
                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) activity.audioCacheService.download(item.uri);
                }
                else {
                  // PLAYING or STREAMING records that are not the service's current track of this
                  // list become STOPPED.
                  if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                    if (!playlistPlaying || !isCurrentTrack) {
                      activity.audioCacheService.setState(audioPath, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }
              // The current track's record follows the player: STREAMING or PLAYING while playing,
              // or PAUSED while paused.
              if (playlistPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) activity.audioCacheService.setState(audioPath, CacheItem.CacheState.STREAMING);
                  else activity.audioCacheService.setState(audioPath, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(audioPath, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a bound player, only the file-existence checks run. Rows that need no change
          // skip the changed flag through continue.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String audioPath = item.uri;

              if (activity.audioCacheService.isItemTracked(audioPath)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioPath);
                boolean fileExists = true;
                if (cacheItem.cached) {
                  fileExists = storageReadable && activity.audioCacheService != null &&
                               cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                               (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                  if (!fileExists) activity.audioCacheService.setCached(audioPath, false);
                  else continue;
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  fileExists = storageReadable && activity.audioCacheService != null &&
                               cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                               (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                  if (fileExists) activity.audioCacheService.setCached(audioPath, true);
                  else activity.audioCacheService.setState(audioPath, CacheItem.CacheState.NONE);
                }
                else continue;
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // Boxed for onPostExecute, which unboxes it as the changed flag.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if (!this.isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Marks the index in the playlist, fetches the row's item from the adapter, and plays only when
   * both the item and the service exist. The whole playlist is handed to the service first, so the
   * PLAY intent's index refers to this list.
   */
  private void playTrack(int position) {
    if (playlist != null) playlist.setCurrentIndex(position);
    AudioItem currentItem = null;
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    if (adapter != null) currentItem = (AudioItem)adapter.getItem(position);
    if (currentItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.trackAdvanceMode = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev880560.app1029758.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing the cached title view makes the next refreshControls take the title from the
      // service.
      titleView = null;
      // Before the first connection, the PLAY intent itself is used to bind. onServiceConnected
      // later refreshes the controls.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else refreshControls();
    }
  }

  /**
   * True only when a service is bound and its playlist is the same list as the activity's.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // Hands a freshly loaded playlist to the service, keeping the current track when the track list is unchanged.
  private void updateServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) return;

    Playlist audioPlaylist = audioService.getPlaylist();
    if (audioPlaylist != null) {
      Playlist.prepareComparison();
      // The callers assign the new list to playlist first. When the service's list is not
      // identical to it but is still the same list, the service's current track is carried over.
      // The old index is kept if it still points at the playing item; otherwise the item is
      // searched for in the new list by item and then by uri. For example, a track that moved from
      // index 3 to 5 gets index 5. A different list makes the method return without touching the
      // service.
      if (!audioPlaylist.isIdenticalTo(playlist)) {
        if (!audioPlaylist.isSamePlaylist(newPlaylist)) return;

        int newIndex = audioPlaylist.getCurrentIndex();
        if (newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            newIndex = newPlaylist.indexOf(currentItem);
            if (newIndex == -1) newIndex = newPlaylist.indexOfUri(currentItem.uri);
          }
          else newIndex = -1;
        }
        if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
      }
      // The new list takes over the service's player state before it replaces the service's list.
      newPlaylist.playerState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.trackAdvanceMode = 0;
  }

  /**
   * Applies manager results. LOADED and EXPANDED install the manager's current playlist with the
   * saved modes, sync it to the service and redraw. LOADED also saves the list and refreshes the
   * controls, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources.
   * ERROR hides the spinner only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean pushToService = true;
        // && binds tighter than ||, so pushing is off when there is no service, or when the
        // service holds a list other than the old one. This is decided before playlist is
        // replaced.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) pushToService = false;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist = Audio590809_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          savePlaylist();

          if (pushToService) {
            audioService.setPlaylist(playlist);
            audioService.trackAdvanceMode = 0;
          }

          refreshControls();

          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinkTimer != null) blinkTimer.start();
          }
        }
      }
      else if ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean pushToService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) pushToService = false;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist = Audio590809_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if (pushToService) {
            audioService.setPlaylist(playlist);
            audioService.trackAdvanceMode = 0;
          }
        }
        hideRefreshAction();
      }
      else if ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      }
      else if ("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING:

              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }
  }

  /**
   * The SAVE intent carries only the file name. The playlist itself is published through
   * setCurrentPlaylist before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.action.SAVE", null, this, Audio590809_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", "Audio590809_playlist.json");
    Audio590809_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Publishes a builder playlist with the same name, id and saved modes as onCreate's fixed one,
   * but adds no tracks. It passes the four resource array ids and the file name, with
   * save-after-expanding set to true. It then shows the refresh spinner until EXPANDED or
   * ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev880560.app1029758.Audio590809.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio590809_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio590809/playlist_1029758_880560_590809";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.id = getClass().getName();
    Audio590809_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590809_track_files);
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590809_track_titles);
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590809_track_descriptions);
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590809_track_types);
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.FILENAME", "Audio590809_playlist.json");
    intent.putExtra("com.mivorio.dev880560.app1029758.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshAction();
  }

  /**
   * The adapter is created on first use and reused afterwards. Auto-play happens only when the
   * service is stopped, or is paused on a different list, so it does not interrupt the user's
   * own playback.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590809));
    else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        // Scrolls to the row saved by savePlaybackState, or row 0 when none was saved.
        layoutManager.scrollToPosition(listIndex);
      }
    }

    boolean samePlaylist;
    if (playlist != null && audioService != null) {
      // An explicit track is always consumed, even when it is not played. For example, with
      // autoPlayTrack 2 and the service paused on this same list, nothing plays and autoPlayTrack
      // still becomes -1.
      if (autoPlayTrack >= 0) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) return;
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file shared by instances of this activity. It holds PLAYLIST_MODE and
   * REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev880560.app1029758.AudioActivity", MODE_PRIVATE);
  }

  /**
   * valueOf never returns null and throws for an unknown stored name. The fallbacks to the
   * playlist, then the service, then OFF therefore run only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    if (repeatMode == null) {
      if (playlist != null) return playlist.repeatMode;
      if (audioService != null) return audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    if (shuffleMode == null) {
      if (playlist != null) return playlist.shuffleMode;
      if (audioService != null) return audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  /**
   * Turns a sound-type constant into its display name for toasts. A value other than RINGTONE,
   * NOTIFICATION or ALARM throws.
   */
  private String getTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RINGTONE:
        return getString(R.string.ringtone);
      case NOTIFICATION:
        return getString(R.string.notification_sound);
      case ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  private SeekBar seekBar;
  /**
   * Sound-type constants passed to SetRingtoneService. They differ from the request codes 1–3:
   * request 3 maps to ALARM, which is 4.
   */
  private static final int RINGTONE = 1;
  private static final int NOTIFICATION = 2;
  private static final int ALARM = 4;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Play sends the playlist's current index, or 0 without a playlist. Previous and next go through
   * the service when it plays this list; otherwise they only move the local selection and redraw
   * the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK to
   * ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;
    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.trackAdvanceMode = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev880560.app1029758.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev880560.app1029758.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
      case R.id.next:
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;

      case R.id.indicator_shuffle:
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;

      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
    }
  }

  /**
   * Expands the refresh item when it exists. Otherwise it sets progressWhenReady so
   * onCreateOptionsMenu can expand it later.
   */
  private void showRefreshAction() {
    boolean progress = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progress = false;
    }
    progressWhenReady = progress;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenReady = false;
  }

  private int displayRotation = -1;
  /**
   * The write-settings check applies from API 23 (M); earlier versions count as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    String activityName = "Audio";
    activityName = activityName.toLowerCase();
    return activityName + "_event";
  }

  /**
   * Stores the request, then asks the user to open the system write-settings screen for this
   * package. The result returns as request 50 in onActivityResult. Declining or dismissing drops
   * the request.
   */
  private void requestSettingsPermission(final int requestCode, final int track) {
    pendingRequestCode = requestCode;
    pendingRequestTrack = track;
    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev880560.app1029758"));
            Audio590809.this.startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev880560.app1029758.SetRingtoneService.RINGTONE_SET".equals(action)) { }
      else if ("com.mivorio.dev880560.app1029758.SetRingtoneService.ERROR".equals(action)) { }
    }
  }

  /**
   * Codes 1–3 come from checkRingtonePermission. An empty grantResults array, as with an
   * interrupted request, sets nothing. The stored request is cleared afterwards for every code,
   * including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestTrack, RINGTONE);
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestTrack, NOTIFICATION);
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestTrack, ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }

  /**
   * The label view is looked up once and cached; a missing view leaves the call without effect.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(time);
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(time);
  }

  /**
   * Does nothing before setCurrentTime has cached the label, since there is then no view to show.
   */
  private void stopTimeBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private AudioService audioService;

  private void setTrackTitle(String title) {
    // statusText is updated even when the title view cannot be found, so the text is still saved
    // and compared later.
    statusText = title;
    if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(title);
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the track
   * is not a live stream, and the device has telephony unless the type is not RINGTONE. Each
   * failure shows its own toast. On success, the item, folder and type go to SetRingtoneService,
   * whose results arrive as RINGTONE_SET or ERROR broadcasts.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
      if (item != null) {
        if (!item.type.isLiveStream()) {
          if (hasTelephony() || ringtoneType != RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev880560.app1029758.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev880560.app1029758.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev880560.app1029758.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
      else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    // An opaque white background is taken as "no color", which leaves the controls' background
    // unchanged. The title color goes to applyToolbarTheme, where white likewise falls back to the
    // theme.
    if (backgroundColor != 0xFFFFFFFF) {
      toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(titleTextColor);
  }

  /**
   * Broadcasts are ignored while the service plays another list. STATE_CHANGED updates the
   * buttons, blink and seek bar and redraws the rows; POSITION_CHANGED moves the bar;
   * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) return;

      if ("com.mivorio.dev880560.app1029758.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.STATE");
        intent.getIntExtra("com.mivorio.dev880560.app1029758.extra.PLAYER_TYPE", 0);

        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
        switch (playerState) {
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            // Preparing already shows the pause button, so the user can stop a track that is still
            // loading.
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) blinkTimer.start();
            break;

          case Stopped:
            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();

            // Stopping blanks a real title but leaves the "no track" text as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev880560.app1029758.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev880560.app1029758.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      }
      else if ("com.mivorio.dev880560.app1029758.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.NOW_PLAYING_TEXT");
        if (title == null || title.length() == 0) title = getString(R.string.no_track);
        else if (audioService != null) {
          // An empty text shows "no track". While the player is stopped, a new text is blanked
          // instead if a real title is already showing.
          if (audioService.getState() == AudioService.PlayerState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) title = "";
        }
        setTrackTitle(title);
      }
      else if ("com.mivorio.dev880560.app1029758.broadcast.TRACK_CHANGED".equals(action)) { }
      else if ("com.mivorio.dev880560.app1029758.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev880560.app1029758.extra.ERROR_MESSAGE");
        if (message != null) setTrackTitle(message);
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
