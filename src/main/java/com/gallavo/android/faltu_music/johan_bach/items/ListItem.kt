/*
 * Each row builds or reuses its own view, so the adapter needs no knowledge of layouts.
 */
package com.gallavo.android.faltu_music.johan_bach.items

import android.view.LayoutInflater
import android.view.View

/**
 * One row of a list. viewType is the ordinal of its UniversalListAdapter.ListItemType, so a
 * recycled view handed to getView is always of the item's own kind.
 */
interface ListItem {
    val viewType: Int

    /**
     * v is null or a recycled view of the same viewType.
     */
    fun getView(inflater: LayoutInflater, v: View?): View?
}
