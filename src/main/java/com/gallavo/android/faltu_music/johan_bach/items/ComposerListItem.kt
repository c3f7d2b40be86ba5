/*
 * Builds the list row for one composer. It reuses a recycled row view when one is given and wires
 * the row's info and songs buttons to the shared ItemListener with this composer's id. The adapter
 * tells this row apart from other rows through viewType.
 */
package com.gallavo.android.faltu_music.johan_bach.items

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import com.gallavo.android.faltu_music.johan_bach.R
import com.gallavo.android.faltu_music.johan_bach.adapters.UniversalListAdapter.ListItemType
import com.gallavo.android.faltu_music.johan_bach.database.ItemListener
import com.gallavo.android.faltu_music.johan_bach.models.Composer

class ComposerListItem(val composer: Composer, private val callback: ItemListener) : ListItem {

    override val viewType: Int
        get() = ListItemType.COMPOSER_LIST_ITEM.ordinal

    override fun getView(inflater: LayoutInflater, v: View?): View? {
        var convertView = v
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.composer_list_item, null)
        }
        if (convertView != null) {
            val infoButton = convertView.findViewById<ImageButton>(R.id.composer_info)
            val songsButton = convertView.findViewById<ImageButton>(R.id.composer_songs)
            // Listeners are set on every call, so a recycled row reports the composer it now
            // shows. Both buttons send the same type and id, so the receiver can tell them apart
            // only by the button view passed.
            infoButton.setOnClickListener { callback.onItemAction(ListItemType.COMPOSER_LIST_ITEM, infoButton, composer.id) }
            songsButton.setOnClickListener { callback.onItemAction(ListItemType.COMPOSER_LIST_ITEM, songsButton, composer.id) }
        }

        return convertView
    }

}
