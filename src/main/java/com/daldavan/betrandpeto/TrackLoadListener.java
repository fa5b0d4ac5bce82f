/*
 * Ties an AudioLoader callback to the item it was started for. A successful load goes to the
 * owner's onTrackLoaded together with that item. Two error codes store the failing source path in
 * the owner's lastErrorPath; all other error codes are dropped.
 */
package com.daldavan.betrandpeto;

/**
 * Load listener tied to one AudioItem; passes the result to the owner with that item.
 */
final class TrackLoadListener implements AudioLoader.LoadListener
{
	final Audioplayer_1597906538_e5e09bce4c owner;
	final AudioItem item;
	
	TrackLoadListener(Audioplayer_1597906538_e5e09bce4c owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		// The item comes from this listener rather than from loadResult, so the owner learns which
		// item the result belongs to.
		owner.onTrackLoaded(item, loadResult);
	}
	
	@Override
	public final void onError(String source_path, int errorCode)
	{
		// Only a failed or unstarted download records the path in owner.lastErrorPath; other codes
		// have no effect.
		if(errorCode == AudioLoader.ERROR_DOWNLOAD_FAILED || errorCode == AudioLoader.ERROR_NOT_STARTED)
			owner.lastErrorPath = source_path;
	}
}
