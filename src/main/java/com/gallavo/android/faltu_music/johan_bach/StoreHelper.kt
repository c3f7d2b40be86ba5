/*
 * Both public calls hand a store-app link and a web link to one private helper, so the fallback
 * rule lives in one place. The package name is appended to the end of every link.
 */
package com.gallavo.android.faltu_music.johan_bach

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens an app's page in the primary store (Google) or the secondary one (Amazon). When no app on
 * the device takes the store link, the store's web page opens instead.
 */
object StoreHelper {

    /** The primary store's web address for app details; the package name follows it. */
    fun getStoreKey(): String = "https://play.google.com/store/apps/details?id="

    /**
     * The web link is getStoreKey followed by the package name, so the prefix is built in one
     * place.
     */
    fun openStore(context: Context, packageName: String) =
        open(context, "market://details?id=$packageName", getStoreKey() + packageName)

    fun openSecondaryStore(context: Context, packageName: String) =
        open(context, "amzn://apps/android?p=$packageName",
            "https://www.amazon.com/gp/mas/dl/android?p=$packageName")

    private fun open(context: Context, storeLink: String, webLink: String) {
        try {
            // ActivityNotFoundException is thrown when nothing on the device resolves the link;
            // only that case falls through to the web link.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webLink)))
        }
    }
}
