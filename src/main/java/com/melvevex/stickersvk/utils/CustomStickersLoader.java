/*
 * Caches custom sticker sets fetched through Firebase and passes each load result to the callbacks
 * registered for that set id, one per fragment uid. A request for a cached set returns it at once.
 * Otherwise the callback is recorded in binded and a background thread loads the set, unless one
 * is already marked busy for that id. All four maps are read and written under the class monitor,
 * while DWL_LOCK makes the download threads run one at a time.
 */
package com.melvevex.stickersvk.utils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.stickersvk.api.Firebase;
import com.melvevex.stickersvk.entities.StickerSet;
import com.melvevex.stickersvk.entities.StickerSetCustom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CustomStickersLoader {

	private static CustomStickersLoader mInstance;
	
	private static final Object DWL_LOCK = new Object();
	
	/**
	 * Set ids with a download thread started; an entry stops a second thread for the same id and
	 * is dropped after a successful load, by remove or by onDestroy.
	 */
	private HashMap<String, Boolean> busyList = new HashMap<String, Boolean>();
	
	/**
	 * Per set id, callbacks keyed by fragment uid; a fragment that registers again keeps its first
	 * callback.
	 */
	private HashMap<String, HashMap<String, Callback>> binded		 = new HashMap<String, HashMap<String, Callback>>();
	private HashMap<String, StickerSetCustom> sets						= new HashMap<String, StickerSetCustom>();
	
	/**
	 * Ids whose last download returned null, so a repeat request already bound in binded fails at
	 * once with -1.
	 */
	private HashSet<String> errors = new HashSet<String>();
    
    
	
    public static CustomStickersLoader getInstance() {
    	synchronized (CustomStickersLoader.class) {
    		if(mInstance == null){
    			mInstance = new CustomStickersLoader();
    			return mInstance;
    		}
		}
        return mInstance;
    }
	
	
	public StickerSetCustom getStickerSet( String set_id, String fragmentUid, final Callback callback) {
		return getStickerSet( set_id, fragmentUid, false, callback);
		
	}
	
	/**
	 * Returns the cached set, or null when the result will arrive later through the callback with
	 * code 0 for loaded or -1 for failed.
	 */
	public StickerSetCustom getStickerSet( String set_id, String fragmentUid, 
			boolean runCallbackIfCached, final Callback callback) {
		synchronized (CustomStickersLoader.class) {
			if(sets.containsKey( set_id))
			{
				if(runCallbackIfCached) callback.onCallback(set_id, 0);
				return sets.get(set_id);
			}
			if(binded.containsKey(set_id))
			{
				final HashMap<String, Callback> ors = binded.get(set_id);
				if(!ors.containsKey(fragmentUid))
					ors.put(fragmentUid, callback);
				// The callback is registered above before this early failure.
				if(errors.contains(set_id)){
					callback.onCallback(null, -1); return null;
				}
			}else{
				HashMap<String, Callback> fsets = new HashMap<String, Callback>();
				fsets.put(fragmentUid, callback);
				binded.put(set_id, fsets);
			}
			// Reached for both new and existing bindings; the busy check inside prevents a
			// duplicate thread.
			loadCustomStickerInfo( set_id);
		}
		
		return null;
		
	}
	
	/**
	 * Callers must hold the class monitor, since busyList is read and written here.
	 */
	private void loadCustomStickerInfo(final String set_id)
	{
		if(busyList.containsKey(set_id)) return;
		busyList.put(set_id, true);
		
		Thread t = new Thread(){
			
			public void run(){
				synchronized (DWL_LOCK) {
					// The network call holds DWL_LOCK but not the class monitor, so getStickerSet
					// callers are not blocked during a download.
					StickerSetCustom set = new Firebase().getCustomStickerSetByLink(set_id, true);
					if(set == null){
						synchronized (CustomStickersLoader.class) {
							errors.add(set_id);
						}
						notifyStickerSetError(set_id); return;
					}
					synchronized (CustomStickersLoader.class) {
						errors.remove(set_id);
						sets.put(set_id, set);
					}
					notifyStickerSetLoaded(set_id);
				}
				synchronized (CustomStickersLoader.class) {
					busyList.remove(set_id);
				}
			}
		};
		t.start();
		
		
		
	}
	
	/**
	 * Unlike the success path, the callbacks stay registered after a failure.
	 */
	private void notifyStickerSetError(String set_id)
	{
		synchronized (CustomStickersLoader.class) {
			if(!binded.containsKey(set_id)) return;

			final HashMap<String, Callback> fsets = binded.get(set_id);
			for(Map.Entry<String, Callback> e : fsets.entrySet()){
				e.getValue().onCallback(set_id, -1);
			}
		}
	}
	
	private void notifyStickerSetLoaded(String set_id)
	{
		synchronized (CustomStickersLoader.class) {
			if(!binded.containsKey(set_id)) return;
			
			final HashMap<String, Callback> fsets = binded.get(set_id);
			for(Map.Entry<String, Callback> e : fsets.entrySet()){
				e.getValue().onCallback(set_id, 0);
			}
			// Clearing makes each callback fire once; later requests are served from sets.
			fsets.clear();
		}
	}
	
	public StickerSet getStickerSet( String set_id)
	{
		synchronized (CustomStickersLoader.class) {
			return sets.get(set_id);
		}
	}
	
	/**
	 * Forgetting the set, its busy mark and its error lets the next request download it again.
	 */
	public void remove(String set_id, String fragmentUid)
	{
		synchronized (CustomStickersLoader.class) {
			sets.remove(set_id);
			busyList.remove(set_id);
			errors.remove(set_id);
			
			if(binded.containsKey(set_id))
			{
				binded.get(set_id).remove(fragmentUid);
			}
		}
	}
	
	public void onDestroy()
	{
		synchronized (CustomStickersLoader.class) {
			errors.clear();
			sets.clear();
			binded.clear();
			busyList.clear();
			mInstance = null;
		}
	}
	
	public static void destroy(){
	try{
		CustomStickersLoader.getInstance().onDestroy();
	}catch (NullPointerException e){
		e.printStackTrace();
	}
	}
	
}
