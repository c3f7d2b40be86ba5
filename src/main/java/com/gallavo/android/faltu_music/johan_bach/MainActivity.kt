/*
 * Runs a music player on one screen. A bottom navigation bar switches the list between composers,
 * composer details, a composer's songs, favourites and downloads, and taps on rows or player
 * buttons play songs through one MediaPlayer. Two song lists are kept apart: listSongs is what the
 * list shows, rebuilt by populateList from SqliteDatabaseHelper, and songs is the playback queue,
 * rebuilt by loadSongsForMode and indexed by currentSongIndex. A song marked isPart is a
 * collection; entering it saves its queue position in parentSongIndex, sets parentSongId and swaps
 * the queue for its parts, and running past either end of the parts returns to the parent queue.
 * Each start first needs audio focus, a 200 ms timer mirrors the player position into the seek
 * bar, and a nonzero bar marks a paused song. Downloads go through DownloaderViewModel after a
 * storage permission check on older Android versions, and finished downloads feed a rating prompt.
 */
package com.gallavo.android.faltu_music.johan_bach

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavo.android.faltu_music.johan_bach.items.ComposerListItem
import com.gallavo.android.faltu_music.johan_bach.items.DetailsListItem
import com.gallavo.android.faltu_music.johan_bach.items.ListItem
import com.gallavo.android.faltu_music.johan_bach.items.SongListItem
import com.gallavo.android.faltu_music.johan_bach.adapters.UniversalListAdapter
import com.gallavo.android.faltu_music.johan_bach.database.ItemListener
import com.gallavo.android.faltu_music.johan_bach.database.MediaUtils
import com.gallavo.android.faltu_music.johan_bach.database.SqliteDatabaseHelper
import com.gallavo.android.faltu_music.johan_bach.models.Song
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File
import java.io.FileInputStream
import java.util.Random
import java.util.Timer
import java.util.TimerTask

/**
 * Implements ItemListener so list rows can send their button taps back through onItemAction.
 */
class MainActivity : AppCompatActivity(), ItemListener {

    /**
     * True when the activity started without a network; the All Music tab uses it to leave the
     * offline view once a connection is back, and opening a composer's songs clears it.
     */
    private var offlineMode = false
    private lateinit var dbHelper: SqliteDatabaseHelper
    /**
     * Songs currently shown in the list, replaced by each populateList call; resetSongStates
     * clears their playing marks as well.
     */
    private var listSongs: ArrayList<Song> = ArrayList()
    /**
     * Playback queue that currentSongIndex points into; it can differ from listSongs, for example
     * while a collection's parts play under a tab that lists no parts.
     */
    private var songs: ArrayList<Song> = ArrayList()
    /**
     * Set to -1 by updatePlayControls when the queue is empty.
     */
    private var currentSongIndex:Int = 0
    private lateinit var universalListAdapter: UniversalListAdapter
    /**
     * Composer whose songs or details are shown; onItemAction takes it from the tapped composer
     * row.
     */
    private var composerId:Int = 1
    /**
     * Starts on ALL_MUSIC, so the first populateList lists the songs of composer 1.
     */
    private var listMode: ListMode = ListMode.ALL_MUSIC
    /**
     * -1 means the queue is not inside a collection; otherwise it holds the id of the collection
     * song whose parts are queued.
     */
    private var parentSongId:Int = -1
    /**
     * Queue index of that collection in its parent queue, restored when playback steps out past
     * either end of the parts.
     */
    private var parentSongIndex:Int = -1
    private lateinit var downloaderViewModel: DownloaderViewModel
    /**
     * A fresh Timer is made on each start and cancelled on stop and in onDestroy.
     */
    private var progressTimer: Timer? = null
    private lateinit var audioManager: AudioManager
    /**
     * Stream volume saved by the mute toggle and written back when the toggle is turned on again.
     */
    private var savedVolume = 0
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val permissionRequestCode = 1
    /**
     * Song id chosen for download, kept in a field because the permission request can finish in a
     * separate callback before startDownload reads it.
     */
    private var pendingDownloadSongId = 0
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var adView: AdView
    /**
     * Set when a download is reported in progress and consumed by checkRatePrompt, so only
     * downloads that started while this activity observed them are counted.
     */
    private var downloadStarted = false
    /**
     * Every third counted download can trigger the rate dialog; checkRatePrompt shows the
     * arithmetic.
     */
    private val ratePromptInterval = 3

    /**
     * Built in initViews only on Android O and later, and only read on those versions.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest
    /**
     * Set when a focus loss pauses a playing song, so the next focus gain resumes it.
     */
    private var resumeOnFocus = false

    /**
     * Returning true selects the tapped tab; the More Apps item returns false so the selection
     * stays where it was.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener {
        when (it.itemId) {

            R.id.navigationComposerInfo -> {
                listMode = ListMode.INFO
                // From this tab the details always open for composer 1, whatever composer was
                // browsed.
                composerId = 1
                populateList()
                true
            }
            R.id.navigationAllMusic -> {

                // Back online after starting offline: outside a collection the list moves to the
                // composer list, otherwise the collection is left and the current mode is shown
                // again. Example: started offline, parentSongId -1, network back, so listMode
                // becomes COMPOSER.
                if(offlineMode && MediaUtils.isNetworkAvailable(this))
                {
                    offlineMode = false

                    if (parentSongId == -1) {
                        listMode = ListMode.COMPOSER
                    } else {
                        parentSongId = -1
                        parentSongIndex = -1
                    }
                    populateList()
                }
                else
                {
                    // An open collection stays open here, since parentSongId is not reset.
                    listMode = ListMode.ALL_MUSIC
                    populateList()
                }
                true
            }
            R.id.navigationDownloads -> {
                listMode = ListMode.DOWNLOADED
                // This tab lists no parts, so a collection is left unless its parts are playing.
                if(mediaPlayer?.isPlaying != true) {
                    parentSongId = -1
                    parentSongIndex = -1
                }
                populateList()
                true
            }
            R.id.navigationMyPlayList -> {
                listMode = ListMode.PLAYLIST
                // This tab lists no parts, so a collection is left unless its parts are playing.
                if(mediaPlayer?.isPlaying != true) {
                    parentSongId = -1
                    parentSongIndex = -1
                }
                populateList()
                true
            }
              R.id.navigationMoreApps -> {
                rateApp()
                  false
              }

            else -> false
        }
    }

    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { state->
        // Handle AudioFocus changes here
        when(state) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Only a song that this listener itself paused is resumed; a song the user paused
                // stays paused.
                if (mediaPlayer != null && resumeOnFocus) {
                    btnPlay.setImageResource(R.drawable.pause)
                    resumePlayer()
                    resumeOnFocus = false
                }

            }
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {

                if(mediaPlayer != null) {
                    if (mediaPlayer?.isPlaying == true) {
                        btnPlay.setImageResource(R.drawable.play)
                        // A transient loss keeps the request, so the gain that ends it arrives.
                        pausePlayback(state == AudioManager.AUDIOFOCUS_LOSS)
                        resumeOnFocus = true
                    }
                }
            }

        }
    }

    /**
     * Runs when a song ends. Repeat replays the same queue index, Shuffle jumps to a random one,
     * and otherwise playback advances; a one-song queue without Repeat simply stays stopped.
     */
    private val completionListener = MediaPlayer.OnCompletionListener {

        clearPlayerUi()

        if(btnRepeat.isChecked){
            //Loop
            startSong()
            return@OnCompletionListener
        }
        else{
            //Check if list has next song
            if(songs.size > 1){

                // nextInt(songs.size) yields any index from 0 to size - 1, possibly the song that
                // just ended; with 4 songs it gives 0 to 3. A collection picked this way is
                // entered and its first part plays.
                if(btnShuffle.isChecked){
                    //Get a random song
                    currentSongIndex = Random().nextInt(songs.size)

                    if(songs[currentSongIndex].isPart){
                        parentSongId = songs[currentSongIndex].id
                        parentSongIndex = currentSongIndex
                        currentSongIndex = 0
                        loadSongsForMode()
                    }
                    startSong()
                }
                else{
                    //Play next song
                    goToNextSong()
                }

            }
        }
        logPlaybackState()
    }

    /**
     * Reports server-died and unknown errors to Crashlytics and replaces the player when the media
     * server died. It then shows an error toast, adding the no-internet text when offline, and
     * stops playback.
     */
    private val errorListener = MediaPlayer.OnErrorListener { _, what, extra ->

        when(what){
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {

                val exception = Exception("MEDIA_ERROR_SERVER_DIED")
                FirebaseCrashlytics.getInstance().recordException(exception)
                // The old player cannot be used after the media server dies, so it is released and
                // createPlayer builds a new one with the same listeners.
                mediaPlayer?.release()
                mediaPlayer = null

                //Start new player
                createPlayer()
            }
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                val exception = Exception("MEDIA_ERROR_UNKNOWN with extra param $extra")
                FirebaseCrashlytics.getInstance().recordException(exception)

            }
        }
        //Directly return true to prevent implicit onCompletion call
        Toast.makeText(this, this.getString(R.string.error_msg) + if (MediaUtils.isNetworkAvailable(this))"" else " " + this.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
        // stopPlayer always clears the display and playing marks, but it stops the player only if
        // the player still reports playing.
        stopPlayer()
        true
    }

    /**
     * Rebuilds the playback queue for the current mode. Inside a collection every song mode loads
     * its parts; otherwise PLAYLIST and DOWNLOADED replace the queue only when the shown list is
     * non-empty, so an empty tab keeps the previous queue. INFO leaves it untouched.
     */
    private fun loadSongsForMode(){

        when(listMode){

            ListMode.COMPOSER,
            ListMode.ALL_MUSIC-> {
                // These are the same queries populateList uses for ALL_MUSIC, so a row index in
                // the shown list is also the queue index; the row click handler relies on this.
                songs = if(parentSongId == -1) {
                    dbHelper.getSongsOfComposer(composerId)
                }else{
                    dbHelper.getSongsOfPart(parentSongId)
                }

            }
            ListMode.PLAYLIST-> {
                // Within a collection its parts stay the queue even on this tab, which itself
                // lists no parts.
                if(parentSongId != -1) {
                    songs = dbHelper.getSongsOfPart(parentSongId)
                }
                else if(listSongs.size > 0) {
                    songs = dbHelper.getFavouriteSongs()
                }
            }
            ListMode.DOWNLOADED -> {
                if(parentSongId != -1) {
                    songs = dbHelper.getSongsOfPart(parentSongId)
                }
                else if(listSongs.size > 0) {
                    songs = dbHelper.getDownloadedSongs()
                }
            }
            else -> {

            }
        }
        logPlaybackState()
    }

    /**
     * Back goes up one level: out of a collection, or from another tab to All Music. It leaves the
     * activity only from the composer list or from the top level of All Music.
     */
    override fun onBackPressed() {

        when(listMode){
            ListMode.COMPOSER ->{
                finish()
            }
            ListMode.ALL_MUSIC ->{
                if(parentSongId == -1) {
                    listMode = ListMode.ALL_MUSIC

                    finish()
                }else{
                    parentSongId = -1
                    parentSongIndex = -1
                    populateList()
                }
            }
            ListMode.INFO,
            ListMode.DOWNLOADED,
            ListMode.PLAYLIST ->{
                // Selecting the item in code also runs navigationListener, which switches the mode
                // and repopulates the list.
                navigationBar.selectedItemId = R.id.navigationAllMusic
            }
        }
    }

    private fun hideProgress(){
        progressLayout.visibility = View.INVISIBLE
    }

    /**
     * Puts the player controls into their idle state. It also clears every playing mark and stops
     * the progress timer, so callers need not do either.
     */
    private fun clearPlayerUi(){
        songTitle.text = ""
        currentDuration.text = "--:--"
        totalDuration.text = "--:--"
        songProgress.progress = 0
        btnPlay.setImageResource(R.drawable.play)
        resetSongStates()
        setProgressTimer(false)
        hideProgress()
    }

    private fun showProgress(){
        progressLayout.visibility = View.VISIBLE
    }

    /**
     * Called only from onCreate, after dbHelper and downloaderViewModel exist. It builds the
     * player, focus request, ads and locks, fills the list, then wires every control.
     */
    private fun initViews() {

        //Create player
        createPlayer()

        //Prefs
        PreferenceManager.getDefaultSharedPreferences(this)

        // Must be set before any focus request or volume change, since both go through it.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        //Request audio focus
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Delayed gain is accepted, so a request can return AUDIOFOCUS_REQUEST_DELAYED;
            // startSong and resumePlayer treat that like a refusal because they proceed only on
            // GRANTED.
            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()).setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build()
        }

        //Init Ads
        adView = AdView(this)
        // The banner joins its container before loadBannerAd, so getAdSize can read the container
        // width, which is still 0 before layout and then falls back to the screen width.
        adViewContainer.addView(adView)
        loadBannerAd()

        //Reserve a wifi lock to prevent wifi chip entering idle mode
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Held for the activity's lifetime and released in onDestroy.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifiLock")
        wifiLock?.acquire()

        //Hold WakeLock to prevent device from sleep
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "antonio_vivaldi:wakeLock.")
        // The timed acquire lets the lock lapse by itself after 600000 ms, which is why onDestroy
        // checks isHeld before releasing.
        wakeLock?.acquire(10*60*1000L /*10 minutes*/)

        // Runs before anything below. Besides filling the list, populateList sets
        // universalListAdapter, which resetSongStates needs.
        populateList()

        // The ListView shows this view whenever the adapter has no rows.
        mainList.emptyView = emptyView

        // Row position i is used as a queue index, so the queue is reloaded with the same query
        // before playback starts.
        mainList.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->

            if(universalListAdapter.getItem(i) is SongListItem) {
                resetSongStates()
                val s = universalListAdapter.getItem(i) as SongListItem
                val currentSong = s.song

                //Check if part
                if (currentSong.isPart) {
                    // populateList runs before the indexes are set because, when nothing plays, it
                    // resets currentSongIndex through updatePlayControls. Setting the indexes
                    // afterwards keeps the collection's position and starts at its first part.
                    parentSongId = currentSong.id
                    populateList()
                    parentSongIndex = i
                    currentSongIndex = 0
                    loadSongsForMode()

                    startSong()
                }
                else{
                    // My playlist and Downloads list no parts, so their rows leave a collection.
                    if(listMode != ListMode.ALL_MUSIC) {
                        parentSongId = -1
                        parentSongIndex = -1
                    }
                    // Reloading before setting currentSongIndex makes i point at the clicked song:
                    // with parentSongId -1, loadSongsForMode reads the same list that this tab
                    // shows.
                    loadSongsForMode()
                    currentSongIndex = i
                    startSong()

                }
            }
            logPlaybackState()
        }

        //Play Pause
        btnPlay.setOnClickListener {

            // Pauses if a song is playing; otherwise a nonzero seek bar means a paused song to
            // resume, and a zero bar starts the current queue entry, entering it first when it is
            // a collection.
            if(mediaPlayer != null && mediaPlayer?.isPlaying == true){
                pausePlayback()
            }
            else{
                if(songProgress.progress > 0){
                    resumePlayer()
                }
                else{
                    //Check if song is collection
                    if(songs[currentSongIndex].isPart){
                        parentSongId = songs[currentSongIndex].id
                        parentSongIndex = currentSongIndex
                        currentSongIndex = 0
                        loadSongsForMode()
                        populateList()

                        startSong()
                    }else{
                        startSong()

                    }
                }
            }
            logPlaybackState()
        }

        //Volume ToggleButton Listener
        volumeToggle.setOnCheckedChangeListener { _, b ->

            if(b){
                //On, Restore Volume
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
            }
            else{
                //Mute Volume
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Flag 0 changes the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            }
        }

        //Shuffle CheckBox Listener
        btnShuffle.setOnCheckedChangeListener { _, b ->
            if(b){
               // Shuffle and Repeat exclude each other: turning one on turns the other off, and
               // the completion listener checks Repeat first.
               btnRepeat.isChecked = false
            }
        }

        //Repeat CheckBox Listener
        btnRepeat.setOnCheckedChangeListener { _, b ->
            if(b){
                btnShuffle.isChecked = false
                 }
        }

        // The bar also marks a paused song, because btnPlay and resumePlayer resume only when it
        // is above 0. Dragging it while nothing plays snaps it back to 0, so the next play starts
        // the song over.
        songProgress.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                if(mediaPlayer != null && mediaPlayer?.isPlaying == true){

                    //Prevent calling on programmatically progress change
                    if(fromUser){
                        //Stop Timer, Seek Song, Resume Timer
                        setProgressTimer(false)
                        // MediaUtils converts the bar position to milliseconds of the current
                        // duration; the timer is stopped before the seek and restarted after it.
                        val duration = MediaUtils.percentToMillis(progress, mediaPlayer?.duration ?: 0)
                        mediaPlayer?.seekTo(duration)
                        setProgressTimer(true)
                    }

                }else{
                    //Nothing is playing, keep the seekbar at its neutral position
                    songProgress.progress = 0
                }

            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // Network state is read once here; later only the All Music tab and the composer songs
        // button change offlineMode.
        offlineMode = !MediaUtils.isNetworkAvailable(this)
        //Check if no internet connection & no downloaded files
        if(!MediaUtils.isNetworkAvailable(this) && dbHelper.getDownloadedSongs().size == 0){
            Toast.makeText(this, R.string.not_playable, Toast.LENGTH_LONG).show()
        }
        //Check if No Internet
        else if(!MediaUtils.isNetworkAvailable(this)){
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
        }

        //Enable play controls only if songs are available
        val songsAvailable = songs.isNotEmpty()
        btnPlay.isEnabled = songsAvailable
        btnNext.isEnabled = songsAvailable
        btnPrevious.isEnabled = songsAvailable

        //Navigation
        navigationBar.setOnNavigationItemSelectedListener(navigationListener)

        //Share
        btnShare.setOnClickListener {

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // The shared text is the app name followed by StoreHelper's store key and this package
            // name.
            val shareBody = "${this.getString(R.string.app_name)} ${StoreHelper.getStoreKey() + this.packageName}"
            intent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(intent, "Share with"))
        }

        //Next
        btnNext.setOnClickListener {

            goToNextSong()
        }

        //Previous
        btnPrevious.setOnClickListener {

            goToPreviousSong()
        }

        //Reset seekbar and duration positions
        resetSongStates()
    }

    /**
     * Steps the queue back one song. Example: 5 songs at index 0 with Repeat on, so -1 becomes 4
     * and that song plays, or its first part if it is a collection. Inside a collection without
     * Repeat, the parent queue is reloaded at parentSongIndex and the method recurses, so with
     * parentSongIndex 2 the song at index 1 plays. At the top level the index returns to 0 and
     * playback stops.
     */
    private fun goToPreviousSong(){
        currentSongIndex--

        //Reset Views
        resetSongStates()

        //Check if beginning of list reached
        if(currentSongIndex < 0){
            if (btnRepeat.isChecked) {
                //Loop, last song
                currentSongIndex = songs.size - 1
                if (songs[currentSongIndex].isPart) {
                    parentSongId = songs[currentSongIndex].id
                    parentSongIndex = currentSongIndex
                    currentSongIndex = 0
                    loadSongsForMode()
                }
                startSong()
            } else {
                //Check if current list is Sub List
                if (parentSongId != -1) {
                    //Load Current Lists' Parent List
                    parentSongId = -1
                    currentSongIndex = parentSongIndex
                    parentSongIndex = -1
                    loadSongsForMode()
                    // The recursion goes at most one level, because parentSongId is now -1 and a
                    // second underflow wraps or stops instead.
                    goToPreviousSong()
                } else {
                    currentSongIndex++
                    stopPlayer()
                }
            }
        }
        else{
            //Play Previous Song
            if (songs[currentSongIndex].isPart) {
                parentSongId = songs[currentSongIndex].id
                parentSongIndex = currentSongIndex
                currentSongIndex = 0
                loadSongsForMode()
                populateList()
            }
            startSong()
        }
        logPlaybackState()
    }

    /**
     * Works like goToPreviousSong in the other direction. Example: 3 songs at index 2 becomes 3,
     * past the end. Repeat wraps to 0; inside a collection the parent queue returns and the song
     * after the collection plays; otherwise the index goes back to 2 and playback stops.
     */
    private fun goToNextSong(){

        currentSongIndex++

        //Reset Views
        resetSongStates()

        //Check if end of list reached
        if(currentSongIndex >= songs.size){
            if (btnRepeat.isChecked) {
                //Loop, start from beginning
                currentSongIndex = 0
                if (songs[currentSongIndex].isPart) {
                    parentSongId = songs[currentSongIndex].id
                    parentSongIndex = currentSongIndex
                    // Index 0 is both the collection's position and its first part, so
                    // currentSongIndex needs no change before reloading.
                    loadSongsForMode()
                }
                startSong()
            } else {
                //Check if current list is Sub List
                if (parentSongId != -1) {
                    //Load Current Lists' Parent List
                    parentSongId = -1
                    currentSongIndex = parentSongIndex
                    parentSongIndex = -1
                    loadSongsForMode()
                    // The recursion goes at most one level, because parentSongId is now -1.
                    goToNextSong()
                } else {
                    currentSongIndex--
                    stopPlayer()
                }
            }
        }
        else{
            //Play Next Song ...
            if (songs[currentSongIndex].isPart) {
                parentSongId = songs[currentSongIndex].id
                parentSongIndex = currentSongIndex
                currentSongIndex = 0
                loadSongsForMode()
            }
            startSong()
        }
        logPlaybackState()
    }

    /**
     * Plays songs[currentSongIndex]. It needs audio focus first, resets the player, then picks a
     * source and prepares asynchronously; an index outside the queue leaves the player reset and
     * silent.
     */
    private fun startSong() {

        //Check AudioFocus Result
        if(requestAudioFocus() !=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show()
            //Report about the error
            val exception = Exception("AUDIOFOCUS REQUEST NOT GRANTED")
            FirebaseCrashlytics.getInstance().recordException(exception)

            return
        }

        //Stop if already playing
        if(mediaPlayer != null && mediaPlayer?.isPlaying == true){
            mediaPlayer?.stop()
            clearPlayerUi()
        }

        // reset returns the player to its idle state, the only state in which setDataSource is
        // allowed.
        mediaPlayer?.reset()

        if(currentSongIndex >= 0 && currentSongIndex < songs.size) {

            // Offline, only a song marked downloaded is tried; any other song gets the no-internet
            // toast.
            val song = songs[currentSongIndex]

            //Check if connection is available or song is available offline
            if(song.isDownloaded || MediaUtils.isNetworkAvailable(this)) {
                //Start Playing Next Song
                try {
                    //Check if it's possible to play in offline mode
                    if (song.isDownloaded && song.location != null) {

                        Log.d("Location", song.location.toString())

                        val file = File(song.location.toString())
                        // If the stored file exists it plays from disk. If it is gone, the song is
                        // marked not downloaded, saved, and streamed from its URL instead.
                        if (file.exists()) {
                            file.setReadable(true)
                            val inputStream = FileInputStream(file)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mediaPlayer?.setAudioAttributes(AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build())
                            }
                            else{
                                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                            }
                            // The descriptor may be closed as soon as setDataSource returns, so
                            // use closes the stream right away.
                            inputStream.use { mediaPlayer?.setDataSource(it.fd) }
                        } else {
                            // The recorded download no longer exists on disk, so the database
                            // record stops claiming it.
                            song.isDownloaded = false
                            song.location = null
                            dbHelper.updateSong(song)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mediaPlayer?.setAudioAttributes(AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build())
                            }
                            else{
                                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                            }
                            mediaPlayer?.setDataSource(song.url)
                        }
                    } else {

                        Log.d("Location", song.url)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mediaPlayer?.setAudioAttributes(AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                        }
                        else{
                            mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                        }
                        mediaPlayer?.setDataSource(song.url)
                    }

                    // Preparation runs in the background; the loading indicator stays up until the
                    // prepared callback hides it.
                    mediaPlayer?.prepareAsync()
                    showProgress()

                    // Attached after prepareAsync: the callback comes through this thread's
                    // looper, so it cannot fire before this method returns.
                    mediaPlayer?.setOnPreparedListener {
                        hideProgress()

                        mediaPlayer?.start()

                        //Update Ui Elements
                        songTitle.text = song.name
                        songTitle.isSelected = true
                        // The playing mark is saved and the list rebuilt so the row shows it; for
                        // a part, the parent collection's row is marked too.
                        song.playing = 1

                        //Check if part
                        if (song.parentId != -1) {
                            // Playing a part also marks its parent collection as playing.
                            dbHelper.setPlaying(song.parentId)
                        }

                        dbHelper.updateSong(song)
                        populateList()

                        currentDuration.text = MediaUtils.formatDuration(mediaPlayer?.currentPosition?.toLong() ?: 0L)
                        totalDuration.text = MediaUtils.formatDuration(mediaPlayer?.duration?.toLong() ?: 0L)
                        btnPlay.setImageResource(R.drawable.pause)
                        setProgressTimer(true)
                    }
                }catch (e: Exception){
                    // Any failure while setting the source or preparing is reported to Crashlytics
                    // and shown as a short error toast.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Toast.makeText(this, R.string.error_msg, Toast.LENGTH_SHORT).show()
                }
            }
            else{
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Debug log of the mode and queue position after each move through the queue.
     */
    private fun logPlaybackState(){
        Log.d("LOG", "CurrentListMode:$listMode" +
                "\nParentSongId:$parentSongId"+
                "\nParentSongIndex:$parentSongIndex"+
                "\ncurrentSongIndex:$currentSongIndex")

    }

    /**
     * Rebuilds the adapter for listMode and refills listSongs. The song tabs then call
     * updatePlayControls, which also reloads the queue when nothing is playing.
     */
    private fun populateList(){

        val composerListItems: ArrayList<ListItem> = ArrayList()
        when(listMode){
            ListMode.COMPOSER->{

                listHeader.visibility = View.VISIBLE
                val composers = dbHelper.getComposers()
                // The header shows the name of the first composer returned.
                val header =  dbHelper.getComposerName(composers[0].id)
                listHeader.text = header

                for(c in composers){
                    composerListItems.add(ComposerListItem(c, this))
                }

                universalListAdapter = UniversalListAdapter(this, composerListItems)
                mainList.adapter = universalListAdapter
            }
            ListMode.INFO-> {

                listHeader.visibility = View.VISIBLE
                val composerInfo = ArrayList<ListItem>()
                val ci: DetailsListItem? = dbHelper.getComposerDetails(composerId)
                listHeader.text = ci!!.name
                composerInfo.add(ci)

                universalListAdapter = UniversalListAdapter(this, composerInfo)
                mainList.adapter = universalListAdapter
            }
            ListMode.ALL_MUSIC->{

                val songListItems = ArrayList<ListItem>()
                if(parentSongId == -1){

                    listHeader.visibility = View.VISIBLE
                    listHeader.text = resources.getString(R.string.songs)

                    // The top level of All Music lists the composer's songs; inside a collection
                    // it lists the parts under the collection's name.
                    listSongs = dbHelper.getSongsOfComposer(composerId)

                    for(s in listSongs){
                        songListItems.add(SongListItem(0, s, this, this))
                    }
                }
                else{

                    //Extras

                    listHeader.visibility = View.VISIBLE
                    listHeader.text = dbHelper.getSongById(parentSongId)!!.name
                    listSongs = dbHelper.getSongsOfPart(parentSongId)

                    for(s in listSongs){
                        songListItems.add(SongListItem(0, s, this, this))
                    }
                }
                universalListAdapter = UniversalListAdapter(this, songListItems)
                mainList.adapter = universalListAdapter
                // Comes only after the adapter is assigned, because when nothing plays it reaches
                // resetSongStates, which notifies universalListAdapter.
                updatePlayControls()

            }
            // Playlist and Downloads always list from the top level, whatever parentSongId holds;
            // the queue may still be a collection's parts.
            ListMode.PLAYLIST->{
                //My Playlist (Favourites)

                emptyView.text = resources.getString(R.string.no_song_my_playlist)
                listHeader.text = resources.getString(R.string.my_playlist)
                listSongs = dbHelper.getFavouriteSongs()

                val playlistItems = ArrayList<ListItem>()

                for(s in listSongs){
                    playlistItems.add(SongListItem(0, s, this, this))
                }

                universalListAdapter = UniversalListAdapter(this, playlistItems)
                mainList.adapter = universalListAdapter
                updatePlayControls()

            }
            ListMode.DOWNLOADED->{

                emptyView.text = resources.getString(R.string.no_song_download)
                listHeader.text = resources.getString(R.string.downloads)
                listSongs = dbHelper.getDownloadedSongs()

                val downloadedItems = ArrayList<ListItem>()

                for(s in listSongs){
                    downloadedItems.add(SongListItem(1, s, this, this))
                }

                universalListAdapter = UniversalListAdapter(this, downloadedItems)
                mainList.adapter = universalListAdapter
                updatePlayControls()

            }
        }

        //Show/Hide list header
        if(listMode > ListMode.INFO) {
            // ALL_MUSIC, PLAYLIST and DOWNLOADED follow INFO in ListMode's declaration order, so
            // for them an empty list hides the header and only emptyView shows. COMPOSER and INFO
            // keep the header visible.
            universalListAdapter.also {
                listHeader.visibility = if (it.count > 0) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Passes the same request or listener that requestAudioFocus used on this Android version, so
     * the focus taken earlier is the one given up.
     */
    private fun abandonAudioFocus(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            audioManager.abandonAudioFocus(audioFocusListener)
        }
    }

    /**
     * Returns the AudioManager result code; callers go on only on AUDIOFOCUS_REQUEST_GRANTED.
     */
    private fun requestAudioFocus() : Int {
        val res: Int
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            res = audioManager.requestAudioFocus(audioFocusRequest)
        } else {
            res = audioManager.requestAudioFocus(audioFocusListener,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }

        return res
    }

    /**
     * Acts only while playing. Focus is given up on pause unless abandonFocus is false, and the
     * playing flags are cleared so the list shows no active song.
     */
    private fun pausePlayback(abandonFocus: Boolean = true){
        if(mediaPlayer != null && mediaPlayer?.isPlaying == true) {
            resetSongStates()
            mediaPlayer?.pause()
            if(abandonFocus) abandonAudioFocus()
            setProgressTimer(false)
            btnPlay.setImageResource(R.drawable.play)
        }
    }

    /**
     * Resumes only when a player exists and the seek bar is past 0; otherwise startSong plays the
     * current queue entry from the beginning.
     */
    private fun resumePlayer(){

        if(mediaPlayer != null && (songProgress.progress > 0)) {

            //Check AudioFocus Result
            if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                mediaPlayer?.start()
                setProgressTimer(true)
                // The resumed song is marked as playing again, since pausing cleared every mark.
                val song = songs[currentSongIndex]
                song.playing = 1
                dbHelper.updateSong(song)
                populateList()
                btnPlay.setImageResource(R.drawable.pause)
            }
            else{
                Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show()
                //Report about the error
                val exception = Exception("AUDIOFOCUS REQUEST NOT GRANTED")

                FirebaseCrashlytics.getInstance().recordException(exception)

            }
        } else{
            //fresh_start
            startSong()
        }
    }

    /**
     * Clears the playing marks in the database and in both in-memory lists, then redraws the rows;
     * universalListAdapter must already be set.
     */
    private fun resetSongStates(){

        dbHelper.resetPlaying()
        //Remove the playing sign from the current playing song
        for (s in songs) {
            s.playing = 0
        }
        for (s in listSongs) {
            s.playing = 0
        }
        universalListAdapter.notifyDataSetChanged()
    }

    /**
     * A stopped player cannot start again until the reset in startSong gives it a new source.
     */
    private fun stopPlayer(){
        clearPlayerUi()

        if(mediaPlayer != null && mediaPlayer?.isPlaying == true) {
            setProgressTimer(false)
            mediaPlayer?.stop()
        }
    }

    /**
     * Does nothing while a song plays, so browsing tabs keeps the current queue. Otherwise it
     * reloads the queue, clears the player display and points at the first song; an empty queue
     * disables the controls and sets the index to -1.
     */
    private fun updatePlayControls(){

        try {
            //Check if a song is currently playing
            if (mediaPlayer == null || mediaPlayer?.isPlaying != true) {

                loadSongsForMode()
                clearPlayerUi()

                if (songs.size > 0) {
                    Log.d("LOG", "PLay enabled")

                    btnPlay.isEnabled = true
                    btnNext.isEnabled = true
                    btnPrevious.isEnabled = true
                    currentSongIndex = 0
                } else {

                    btnPlay.isEnabled = false
                    btnNext.isEnabled = false
                    btnPrevious.isEnabled = false
                    currentSongIndex = -1
                }
            }
        }catch (e:Exception){

            e.printStackTrace()
        }
    }

    /**
     * Only Android P and earlier ask for the storage permission. If it is already granted, or on
     * newer versions, the download starts at once; an actual request reports back through
     * onRequestPermissionsResult.
     */
    private fun requestPermission(permission: String, rationale: Int, requestCode: Int){ if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

            // Permission has not been granted.
            if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {

                //Provide an additional rationale to the user.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permission)) {

                    //Show Snackbar with permission rationale
                    val snackbar = Snackbar.make(findViewById<View>(R.id.mainLayout), rationale,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.dialog_ok
                    ) { //Request permission
                        // Tapping OK on the rationale snackbar makes the actual request.
                        ActivityCompat.requestPermissions(this, arrayOf(permission),
                                requestCode)
                    }
                    snackbar.show()
                    //Set Max lines of the snackbar
                    val snackBarText = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
                    // Allows up to five lines so a long rationale is not cut off.
                    snackBarText.maxLines = 5

                } else { //Request the permission.

                    ActivityCompat.requestPermissions(this,
                            arrayOf(permission),
                            requestCode)
                }
            } else {

                // Only permissionRequestCode starts a download; other codes do nothing here.
                when(requestCode){
                    permissionRequestCode -> {

                        startDownload()
                    }
                }
            }
        }
        else{

            //No storage permission is requested above Android P
            startDownload()

        }
    }

    /**
     * Partial wake mode keeps the CPU running while the player plays with the screen off. The
     * listeners are attached to every new player, including the one made after the media server
     * dies.
     */
    private fun createPlayer() {

        mediaPlayer = MediaPlayer()
        mediaPlayer?.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        mediaPlayer?.setOnCompletionListener(completionListener)
        mediaPlayer?.setOnErrorListener(errorListener)

    }

    /**
     * Downloads the song with id pendingDownloadSongId. Only one download runs at a time, judged
     * by the view model's current status.
     */
    private fun startDownload(){

        //Check if there is no other download, else ask to wait
        if(downloaderViewModel.downloadStatus.value == DownloaderViewModel.DownloadStatus.IN_PROGRESS){

            Toast.makeText(this, "Please wait for the current download to complete", Toast.LENGTH_SHORT).show()
            return
        }

        //Get song to download with provided song ID
        val songToDownload = dbHelper.getSongById(pendingDownloadSongId)

        // A null result means pendingDownloadSongId matched no song; it is reported and nothing is
        // downloaded.
        if (songToDownload != null) {
            // Start download
            if(MediaUtils.isNetworkAvailable(this)){
                // The view model performs the download, and its status changes come back through
                // the observer set in onCreate.
                downloaderViewModel.downloadSong(songToDownload)
            }
            else{
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            }

        } else {

            val exception = Exception("Song is null")

            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }

    /**
     * Converts the container width to dp for an adaptive banner. Example: 1080 px at density 2.75
     * gives 392.7, truncated to 392 dp.
     */
    private fun getAdSize():AdSize{

        //Determine the screen width to use for adaptive sized ads
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adViewContainer.width.toFloat()

        //If width is zero, use the entire available space

        if(adWidthPixels == 0f){

            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(this, adWidth)

    }

    /**
     * Ad unit id and size are set before loadAd, as AdView requires.
     */
    private fun loadBannerAd(){
            adView.adUnitId = getString(R.string.banner_ad_id)
            adView.adSize = getAdSize()
            val adRequest = AdRequest.Builder()
                .build()
            adView.loadAd(adRequest)

    }

    /**
     * Opens the secondary store when the stored store setting is 1, otherwise the default store,
     * and records the app as rated so checkRatePrompt never offers the dialog.
     */
    private fun rateApp() {
        val prefs = AppPreferences.INSTANCE
        val storeVersion = prefs.getStoredInt(this, prefs.getStoreKey(), 0, "SETTING")

        if (storeVersion == 1) {

            StoreHelper.openSecondaryStore(this, this.packageName)

        } else {

            StoreHelper.openStore(this, this.packageName)
        }
        prefs.putStoredInt(this, prefs.getAppRatedKey(), 1, "userRate")
    }

    /**
     * Counts finished downloads from the default 0. The first gives 0 % 3 == 0, so the count
     * resets to 1 and the dialog may show; the next two store 2 and 3, and the fourth sees 3 % 3
     * == 0 and may prompt again. The dialog needs the app unrated and the activity not finishing.
     */
    fun checkRatePrompt() {

        //Show only for successful downloads
        if (downloadStarted) {

            // Cleared first, so each started download is counted at most once.
            downloadStarted = false

            val prefs = AppPreferences.INSTANCE
            val downloadCount = prefs.getStoredInt(this, prefs.getRateCountKey(), 0, "userRate")

            if (downloadCount % ratePromptInterval == 0) {

                //Reset
                prefs.putStoredInt(this, prefs.getRateCountKey(), 1, "userRate")

                val appRated = prefs.getStoredInt(this, prefs.getAppRatedKey(), 0, "userRate")

                if (appRated == 0) {

                    //Check that the activity is still alive
                    if (!isFinishing) {
                        showRateDialog()
                    }
                }
            } else {
                prefs.putStoredInt(this, prefs.getRateCountKey(), downloadCount + 1, "userRate")
            }
        }
    }

    /**
     * true starts a new java.util.Timer that ticks every 200 ms after a 200 ms delay, and false
     * cancels it. A cancelled Timer cannot be scheduled again, so each start makes a fresh one.
     */
    fun setProgressTimer(isPlaying: Boolean){

        if(isPlaying){
            progressTimer = Timer()
            progressTimer?.schedule(object : TimerTask() {
                override fun run() {

                    updateProgressUi()
                }

            }, 200, 200)

        }
        else{
            progressTimer?.cancel()
        }
    }

    /**
     * Called from the timer thread, so views are touched only inside runOnUiThread; text and bar
     * change only while the player reports playing.
     */
    fun updateProgressUi(){

        // Call the UI thread of the activity
        runOnUiThread{

            try {

                if (mediaPlayer != null && mediaPlayer?.isPlaying == true) {

                    currentDuration.text = MediaUtils.formatDuration(mediaPlayer?.currentPosition?.toLong() ?: 0)
                    totalDuration.text = MediaUtils.formatDuration(mediaPlayer?.duration?.toLong() ?: 0)
                    // MediaUtils computes the bar position from the current position and the
                    // duration. This assignment arrives with fromUser false, so it does not
                    // trigger a seek.
                    songProgress.progress = MediaUtils.getProgressPercent(mediaPlayer?.currentPosition?.toLong() ?: 0, mediaPlayer?.duration?.toLong() ?: 0)
                }

            }catch (e : Exception){

                e.printStackTrace()
            }

        }
    }

    /**
     * Dispatches row button taps by item type and button id. modelIndex serves as the song id for
     * downloads and deletions, and as the composer id for composer rows.
     */
    override fun onItemAction(type: UniversalListAdapter.ListItemType, view: View, modelIndex: Int) {

        // Stored for every action, but read only by startDownload.
        pendingDownloadSongId = modelIndex

        when {
            (type== UniversalListAdapter.ListItemType.SONG_LIST_ITEM) && (view.id == R.id.song_download)-> {

                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    R.string.permission_storage_rationale, permissionRequestCode)
            }
            (type== UniversalListAdapter.ListItemType.DOWNLOADED_LIST_ITEM) && (view.id == R.id.song_download)-> {

                // Obtain a reference to the song to delete using its index

                val song = dbHelper.getSongById(modelIndex)

                song?.let {

                    //Check if location exists and delete
                    it.location?.let { path ->
                        val songLocation = File(path)
                        // The toast appears only when a file existed and was deleted; the song is
                        // marked not downloaded either way.
                        if (songLocation.exists() && songLocation.delete()) {
                            Toast.makeText(this@MainActivity, R.string.complete, Toast.LENGTH_SHORT).show()
                        }
                    }

                    //Update song info
                    it.isDownloaded = false
                    it.location = null

                    dbHelper.updateSong(it)
                    populateList()

                }
            }
            (type== UniversalListAdapter.ListItemType.COMPOSER_LIST_ITEM) && (view.id == R.id.composer_info) -> {

                listMode = ListMode.INFO
                composerId = modelIndex
                populateList()
            }
            (type== UniversalListAdapter.ListItemType.COMPOSER_LIST_ITEM) && (view.id == R.id.composer_songs) -> {

                // Opening a composer's songs leaves offline mode and any collection.
                offlineMode = false
                listMode = ListMode.ALL_MUSIC
                composerId = modelIndex
                parentSongId = -1
                populateList()
            }
            ((type== UniversalListAdapter.ListItemType.SONG_LIST_ITEM) or (type== UniversalListAdapter.ListItemType.DOWNLOADED_LIST_ITEM)) && (view.id == R.id.song_fav)-> {

                // Only the list is rebuilt here.
                populateList()
            }
        }

    }

    /**
     * Yes opens a store and No declines; both record the app as rated, so checkRatePrompt never
     * shows the dialog again, while Not now only dismisses it.
     */
    private fun showRateDialog() {

        val d = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialDialog)
            .setView(R.layout.dialog_rate)
            .show()

        d.findViewById<TextView>(R.id.dialogText)?.setText(R.string.rate_title)
        d.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener(DismissDialogListener(d))
        d.findViewById<LinearLayout>(R.id.btnYes)?.setOnClickListener {

            val prefs = AppPreferences.INSTANCE
            // Same store choice as rateApp.
            if (prefs.getStoredInt(this, prefs.getStoreKey(), 0, "SETTING") == 1) {
                StoreHelper.openSecondaryStore(this, this.packageName)
            } else {
                StoreHelper.openStore(this, this.packageName)
            }
            prefs.putStoredInt(this, prefs.getAppRatedKey(), 1, "userRate")
            d.dismiss()
        }
        d.findViewById<LinearLayout>(R.id.btnNo)?.setOnClickListener {

            val prefs = AppPreferences.INSTANCE
            prefs.putStoredInt(this, prefs.getAppRatedKey(), 1, "userRate")
            d.dismiss()
        }
    }

    /**
     * dbHelper and the view model are created before initViews, which reads both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        dbHelper = SqliteDatabaseHelper.getInstance(this)

        // The interstitial shows only on a fresh start, not after recreation, and is cleared so it
        // shows once.
        if(savedInstanceState == null) {
            BaseApplication.adLoader.interstitialAd?.show(this)
            BaseApplication.adLoader.interstitialAd = null
        }

        // Create ViewModel
        downloaderViewModel = ViewModelProvider(this).get(DownloaderViewModel::class.java)

        // Observed with this activity as lifecycle owner, so updates arrive only while it is
        // started and stop when it is destroyed.
        downloaderViewModel.downloadStatus.observe(
            this,
            Observer { downloadStatus: DownloaderViewModel.DownloadStatus? ->

                if (downloadStatus != null) {


                    when (downloadStatus) {
                        DownloaderViewModel.DownloadStatus.IN_PROGRESS -> {

                            // Marks that a download began, so its completion counts toward the
                            // rate prompt.
                            Toast.makeText(this, this.resources.getString(R.string.downloading) + "...", Toast.LENGTH_LONG).show()
                            downloadStarted = true
                        }
                        DownloaderViewModel.DownloadStatus.FAILED -> {
                            val e = Exception("DOWNLOAD FAILED")
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Toast.makeText(this, this.getString(R.string.error_msg) + ". " + this.getString(R.string.unable_to_dl), Toast.LENGTH_LONG).show()
                        }
                        DownloaderViewModel.DownloadStatus.ERROR_MEDIA_NOT_MOUNTED -> {

                            val e = Exception("ERROR_MEDIA_NOT_MOUNTED")
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Toast.makeText(this, this.getString(R.string.error_msg) + ". " + this.getString(R.string.unable_to_dl), Toast.LENGTH_LONG).show()
                        }
                        DownloaderViewModel.DownloadStatus.COMPLETE -> {

                            // The finished song's id and file path are read from the package-named
                            // preferences; if no song has that id, only the list refresh and toast
                            // happen.
                            val songId = this.getSharedPreferences(this.packageName, MODE_PRIVATE).getInt("song_id",-1)
                            val songPath = this.getSharedPreferences(this.packageName, MODE_PRIVATE).getString("song_path", null)

                            val song = dbHelper.getSongById(songId)
                            song?.isDownloaded = true
                            song?.location = songPath

                            song?.let {
                                dbHelper.updateSong(it)
                            }

                            populateList()
                            Toast.makeText(this, R.string.complete, Toast.LENGTH_LONG).show()
                            // checkRatePrompt runs 3000 ms later on the main thread.
                            Handler().postDelayed({ checkRatePrompt() }, 3000)
                        }
                    }
                }
            })

        initViews()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Frees the player, audio focus and both locks; resetSongStates first clears every playing
     * mark in the database.
     */
    override fun onDestroy() {
        super.onDestroy()

        resetSongStates()
        progressTimer?.cancel()
        mediaPlayer?.release()
        abandonAudioFocus()
        wifiLock?.release()
        if(wakeLock != null && wakeLock!!.isHeld){
            wakeLock?.release()
        }
    }

    /**
     * grantResults can be empty when the request is cancelled, and that counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when(requestCode){
            permissionRequestCode ->{
                // If permission was granted proceed
                if ((grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    //Proceed with task
                    startDownload()


                } else {

                    //Show snackBar with warning about permission being denied
                    val snackbar = Snackbar.make(findViewById<View>(R.id.mainLayout), R.string.permission_storage_denied, Snackbar.LENGTH_LONG)
                    snackbar.show()
                    //Set Max lines of the snackbar
                    val snackBarText = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
                    snackBarText.maxLines = 5
                }
                return
            }
        }
    }

    /**
     * Declaration order matters: populateList compares modes with INFO to decide whether the
     * header may hide.
     */
    enum class ListMode{

        COMPOSER,
        INFO,
        ALL_MUSIC,
        PLAYLIST,
        DOWNLOADED
    }
}
