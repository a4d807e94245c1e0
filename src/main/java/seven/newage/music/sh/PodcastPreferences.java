package seven.newage.music.sh;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type in use: STREAM, the only one there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
