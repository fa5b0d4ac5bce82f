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
		owner.onTrackLoaded(item, loadResult);
	}
	
	@Override
	public final void onError(String source_path, int errorCode)
	{
		// Only codes -3 and -1 record the path in owner.lastErrorPath; other codes have no effect.
		if(errorCode == -3 || errorCode == -1)
			owner.lastErrorPath = source_path;
	}
}
