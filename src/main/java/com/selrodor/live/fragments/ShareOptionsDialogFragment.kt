package com.selrodor.live.fragments

import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment

// SKELETON: behaviour to be written (selfie-cam issue)
class ShareOptionsDialogFragment : DialogFragment() {
    interface OnShareOptionSelectedListener {
        fun onShareOptionSelected(which: Int, uri: Uri)
    }

    companion object {
        fun newInstance(uri: Uri, shareText: String?): ShareOptionsDialogFragment {
            val fragment = ShareOptionsDialogFragment()
            fragment.arguments = Bundle().apply { putParcelable("arg:uri", uri); putString("arg:share_text", shareText) }
            return fragment
        }
    }
}
