package seven.newage.music.sh;

/**
 * Takes a stream check's result on the main thread: shows the stream text as the track info, or
 * reports the error.
 */
public class StreamCallback extends LoadCallback {
    public StreamCallback(Audio44984 a, AudioItem audioItem) {
        super(a, audioItem);
    }

    /**
     * streamText: the stream's lines, or null when the stream could not be reached.
     */
    void onChecked(String streamText) {
        if (streamText == null) {
            fail();
        }
        else {
            show(null, "", "", "", streamText);
        }
    }
}
