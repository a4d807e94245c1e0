/*
 * Holds per-uri cache state (path, cached flag, progress, status) in a HashMap behind synchronized
 * methods. Entries are created on first write through obtainItem, while reads of unknown uris
 * return defaults without adding entries. setStatus notifies the listener only when the status
 * actually changes, and does so outside the lock. Parcelling writes the entry count, then each
 * entry's fields in a fixed order that CREATOR reads back.
 */
package seven.newage.music.sh;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map from each remote uri to its CacheItem. It travels to AudioCacheSaver and
 * back from AudioCacheLoader as a Parcelable; the listener stays behind. The methods are
 * synchronized because the saver reads the map on its own thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * A shared instance; anything written to it is seen by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not parcelled, so a map rebuilt by CREATOR starts with no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory() {
        // Built anew from external storage on every call.
        return new File(Environment.getExternalStorageDirectory(), "seven.newage.music.sh/cache").getPath();
    }

    /**
     * A file in the cache directory named by the SHA-1 digest of the uri, with the uri's extension.
     */
    @Override
    public String generatePath(String fromUri) {
        // A SHA-1 digest has 20 bytes, so the name is 40 hex characters, and for a uri ending in
        // .mp3 the suffix ".mp3" follows.
        StringBuilder name = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes(Charset.forName("UTF-8")));
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits.
                name.append(String.format("%02x", b & 0xff));
            }
        }
        catch (NoSuchAlgorithmException e) {
            // SHA-1 is a standard MessageDigest algorithm, so this is treated as a broken platform
            // rather than a recoverable error.
            throw new IllegalStateException(e);
        }
        // Uris without a recognised extension give a name without a dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return new File(getCacheDirectory(), name.toString()).getPath();
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri, or an entry whose path was never set, gives an empty string rather than
        // null.
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * The downloaded file when it is still there, else the uri itself.
     */
    @Override
    public synchronized String getLocalPath(String fromUri) {
        String path = getFilePath(fromUri);
        // The uri is returned unless the flag is set, a path is known and that file still exists
        // on disk.
        return isCached(fromUri) && path.length() > 0 && new File(path).exists() ? path : fromUri;
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Only the flag decides; the status and progress are not consulted here.
        return item != null && item.flag;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri gives CacheItem.empty() instead of null, and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized void setFlag(String fromUri, boolean flag) {
        // Setters create the entry if needed, so setting one field on a new uri leaves the others
        // at CacheItem's defaults.
        obtainItem(fromUri).flag = flag;
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        obtainItem(fromUri).path = path;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        obtainItem(fromUri).progress = progress;
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        CacheListener notified;
        synchronized (this) {
            CacheItem item = obtainItem(fromUri);
            // The listener is captured inside the lock, and only when the status changes, so
            // repeated identical statuses notify once.
            notified = item.status != status ? listener : null;
            item.status = status;
        }
        if (notified != null) {
            // Called outside the lock, so a listener that calls back into the map cannot block
            // other threads on it.
            notified.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setItemStatus(String fromUri, int progress, CacheStatus status) {
        synchronized (this) {
            obtainItem(fromUri).progress = progress;
        }
        // The progress is written under the lock first, then setStatus takes the lock again so its
        // notification can run outside it.
        setStatus(fromUri, status);
    }

    @Override
    public synchronized CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    /**
     * Not synchronized itself; every caller holds the lock already or, in CREATOR, owns an
     * unshared map.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Layout: the count, then per entry the uri, path, flag as 0 or 1, progress and status
        // name; CREATOR reads in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.flag ? 1 : 0);
            out.writeInt(item.progress);
            // The status goes by enum name, so renaming a constant breaks reading files saved
            // before the rename.
            out.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads exactly as many entries as the count written first.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.obtainItem(in.readString());
                item.path = in.readString();
                item.flag = in.readInt() != 0;
                item.progress = in.readInt();
                item.status = CacheStatus.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
