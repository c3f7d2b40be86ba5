/*
 * Closes the AlertDialog passed to its constructor whenever a view it is attached to is clicked.
 */
package com.gallavo.android.faltu_music.johan_bach

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissDialogListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
