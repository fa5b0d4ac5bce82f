/*
 * Runnable that closes the reading-info dialog, then resets and prepares the owner's player before
 * any player field is written. It then copies only the item's title and path, clears artist,
 * album, genre and comment, refreshes the shown info, marks the player visible and shows the
 * player dialog.
 */
package com.daldavan.betrandpeto;

/**
 * Opens the player for an item without track info: only title and path are set, the rest empty.
 */
final class TitleOnlyPlayerOpener implements Runnable
{
	final Audioplayer_1597906538_e5e09bce4c owner;
	final AudioItem item;
	
	TitleOnlyPlayerOpener(Audioplayer_1597906538_e5e09bce4c owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1597906538_e5e09bce4c.DIALOG_READING_INFO);
		owner.resetPlayer();

		// Runs before the fields are filled, unlike the track-info listener.
		owner.preparePlayer();

		owner.playerTitle = item.title;
		owner.playerArtist = "";
		owner.playerAlbum = "";
		owner.playerGenre = "";
		owner.playerComment = "";
		owner.playerPath = item.path;

		owner.updatePlayerInfo();

		// This is set before showDialog, so code that polls playerVisible sees it true by the time
		// the dialog is shown.
		owner.playerVisible = true;

		owner.showDialog(Audioplayer_1597906538_e5e09bce4c.DIALOG_PLAYER);
	}
}
