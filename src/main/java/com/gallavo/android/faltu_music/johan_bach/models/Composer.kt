/*
 * Holds a composer's id and display name, both fixed when created.
 */
package com.gallavo.android.faltu_music.johan_bach.models

class Composer(val id: Int, val name: String)
