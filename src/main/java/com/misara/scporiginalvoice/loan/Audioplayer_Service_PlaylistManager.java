/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist file, building
 * an expanded copy of the current playlist from string-array resources, and saving a playlist to a
 * file. Each request arrives as an Intent action, and each outcome is sent through
 * LocalBroadcastManager with extras for the file, playlist id or status. The current playlist is
 * kept in a static field, so a load or expand result becomes the input of later expand and save
 * requests. Progress is held in a volatile field and also persisted in private SharedPreferences,
 * where the static status helpers read it.
 */
package com.misara.scporiginalvoice.loan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {

	/**
	 * Request actions run in onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so it
	 * can reach work already running.
	 */
	private static final String ACTION_LOAD = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions; ERROR and NOT_LOADED carry the current status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are used both in request intents and in result
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.misara.scporiginalvoice.loan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences file that holds the last status name under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager";

	/**
	 * Default max age when a load intent has no EXTRA_MAX_AGE_MILLISECS: 86,400,000 ms is 24
	 * hours.
	 */
	private static final long STALE_PLAYLIST_MILLISEC = 86400000L;

	/**
	 * Static, so it outlives a single intent or service instance while the process lives; set
	 * after a successful load or expand, read by expand and save.
	 */
	private static Playlist playlist;

	/**
	 * Volatile because onStartCommand on the main thread marks these cancelled while
	 * onHandleIntent uses them on the worker thread; loader is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never reset, so intents still queued in this instance also see
	 * the cancel.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and the NOT_LOADED broadcast read this, so setStatus must run before them.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * public constructor.
     */
    public Audioplayer_Service_PlaylistManager() {
        // Name handed to IntentService for its worker thread.
        super("Audioplayer_1607281582_fc04b5a44c_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
    	Audioplayer_Service_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist() {
    	return Audioplayer_Service_PlaylistManager.playlist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Obtained before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; a pending or running load is marked cancelled and
    	// a pending or running expansion is cancelled.
    	if (status != LoadStatus.SAVING)
        	if (loader != null)
        		if (loader.isPending() || loader.isRunning())
        			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is busy; the cancel intent still goes to super and is queued, where
    	// onHandleIntent does nothing with it.
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null)
	        		loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(LoadStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// createLoadIntent passes 0 here, which turns off the staleness check in
	        	// loadPlaylist.
	        	long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_PLAYLIST_MILLISEC);
		        // A missing or empty filename is reported as ERROR_LOADING without reading
		        // anything.
		        if (filename == null || "".equals(filename)) {
		        	setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
		        } else {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
	        		// The check after loading covers the cancel flag, the loader, and an expander
	        		// left from an earlier expand request.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	        		} else {
	        			// A null result without a cancel carries the status loadPlaylist set, such
	        			// as STALE, NOT_FOUND or ERROR_LOADING.
	        			if (playlist != null) {
	        				Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		        // The shared playlist is replaced before the broadcast so receivers
	        		        // calling getPlaylist see the new one.
	        		        Audioplayer_Service_PlaylistManager.setPlaylist(playlist);
		        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			broadcastManager.sendBroadcast(broadcastIntent);
	        			} else {
	        				Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        			broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        		}
		        }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(LoadStatus.EXPANDING);
            	Playlist playlist = Audioplayer_Service_PlaylistManager.getPlaylist();
            	String pid;
	        	Playlist expandedPlaylist;
            	if (playlist != null) {
            		pid = playlist.id;
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int labelsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving needs the extra set to true and a non-empty filename; a null filename
	        		// passes this test and is then rejected by savePlaylist as ERROR_SAVING.
	        		boolean saveAfter = !"".equals(saveToFile)
	        				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	// A cancel that came before expansion began skips building and reports at
		        	// once.
		        	if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
		                expandedPlaylist = null;
		        	} else if (playlist != null) {
		                Resources resources = getResources();
		        		if (resources != null) {
							// Stored in the field so a cancel from onStartCommand can reach the
							// builder while tracks are added; metadata is copied from the current
							// playlist and tracks come from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			        		if (expander != null) {
					        	String[] files = resources.getStringArray(filesResId);
					        	String[] labels = resources.getStringArray(labelsResId);
					        	String[] descriptions = resources.getStringArray(descriptionsResId);
					        	String[] trackTypeList = resources.getStringArray(trackTypesResId);

			        			Playlist.PlaylistBuilder builder = expander;
			        			builder.description = playlist.description;
			        			builder.icon = playlist.icon;
			        			builder.author = playlist.author;
			        			builder.category = playlist.category;
						        expandedPlaylist = builder
						        		.addTracks(files, labels, descriptions, trackTypeList)
						        		.build();
							} else {
								expandedPlaylist = null;
							}
		        		} else {
		        			expandedPlaylist = null;
		        		}
		        	} else {
		        		expandedPlaylist = null;
		        	}

		        	// A cancel during building wins over a built playlist: no EXPANDED broadcast
		        	// and no save.
		        	if (expander != null && expander.isCancelled()) {
	                    setStatus(LoadStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, pid);
		        	} else {
			        	if (expandedPlaylist != null) {
			        		setStatus(LoadStatus.EXPANDED);
		                    // AudioService is told first, then the shared playlist is replaced and
		                    // the broadcast sent.
		                    AudioService.onPlaylistExpanded(expandedPlaylist);
		        			if (expandedPlaylist != null) {
		        				Intent broadcastIntent = new Intent();
			        			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		        Audioplayer_Service_PlaylistManager.setPlaylist(expandedPlaylist);
			        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        			broadcastManager.sendBroadcast(broadcastIntent);
		        			}
			        		// The save runs on the same worker thread right after the expansion,
			        		// using the filename from this intent.
			        		if (saveAfter) {
			        			savePlaylist(expandedPlaylist, saveToFile);
			        		}
			        	} else if (!cancelled) {
	        				setStatus(LoadStatus.ERROR_EXPANDING);
			        		broadcastError(null, pid);
			            }
		            }
            	} else {
	        		// No current playlist to expand, so the error carries neither filename nor id.
	        		setStatus(LoadStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(LoadStatus.SAVING);
            	// Saves whatever playlist is current; with none, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = Audioplayer_Service_PlaylistManager.getPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and is not stale;
     * otherwise returns null with the status set. Example: maxAge 86,400,000 and a timestamp 25
     * hours old give age 90,000,000, which is larger, so STALE. A timestamp in the future gives a
     * negative age, also STALE; maxAge 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
    	loader = new Playlist.PlaylistStore();
        if (loader != null) {
    		try {
    			// Taken before loading, so the time spent loading does not count toward the age.
    			long now = System.currentTimeMillis();
				loader.load(this, filename);
		        // A cancel leaves the status to the caller, which reports CANCELLED_LOADING.
		        if (loader.isCancelled() || loader.hasFailed()) {
		        	// error or cancelled
		        	if (loader.hasFailed()) setStatus(LoadStatus.ERROR_LOADING);
		        } else {
    				long age = now - loader.timestamp;
	    			if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
		        		setStatus(LoadStatus.STALE);
	    			} else {
	    				playlist = loader.createPlaylist(this);
	        			setStatus(LoadStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
			        }
		        }
			} catch (FileNotFoundException fnfe) {
        		setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
        		setStatus(LoadStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise a new store
     * wrapping the playlist replaces loader, and the outcome is sent as SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	} else {
    		setStatus(LoadStatus.SAVING);
        	loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
        		try {
					loader.save(this, filename);
		            setStatus(LoadStatus.SAVED);
		            broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(LoadStatus.ERROR_SAVING);
		            broadcastError(filename, null);
				}
            }
    	}
    }

    /**
     * Updates the field and the persisted copy together; commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(LoadStatus status) {
    	this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, LoadStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
            	editor.putString(key, value.name());
        		editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; reads only the persisted copy, not the
     * service field.
     */
    static LoadStatus getStatus(ContextWrapper ctx) {
    	LoadStatus status = LoadStatus.UNKNOWN; 
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
        	String key = "STATUS";
        	if (sharedPreferences.contains(key))
        		status = LoadStatus.valueOf(sharedPreferences.getString(key, LoadStatus.UNKNOWN.name()));
        }
		return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return (getStatus(ctx) == LoadStatus.EXPANDING);
    }

    /**
     * True while a load or expansion is in progress, as last recorded by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	LoadStatus status = getStatus(ctx); 
		return (status == LoadStatus.LOADING ||status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	LoadStatus status = getStatus(ctx); 
		return (status == LoadStatus.SAVING ||status == LoadStatus.EXPANDING);
    }

    /**
     * Max age 0 means a load started from this intent is never treated as stale.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Status comes from the field, so callers set the error status first; filename and id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix shared by every request and broadcast action string above, though not by the extra
     * keys.
     */
    public static String getActionPrefix() {
		return "com.misara.scporiginalvoice.loan.Audioplayer_1607281582_fc04b5a44c.PlaylistManager.";
	}

}
