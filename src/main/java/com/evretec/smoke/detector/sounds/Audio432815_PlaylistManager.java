/*
 * Runs playlist work off the main thread as an IntentService. LOAD intents read a playlist file,
 * EXPAND intents build a fuller playlist from four string-array resources, SAVE intents write the
 * current playlist, and CANCEL intents stop work in progress. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static query methods can report
 * progress to components that hold no reference to the service. The static currentPlaylist links
 * the actions: a successful load or expansion replaces it, and expansion and saving read it.
 * Outcomes are reported as local broadcasts whose actions, like the request actions, are built
 * from getActionPrefix().
 */
package com.evretec.smoke.detector.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio432815_PlaylistManager extends IntentService
{
	
	/**
	 * Shared by every instance and by the static accessors. LOAD and EXPAND replace it only on
	 * success, and EXPAND ends at once with ERROR_EXPANDING while it is still null.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * This field and the volatile ones below are written from two threads: onHandleIntent runs on
	 * the IntentService worker thread, while onStartCommand and onDestroy run on the main thread
	 * and cancel through them. The loader is reused for both loading and saving, so the cancel
	 * paths check status to tell which job it is doing.
	 */
	private volatile Playlist.Loader
				loader;

	private volatile Playlist.Expander
				expander;
	
	/**
	 * Set only by a CANCEL request; onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean
				cancelled;

	
	/**
	 * Created in onCreate, so none of the broadcast helpers can be used before the service is
	 * created.
	 */
	private LocalBroadcastManager
				broadcastManager;

	
	/**
	 * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, and the cancel paths read it so they leave a save running. readStatus sees only
	 * the persisted copy.
	 */
	private volatile PlaylistStatus
				status = PlaylistStatus.UNKNOWN;
	
	
	
	public
	Audio432815_PlaylistManager()
	{
		
		// IntentService uses this name for its worker thread.
		super ( "Audio432815_PlaylistManager" );
	}

	
	/**
	 * Request actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL"; result broadcasts are the prefix plus a "broadcast." name.
	 */
	public static
	String
	getActionPrefix()
	{

		return "com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager.";
	}

	
	
	/**
	 * Builds an explicit intent to this service with a maximum age of 0, which loadPlaylist treats
	 * as never expiring. An intent that lacks this extra gets one day instead, the default used in
	 * onHandleIntent.
	 */
	static
	Intent
	createLoadIntent( Context         context,
					        String  filename
					)
	{

		Intent  intent;
		        intent = new Intent( getActionPrefix()+"action.LOAD",
		                             null,
		                             context,
		                             Audio432815_PlaylistManager.class
		                           );

		        intent.putExtra( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME"
		                                          ,
		                         filename
		                       );

		        intent.putExtra( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS"
		                                          ,
		                         0L
		                       );
		
		return  intent;
	}
	
	
	
	/**
	 * Returns the playlist, or null when the loader was cancelled or failed, or when the file is
	 * stale, missing or unreadable. Only the stale, fresh, not-found and read-error cases set a
	 * status. A cancelled or failed loader leaves the LOADING status set by onHandleIntent, and
	 * the caller then chooses between CANCELLED_LOADING and a PLAYLIST_NOT_LOADED broadcast.
	 */
	private
	Playlist
	loadPlaylist( String filename,
				  long   maxAge
				)
	{
		
		long            timeNow;
		long            millisSinceCreated;
		Playlist        result         = null;
		
		
		// Kept in the field so a CANCEL or onDestroy on the main thread can mark it cancelled
		// while load runs.
		loader = new Playlist.Loader();
		
		if ( loader != null )
		{
			try
			{

				// The time is taken before load, so the age is measured from when the request
				// began, not from when reading ended.
				timeNow = System.currentTimeMillis();
				
				loader.load ( this, filename );
				
				
				final boolean cancel =
				loader.isCancelled() || ( loader.state == Playlist.Loader.LoaderState.FAILED );
				
				if ( ! cancel )
				{	
					final long  created = loader.timestamp;
					
					// With maxAge of one day (86,400,000 ms), a file created 90,000,000 ms before
					// timeNow is expired and gives STALE and null, while one created 3,600,000 ms
					// before is fresh. A timestamp later than timeNow gives a negative age, which
					// also counts as expired.
					millisSinceCreated  = timeNow - created;
	
					// A non-positive maximum age means the playlist never expires.
					final boolean
					
					isExpired = ( maxAge > 0 )  &&
					            (    ( millisSinceCreated      <     0  )  ||
					                 ( millisSinceCreated          >   maxAge )
					            );
									
					if ( isExpired )
					{	
						setStatus ( PlaylistStatus.STALE );
						
						return result;
					}
				
					// FRESH is set and AudioService is handed the playlist before it is returned;
					// onHandleIntent publishes it as currentPlaylist only afterwards.
					result = new Playlist( loader, this );
					
					setStatus( PlaylistStatus.FRESH );
					
					AudioService.readPlaylist( result );
				}
				
				return result;
			}
			
			catch ( FileNotFoundException e )
			{
								
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// this is how a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}			
			catch ( IOException e )
			{

				e.printStackTrace();
				
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Reads the status that saveStatus persisted, so it works from any component's context and not
	 * only the running service. It returns UNKNOWN when nothing has been saved yet. The stored
	 * text is always written with name(), so valueOf maps it back to the same constant.
	 */
	static
	PlaylistStatus
	readStatus( ContextWrapper contextWrapper
				)
	{
		
		PlaylistStatus  savedStatus;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences (     "com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager",

								Context.MODE_PRIVATE
												    );
		
		savedStatus = PlaylistStatus.UNKNOWN;
		
		if  ( sharedPreferences != null )
		{
			final String   statusKey = "STATUS";
		                    
			if  ( sharedPreferences.contains( statusKey ) )
			{
				final String  saved =
				sharedPreferences.getString
						      ( statusKey,
						        PlaylistStatus.UNKNOWN.name()
						      );

				savedStatus = PlaylistStatus.valueOf
										(                    saved
										);
			}
		}		
		
		return
			   savedStatus;
	}
	
	
	
	/**
	 * Installs the playlist that later EXPAND and SAVE requests act on, without needing a LOAD
	 * first.
	 */
	static
	void
	setCurrentPlaylist( Playlist playlist
					  )
	{
		currentPlaylist = playlist;
	}
	
	
	
	/**
	 * commit writes synchronously on the calling thread, so once setStatus returns, a readStatus
	 * from another component sees the new value.
	 */
	private
	void
	saveStatus( String         itemKey,
				PlaylistStatus status
			)
	{
		
		SharedPreferences sharedPreferences;
						  sharedPreferences = getSharedPreferences( "com.evretec.smoke.detector.sounds.Audio432815.PlaylistManager",

								                          Context.MODE_PRIVATE
														);
			
		if ( sharedPreferences != null )
		{
			SharedPreferences.Editor editor;
			       editor = sharedPreferences.edit();
			       
		    if ( editor != null )
		    {
				editor .putString( itemKey,
						           status.name()
								 );
				editor .commit();	
		    }
		}		
	}
	
	
	
	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast,
	 * the same outcome as when save throws IOException. Only a completed save reaches SAVED and
	 * the PLAYLIST_SAVED broadcast.
	 */
	private
	void
	savePlaylist( Playlist playlist,
			      String   filename
				)
	{

		boolean good;
		
				good =    ( playlist          !=  null )	
					   && ( filename          !=  null	)
					   && ( ! "".equals(filename)      )
					;

			if ( good )
			{
				setStatus( PlaylistStatus.SAVING );
				
				// Saving reuses the loader field. The SAVING status set just before is what makes
				// onStartCommand and onDestroy leave this loader uncancelled.
				loader = new Playlist.Loader( playlist );

				if  ( loader == null )
				{
					return;
				}

				try
				{
					loader.save( this   ,
								 filename
							   );
					
					setStatus( PlaylistStatus.SAVED );
					
					broadcastPlaylistSaved( filename );
					
					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			
			// Reached both for rejected input and for a save that threw.
			setStatus( PlaylistStatus.ERROR_SAVING );
			
			broadcastError( filename ,
					         null
						  );
	}

	
	
	/**
	 * Every status change goes through here so the field and the persisted copy stay equal.
	 */
	private
	void
	setStatus( PlaylistStatus status
			 )
	{
		this.status = status;
		
		saveStatus( "STATUS", status );
	}
	

	
	private
	void broadcastPlaylistSaved(String filename)
	{
		
		Intent intent;
		intent = new Intent();
		
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED"
					    );
		
		intent.addCategory("android.intent.category.DEFAULT"
						  );
		
		intent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME",
					    filename
					    );
		
		broadcastManager.sendBroadcast(intent);
	}	
	
	
	
	static
	Playlist
	getCurrentPlaylist()
	{
		return  currentPlaylist;
	}
	

	
	/**
	 * This query and the two like it read the persisted status, so they reflect the last state any
	 * instance saved, even after the service has stopped.
	 */
	static
	boolean
	isExpanding( ContextWrapper  contextWrapper
			  )
	{

		return

		  readStatus( contextWrapper )  ==  PlaylistStatus.EXPANDING;
	}
	
	
	
	static
	boolean
	isLoadingOrExpanding(ContextWrapper contextWrapper
			            )
	{
		
		PlaylistStatus status;
		status         = readStatus( contextWrapper );		
	
		return 
			
			 (  status ==  PlaylistStatus.LOADING     )
		           ||
			 (  status ==  PlaylistStatus.EXPANDING   );
	}
	
	
	
	/**
	 * The STATUS extra carries the status field, so callers set the error status before calling.
	 * Filename and playlist ID extras are added only when they are non-null.
	 */
	private
	void
	broadcastError( String  filename,
	                String  playlistID
			      )
	{
		
		Intent intent;
		intent = new    Intent();			
		intent.setAction(getActionPrefix() + "broadcast.ERROR"
					    );
		intent.addCategory( Intent.CATEGORY_DEFAULT
						  );
		
		intent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.STATUS",
		                                  status.name()
		               );

		if ( filename != null )
		{
			intent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME",
			                                    filename
			               );
			
		}
		if (playlistID != null)
		{
			intent.putExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.PLAYLIST_ID",
			                                    playlistID
			               );
		}
		
		broadcastManager.sendBroadcast(intent);
	}	
	
	
	
	static
	boolean
	isSavingOrExpanding( ContextWrapper contextWrapper
			           )
	{

		PlaylistStatus status;
		status         = readStatus( contextWrapper );

		return 

			 (   status   ==   PlaylistStatus.SAVING     )
              || 
			 (   status   ==   PlaylistStatus.EXPANDING  );
    }
	
	
	
	@Override
	public
	void
	onCreate()
	{
		
		super.onCreate(); 	

		broadcastManager = LocalBroadcastManager.getInstance

			(                      this
			);  	
    }

	

    /**
     * If the service is destroyed mid-work, a pending or running load is marked CANCELLED and a
     * pending or running expansion is cancelled, so the worker sees it through isCancelled. A
     * loader that is saving is not touched.
     */
    @Override
    public
    void
    onDestroy()
    {

        final 
        boolean
        
        cancelledLoading   = status != PlaylistStatus.SAVING
                             &&
                             loader   !=null  &&   (
        (  loader.state  ==   Playlist.Loader.LoaderState.PENDING )
    	||
        (  loader.state  ==   Playlist.Loader.LoaderState.RUNNING )
        );

        if ( cancelledLoading )
        {
            loader.state  =   Playlist.Loader.LoaderState.CANCELLED;
        }

        final
        boolean

        cancelledExpanding = expander             !=   null  &&
        (
    	  (expander.state ==   Playlist.Expander.ExpanderState.PENDING)
         ||
    	  (expander.state ==   Playlist.Expander.ExpanderState.RUNNING)
		);

        if (cancelledExpanding)
        {
            expander.cancel();
        }

        super.onDestroy();

    }
	
	
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
	 * EXPAND sets currentPlaylist before EXPAND reads it.
	 */
	@Override
	protected
	void
	onHandleIntent( Intent intent
				  )
	{
		
		if (intent != null)
		{
			final 
			
			String  action = intent.getAction();
			
			if  (    (getActionPrefix()+"action.LOAD")
					        .equals(action)
				)
			{					
				
				String   filename;
				long     maxAge;
				
				Playlist playlist;

				// Persisted before any checks, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus( PlaylistStatus.LOADING );
				
				filename = intent.getStringExtra( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME"
									             );					
					
				maxAge = intent.getLongExtra
											   ( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS"
											   ,
											     DateUtils.DAY_IN_MILLIS
											   );
				
				
				if  ( ( filename ==  null                   )
						                   ||
							 ""  .  equals( filename        )
					)
				{
					
					setStatus ( PlaylistStatus . ERROR_LOADING   );

					broadcastError( filename, 
							         null
				                  );

					return;
				}
				
				
				playlist =

						loadPlaylist( filename, maxAge );

				// Checked after loadPlaylist returns. A CANCEL that arrived during loading ends
				// the request with CANCELLED_LOADING and an error broadcast, even if a playlist
				// was read.
				final boolean canContinue =
						
						   ! cancelled
						&& ( ( this.loader   == null ) || ! this.loader.isCancelled()   )
						&& ( ( this.expander == null ) || ! this.expander.isCancelled() );

				if ( ! canContinue )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
	
					broadcastError( filename, 
							         null
								  );
					
					return;
				}
				
				if ( playlist != null )
				{
                	Intent broadcast = new Intent();
                	
                	broadcast.setAction  (           getActionPrefix()+"broadcast.PLAYLIST_LOADED"        );
                	broadcast.addCategory( Intent.CATEGORY_DEFAULT              );

                	// Replaced before the broadcast is sent, so receivers that call
                	// getCurrentPlaylist get the new playlist.
                	currentPlaylist = playlist;

                	broadcast.putExtra   ( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME",        filename       );
                	broadcast.putExtra   ( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id );


                	broadcastManager.sendBroadcast( broadcast );				
				}
				else
				{
					
					Intent broadcast;
					broadcast = new Intent();
					
					broadcast.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT );
					
					// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader failed.
					broadcast.putExtra( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.STATUS",
                                      status.name()
						            );
					broadcast.putExtra( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME",
                                      filename
						            );
					

					broadcastManager.sendBroadcast( broadcast );				
				}
			}
			else
			if  (    (  getActionPrefix()
							   +
								 "action.EXPAND"      )
							 .equals( action )
				)
			{
				
				String   filename;
				
				  setStatus     ( PlaylistStatus.EXPANDING );
				  
				  
				int             resId_files           ;
				int             resId_fileTitles      ;
				int             resId_fileDescriptions;
				int             resId_trackTypes      ;
				
				boolean         saveAfterExpanding;
				
				Playlist        prereadPlaylist;
				Playlist        expanded;


				prereadPlaylist  = 
				currentPlaylist;
				
				
				if ( prereadPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					broadcastError( null, null );
					
					return;
				}

				final String  playlistID;
				
				playlistID = 
						    prereadPlaylist.id;

				// The four resource ids come from extras and are 0 when an extra is absent.
				resId_files = intent.getIntExtra
						               ( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILES_RES_ID",
						                 0
						               );

				resId_fileTitles      =
						
					intent.getIntExtra
			                   ( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.TITLES_RES_ID",
								 0
					  		   );
				
				
				resId_fileDescriptions =
						
					intent.getIntExtra
			                   ( "com.evretec.smoke.detector.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						         0
					  		   );
				
						resId_trackTypes  =
					 intent. getIntExtra 
					          ("com.evretec.smoke.detector.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					           0
			  		          ); 
		
				filename = intent.getStringExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME");
				          
										  
				// A save is requested only when the flag is set and filename is not the empty
				// string. A null filename passes this test and is then rejected by savePlaylist
				// with ERROR_SAVING.
				saveAfterExpanding =
						
						   ! "".equals(filename)
						&& intent.getBooleanExtra
								  (   "com.evretec.smoke.detector.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

								      false
								  );


				     // A CANCEL that arrived before expansion started ends the request here, with
				     // the pre-read playlist's ID in the error broadcast.
				     if    ( cancelled )
				     { 	
														
						setStatus ( PlaylistStatus.CANCELLED_EXPANDING  );  
						
						broadcastError( null,
								        prereadPlaylist.id
									  );

						return;
				     }
					
				     else if ( prereadPlaylist != null)
				        
			    	 {

						Resources resources;
						 
						resources = getResources();
						
						if ( resources != null  )		
						{
							
							// Built from the pre-read playlist's id and version, and stored in the
							// field so a CANCEL can stop it while processData runs.
							expander = new Playlist.Expander
											  ( prereadPlaylist.id
											  , prereadPlaylist.version
											  );

							if  (expander!=null)
							{
								 
								String[]  files;
								String[]  titles;
								String[]  descriptions;
								String[]  trackTypes;
								
								files          = resources.getStringArray(resId_files           );									
								titles       = resources.getStringArray(resId_fileTitles      );
								
								descriptions   = resources.getStringArray(resId_fileDescriptions);
								
								
								trackTypes       = resources.getStringArray(resId_trackTypes    );
								
								
								// The expanded playlist keeps the metainformation of the pre-read one.
								expander.title       = prereadPlaylist.title;
								expander.created     = prereadPlaylist.created;
								expander.description = prereadPlaylist.description;
								expander.modified    = prereadPlaylist.modified;
								
								expanded =
										
										expander
				                                         . processData
							                         	 ( files,
							                         	 	titles,
							                         	 	descriptions,
							                         	 	trackTypes
								                         )
				                                         . build()
				                                         ;
							}
							else
							{
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
			    	 }
				     else
				     {
				    	 expanded = null;
				     }
				     
				     
				     // A cancel during processData takes precedence, so any result built while it
				     // was in flight is discarded.
				     if ( expander != null  &&  expander.isCancelled() )
				     {
						
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						
		                broadcastError( null,
		                		        playlistID 
							          );
		                
		                return;
				     }
				
				if ( expanded != null )
				{

					// EXPANDED is set and AudioService notified before currentPlaylist is replaced
					// and the broadcast is sent.
					setStatus( PlaylistStatus.EXPANDED );

					AudioService.onPlaylistExpanded(expanded);
					

					if ( expanded != null )
					{
		            	Intent broadcast = new Intent();
		            	
		            	broadcast.setAction  (            getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
		            	broadcast.addCategory( Intent.CATEGORY_DEFAULT     );
		            		
		            	currentPlaylist = expanded;
		
		            	
		            	broadcast.putExtra(  "com.evretec.smoke.detector.sounds.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
		            	
		
		            	broadcastManager.sendBroadcast( broadcast );				
					}
					
					// The save runs within this same call, so the status goes EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING before the next queued intent is handled.
					if ( saveAfterExpanding )
					{
						savePlaylist( expanded, filename );
					}
				}
				else
				{
					
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					broadcastError( null, playlistID );
				}
			}
			else
			if  (  (  getActionPrefix()
							   +
							     "action.SAVE"      )
							   .equals( action )
				)
			{

				  // savePlaylist sets SAVING again and does all the checks; a null currentPlaylist
				  // ends in ERROR_SAVING.
				  setStatus( PlaylistStatus.SAVING );

				  savePlaylist( currentPlaylist,
		            	        intent.getStringExtra("com.evretec.smoke.detector.sounds.PlaylistManager.extra.FILENAME")  );
			}
			else
			if  (    (   getActionPrefix()
							   +
							    "action.CANCEL"      )
			           .equals( action )
				)
			{
				// Cancelling is handled in onStartCommand(...).
			}

		}
	}
	
	
	
	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
	 * effect while the worker is still busy with an earlier intent. The CANCEL intent is still
	 * passed to super, and onHandleIntent later ignores it.
	 */
	@Override
	public
	int
	onStartCommand( Intent intent,
					int    flags,
					int    startId
								   )
	{
		
		     if ( intent != null
		    		             &&
		         ( getActionPrefix()+"action.CANCEL" )
		         .equals
		    	( intent.getAction()
		    	)
		     )
		     {
			     cancelled = true;
			     
			     // As in onDestroy, a save loader is left to finish.
			     if ( loader != null  &&  status != PlaylistStatus.SAVING )
			     {
			    	  loader.state = Playlist.Loader.LoaderState.CANCELLED;
			     }
			     if ( expander != null )
			     {
			    	  expander.cancel();
			     }
				            	 
			     stopSelf();
		     }
		
		return
		super
		   .onStartCommand
			( intent, flags, startId
					    );
	}

	
}
