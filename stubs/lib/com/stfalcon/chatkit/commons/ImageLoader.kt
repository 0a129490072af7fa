// Stand-in for ChatKit's ImageLoader (com.stfalcon.chatkit.commons): the app loads avatars itself.
package com.stfalcon.chatkit.commons

import android.widget.ImageView

interface ImageLoader {
    fun loadImage(imageView: ImageView, url: String?)
}
