/*
 * Stand-in: the host's analytics service. No such service exists here, so it is never enabled.
 */
package seven.newage.music.sh;

public final class Analytics {
    private Analytics() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
