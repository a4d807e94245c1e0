/*
 * Runs an Android service that keeps a map of audio cache items keyed by source URI and forwards
 * every CacheStore call to that map. Downloads, saves and loads of the map happen in separate
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader) started by intent, and each reply
 * comes back as a broadcast to one of three inner receivers. Those receivers update item status,
 * swap in a loaded map and re-announce events under this service's own broadcast actions. The
 * fields loadedFile, loadingFile, savingFile and pendingFile let queueCacheFile switch cache files
 * in order: save the current file, then load the pending one once the saver answers. onCreate
 * registers the receivers and onDestroy unregisters them and saves the loaded file.
 */
package seven.newage.music.sh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{

    /**
     * Stored by setListener and not read elsewhere here; the cache map gets its own listener in
     * onCreate and after a load.
     */
    CacheListener cacheListener;
    /**
     * Name of the cache file whose contents are now in cache; empty means nothing loaded, which
     * makes queueCacheFile load straight away instead of saving first.
     */
    String loadedFile = "";

    /**
     * Target of every CacheStore delegate below; it is replaced by the map parceled back from the
     * loader and set to null in onDestroy, which is why each delegate checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Set while a save is running; savingFile holds its file name so a second save of the same
     * file is skipped until the saver receiver clears it.
     */
    boolean saving;
    String savingFile;
    /**
     * Same pairing for loads: loadingFile is matched against the loader's reply and blocks a
     * repeat load of that file.
     */
    boolean loading;
    String loadingFile;

    /**
     * File to load once the running save answers; empty means no switch is waiting.
     */
    String pendingFile = "";

    private FileDownloaderReceiver downloaderReceiver;


    /**
     * Each broadcast helper builds an implicit intent with the default category and sends it with
     * sendBroadcast, so any receiver filtering on the action can pick it up; this one carries the
     * URI, the local path and whether playback should start.
     */
    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FROM_URI", fromUri);
        intent.putExtra("seven.newage.music.sh.extra.TO_PATH", toPath);
        intent.putExtra("seven.newage.music.sh.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Announces that an item's file was removed, with the same URI and path extras as the download
     * events.
     */
    void broadcastDeleted(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FROM_URI", fromUri);
        intent.putExtra("seven.newage.music.sh.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports it has started, after the item status is set to
     * DOWNLOADING.
     */
    void broadcastDownloading(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FROM_URI", fromUri);
        intent.putExtra("seven.newage.music.sh.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Error event carrying the downloader's message; the URI goes in the FILE extra rather than
     * FROM_URI.
     */
    void broadcastErrorMessage(String file, String message)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.ERROR_MESSAGE", message);
        intent.putExtra("seven.newage.music.sh.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Error event with an empty FILE and no message, sent for failed saves and loads and for
     * download errors that came without a message.
     */
    void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum name string, so a receiver turns it back with
     * CacheStatus.valueOf.
     */
    void broadcastStatusChange(String file, CacheStatus status)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.STATUS", status.name());
        intent.putExtra("seven.newage.music.sh.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Passes on a finished save of the named cache file.
     */
    void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Passes on a finished load; by then the service map has already been replaced.
     */
    void broadcastLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, told apart only by the file name.
     */
    void broadcastCancelled(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Error event that names a file but carries no message.
     */
    void broadcastFileError(String file)
    {
        final Intent intent = new Intent();
        intent.setAction("seven.newage.music.sh.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.newage.music.sh.extra.FILE", file);
        sendBroadcast(intent);
    }

    /*
        CacheStore implementation
     */
    @Override
    public void setListener(CacheListener listener)
    {
        // Only stored; it is not passed to the map, whose listener is set separately.
        cacheListener = listener;
    }

    @Override
    public String getCacheDirectory()
    {
        // Each delegate keeps a fallback for a null map (after onDestroy): getters give an empty
        // string, false, CacheItem.empty() or CacheStatus.NONE, and setters do nothing.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public String generatePath(String fromUri)
    {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    @Override
    public String getFilePath(String fromUri)
    {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public String getLocalPath(String fromUri)
    {
        return cache != null ? cache.getLocalPath(fromUri) : "";
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public void setFlag(String fromUri, boolean flag)
    {
        if (cache != null)
        {
            cache.setFlag(fromUri, flag);
        }
    }


    @Override
    public void setPath(String fromUri, String path)
    {
        if (cache != null)
        {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setItemStatus(String fromUri, int progress, CacheStatus status)
    {
        if (cache != null)
        {
            cache.setItemStatus(fromUri, progress, status);
        }
    }

    @Override
    public CacheStatus getStatus(String fromUri)
    {
        return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
    }


    //Download and cache file management

    public boolean deleteCache(String fromUri)
    {
        // Result starts true and is set false for a null map, a null or empty URI, storage that is
        // not available, or an item not cached. A cached item with an empty path changes nothing
        // yet still returns true.
        boolean deleted = true;

        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (StorageChecker.isAvailable()) {
                    if (cache.isCached(fromUri)) {
                        String filePath = cache.getFilePath(fromUri);
                        //delete file
                        if (filePath != null && filePath.length() > 0) {
                            // Only the existence of the file decides the branch: a present file is
                            // deleted asynchronously, a missing one only has its item reset.
                            final boolean exists = new File(filePath).exists();
                            if (exists) {
                                // FileDeleteTask runs the removal off this call, and
                                // DeleteCallback receives the URI and path to finish up, so a true
                                // result means deletion was started, not completed.
                                final FileDeleteTask deleteTask = new FileDeleteTask(
                                        new DeleteCallback(this, fromUri, filePath));
                                deleteTask.execute(filePath);
                            } else {
                                //Can't find file but item already exists so delete item properties
                                cache.setFlag(fromUri, false);
                                // No disk work is needed here, so the flag is cleared and the
                                // status goes back to READY at once.
                                cache.setStatus(fromUri, CacheStatus.READY);
                            }
                        }
                    } else {
                        deleted = false;
                    }
                } else {
                    //Local storage not available
                    deleted = false;
                }
            } else {
                //No uri provided
                deleted = false;
            }
        } else {
            deleted = false;
        }

        return deleted;
    }

    void loadCache(String filename)
    {
        // Skipped for a null or empty name, a null map, or a file already being loaded.
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(loadingFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("seven.newage.music.sh.extra.FILENAME", filename);

                    // loadingFile is set before the loader starts so that the loader receiver can
                    // match the reply by file name.
                    loading = true;
                    loadingFile = filename;
                    startService(intent);

                    //Prevent this file from being loaded again
                    if (filename.equals(pendingFile))
                    {
                        pendingFile = "";
                    }
                }
            }
        }
    }



    /**
     * Hands the whole current map to AudioCacheSaver inside the intent; skipped for an empty name,
     * a null map, or when that same file is already being saved.
     */
    private void saveCache(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFile)) {
                    //Save current cache
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The cast requires the map to be an AudioCacheMap, which holds for every
                    // value assigned to cache in this class.
                    intent.putExtra("seven.newage.music.sh.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    intent.putExtra("seven.newage.music.sh.extra.FILENAME", filename);

                    saving = true;
                    savingFile = filename;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Example: with loadedFile "a.dat", queueing "b.dat" sets pendingFile to "b.dat" and saves
     * "a.dat"; the saver's reply for "a.dat" then calls loadCache("b.dat"). Queueing "a.dat" again
     * only clears pendingFile.
     */
    public void queueCacheFile(String filename)
    {
        if (filename != null && filename.length() > 0) {
            //Start cache loading immediately if there is no cache file already loaded
            if (loadedFile == null || loadedFile.length() == 0)
            {
                // With nothing loaded there is no map worth saving, so the load starts straight
                // away and pendingFile stays untouched.
                loadCache(filename);
            }
            else
            {
                if (!filename.equals(loadedFile))
                {
                    //Save current cache first; the pending file is loaded once saving finishes
                    pendingFile = filename;
                    saveCache(loadedFile);
                }
                else
                {
                    pendingFile = ""; //Already loaded
                }

            }
        }
    }

    /**
     * Does nothing for a null map or an empty URI, and sends the CANCEL action only when the item
     * is DOWNLOADING; the status is not changed here but later by the downloader receiver when
     * CANCELLED arrives.
     */
    public void cancelDownload(String fromUri)
    {
        if (cache != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                final CacheStatus status = cache.getStatus(fromUri);

                //Only a running download is cancelled
                if (status != CacheStatus.QUEUED)
                {
                    if (status == CacheStatus.DOWNLOADING)
                    {
                        // The intent names the downloader and carries the uri so the downloader
                        // knows which transfer to stop.
                        final Intent intent = new Intent("seven.newage.music.sh.FileDownloader.action.CANCEL");
                        intent.setClass(this, FileDownloader.class);
                        intent.putExtra("seven.newage.music.sh.extra.FROM_URI", fromUri);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true when an existing file is reused or the downloader is started; returns false for
     * a null map, an empty URI, or storage that is not available. A cached item whose file has
     * gone missing falls through to a fresh download.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            //If overwriting is not allowed and the item is already in cache, reuse its file
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                if (new File(filePath).exists()) //Check if file exists
                {
                    // Marks the reused item READY; the ALREADY_IN_CACHE broadcast then carries the
                    // same extras a finished download would, so listeners can play from the
                    // existing path.
                    cache.setStatus(fromUri, CacheStatus.READY);

                    //Notify UI that item is already cached there is no need to download
                    final Intent intent = new Intent();
                    intent.setAction("seven.newage.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("seven.newage.music.sh.extra.FROM_URI", fromUri);
                    intent.putExtra("seven.newage.music.sh.extra.TO_PATH", filePath);
                    intent.putExtra("seven.newage.music.sh.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            //Download only if local storage is available
            if (StorageChecker.isAvailable()) {
                // QUEUED until the downloader broadcasts DOWNLOADING, which the downloader
                // receiver turns into that status.
                cache.setStatus(fromUri, CacheStatus.QUEUED);

                //Create directory if it is not already there
                new File(cache.getCacheDirectory()).mkdirs();

                //Download file
                String filePath = cache.generatePath(fromUri);
                // The generated path is stored on the item first, so TO_PATH below is read back
                // from the item and the receivers' later updates refer to the same file.
                cache.setPath(fromUri, filePath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("seven.newage.music.sh.extra.FROM_URI", fromUri);
                intent.putExtra("seven.newage.music.sh.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("seven.newage.music.sh.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("seven.newage.music.sh.extra.AUTOPLAY", autoplay);
                intent.putExtra("seven.newage.music.sh.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("seven.newage.music.sh.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                startService(intent);
                return true;
            }
        }

        return false;
    }

    /*
        public Service interface
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a LocalBinder wrapping this instance so they call its methods
        // directly.
        return new LocalBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // A null map or the EMPTY sentinel is replaced with a fresh map before the listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }

        // ServiceListener receives changes from the map for this service.
        cache.setListener(new ServiceListener(this));

        // Each receiver is created and registered only if its field is null; onDestroy unregisters
        // it and sets the field back to null.
        if (downloaderReceiver == null)
        {
            //Register broadcast receiver
            final IntentFilter intentFilter = new IntentFilter("seven.newage.music.sh.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("seven.newage.music.sh.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("seven.newage.music.sh.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("seven.newage.music.sh.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            //Register broadcast receiver
            final IntentFilter saverFilter = new IntentFilter("seven.newage.music.sh.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("seven.newage.music.sh.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("seven.newage.music.sh.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if  (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverFilter);
                // Save state is reset whenever this receiver is registered, so a name left from
                // earlier cannot block the next save.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            //Register broadcast receiver
            final IntentFilter loaderFilter = new IntentFilter("seven.newage.music.sh.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("seven.newage.music.sh.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("seven.newage.music.sh.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if  (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // Load state is reset the same way for the loader receiver.
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED so broadcasts from
        // other apps are not delivered to it; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no reply arrives while the map is being torn down.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }


        // This runs after savingFile has been reset, so the same-file guard in saveCache cannot
        // skip it; the map is parceled into the intent before cache is set to null. An empty
        // loadedFile means no save.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string; the START and SET_ITEM branches take no action here.
        final String action = intent.getAction();

        if (action.equals("seven.newage.music.sh.AudioCache.action.START"))
        {
        }
        else if (action.equals("seven.newage.music.sh.AudioCache.action.SAVE_CACHE"))
        {
            final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; loads below
            // do the same.
            saveCache(filename == null || filename.length() == 0
                        ? "seven.newage.music.sh_cache.dat" : filename);
        }
        else if (action.equals("seven.newage.music.sh.AudioCache.action.LOAD_CACHE"))
        {
            final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");
            loadCache(filename == null || filename.length() == 0
                        ? "seven.newage.music.sh_cache.dat" : filename);
        }
        else if (action.equals("seven.newage.music.sh.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("seven.newage.music.sh.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("seven.newage.music.sh.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("seven.newage.music.sh.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("seven.newage.music.sh.extra.AUTOPLAY", false);
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            startDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals("seven.newage.music.sh.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("seven.newage.music.sh.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY means Android does not restart the service on its own if it is killed.
        return Service.START_NOT_STICKY;
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Every reply is ignored unless its file name equals savingFile. SAVED, CANCELLED and ERROR
     * all clear the save state and then load any pending file, so a queued switch goes ahead even
     * if the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService svc)
        {
            service = svc;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("seven.newage.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    // service is the outer instance passed in onCreate, so broadcasting through it
                    // and writing the outer fields touch the same object.
                    service.broadcastSaved(filename);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // loadCache clears pendingFile itself when it matches; clearing it again
                        // here covers a load that was skipped because that file was already
                        // loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("seven.newage.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    service.broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("seven.newage.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");

                if (filename != null && filename.equals(savingFile))
                {
                    // The generic error carries no file name, so listeners cannot tell a failed
                    // save from a failed load.
                    service.broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Only replies whose file name equals loadingFile are handled. LOADED replaces the service map
     * with the one parceled by the loader; CANCELLED and ERROR leave the map and loadedFile as
     * they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService svc)
        {
            service = svc;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("seven.newage.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile))
                {
                    service.loadedFile = filename;
                    // The previous map is dropped here without being saved; queueCacheFile saves
                    // it before this load is started.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("seven.newage.music.sh.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile))
                    {
                        pendingFile = "";
                    }
                    // The new map gets a LoaderListener built from this receiver, in place of the
                    // ServiceListener attached in onCreate.
                    service.cache.setListener(new LoaderListener(this));
                    service.broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("seven.newage.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile))
                {
                    service.broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("seven.newage.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("seven.newage.music.sh.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile))
                {
                    service.broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }


    /**
     * Events for a URI that the current map lacks are ignored, for example after the map was
     * swapped by a load. Only DOWNLOADING and DOWNLOADED are re-announced; a cancel only updates
     * the status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService svc)
        {
            service = svc;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // This test stands apart from the if/else chain below, but each action string matches
            // only one branch, so just one branch runs per broadcast.
            if ("seven.newage.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("seven.newage.music.sh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (service.cache.hasItem(fromUri))
                    {
                        final String filePath = intent.getStringExtra("seven.newage.music.sh.extra.TO_PATH");
                        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);

                        service.broadcastDownloading(fromUri, filePath);
                    }
                }
            }

            if ("seven.newage.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("seven.newage.music.sh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (service.cache.hasItem(fromUri))
                    {
                        final String filePath = intent.getStringExtra("seven.newage.music.sh.extra.TO_PATH");
                        // The flag is set true with the DOWNLOADED status; deleteCache later
                        // clears it when the file is missing.
                        service.cache.setFlag(fromUri, true);
                        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("seven.newage.music.sh.extra.AUTOPLAY",
                                false);

                        service.broadcastDownloaded(fromUri, filePath, autoplay);
                    }
                }
            } else if ("seven.newage.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("seven.newage.music.sh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (service.cache.hasItem(fromUri))
                    {
                        // The status becomes CANCELLED and no event of this service is sent for a
                        // cancelled download.
                        service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    }
                }
            } else if ("seven.newage.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("seven.newage.music.sh.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (service.cache.hasItem(fromUri))
                    {
                        service.cache.setStatus(fromUri, CacheStatus.ERROR);
                        final String errMessage = intent.getStringExtra(
                                "seven.newage.music.sh.extra.ERROR_MESSAGE");

                        // A non-empty message is forwarded with the URI; otherwise the generic
                        // error without a file is sent.
                        if (errMessage != null && errMessage.length() > 0) {
                            service.broadcastErrorMessage(fromUri, errMessage);
                        } else {
                            service.broadcastError();
                        }
                    }
                }

            }
        }
    }
}
