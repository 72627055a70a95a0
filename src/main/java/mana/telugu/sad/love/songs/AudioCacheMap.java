/*
 * Keeps one CacheItem per URL in a HashMap and serves it both as the app's CacheStore and as a
 * Parcelable that can travel in an Intent. Lookups never insert: an unknown URL answers a fresh
 * empty item. Writes go through item(), which creates the entry on demand, and setStatus also
 * calls the listener. writeTo/readFrom and writeToParcel/CREATOR use the same record layout: an
 * int count, then for each entry the URL, file path, status name, available flag and progress.
 * AudioCacheSaver and AudioCacheLoader move the map between a private file and these streams.
 */
package mana.telugu.sad.love.songs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache itself: URL to CacheItem. A setter creates the item of a URL it does not hold yet.
 * The listener is told of every status set; it is not parcelled or saved.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    // The shared empty instance
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by URL; HashMap iteration order is unspecified, so the record order written by writeTo
     * and the match order in getFileUrl are too.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Null until setListener is called, and then no status change is reported.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create used by every setter and both readers, so a URL that appears twice in a stream
     * lands in one item and its later record wins.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public CacheItem getItem(String url) {
        // The fallback item is not stored, so changing it does not reach the map and contains
        // stays false.
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setFilePath(String url, String filePath) {
        item(url).filePath = filePath;
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String getFileUrl(String filePath) {
        // Linear scan; if two URLs share a path, the first one in hash order is returned. An item
        // whose path was never set holds "", so a search for "" matches it.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(filePath)) return entry.getKey();
        }
        return "";
    }

    // The file is named by the SHA-256 of the URL, so two URLs don't share it
    @Override
    public String generateFilePath(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            // Each byte becomes two lowercase hex digits, and %x treats a negative byte as
            // unsigned, so -1 gives "ff"; the 32-byte digest makes a 64-character name.
            for (byte b : digest) name.append(String.format("%02x", b));
            return new File(getCacheDirectory(), name.toString()).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).available;
    }

    @Override
    public String getCacheDirectory() {
        // Only builds the path under the external storage root; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "mana.telugu.sad.love.songs/cache").getAbsolutePath();
    }

    @Override
    public void setProgress(String url, int downloaded) {
        item(url).progress = downloaded;
    }

    @Override
    public void setProgressStatus(String url, int downloaded, CacheStatus status) {
        // Progress is stored before setStatus so a listener reading the item sees the new
        // progress.
        item(url).progress = downloaded;
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        // The status is stored before the listener runs, so getStatus inside the callback already
        // returns it.
        item(url).status = status;
        if (listener != null) listener.onStatusChange(url, status);
    }

    @Override
    public void setAvailable(String url, boolean isAvailable) {
        item(url).available = isAvailable;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    // The plain stream that AudioCacheSaver writes and AudioCacheLoader reads
    void writeTo(DataOutputStream out) throws IOException {
        // writeUTF uses modified UTF-8 with a two-byte length, so a string over 65535 encoded
        // bytes throws UTFDataFormatException, an IOException.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            // Saved by enum name; a renamed constant makes readFrom's valueOf throw
            // IllegalArgumentException, which AudioCacheLoader reports as ERROR.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.available);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        // A negative count is refused; a stream that ends early fails with EOFException from the
        // next read.
        if (count < 0) throw new IOException("Bad item count " + count);
        for (int i = 0; i < count; i++) {
            CacheItem item = map.item(in.readUTF());
            item.filePath = in.readUTF();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.available = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same field order as writeTo, with the boolean sent as 1 or 0; CREATOR must read in
        // exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeString(item.status.name());
            dest.writeInt(item.available ? 1 : 0);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Unlike readFrom there is no count check, but a negative count just skips the loop
            // and yields an empty map.
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.item(source.readString());
                item.filePath = source.readString();
                item.status = CacheStatus.valueOf(source.readString());
                item.available = source.readInt() != 0;
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
