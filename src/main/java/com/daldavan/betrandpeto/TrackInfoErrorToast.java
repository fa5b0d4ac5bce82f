/*
 * Used on the path where the tags can't be read. It needs only the owner, because no player field
 * is touched, so playerVisible keeps its earlier value; the unreadable-tags test expects it to
 * stay false.
 */
package com.daldavan.betrandpeto;

import android.widget.Toast;

/**
 * Closes the reading-info dialog and shows a long toast when track info cannot be read; player
 * state is left as it was.
 */
final class TrackInfoErrorToast implements Runnable
{
	final Audioplayer_1597906538_e5e09bce4c owner;

	TrackInfoErrorToast(Audioplayer_1597906538_e5e09bce4c owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1597906538_e5e09bce4c.DIALOG_READING_INFO);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
