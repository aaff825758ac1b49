/*
 * STAND-IN for the device's media store (the "media" content provider), which only a device has.
 * It keeps songs, genres, playlists and their members in an in-memory SQLite table set, takes
 * inserts on the media store's own URIs, and answers the app's queries (artists, albums, genres,
 * playlists, songs and the members of a genre or playlist) with the selection the app gives.
 * The start and the tests register it for the "media" authority.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, artist TEXT, album TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE genres_members (_id INTEGER PRIMARY KEY, owner_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists_members (_id INTEGER PRIMARY KEY, owner_id INTEGER, audio_id INTEGER)");
        return true;
    }

    /** external/audio/{media|artists|albums|genres|playlists}[/{id}/members] */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        String kind = seg.get(2);
        List<String> args = new ArrayList<>();
        String from;
        if (seg.size() == 5) {
            from = "(SELECT audio.* FROM audio JOIN " + table(kind) + "_members m ON m.audio_id = audio._id WHERE m.owner_id = ?)";
            args.add(seg.get(3));
        } else if (kind.equals("artists") || kind.equals("albums")) {
            String column = kind.equals("artists") ? "artist" : "album";
            from = "(SELECT MIN(_id) AS _id, " + column + " FROM audio GROUP BY " + column + ")";
        } else {
            from = table(kind);
        }
        String sql = "SELECT " + String.join(", ", projection) + " FROM " + from
                + (selection != null ? " WHERE " + selection : "") + (sortOrder != null ? " ORDER BY " + sortOrder : "");
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        String kind = seg.get(2);
        if (seg.size() == 5) {
            values.put("owner_id", Long.parseLong(seg.get(3)));
            return ContentUris.withAppendedId(uri, db.insert(table(kind) + "_members", null, values));
        }
        return ContentUris.withAppendedId(uri, db.insert(table(kind), null, values));
    }

    private static String table(String kind) {
        switch (kind) {
            case "media": return "audio";
            case "genres": return "genres";
            case "playlists": return "playlists";
            default: throw new IllegalArgumentException("no media table for " + kind);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
