/*
 * Shows a details text and a picture in one list row. The picture bytes are decoded into a Bitmap
 * once, when the item is built. Every getView call, on a new or a recycled view, only fills in the
 * text and that stored bitmap.
 */
package com.gallavo.android.faltu_music.johan_bach.items

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gallavo.android.faltu_music.johan_bach.R
import com.gallavo.android.faltu_music.johan_bach.adapters.UniversalListAdapter.ListItemType

class DetailsListItem(name: String, details: String, imageData: ByteArray) : ListItem {
    private val details: String = details
    val name: String = name
    private val picture: Bitmap

    init {
        // Decoding here rather than in getView means the image is not decoded again each time the
        // row is redrawn.
        picture = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
    }

    override val viewType: Int
        get() = ListItemType.DETAILS_LIST_ITEM.ordinal

    override fun getView(inflater: LayoutInflater, v: View?): View? {
        var convertView = v
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.composer_details, null)
        }
        if (convertView != null) {
            val detailsText = convertView.findViewById<TextView>(R.id.details_text)
            val detailsPic = convertView.findViewById<ImageView>(R.id.details_pic)
            detailsText.text = details
            detailsPic.setImageBitmap(picture)
        }
        return convertView
    }
}
