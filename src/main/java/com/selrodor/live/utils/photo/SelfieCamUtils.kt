package com.selrodor.live.utils.photo

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment

// SKELETON: behaviour to be written (selfie-cam issue)
class SelfieCamUtils private constructor() {
    class SavedImage(val uri: Uri, val rotation: Int)

    fun sharePicture(fragment: Fragment, picture: Uri, subject: String?, text: String?, requestCode: Int): Uri? = null

    fun openUrl(context: Context, url: String) {}

    fun viewPicture(context: Context, uri: Uri) {}

    companion object {
        @JvmField
        val instance = SelfieCamUtils()

        @JvmStatic
        fun insertImageToGallery(activity: Activity, uri: Uri, title: String?, description: String?): Uri? = null
    }
}
