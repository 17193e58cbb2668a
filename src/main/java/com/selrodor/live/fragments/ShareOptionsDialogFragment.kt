package com.selrodor.live.fragments

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrodor.live.R

/**
 * Offers what to do with a picture: 0 send it to the video board, 1 share it. The choice goes to
 * the parent fragment when it is an [OnShareOptionSelectedListener].
 */
class ShareOptionsDialogFragment : DialogFragment() {
    interface OnShareOptionSelectedListener {
        fun onShareOptionSelected(which: Int, uri: Uri)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        val uri: Uri = arguments.getParcelable(ARG_URI)!!
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments.getString(ARG_SHARE_TEXT))
            .setItems(R.array.selfie_cam_share_options) { _, which ->
                (parentFragment as? OnShareOptionSelectedListener)?.onShareOptionSelected(which, uri)
            }
            .create()
    }

    companion object {
        private const val ARG_URI = "arg:uri"
        private const val ARG_SHARE_TEXT = "arg:share_text"

        fun newInstance(uri: Uri, shareText: String?): ShareOptionsDialogFragment {
            val fragment = ShareOptionsDialogFragment()
            fragment.arguments = Bundle().apply { putParcelable(ARG_URI, uri); putString(ARG_SHARE_TEXT, shareText) }
            return fragment
        }
    }
}
