package seven.newage.music.sh;

/**
 * The up-navigation decision of Audio44984, made once and kept: whether it was made yet and
 * whether the action bar's home-as-up is used.
 */
public class UpNavigationState {
    boolean initialized;
    boolean useHomeAsUp;
}
