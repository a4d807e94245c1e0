package seven.newage.music.sh;

/**
 * Finishes the deletion of a cached file: the item is no longer cached and the service says so,
 * or the service reports the file it could not delete.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String filePath;

    public DeleteCallback(AudioCacheService service, String fromUri, String filePath) {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    void onDeleteFinished(boolean deleted) {
        if (deleted) {
            service.setFlag(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, filePath);
        }
        else {
            service.broadcastFileError(filePath);
        }
    }
}
