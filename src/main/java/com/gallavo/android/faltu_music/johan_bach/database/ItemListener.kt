/*
 * Lets a row report a tap on one of its own buttons to one handler, giving the row's kind and the
 * view tapped.
 */
package com.gallavo.android.faltu_music.johan_bach.database

import android.view.View
import com.gallavo.android.faltu_music.johan_bach.adapters.UniversalListAdapter

/**
 * Receives the taps on a row's own buttons. modelIndex is the song's or the composer's id.
 */
interface ItemListener {
    fun onItemAction(type: UniversalListAdapter.ListItemType, view: View, modelIndex: Int)
}
