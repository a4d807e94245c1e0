package seven.newage.music.sh;

/**
 * Takes a metadata task's result on the main thread: fills the activity's track info and shows
 * it, or reports the error.
 */
public class LoadCallback {
    final Audio44984 activity;
    final AudioItem audioItem;

    public LoadCallback(Audio44984 a, AudioItem audioItem) {
        activity = a;
        this.audioItem = audioItem;
    }

    /**
     * metadata: title, artist, album and year, or null when they could not be read.
     */
    void onLoaded(String[] metadata) {
        if (metadata == null) {
            fail();
        }
        else {
            show(metadata[0], metadata[1], metadata[2], metadata[3], "");
        }
    }

    final void show(String title, String artist, String album, String year, String shoutcast) {
        Audio44984 a = activity;
        a.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.getTitle();
        a.trackInfoArtist = artist != null ? artist : "";
        a.trackInfoAlbum = album != null ? album : "";
        a.trackInfoYear = year != null ? year : "";
        a.trackInfoShoutcast = shoutcast;
        a.trackInfoDescription = audioItem.getDescription();
        a.infoTask = null;
        a.pendingTrackInfoItem = null;
        a.showingTrackInfo = true;
        IoErrorRunnable.dismissLoading(a);
        a.showDialog(Audio44984.DIALOG_TRACK_INFO);
    }

    final void fail() {
        activity.infoTask = null;
        activity.pendingTrackInfoItem = null;
        new IoErrorRunnable(activity, audioItem).run();
    }
}
