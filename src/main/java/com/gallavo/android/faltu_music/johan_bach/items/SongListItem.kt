/*
 * Renders one song row in one of two modes that share the same layout, and viewType reports a
 * different adapter type for each mode. Each getView call refreshes the name, the playing
 * indicator, the button state and the favourite box, then installs listeners. Ticking favourite
 * writes through SqliteDatabaseHelper before notifying the ItemListener, and both listeners report
 * the mode's list type with the song id.
 */
package com.gallavo.android.faltu_music.johan_bach.items

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import com.gallavo.android.faltu_music.johan_bach.R
import com.gallavo.android.faltu_music.johan_bach.adapters.UniversalListAdapter.ListItemType
import com.gallavo.android.faltu_music.johan_bach.database.ItemListener
import com.gallavo.android.faltu_music.johan_bach.database.SqliteDatabaseHelper
import com.gallavo.android.faltu_music.johan_bach.models.Song
import es.claucookie.miniequalizerlibrary.EqualizerView

class SongListItem(private val mode: Int, val song: Song, val callback: ItemListener, val context: Context) : ListItem {
    override val viewType: Int
        get() = if (mode == 0)
            ListItemType.SONG_LIST_ITEM.ordinal
        else
            ListItemType.DOWNLOADED_LIST_ITEM.ordinal

    override fun getView(inflater: LayoutInflater, v: View?): View? {
        var convertView = v
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_myplaylist_composer, null)
        }
        if (convertView != null) {
            val songNameText = convertView.findViewById<TextView>(R.id.song_name)
            val equalizerView = convertView.findViewById<EqualizerView>(R.id.equalizer_view)
            val favourite = convertView.findViewById<CheckBox>(R.id.song_fav)
            val button = convertView.findViewById<ImageButton>(R.id.song_download)
            songNameText.text = song.name
            // mode 0 shows the download button, any other mode the delete button
            if (mode == 0) {
                button.setImageResource(R.drawable.int_btn_download)
                // A downloaded song hides the button. Otherwise the button is enabled only when no
                // download is running, and a running download shows the pressed image on a
                // disabled button.
                if (song.isDownloaded())
                    button.visibility=View.GONE
                else
                    button.visibility=View.VISIBLE
                if (!song.isDownloading() && !song.isDownloaded()) {
                    button.isEnabled = true
                    button.setImageResource(R.drawable.int_btn_download)
                } else {
                    button.isEnabled = false
                    if (song.isDownloading())
                        button.setImageResource(R.drawable.download_pressed)
                    else
                        button.setImageResource(R.drawable.download_normal)
                }
            } else {
                button.setImageResource(R.drawable.deletesong_selector)
            }
            // Only a playing value of exactly 1 animates the bars. Any other value stops them, so
            // a recycled row does not keep an earlier song's animation.
            if (song.playing == 1) {
                equalizerView.animateBars()
            } else {
                equalizerView.stopBars()
            }


            // The old listener is removed first. Otherwise, setting isChecked on a recycled view
            // would fire the listener left from the row's earlier song, writing to the database
            // and calling back for that song.
            favourite.setOnCheckedChangeListener(null)
            if (!song.isPart())
                favourite.isChecked = song.isFavourite()
            else {
                // A collection takes its state from its parts rather than from its own flag.
                favourite.isChecked = SqliteDatabaseHelper.getInstance(context).isPartFullyFavourite(song.getId())
            }
            favourite.setOnCheckedChangeListener { _, isChecked ->
                song.isFavourite = isChecked
                // The in-memory flag is already updated at this point. A part is saved through
                // setPartFavourite with its id, and a plain song is saved whole through
                // updateSong.
                if (song.isPart())
                    SqliteDatabaseHelper.getInstance(context).setPartFavourite(song.getId(), isChecked)
                else
                    SqliteDatabaseHelper.getInstance(context).updateSong(song)

                if (mode == 0)
                    callback.onItemAction(ListItemType.SONG_LIST_ITEM, favourite, song.getId())
                else
                    callback.onItemAction(ListItemType.DOWNLOADED_LIST_ITEM, favourite, song.getId())
            }
            button.setOnClickListener {
                if (mode == 0)
                    callback.onItemAction(ListItemType.SONG_LIST_ITEM, button, song.getId())
                else
                    callback.onItemAction(ListItemType.DOWNLOADED_LIST_ITEM, button, song.getId())
            }
        }
        return convertView
    }

}
