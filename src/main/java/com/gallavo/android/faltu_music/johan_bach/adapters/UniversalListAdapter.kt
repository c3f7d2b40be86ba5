/*
 * Holds the caller's list and hands each position to its item, so the list decides what is shown
 * and each item decides how. The four view kinds let ListView keep recycled views apart by kind.
 */
package com.gallavo.android.faltu_music.johan_bach.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.gallavo.android.faltu_music.johan_bach.items.ListItem

/**
 * Adapter for every list of the app: each row's view comes from its item.
 */
class UniversalListAdapter(context: Context, private val items: ArrayList<ListItem>) : BaseAdapter() {

    /**
     * Built once from the adapter's context and passed to every item.
     */
    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ListItem = items[position]

    /**
     * The id is the position, so it changes whenever items move.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * ListView needs every item's viewType in the range 0 to this count minus 1; with four kinds
     * that is 0 to 3.
     */
    override fun getViewTypeCount(): Int = ListItemType.values().size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    /**
     * The recycled view is passed on as is; parent is not used.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? =
        items[position].getView(inflater, convertView)

    enum class ListItemType {
        SONG_LIST_ITEM,
        DOWNLOADED_LIST_ITEM,
        COMPOSER_LIST_ITEM,
        DETAILS_LIST_ITEM
    }
}
