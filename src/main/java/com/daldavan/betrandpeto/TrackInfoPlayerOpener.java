/*
 * Listener that runs once an item's tags are read. It removes the reading-info dialog, resets the
 * player, and fills the owner's player fields from the item's title and path plus any tags. It
 * then refreshes the shown info, marks the player visible, prepares the player and shows its
 * dialog. It holds the item it was made for, so a late result still carries that item's own title
 * and path.
 */
package com.daldavan.betrandpeto;

/**
 * Fills the player from the track info for one item, then prepares the player and shows its dialog.
 */
final class TrackInfoPlayerOpener implements TrackInfoListener
{
	final Audioplayer_1597906538_e5e09bce4c owner;
	final AudioItem item;

	TrackInfoPlayerOpener(Audioplayer_1597906538_e5e09bce4c owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audioplayer_1597906538_e5e09bce4c.DIALOG_READING_INFO);

		owner.resetPlayer();

		owner.playerTitle = item.title;

		// Null track info leaves artist, album and genre empty instead of keeping the previous
		// track's values.
		if(trackInfo != null)
		{
			// Each of these may be null when the file lacks the tag, since TrackInfo keeps
			// extractMetadata's results as they are.
			owner.playerArtist = trackInfo.artist;
			owner.playerAlbum = trackInfo.album;
			owner.playerGenre = trackInfo.genre;
		}
		else
		{
			owner.playerArtist = "";
			owner.playerAlbum = "";
			owner.playerGenre = "";
		}
		// No comment is ever taken from the tags, so this field is cleared on both branches.
		owner.playerComment = "";
		owner.playerPath = item.path;

		owner.updatePlayerInfo();

		owner.playerVisible = true;

		// Runs after the fields are set and updatePlayerInfo, unlike the Runnable that prepares
		// before filling them.
		owner.preparePlayer();

		owner.showDialog(Audioplayer_1597906538_e5e09bce4c.DIALOG_PLAYER);
	}
}
