/*
 * Runs playlist loading, expansion and saving on the background worker of an Android
 * IntentService, one queued intent at a time, and reports each outcome through local broadcasts.
 * The LOAD action reads a saved playlist and makes it current. EXPAND builds a larger playlist
 * from the current one plus string-array resources, and can then save it. SAVE writes the current
 * playlist to a file. The current playlist is a static shared within the process, while the status
 * is mirrored into shared preferences so other components can query it through readStatus.
 */
package lanlabex.genesis.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332392_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * The volatile fields are written by the worker thread and read in onStartCommand and
	 * onDestroy on the main thread, so cancellation set there is seen by the running work.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;

	public Audio332392_PlaylistManager()
	{
		super("Audio332392_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A cancel intent is acted on here because onStartCommand runs at once on the main thread,
		// while onHandleIntent would only reach it after the current job finishes; the intent is
		// still queued afterwards and hits the empty CANCEL branch.
		if( intent != null )
			if( CANCEL_ACTION.equals( intent.getAction() ) ) {
				cancelled = true;

				if( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

				if( playlistExpander != null )
					playlistExpander.cancel();

				stopSelf();
			}

		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, playlistLoader holds the save loader from savePlaylist, so
		// it is not marked cancelled and the save is left to finish.
		if( status != PlaylistStatus.SAVING )
			if( playlistLoader != null && ( playlistLoader.isRunning() || playlistLoader.isPending() ) )
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

		if( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ) )
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null ) {
			final String action = intent.getAction();

			if( LOAD_ACTION.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );

				Playlist playlist = null;
				final String filename = intent.getStringExtra( FILENAME_EXTRA );
				final long maxAgeMilliSecs = intent.getLongExtra( MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS );

				// An empty or missing filename is reported as ERROR_LOADING without touching the
				// loader.
				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else {
					playlist = loadPlaylist( filename, maxAgeMilliSecs );

					// Any of the three cancel signals outranks the result, so a playlist that
					// loaded just before a cancel is discarded and not made current.
					if( cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null ) {
						if( playlist != null ) {
							final Intent statusIntent = new Intent();
							statusIntent.setAction( PLAYLIST_LOADED_BROADCAST );
							statusIntent.addCategory( Intent.CATEGORY_DEFAULT );

							setCurrentPlaylist( playlist );
							statusIntent.putExtra( FILENAME_EXTRA, filename );
							statusIntent.putExtra( PLAYLIST_ID_EXTRA, playlist.id );

							broadcaster.sendBroadcast( statusIntent );
						}
					}
					else {
						// A null result without cancellation means STALE, NOT_FOUND or
						// ERROR_LOADING was set by loadPlaylist (or LOADING stays if the loader
						// was cancelled), and that status name goes out with the broadcast.
						final Intent statusIntent = new Intent();
						statusIntent.setAction( PLAYLIST_NOT_LOADED_BROADCAST );
						statusIntent.addCategory( Intent.CATEGORY_DEFAULT );
						statusIntent.putExtra( STATUS_EXTRA, status.name() );
						statusIntent.putExtra( FILENAME_EXTRA, filename );

						broadcaster.sendBroadcast( statusIntent );
					}
				}
			}
			else if( EXPAND_ACTION.equals( action ) ) {
				Playlist playlist = null;

				setStatus( PlaylistStatus.EXPANDING );

				// EXPAND depends on an earlier LOAD or EXPAND having set the current playlist;
				// without one it fails right away.
				final Playlist fullPlaylist = getCurrentPlaylist();

				if( fullPlaylist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// The id is kept before the current playlist is replaced, so failure broadcasts
				// below still name the playlist that was being expanded.
				final String fullPlaylistId = fullPlaylist.id;

				// Missing resource ids default to 0 and are passed straight to getStringArray.
				final int filesResId = intent.getIntExtra( FILES_RESID_EXTRA, 0 );
				final int titlesResId = intent.getIntExtra( TITLES_RESID_EXTRA, 0 );
				final int descriptionsResId = intent.getIntExtra( DESCRIPTIONS_RESID_EXTRA, 0 );
				final int trackTypesResId = intent.getIntExtra( TRACK_TYPES_RESID_EXTRA, 0 );
				final String filename = intent.getStringExtra( FILENAME_EXTRA );

				// Only an exactly empty filename turns saving off; a null filename with the flag
				// set still calls savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA, false );

				if( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, fullPlaylist.id );
					return;
				}
				else if( fullPlaylist != null ) {
					final Resources r = getResources();

					if( r != null )
						if( ( playlistExpander = new Playlist.PlaylistExpander( fullPlaylist.id, fullPlaylist.title ) ) != null ) {
							final String files[] = r.getStringArray( filesResId );
							final String titles[] = r.getStringArray( titlesResId );
							final String descriptions[] = r.getStringArray( descriptionsResId );
							final String trackTypes[] = r.getStringArray( trackTypesResId );

							// The expanded playlist takes its folder, extension, description and
							// settings from the full playlist, so only the track lists come from
							// the resources.
							playlistExpander.folder = fullPlaylist.folder;
							playlistExpander.fileExtension = fullPlaylist.fileExtension;
							playlistExpander.description = fullPlaylist.description;
							playlistExpander.settings = fullPlaylist.settings;

							playlist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
						}
				}

				if( playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, fullPlaylistId );
				}
				else if( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );

					// AudioService is given the expanded playlist before it replaces the full one as
					// current.
					AudioService.onPlaylistExpanded( playlist );

					if( playlist != null ) {
						final Intent statusIntent = new Intent();
						statusIntent.setAction( PLAYLIST_EXPANDED_BROADCAST );
						statusIntent.addCategory( Intent.CATEGORY_DEFAULT );

						setCurrentPlaylist( playlist );
						statusIntent.putExtra( PLAYLIST_ID_EXTRA, playlist.id );

						broadcaster.sendBroadcast( statusIntent );
					}

					// Saving runs after the expanded playlist is current and the EXPANDED
					// broadcast has gone out, so a save failure does not undo the expansion.
					if( saveAfterExpanding )
						savePlaylist( playlist, filename );
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, fullPlaylistId );
				}
			}
			else if( SAVE_ACTION.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );

				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra( FILENAME_EXTRA );

				savePlaylist( playlist, filename );
			}
			else if( CANCEL_ACTION.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Every error broadcast carries the status at that moment, which lets a receiver tell a cancel
	 * from a load, expand or save error; filename and id are added only when known.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		final Intent intent = new Intent();
		intent.setAction( ERROR_BROADCAST );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( STATUS_EXTRA, status.name() );

		if( filename != null )
			intent.putExtra( FILENAME_EXTRA, filename );

		if( playlistId != null )
			intent.putExtra( PLAYLIST_ID_EXTRA, playlistId );

		broadcaster.sendBroadcast( intent );
	}

	/**
	 * Returns a playlist only if the file loaded, was not cancelled and is new enough; every other
	 * outcome returns null with the reason left in the status.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		Playlist playlist = null;

		if( ( playlistLoader = new Playlist.PlaylistLoader() ) != null )
			try {
				// The time is taken before reading, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();

				playlistLoader.load( this, filename );

				if( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
				{
					// With the default maximum of 86400000 ms (24 hours), a file saved 25 hours
					// earlier gives an age of 90000000, which is over the limit, so the status
					// becomes STALE; a saved time in the future gives a negative age and is also
					// STALE.
					final long age = now - playlistLoader.savedTimeMillis;

					// a non-positive maximum age accepts a playlist of any age
					if( maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs ) {
						playlist = playlistLoader.toPlaylist( this );

						setStatus( PlaylistStatus.FRESH );

						// AudioService learns of the loaded playlist here, before onHandleIntent
						// makes it current.
						AudioService.onPlaylistLoaded( playlist );
					}
					else
						setStatus( PlaylistStatus.STALE );
				}
				else if( playlistLoader.hasFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
			} catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}

		return playlist;
	}

	/**
	 * Updates the in-memory status and writes its name to shared preferences with commit, which
	 * writes synchronously, so a readStatus right after this call sees the new value.
	 */
	private void setStatus( PlaylistStatus s )
	{
		status = s;

		final SharedPreferences statusPreferences = getSharedPreferences( AUDIO_332392_PLAYLIST_MANAGER, MODE_PRIVATE );

		if( statusPreferences != null ) {
			final SharedPreferences.Editor editor = statusPreferences.edit();

			if( editor != null ) {
				editor.putString( STATUS_SHARED_PREFERENCE, status.name() );
				editor.commit();
			}
		}
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// Success returns early from inside the try; a null playlist, a null or empty filename and
		// an IOException all fall through to ERROR_SAVING and an error broadcast.
		if( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );

			// Replacing playlistLoader with a save loader is what onDestroy relies on when status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			if( playlistLoader == null )
				return;

			try {
				playlistLoader.save( this, filename );

				setStatus( PlaylistStatus.SAVED );

				final Intent statusIntent = new Intent();

				statusIntent.setAction( PLAYLIST_SAVED_BROADCAST );
				statusIntent.addCategory( Intent.CATEGORY_DEFAULT );
				statusIntent.putExtra( FILENAME_EXTRA, filename );

				broadcaster.sendBroadcast( statusIntent );
				return;
			} catch( IOException e )
			{
				e.printStackTrace();
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );

		broadcastError( filename, null );
	}

	/**
	 * Plain static field shared by the service and other classes in the process; no
	 * synchronisation is done here.
	 */
	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper cw )
	{
		PlaylistStatus ps = readStatus( cw );
		
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus ps = readStatus( cw );
		
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		PlaylistStatus ps = readStatus( cw );
		
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise the stored name is turned
	 * back into the enum with valueOf.
	 */
	static PlaylistStatus readStatus( ContextWrapper cw )
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences( Audio332392_PlaylistManager.AUDIO_332392_PLAYLIST_MANAGER, ContextWrapper.MODE_PRIVATE );
		
		if( prefs != null )
			if( prefs.contains( STATUS_SHARED_PREFERENCE ) )
				ps = PlaylistStatus.valueOf( prefs.getString( STATUS_SHARED_PREFERENCE, PlaylistStatus.UNKNOWN.name() ) );
		
		return ps;
	}

	/**
	 * 86400000 ms is 24 hours, used when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	private static final String STATUS_SHARED_PREFERENCE = "STATUS";

	/**
	 * Serves both as the shared-preferences file name and as the base of every action and
	 * broadcast name.
	 */
	private static final String AUDIO_332392_PLAYLIST_MANAGER = "lanlabex.genesis.app.Audio332392.PlaylistManager";
	private static final String ACTION_PREFIX = AUDIO_332392_PLAYLIST_MANAGER + ".";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Extras use their own prefix, which differs from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "lanlabex.genesis.app.PlaylistManager.extra.";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RESID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RESID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

	/**
	 * Setting max age to 0 makes loadPlaylist accept a saved playlist of any age, overriding the
	 * 24-hour default.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( LOAD_ACTION, null, context, Audio332392_PlaylistManager.class );
		intent.putExtra( FILENAME_EXTRA, filename );
		intent.putExtra( MAX_AGE_MILLISECS_EXTRA, 0l );
		return intent;
	}
	
	/**
	 * All action and broadcast names start with this prefix, so callers can build matching intent
	 * filters.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
