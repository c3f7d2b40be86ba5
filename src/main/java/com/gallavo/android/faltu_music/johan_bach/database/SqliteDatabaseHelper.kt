/*
 * Reads and updates a prepackaged SQLite database of composers and songs through
 * SQLiteAssetHelper, shared as one lazily created helper from getInstance. Each query method opens
 * a connection, runs one SQL statement, copies the cursor rows into Composer, Song or
 * DetailsListItem objects, and closes both the cursor and the connection in finally. Composer
 * names and details come from a column chosen by the default locale's three-letter language code,
 * falling back to the base Name or Details_en column when the localized cell is NULL. Any
 * exception is sent to Crashlytics and logged, and the method returns an empty or partial list,
 * null or false instead of throwing. Songs refer to one another through the isPartof column:
 * getSongsOfPart, setPartFavourite and isPartFullyFavourite all select rows by that value, while
 * resetPlaying clears the playing flag on every row and setPlaying sets it on one row.
 */
package com.gallavo.android.faltu_music.johan_bach.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavo.android.faltu_music.johan_bach.R
import com.gallavo.android.faltu_music.johan_bach.items.DetailsListItem
import com.gallavo.android.faltu_music.johan_bach.models.Composer
import com.gallavo.android.faltu_music.johan_bach.models.Song
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

/**
 * Passes DB_NAME and DB_VERSION to SQLiteAssetHelper, which provides the database file packaged
 * with the app under that name and calls onUpgrade when the stored version is lower. The null
 * argument means no custom cursor factory is used, and the context is kept so that getContext and
 * onUpgrade can reach resources and the main looper.
 */
class SqliteDatabaseHelper(private val context: Context) :
    SQLiteAssetHelper(
        context, DB_NAME,
        null, DB_VERSION
    ) {
    /**
     * Table and column names of the composer table. The localized Name_xxx and Details_xx columns
     * are not held here; they are spelled out inline in the locale switches below.
     */
    private val composersTable = "Composers"
    private val composerIdColumn = "ID"
    private val composerNameColumn = "Name"
    private val pictureColumn = "Picture"

    /**
     * Column names of the Songs table. songIdColumn and composerIdColumn both hold ID, and each
     * one is only used with its own table.
     */
    private val songsTable = "Songs"
    private val songIdColumn = "ID"
    private val composerIdOfSongColumn = "Composer_Id"
    private val songNameColumn = "Name"
    private val songLinkColumn = "Link"
    private val locationColumn = "Location"
    private val downloadedColumn = "Downloaded"
    private val favouriteColumn = "Favourite"
    private val multipartColumn = "Multipart"
    /**
     * isPartof links a song row to another song id. getSongsOfComposer selects rows where it holds
     * -1, and getSongsOfPart selects rows where it equals a given song id.
     */
    private val partOfColumn = "isPartof"
    /**
     * The isPlaying flag is written by updateSong, resetPlaying and setPlaying and is read back
     * into each Song.
     */
    private val playingColumn = "isPlaying"

    // Returns  list of all composers
    fun getComposers(): ArrayList<Composer> {
        // Filled row by row below. It stays empty when the table has no rows or when the query
        // throws before the first row is added.
        val composers: ArrayList<Composer> = ArrayList<Composer>()
        // Selects ID, the base Name and one localized name column picked from
        // Locale.getDefault().isO3Language. For example, a German default locale gives deu, so the
        // query reads ID,Name,Name_deu. Norwegian codes nor, nno and nob all map to Name_nor. A
        // language that is not listed falls to else, and the query then selects Name twice.
        val sql =
            "SELECT " + composerIdColumn + "," + composerNameColumn + "," + when (java.util.Locale.getDefault()
                .isO3Language) {
                "fin" -> "Name_fin"
                "nor", "nno", "nob" -> "Name_nor"
                "vie" -> "Name_vie"
                "ell" -> "Name_ell"
                "ind" -> "Name_ind"
                "msa" -> "Name_msa"
                "tha" -> "Name_tha"
                "jpn" -> "Name_jpn"
                "dan" -> "Name_dan"
                "tur" -> "Name_tur"
                "spa" -> "Name_spa"
                "rus" -> "Name_rus"
                "por" -> "Name_por"
                "kor" -> "Name_kor"
                "ita" -> "Name_ita"
                "fra" -> "Name_fra"
                "nld" -> "Name_nld"
                "deu" -> "Name_deu"
                "zho" -> "Name_zho"
                "ara" -> "Name_ara"
                "hrv" -> "Name_hrv"
                "srp" -> "Name_srp"
                else -> "Name"
            } + " FROM " + composersTable
        // Declared outside try so that finally can close whatever was opened, even if rawQuery or
        // a cursor read throws.
        var readableDatabase: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            readableDatabase = this.readableDatabase
            // An empty argument array is passed because the statement has no placeholders.
            cursor = readableDatabase.rawQuery(sql, arrayOf<String>())
            // With no rows the list is returned empty. moveToFirst is only called when there is at
            // least one row, so the first row can be read before the loop.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                // Column indices are looked up by name rather than by position, so the order of
                // the selected columns does not matter.
                var idIndex: Int = cursor.getColumnIndex(composerIdColumn)
                var id: Int = cursor.getInt(idIndex)
                // Index of the localized name column, computed again from the locale with the same
                // mapping as the SELECT. The two switches must stay in step, or getColumnIndex
                // returns -1 for a column that was not selected.
                val nameIndex: Int = cursor.getColumnIndex(
                    when (java.util.Locale.getDefault()
                        .isO3Language) {
                        "fin" -> "Name_fin"
                        "nor", "nno", "nob" -> "Name_nor"
                        "vie" -> "Name_vie"
                        "ell" -> "Name_ell"
                        "ind" -> "Name_ind"
                        "msa" -> "Name_msa"
                        "tha" -> "Name_tha"
                        "jpn" -> "Name_jpn"
                        "dan" -> "Name_dan"
                        "tur" -> "Name_tur"
                        "spa" -> "Name_spa"
                        "rus" -> "Name_rus"
                        "por" -> "Name_por"
                        "kor" -> "Name_kor"
                        "ita" -> "Name_ita"
                        "fra" -> "Name_fra"
                        "nld" -> "Name_nld"
                        "deu" -> "Name_deu"
                        "zho" -> "Name_zho"
                        "ara" -> "Name_ara"
                        "hrv" -> "Name_hrv"
                        "srp" -> "Name_srp"
                        else -> "Name"
                    }
                )
                // If this row has NULL in the localized column, the base Name column is read
                // instead. For example, when Name_deu is NULL for a composer, that composer's Name
                // value goes into the Composer.
                var nameIndex2: Int = when (cursor.isNull(nameIndex)) {
                    true -> cursor.getColumnIndex("Name")
                    else -> cursor.getColumnIndex(
                        when (java.util.Locale.getDefault()
                            .isO3Language) {
                            "fin" -> "Name_fin"
                            "nor", "nno", "nob" -> "Name_nor"
                            "vie" -> "Name_vie"
                            "ell" -> "Name_ell"
                            "ind" -> "Name_ind"
                            "msa" -> "Name_msa"
                            "tha" -> "Name_tha"
                            "jpn" -> "Name_jpn"
                            "dan" -> "Name_dan"
                            "tur" -> "Name_tur"
                            "spa" -> "Name_spa"
                            "rus" -> "Name_rus"
                            "por" -> "Name_por"
                            "kor" -> "Name_kor"
                            "ita" -> "Name_ita"
                            "fra" -> "Name_fra"
                            "nld" -> "Name_nld"
                            "deu" -> "Name_deu"
                            "zho" -> "Name_zho"
                            "ara" -> "Name_ara"
                            "hrv" -> "Name_hrv"
                            "srp" -> "Name_srp"
                            else -> "Name"
                        }
                    )
                }
                // Reads from the column chosen above, so each composer gets its localized name
                // when one is present and the base name otherwise.
                var name: String = cursor.getString(nameIndex2)
                composers.add(Composer(id, name))
                // The first row was already read before the loop. Each moveToNext advances one row
                // and returns false after the last, which ends the loop.
                while (cursor.moveToNext()) {
                    // Repeats the per-row steps for every further row, including the NULL
                    // fallback, which is decided separately for each composer.
                    idIndex = cursor.getColumnIndex(composerIdColumn)
                    id = cursor.getInt(idIndex)
                    val nameIndex: Int = cursor.getColumnIndex(
                        when (java.util.Locale.getDefault()
                            .getISO3Language()) {
                            "fin" -> "Name_fin"
                            "nor", "nno", "nob" -> "Name_nor"
                            "vie" -> "Name_vie"
                            "ell" -> "Name_ell"
                            "ind" -> "Name_ind"
                            "msa" -> "Name_msa"
                            "tha" -> "Name_tha"
                            "jpn" -> "Name_jpn"
                            "dan" -> "Name_dan"
                            "tur" -> "Name_tur"
                            "spa" -> "Name_spa"
                            "rus" -> "Name_rus"
                            "por" -> "Name_por"
                            "kor" -> "Name_kor"
                            "ita" -> "Name_ita"
                            "fra" -> "Name_fra"
                            "nld" -> "Name_nld"
                            "deu" -> "Name_deu"
                            "zho" -> "Name_zho"
                            "ara" -> "Name_ara"
                            "hrv" -> "Name_hrv"
                            "srp" -> "Name_srp"
                            else -> "Name"
                        }
                    )
                    // The fallback is chosen per row. One composer may use Name_fra while the next
                    // one, which has NULL there, uses Name.
                    nameIndex2 = when (cursor.isNull(nameIndex)) {
                        true -> cursor.getColumnIndex("Name")
                        else -> cursor.getColumnIndex(
                            when (java.util.Locale.getDefault()
                                .getISO3Language()) {
                                "fin" -> "Name_fin"
                                "nor", "nno", "nob" -> "Name_nor"
                                "vie" -> "Name_vie"
                                "ell" -> "Name_ell"
                                "ind" -> "Name_ind"
                                "msa" -> "Name_msa"
                                "tha" -> "Name_tha"
                                "jpn" -> "Name_jpn"
                                "dan" -> "Name_dan"
                                "tur" -> "Name_tur"
                                "spa" -> "Name_spa"
                                "rus" -> "Name_rus"
                                "por" -> "Name_por"
                                "kor" -> "Name_kor"
                                "ita" -> "Name_ita"
                                "fra" -> "Name_fra"
                                "nld" -> "Name_nld"
                                "deu" -> "Name_deu"
                                "zho" -> "Name_zho"
                                "ara" -> "Name_ara"
                                "hrv" -> "Name_hrv"
                                "srp" -> "Name_srp"
                                else -> "Name"
                            }
                        )
                    }
                    name = cursor.getString(nameIndex2)
                    // Composers are appended in the order the cursor returns them; the query has
                    // no ORDER BY.
                    composers.add(Composer(id, name))
                }
            }
        } catch (e: Exception) {
            // Errors are not rethrown. The exception goes to Crashlytics and the debug log, and
            // the caller receives whatever composers were added before the failure.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            // Closing in finally runs on success and failure alike, and the ?. operator skips
            // objects that were never assigned because an earlier step threw.
            cursor?.close()
            // Closes the connection obtained from the shared helper. A later call to
            // readableDatabase opens it again.
            readableDatabase?.close()
        }
        // Returned as a new list on every call, so callers may change it without affecting later
        // results.
        return composers
    }

    // Returns all songs which are having same composer id

    fun getSongsOfComposer(composerId: Int): ArrayList<Song> {
        val songs: ArrayList<Song> = ArrayList<Song>()
        // Selects full song rows for one composer whose isPartof equals the second argument. ORDER
        // BY ID makes the list follow row id order.
        val sql =
            "SELECT * FROM " + songsTable + " WHERE " + composerIdOfSongColumn + "=? AND " + partOfColumn + "=? ORDER BY " + songIdColumn
        // Arguments bind in placeholder order: the composer id, then -1 for isPartof. Rows that
        // hold a song id in isPartof are therefore left out; they are reached through
        // getSongsOfPart instead.
        val arr: Array<String> =
            arrayOf<String>(composerId.toString(), "-1")
        // Declared outside try so that finally can close both, even when opening the connection or
        // running the query fails.
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = readableDatabase
            cursor = db.rawQuery(sql, arr)
            // When nothing matches, the list is returned empty.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                // The ten values read here go to Song in this order: id, composer id, name, link,
                // location, downloaded, favourite, multipart, isPartof and isPlaying.
                val idIndex: Int = cursor.getColumnIndex(songIdColumn)
                val id: Int = cursor.getInt(idIndex)
                val composerIdIndex: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                // This local composerId shadows the parameter. It holds the same value, because
                // the WHERE clause matched on it.
                val composerId: Int = cursor.getInt(composerIdIndex)
                val nameIndex: Int = cursor.getColumnIndex(songNameColumn)
                val name = cursor.getString(nameIndex)
                val linkIndex: Int = cursor.getColumnIndex(songLinkColumn)
                val link = cursor.getString(linkIndex)
                val locationIndex: Int = cursor.getColumnIndex(locationColumn)
                val location = cursor.getString(locationIndex)
                val downloadedIndex: Int = cursor.getColumnIndex(downloadedColumn)
                // Flag columns are read with getInt, so the Song receives the stored integers
                // unchanged.
                val downloaded: Int = cursor.getInt(downloadedIndex)
                val favouriteIndex: Int = cursor.getColumnIndex(favouriteColumn)
                val favourite: Int = cursor.getInt(favouriteIndex)
                val isMultipartIndex: Int = cursor.getColumnIndex(multipartColumn)
                val isMultipart: Int = cursor.getInt(isMultipartIndex)
                val isPartOfIndex: Int = cursor.getColumnIndex(partOfColumn)
                val isPartOf: Int = cursor.getInt(isPartOfIndex)
                val isPlayingIndex: Int = cursor.getColumnIndex(playingColumn)
                val isPlaying: Int = cursor.getInt(isPlayingIndex)
                songs.add(
                    Song(
                        id,
                        composerId,
                        name,
                        link,
                        location,
                        downloaded,
                        favourite,
                        isMultipart,
                        isPartOf,
                        isPlaying
                    )
                )
                // The loop body repeats the mapping above, using names suffixed with 1. A change
                // to the Song constructor or to the columns must be made in both places.
                while (cursor.moveToNext()) {
                    val idIndex1: Int = cursor.getColumnIndex(songIdColumn)
                    val id1: Int = cursor.getInt(idIndex1)
                    val composerIdIndex1: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                    val composerId1: Int = cursor.getInt(composerIdIndex1)
                    val nameIndex1: Int = cursor.getColumnIndex(songNameColumn)
                    val name1 = cursor.getString(nameIndex1)
                    val linkIndex1: Int = cursor.getColumnIndex(songLinkColumn)
                    val link1 = cursor.getString(linkIndex1)
                    val locationIndex1: Int = cursor.getColumnIndex(locationColumn)
                    val location1 = cursor.getString(locationIndex1)
                    val downloadedIndex1: Int = cursor.getColumnIndex(downloadedColumn)
                    val downloaded1: Int = cursor.getInt(downloadedIndex1)
                    val favouriteIndex1: Int = cursor.getColumnIndex(favouriteColumn)
                    val favourite1: Int = cursor.getInt(favouriteIndex1)
                    val isMultipartIndex1: Int = cursor.getColumnIndex(multipartColumn)
                    val isMultipart1: Int = cursor.getInt(isMultipartIndex1)
                    val isPartOfIndex1: Int = cursor.getColumnIndex(partOfColumn)
                    val isPartOf1: Int = cursor.getInt(isPartOfIndex1)
                    val isPlayingIndex1: Int = cursor.getColumnIndex(playingColumn)
                    val isPlaying1: Int = cursor.getInt(isPlayingIndex1)
                    songs.add(
                        Song(
                            id1,
                            composerId1,
                            name1,
                            link1,
                            location1,
                            downloaded1,
                            favourite1,
                            isMultipart1,
                            isPartOf1,
                            isPlaying1
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // On failure, the songs read before the exception are still returned.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db?.close()
        }
        // Holds every matching row, because the cursor was walked from the first row to the last.
        return songs
    }

    // Returns all songs which are parts of a song

    fun getSongsOfPart(songId: Int): ArrayList<Song> {
        val songs: ArrayList<Song> = ArrayList<Song>()
        // Selects every row whose isPartof equals songId, ordered by ID. No composer filter is
        // applied, so parts are found by isPartof alone.
        val sql =
            "SELECT * FROM " + songsTable + " WHERE " + partOfColumn + "=? ORDER BY " + songIdColumn
        // songId is bound through the placeholder rather than joined into the SQL text.
        val arr: Array<String> =
            arrayOf<String>(songId.toString())
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = readableDatabase
            cursor = db.rawQuery(sql, arr)
            // A song with no rows pointing at it yields an empty list.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val idIndex: Int = cursor.getColumnIndex(songIdColumn)
                val id: Int = cursor.getInt(idIndex)
                val composerIdIndex: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                val composerId: Int = cursor.getInt(composerIdIndex)
                val nameIndex: Int = cursor.getColumnIndex(songNameColumn)
                val name = cursor.getString(nameIndex)
                val linkIndex: Int = cursor.getColumnIndex(songLinkColumn)
                val link = cursor.getString(linkIndex)
                val locationIndex: Int = cursor.getColumnIndex(locationColumn)
                val location = cursor.getString(locationIndex)
                val downloadedIndex: Int = cursor.getColumnIndex(downloadedColumn)
                val downloaded: Int = cursor.getInt(downloadedIndex)
                val favouriteIndex: Int = cursor.getColumnIndex(favouriteColumn)
                val favourite: Int = cursor.getInt(favouriteIndex)
                val isMultipartIndex: Int = cursor.getColumnIndex(multipartColumn)
                val isMultipart: Int = cursor.getInt(isMultipartIndex)
                val isPartOfIndex: Int = cursor.getColumnIndex(partOfColumn)
                val isPartOf: Int = cursor.getInt(isPartOfIndex)
                val isPlayingIndex: Int = cursor.getColumnIndex(playingColumn)
                val isPlaying: Int = cursor.getInt(isPlayingIndex)
                songs.add(
                    Song(
                        id,
                        composerId,
                        name,
                        link,
                        location,
                        downloaded,
                        favourite,
                        isMultipart,
                        isPartOf,
                        isPlaying
                    )
                )
                // Same per-row mapping as the first row, repeated for each remaining part.
                while (cursor.moveToNext()) {
                    val idIndex1: Int = cursor.getColumnIndex(songIdColumn)
                    val id1: Int = cursor.getInt(idIndex1)
                    val composerIdIndex1: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                    val composerId1: Int = cursor.getInt(composerIdIndex1)
                    val nameIndex1: Int = cursor.getColumnIndex(songNameColumn)
                    val name1 = cursor.getString(nameIndex1)
                    val linkIndex1: Int = cursor.getColumnIndex(songLinkColumn)
                    val link1 = cursor.getString(linkIndex1)
                    val locationIndex1: Int = cursor.getColumnIndex(locationColumn)
                    val location1 = cursor.getString(locationIndex1)
                    val downloadedIndex1: Int = cursor.getColumnIndex(downloadedColumn)
                    val downloaded1: Int = cursor.getInt(downloadedIndex1)
                    val favouriteIndex1: Int = cursor.getColumnIndex(favouriteColumn)
                    val favourite1: Int = cursor.getInt(favouriteIndex1)
                    val isMultipartIndex1: Int = cursor.getColumnIndex(multipartColumn)
                    val isMultipart1: Int = cursor.getInt(isMultipartIndex1)
                    val isPartOfIndex1: Int = cursor.getColumnIndex(partOfColumn)
                    val isPartOf1: Int = cursor.getInt(isPartOfIndex1)
                    val isPlayingIndex1: Int = cursor.getColumnIndex(playingColumn)
                    val isPlaying1: Int = cursor.getInt(isPlayingIndex1)
                    songs.add(
                        Song(
                            id1,
                            composerId1,
                            name1,
                            link1,
                            location1,
                            downloaded1,
                            favourite1,
                            isMultipart1,
                            isPartOf1,
                            isPlaying1
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // As in the other readers, the parts collected before an exception are still returned.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db?.close()
        }
        return songs
    }

    // Returns localized details, picture and composer name for the given id

    fun getComposerDetails(composerId: Int): DetailsListItem? {
        // Stays null unless a row for composerId was found and read.
        var detailsListItem: DetailsListItem? = null
        // Selects Details_en, one localized details column and Picture for a single composer. This
        // mapping differs from the name switches: it uses two-letter column suffixes, adds ron,
        // pol, swe, ukr and cat, and accepts may as well as msa. For zho it picks Details_zh_TW
        // when the ISO3 country is TWN and Details_zh_CN otherwise. For an unlisted language, the
        // else branch selects Details_en twice.
        val sql =
            "SELECT " + "Details_en" + "," + when (java.util.Locale.getDefault()
                .isO3Language) {
                "fin" -> "Details_fi"
                "nor", "nno", "nob" -> "Details_no"
                "vie" -> "Details_vi"
                "ell" -> "Details_el"
                "ind" -> "Details_id"
                "may", "msa" -> "Details_ms"
                "tha" -> "Details_th"
                "jpn" -> "Details_jp"
                "dan" -> "Details_dk"
                "tur" -> "Details_tr"
                "ron" -> "Details_ro"
                "pol" -> "Details_pl"
                "swe" -> "Details_se"
                "spa" -> "Details_es"
                "rus" -> "Details_ru"
                "por" -> "Details_pt"
                "kor" -> "Details_ko"
                "ita" -> "Details_it"
                "fra" -> "Details_fr"
                "nld" -> "Details_nl"
                "deu" -> "Details_de"
                "zho" -> if (java.util.Locale.getDefault().isO3Country == "TWN") "Details_zh_TW" else "Details_zh_CN"
                "ara" -> "Details_ar"
                "ukr" -> "Details_uk"
                "hrv" -> "Details_hr"
                "cat" -> "Details_ca"
                "srp" -> "Details_sr"
                else -> "Details_en"
            } + "," + pictureColumn + " FROM " + composersTable + " WHERE " + composerIdColumn + "=?"
        val arr: Array<String> =
            arrayOf<String>(composerId.toString())
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        // Set only after a row has been read, so the DetailsListItem is built only when the
        // composer exists.
        var resultFound = false
        // details and picture live outside try so that they keep their values after finally closes
        // the cursor.
        var details: String? = null
        var picture: ByteArray? = null
        try {
            db = readableDatabase
            cursor = db.rawQuery(sql, arr)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                // Uses the same mapping as the SELECT. For example, a zh_TW locale gives zho and
                // TWN, so Details_zh_TW is looked up here as well.
                val columnIndex: Int = cursor.getColumnIndex(
                    when (java.util.Locale.getDefault()
                        .isO3Language) {
                        "fin" -> "Details_fi"
                        "nor", "nno", "nob" -> "Details_no"
                        "vie" -> "Details_vi"
                        "ell" -> "Details_el"
                        "ind" -> "Details_id"
                        "may", "msa" -> "Details_ms"
                        "tha" -> "Details_th"
                        "jpn" -> "Details_jp"
                        "dan" -> "Details_dk"
                        "tur" -> "Details_tr"
                        "ron" -> "Details_ro"
                        "pol" -> "Details_pl"
                        "swe" -> "Details_se"
                        "spa" -> "Details_es"
                        "rus" -> "Details_ru"
                        "por" -> "Details_pt"
                        "kor" -> "Details_ko"
                        "ita" -> "Details_it"
                        "fra" -> "Details_fr"
                        "nld" -> "Details_nl"
                        "deu" -> "Details_de"
                        "zho" -> if (java.util.Locale.getDefault().isO3Country == "TWN") "Details_zh_TW" else "Details_zh_CN"
                        "ara" -> "Details_ar"
                        "ukr" -> "Details_uk"
                        "hrv" -> "Details_hr"
                        "cat" -> "Details_ca"
                        "srp" -> "Details_sr"
                        else -> "Details_en"
                    }
                )
                // A NULL localized cell falls back to Details_en for this composer.
                val columnIndex2: Int =
                    if (cursor.isNull(columnIndex)) cursor.getColumnIndex("Details_en") else cursor
                        .getColumnIndex(
                            when (java.util.Locale.getDefault()
                                .isO3Language) {
                                "fin" -> "Details_fi"
                                "nor", "nno", "nob" -> "Details_no"
                                "vie" -> "Details_vi"
                                "ell" -> "Details_el"
                                "ind" -> "Details_id"
                                "may", "msa" -> "Details_ms"
                                "tha" -> "Details_th"
                                "jpn" -> "Details_jp"
                                "dan" -> "Details_dk"
                                "tur" -> "Details_tr"
                                "ron" -> "Details_ro"
                                "pol" -> "Details_pl"
                                "swe" -> "Details_se"
                                "spa" -> "Details_es"
                                "rus" -> "Details_ru"
                                "por" -> "Details_pt"
                                "kor" -> "Details_ko"
                                "ita" -> "Details_it"
                                "fra" -> "Details_fr"
                                "nld" -> "Details_nl"
                                "deu" -> "Details_de"
                                "zho" -> if (java.util.Locale.getDefault().isO3Country == "TWN") "Details_zh_TW" else "Details_zh_CN"
                                "ara" -> "Details_ar"
                                "ukr" -> "Details_uk"
                                "hrv" -> "Details_hr"
                                "cat" -> "Details_ca"
                                "srp" -> "Details_sr"
                                else -> "Details_en"
                            }
                        )
                details = cursor.getString(columnIndex2)
                val pictureIndex: Int = cursor.getColumnIndex(pictureColumn)
                // The picture is read as a raw byte array from the BLOB column and passed on
                // unchanged.
                picture = cursor.getBlob(pictureIndex)
                resultFound = true
            }
        } catch (e: Exception) {
            // Any failure here leaves resultFound false, so the method returns null.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db?.close()
        }
        // The name lookup runs only after finally has closed this cursor and connection, so
        // getComposerName opens its own connection.
        if (resultFound) {
            val composer: String? = getComposerName(composerId)
            // Expects the name, details and picture all to be non-NULL for an existing composer.
            // Otherwise the !! assertions throw outside the try block, and the exception reaches
            // the caller.
            detailsListItem = DetailsListItem(composer!!, details!!, picture!!)
        }
        return detailsListItem
    }

    // Returns localized name of a composer for the given id
    // It is used to set data to details list item

    fun getComposerName(composerId: Int): String? {
        // Selects the base Name and the localized name column for one composer id, using the same
        // language mapping as getComposers.
        val sql =
            "SELECT " + composerNameColumn + "," + when (java.util.Locale.getDefault()
                .isO3Language) {
                "fin" -> "Name_fin"
                "nor", "nno", "nob" -> "Name_nor"
                "vie" -> "Name_vie"
                "ell" -> "Name_ell"
                "ind" -> "Name_ind"
                "msa" -> "Name_msa"
                "tha" -> "Name_tha"
                "jpn" -> "Name_jpn"
                "dan" -> "Name_dan"
                "tur" -> "Name_tur"
                "spa" -> "Name_spa"
                "rus" -> "Name_rus"
                "por" -> "Name_por"
                "kor" -> "Name_kor"
                "ita" -> "Name_ita"
                "fra" -> "Name_fra"
                "nld" -> "Name_nld"
                "deu" -> "Name_deu"
                "zho" -> "Name_zho"
                "ara" -> "Name_ara"
                "hrv" -> "Name_hrv"
                "srp" -> "Name_srp"
                else -> "Name"
            } + " FROM " + composersTable + " WHERE " + composerIdColumn + "=?"
        val arr: Array<String> =
            arrayOf<String>(composerId.toString())
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = readableDatabase
            cursor = db.rawQuery(sql, arr)
            // When no row matches, control falls past the if, and after finally the method returns
            // null.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val composerNameColumnIndex: Int = cursor.getColumnIndex(
                    when (java.util.Locale.getDefault()
                        .isO3Language) {
                        "fin" -> "Name_fin"
                        "nor", "nno", "nob" -> "Name_nor"
                        "vie" -> "Name_vie"
                        "ell" -> "Name_ell"
                        "ind" -> "Name_ind"
                        "msa" -> "Name_msa"
                        "tha" -> "Name_tha"
                        "jpn" -> "Name_jpn"
                        "dan" -> "Name_dan"
                        "tur" -> "Name_tur"
                        "spa" -> "Name_spa"
                        "rus" -> "Name_rus"
                        "por" -> "Name_por"
                        "kor" -> "Name_kor"
                        "ita" -> "Name_ita"
                        "fra" -> "Name_fra"
                        "nld" -> "Name_nld"
                        "deu" -> "Name_deu"
                        "zho" -> "Name_zho"
                        "ara" -> "Name_ara"
                        "hrv" -> "Name_hrv"
                        "srp" -> "Name_srp"
                        else -> "Name"
                    }
                )
                // composerNameColumn is the base Name column. It is read when the localized cell
                // is NULL.
                val composerNameColumnIndex2: Int =
                    if (cursor.isNull(composerNameColumnIndex)) cursor.getColumnIndex(
                        composerNameColumn
                    ) else cursor.getColumnIndex(
                        when (java.util.Locale.getDefault()
                            .isO3Language) {
                            "fin" -> "Name_fin"
                            "nor", "nno", "nob" -> "Name_nor"
                            "vie" -> "Name_vie"
                            "ell" -> "Name_ell"
                            "ind" -> "Name_ind"
                            "msa" -> "Name_msa"
                            "tha" -> "Name_tha"
                            "jpn" -> "Name_jpn"
                            "dan" -> "Name_dan"
                            "tur" -> "Name_tur"
                            "spa" -> "Name_spa"
                            "rus" -> "Name_rus"
                            "por" -> "Name_por"
                            "kor" -> "Name_kor"
                            "ita" -> "Name_ita"
                            "fra" -> "Name_fra"
                            "nld" -> "Name_nld"
                            "deu" -> "Name_deu"
                            "zho" -> "Name_zho"
                            "ara" -> "Name_ara"
                            "hrv" -> "Name_hrv"
                            "srp" -> "Name_srp"
                            else -> "Name"
                        }
                    )
                // The name can still be null if the base Name cell is also NULL.
                val name: String? = cursor.getString(composerNameColumnIndex2)
                // Returning from inside try still runs the finally block, so the cursor and the
                // connection are closed on this path too.
                return name
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db?.close()
        }
        // Reached when no row matches or when the query throws.
        return null
    }

    /**
     * Shared state for the class: the single helper, and the database file name and version passed
     * to SQLiteAssetHelper.
     */
    companion object {
        // Objects required for database
        // There must be only one object accessing database, so makes it as singleton
        private var instance: SqliteDatabaseHelper? = null
        /**
         * Raising this value makes the helper call onUpgrade on devices whose stored database has
         * a lower version.
         */
        private const val DB_VERSION = 3
        /**
         * File name of the database, used by SQLiteAssetHelper to locate the packaged copy and the
         * on-device file.
         */
        private const val DB_NAME = "songsdata"

        /**
         * Synchronized so that threads calling getInstance for the first time all get the same
         * instance. The application context is kept, so the helper does not hold on to a passed-in
         * Activity. Later calls ignore their context argument.
         */
        @Synchronized
        fun getInstance(context: Context): SqliteDatabaseHelper {
            if (instance == null) instance = SqliteDatabaseHelper(context.applicationContext)
            return instance as SqliteDatabaseHelper
        }
    }

    /**
     * Runs when the on-device database version is below DB_VERSION. It delegates to
     * SQLiteAssetHelper and catches any exception, so opening the database continues after a
     * failed upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            super.onUpgrade(db, oldVersion, newVersion)
        } catch (e: Exception) {
            // A Toast needs a thread with a Looper, and onUpgrade runs on whichever thread first
            // opens the database. The toast is therefore posted to the main looper of the stored
            // context, and its text comes from R.string.error_msg.
            Handler(context.mainLooper).post { Toast.makeText(
                    getContext(),
                    getContext().resources.getText(R.string.error_msg),
                    Toast.LENGTH_LONG
                ).show() }
            // Recorded after the toast is queued. Unlike the query methods, this path writes
            // nothing to the debug log.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    // Updates a song and returns true if it successful else returns false

    fun updateSong(song: Song): Boolean {
        // Writes only location, downloaded, favourite and playing for the row with song.id. The
        // name, link, composer and part columns are left as they are.
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            val cv: ContentValues = ContentValues()
            cv.put(locationColumn, song.location)
            cv.put(downloadedColumn, song.isDownloaded)
            cv.put(favouriteColumn, song.isFavourite)
            cv.put(playingColumn, song.playing)
            // The count of updated rows returned by update is not inspected, so an id with no
            // matching row still gives true.
            db.update(songsTable, cv, songIdColumn + "=?", arrayOf<String>(song.id.toString()))
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
            // Returning from catch still runs finally, which closes the connection.
            return false
        } finally {
            db?.close()
        }
        return true
    }

    // Returns all downloaded songs as array list

    fun getDownloadedSongs(): ArrayList<Song> {
        val songs: ArrayList<Song> = ArrayList<Song>()
        // Selects full song rows whose Downloaded value equals the bound argument, ordered by ID.
        val sql =
            "SELECT * FROM " + songsTable + " WHERE " + downloadedColumn + "=? ORDER BY " + songIdColumn
        // Binds 1, so rows holding any other value, including 0 or NULL, are excluded.
        val arr: Array<String> = arrayOf<String>(
            "1"
        )
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = readableDatabase
            cursor = db.rawQuery(sql, arr)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val idIndex: Int = cursor.getColumnIndex(songIdColumn)
                val id: Int = cursor.getInt(idIndex)
                val composerIdIndex: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                val composerId: Int = cursor.getInt(composerIdIndex)
                val nameIndex: Int = cursor.getColumnIndex(songNameColumn)
                val name = cursor.getString(nameIndex)
                val linkIndex: Int = cursor.getColumnIndex(songLinkColumn)
                val link = cursor.getString(linkIndex)
                val locationIndex: Int = cursor.getColumnIndex(locationColumn)
                val location = cursor.getString(locationIndex)
                val downloadedIndex: Int = cursor.getColumnIndex(downloadedColumn)
                val downloaded: Int = cursor.getInt(downloadedIndex)
                val favouriteIndex: Int = cursor.getColumnIndex(favouriteColumn)
                val favourite: Int = cursor.getInt(favouriteIndex)
                val isMultipartIndex: Int = cursor.getColumnIndex(multipartColumn)
                val isMultipart: Int = cursor.getInt(isMultipartIndex)
                val isPartOfIndex: Int = cursor.getColumnIndex(partOfColumn)
                val isPartOf: Int = cursor.getInt(isPartOfIndex)
                val isPlayingIndex: Int = cursor.getColumnIndex(playingColumn)
                val isPlaying: Int = cursor.getInt(isPlayingIndex)
                songs.add(
                    Song(
                        id,
                        composerId,
                        name,
                        link,
                        location,
                        downloaded,
                        favourite,
                        isMultipart,
                        isPartOf,
                        isPlaying
                    )
                )
                // Same mapping as the first row, repeated for each remaining downloaded song.
                while (cursor.moveToNext()) {
                    val idIndex1: Int = cursor.getColumnIndex(songIdColumn)
                    val id1: Int = cursor.getInt(idIndex1)
                    val composerIdIndex1: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                    val composerId1: Int = cursor.getInt(composerIdIndex1)
                    val nameIndex1: Int = cursor.getColumnIndex(songNameColumn)
                    val name1 = cursor.getString(nameIndex1)
                    val linkIndex1: Int = cursor.getColumnIndex(songLinkColumn)
                    val link1 = cursor.getString(linkIndex1)
                    val locationIndex1: Int = cursor.getColumnIndex(locationColumn)
                    val location1 = cursor.getString(locationIndex1)
                    val downloadedIndex1: Int = cursor.getColumnIndex(downloadedColumn)
                    val downloaded1: Int = cursor.getInt(downloadedIndex1)
                    val favouriteIndex1: Int = cursor.getColumnIndex(favouriteColumn)
                    val favourite1: Int = cursor.getInt(favouriteIndex1)
                    val isMultipartIndex1: Int = cursor.getColumnIndex(multipartColumn)
                    val isMultipart1: Int = cursor.getInt(isMultipartIndex1)
                    val isPartOfIndex1: Int = cursor.getColumnIndex(partOfColumn)
                    val isPartOf1: Int = cursor.getInt(isPartOfIndex1)
                    val isPlayingIndex1: Int = cursor.getColumnIndex(playingColumn)
                    val isPlaying1: Int = cursor.getInt(isPlayingIndex1)
                    songs.add(
                        Song(
                            id1,
                            composerId1,
                            name1,
                            link1,
                            location1,
                            downloaded1,
                            favourite1,
                            isMultipart1,
                            isPartOf1,
                            isPlaying1
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Songs read before an exception are still returned.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db?.close()
        }
        return songs
    }

    // Returns all favourite songs as array list

    fun getFavouriteSongs(): ArrayList<Song> {
        val songs: ArrayList<Song> = ArrayList<Song>()
        // Same query shape as getDownloadedSongs, filtered on Favourite = 1 instead. isPartof is
        // not in the WHERE clause, so favourite parts appear beside favourite whole songs.
        val sql =
            "SELECT * FROM " + songsTable + " WHERE " + favouriteColumn + "=? ORDER BY " + songIdColumn
        val arr: Array<String> = arrayOf<String>(
            "1"
        )
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = readableDatabase
            cursor = db.rawQuery(sql, arr)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val idIndex: Int = cursor.getColumnIndex(songIdColumn)
                val id: Int = cursor.getInt(idIndex)
                val composerIdIndex: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                val composerId: Int = cursor.getInt(composerIdIndex)
                val nameIndex: Int = cursor.getColumnIndex(songNameColumn)
                val name = cursor.getString(nameIndex)
                val linkIndex: Int = cursor.getColumnIndex(songLinkColumn)
                val link = cursor.getString(linkIndex)
                val locationIndex: Int = cursor.getColumnIndex(locationColumn)
                val location = cursor.getString(locationIndex)
                val downloadedIndex: Int = cursor.getColumnIndex(downloadedColumn)
                val downloaded: Int = cursor.getInt(downloadedIndex)
                val favouriteIndex: Int = cursor.getColumnIndex(favouriteColumn)
                val favourite: Int = cursor.getInt(favouriteIndex)
                val isMultipartIndex: Int = cursor.getColumnIndex(multipartColumn)
                val isMultipart: Int = cursor.getInt(isMultipartIndex)
                val isPartOfIndex: Int = cursor.getColumnIndex(partOfColumn)
                val isPartOf: Int = cursor.getInt(isPartOfIndex)
                val isPlayingIndex: Int = cursor.getColumnIndex(playingColumn)
                val isPlaying: Int = cursor.getInt(isPlayingIndex)
                songs.add(
                    Song(
                        id,
                        composerId,
                        name,
                        link,
                        location,
                        downloaded,
                        favourite,
                        isMultipart,
                        isPartOf,
                        isPlaying
                    )
                )
                // Same row mapping, repeated for each remaining favourite.
                while (cursor.moveToNext()) {
                    val idIndex1: Int = cursor.getColumnIndex(songIdColumn)
                    val id1: Int = cursor.getInt(idIndex1)
                    val composerIdIndex1: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                    val composerId1: Int = cursor.getInt(composerIdIndex1)
                    val nameIndex1: Int = cursor.getColumnIndex(songNameColumn)
                    val name1 = cursor.getString(nameIndex1)
                    val linkIndex1: Int = cursor.getColumnIndex(songLinkColumn)
                    val link1 = cursor.getString(linkIndex1)
                    val locationIndex1: Int = cursor.getColumnIndex(locationColumn)
                    val location1 = cursor.getString(locationIndex1)
                    val downloadedIndex1: Int = cursor.getColumnIndex(downloadedColumn)
                    val downloaded1: Int = cursor.getInt(downloadedIndex1)
                    val favouriteIndex1: Int = cursor.getColumnIndex(favouriteColumn)
                    val favourite1: Int = cursor.getInt(favouriteIndex1)
                    val isMultipartIndex1: Int = cursor.getColumnIndex(multipartColumn)
                    val isMultipart1: Int = cursor.getInt(isMultipartIndex1)
                    val isPartOfIndex1: Int = cursor.getColumnIndex(partOfColumn)
                    val isPartOf1: Int = cursor.getInt(isPartOfIndex1)
                    val isPlayingIndex1: Int = cursor.getColumnIndex(playingColumn)
                    val isPlaying1: Int = cursor.getInt(isPlayingIndex1)
                    songs.add(
                        Song(
                            id1,
                            composerId1,
                            name1,
                            link1,
                            location1,
                            downloaded1,
                            favourite1,
                            isMultipart1,
                            isPartOf1,
                            isPlaying1
                        )
                    )
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db?.close()
        }
        return songs
    }

    // Returns a song corresponding to song id

    fun getSongById(songId: Int): Song? {
        // Stays null when no row has this id or when the query fails.
        var song: Song? = null
        // Only the first row of the cursor is read, even if more than one row matched.
        val sql = "SELECT * FROM " + songsTable + " WHERE " + songIdColumn + "=?"
        val arr: Array<String> = arrayOf<String>(songId.toString())
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            db = readableDatabase
            cursor = db.rawQuery(sql, arr)
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val composerIdIndex: Int = cursor.getColumnIndex(composerIdOfSongColumn)
                val composerId: Int = cursor.getInt(composerIdIndex)
                val nameIndex: Int = cursor.getColumnIndex(songNameColumn)
                val name = cursor.getString(nameIndex)
                val linkIndex: Int = cursor.getColumnIndex(songLinkColumn)
                val link = cursor.getString(linkIndex)
                val locationIndex: Int = cursor.getColumnIndex(locationColumn)
                val location = cursor.getString(locationIndex)
                val downloadedIndex: Int = cursor.getColumnIndex(downloadedColumn)
                val downloaded: Int = cursor.getInt(downloadedIndex)
                val favouriteIndex: Int = cursor.getColumnIndex(favouriteColumn)
                val favourite: Int = cursor.getInt(favouriteIndex)
                val isMultipartIndex: Int = cursor.getColumnIndex(multipartColumn)
                val isMultipart: Int = cursor.getInt(isMultipartIndex)
                val isPartOfIndex: Int = cursor.getColumnIndex(partOfColumn)
                val isPartOf: Int = cursor.getInt(isPartOfIndex)
                val isPlayingIndex: Int = cursor.getColumnIndex(playingColumn)
                val isPlaying: Int = cursor.getInt(isPlayingIndex)
                // The songId argument is used as the Song id instead of reading the ID column,
                // since the WHERE clause made them equal.
                song = Song(
                    songId,
                    composerId,
                    name,
                    link,
                    location,
                    downloaded,
                    favourite,
                    isMultipart,
                    isPartOf,
                    isPlaying
                )
            }
        } catch (e: Exception) {
            // Any failure leaves song null, which the caller receives.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            cursor?.close()
            db?.close()
        }
        return song
    }

    // Sets or clears favourite on all parts of a song

    fun setPartFavourite(partId: Int, isFavourite: Boolean): Boolean {
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            // Builds the statement by concatenation. partId is an Int and the flag becomes 1 or 0,
            // so only numbers are joined in. For example, partId 12 with true gives UPDATE Songs
            // SET Favourite = 1 WHERE  isPartof= 12.
            val query =
                "UPDATE " + songsTable + " SET " + favouriteColumn + " = " + (if (isFavourite) 1 else 0) + " WHERE  " + partOfColumn + "= " + partId
            // execSQL returns nothing, so the number of changed rows is not known; true is
            // returned whenever no exception occurs.
            db.execSQL(query)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
            return false
        } finally {
            db?.close()
        }
        return true
    }

    // Get a context

    fun getContext(): Context {
        // Returns the context the helper was built with, which is the application context when
        // created through getInstance. onUpgrade uses it for the error toast.
        return context
    }

    // Returns true if all parts of a song are favourite

    fun isPartFullyFavourite(partId: Int): Boolean {
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            // Counts every row that is a part of partId, then those among them with Favourite = 1;
            // equal counts mean every part is a favourite. For example, 4 parts with 3 favourites
            // gives 4 against 3, so the result is false. With no parts, both counts are 0 and the
            // result is true.
            val numberOfParts: Long =
                DatabaseUtils.queryNumEntries(db, songsTable, partOfColumn + "=?", arrayOf<String>(partId.toString()))
            val numberOfFavouriteParts: Long = DatabaseUtils.queryNumEntries(
                db,
                songsTable,
                partOfColumn + " = ?" + " AND " + favouriteColumn + " = 1",
                arrayOf<String>(partId.toString())
            )
            // Returning inside try still closes the connection in finally.
            return numberOfParts == numberOfFavouriteParts
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
        } finally {
            db?.close()
        }
        // Reached only when a count query throws.
        return false
    }

    /**
     * Gets the writable connection, opening it if it is closed, and then closes it. Nothing here
     * catches exceptions, so a failure propagates to the caller instead of returning false.
     */
    fun closeDatabase(): Boolean {
        writableDatabase.close()
        return true
    }

    // Marks all songs as not playing

    fun resetPlaying(): Boolean {
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            // The statement has no WHERE clause, so the playing flag is set to 0 on every row of
            // Songs.
            val query =
                "UPDATE " + songsTable + " SET " + "'" + playingColumn + "'" + " = " + 0
            db.execSQL(query)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
            // Returning from catch still closes the connection in finally.
            return false
        } finally {
            db?.close()
        }
        return true
    }

    // Marks a song as playing

    fun setPlaying(songId: Int): Boolean {
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            // Sets the flag only on the row whose ID equals songId. Other rows keep their flag, so
            // resetPlaying must run first if this song is to be the only one marked.
            val query =
                "UPDATE " + songsTable + " SET " + "'" + playingColumn + "'" + " = " + 1 + " WHERE " + songIdColumn + " = " + songId
            db.execSQL(query)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d("DB", e.message.toString())
            return false
        } finally {
            db?.close()
        }
        // Returned whenever execSQL completed without an exception, even if no row has this id.
        return true
    }
}
