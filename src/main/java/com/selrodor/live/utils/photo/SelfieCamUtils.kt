package com.selrodor.live.utils.photo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

/**
 * Hands the selfie cam's pictures and links to other apps and to the gallery.
 */
class SelfieCamUtils private constructor() {
    /**
     * A picture as the camera took it, with the clockwise turn that makes it upright.
     */
    class SavedImage(val uri: Uri, val rotation: Int)

    /**
     * Starts a share chooser for the picture; gives back the Uri shared (a picture file of the app
     * goes through its file provider), null when nothing could share it.
     */
    fun sharePicture(fragment: Fragment, picture: Uri, subject: String?, text: String?, requestCode: Int): Uri? {
        val context = fragment.requireContext()
        return try {
            val shared = if (picture.scheme == ContentResolver.SCHEME_FILE) {
                FileProvider.getUriForFile(context, context.packageName + FILE_PROVIDER_SUFFIX, File(picture.path!!))
            } else picture
            val intent = Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, shared)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            fragment.startActivityForResult(Intent.createChooser(intent, null), requestCode)
            shared
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "Nothing can share $picture", e)
            null
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Cannot share $picture", e)
            null
        }
    }

    fun openUrl(context: Context, url: String) {
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun viewPicture(context: Context, uri: Uri) {
        start(context, Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "Nothing can open ${intent.data}", e)
        }
    }

    companion object {
        private const val TAG = "SelfieCamUtils"

        /**
         * The app's file provider is `<package>.cue.fileprovider` (see the manifest).
         */
        private const val FILE_PROVIDER_SUFFIX = ".cue.fileprovider"

        @JvmField
        val instance = SelfieCamUtils()

        /**
         * Copies the picture into the gallery; the gallery's Uri of it, null when that fails.
         */
        @JvmStatic
        fun insertImageToGallery(activity: Activity, uri: Uri, title: String?, description: String?): Uri? {
            val resolver = activity.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.TITLE, title)
                put(MediaStore.Images.Media.DISPLAY_NAME, "selfie_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.DESCRIPTION, description)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            var gallery: Uri? = null
            return try {
                gallery = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
                resolver.openInputStream(uri)!!.use { input -> resolver.openOutputStream(gallery)!!.use { input.copyTo(it) } }
                gallery
            } catch (e: Exception) {
                Log.w(TAG, "Cannot put $uri in the gallery", e)
                gallery?.let { resolver.delete(it, null, null) }
                null
            }
        }
    }
}
