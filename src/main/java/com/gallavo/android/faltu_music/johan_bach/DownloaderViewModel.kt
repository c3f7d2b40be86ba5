/*
 * Checks storage on the calling thread, marks the song through Song's shared downloading id, then
 * copies the song's link into a file named after its id on a worker thread. The worker saves the
 * result, clears the shared id and posts one final status. Observers of downloadStatus therefore
 * see IN_PROGRESS first and COMPLETE or FAILED later.
 */
package com.gallavo.android.faltu_music.johan_bach

import android.app.Application
import android.content.Context
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.gallavo.android.faltu_music.johan_bach.models.Song
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * Downloads one song at a time into the app's external music folder. A finished download leaves
 * the song's id ("song_id") and file path ("song_path") in the preferences named after the package,
 * where MainActivity reads them on COMPLETE.
 */
class DownloaderViewModel(application: Application) : AndroidViewModel(application) {

    private val status = MutableLiveData<DownloadStatus>()
    val downloadStatus: LiveData<DownloadStatus> get() = status

    fun downloadSong(song: Song) {
        // On this branch no thread starts and the shared downloading id keeps its old value.
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            status.value = DownloadStatus.ERROR_MEDIA_NOT_MOUNTED
            return
        }
        Song.setDownloadingId(song.id)
        status.value = DownloadStatus.IN_PROGRESS
        val app = getApplication<Application>()
        // A song always maps to the same name, so downloading song 6 again overwrites 6.mp3.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "${song.id}.mp3")
        thread(name = "song-download") {
            val result = try {
                URL(song.url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                // commit writes synchronously, so the id and path are stored before COMPLETE is
                // posted.
                app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit()
                    .putInt("song_id", song.id).putString("song_path", file.absolutePath).commit()
                DownloadStatus.COMPLETE
            } catch (e: Exception) {
                // Any exception from the connection, the copy or the preferences lands here;
                // deleting the partly written file keeps a failure from leaving it at the song's
                // path.
                file.delete()
                DownloadStatus.FAILED
            }
            // Cleared before the post, so rows rebuilt on the final status no longer show this
            // song as downloading.
            Song.setDownloadingId(-1)
            // postValue, because this runs off the main thread, where setting value directly is
            // not allowed.
            status.postValue(result)
        }
    }

    enum class DownloadStatus {
        IN_PROGRESS,
        COMPLETE,
        FAILED,
        ERROR_MEDIA_NOT_MOUNTED
    }
}
