/*
 * Shows an information screen whose texts come from CUEData, with string resources as fallbacks,
 * and wires its buttons to send an email, open a web link and record taps on the version label.
 * onCreateView binds the lateinit views and click listeners, onCUEDataUpdate fills the views and
 * the stored link URL, and onViewCreated creates the view model and observes its click result.
 * Views must be bound in onCreateView before onCUEDataUpdate touches them, or reading a lateinit
 * field throws. Each string emitted by the view model's click result is stored through
 * FcmTokenStore.
 */
package com.selrodor.live.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Keep
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.utils.TextDefaults
import com.selrodor.live.utils.token.FcmTokenStore
import com.selrodor.live.utils.photo.ContactUtils
import com.selrodor.live.viewmodel.RapidTapViewModel

/**
 * The CUE Information fragment
 */
@Keep
class CUEInfoFragment : BaseFragment() {

    // UI Elements
    private lateinit var mTitleLabel: TextView
    private lateinit var mSubtitleLabel: TextView
    private lateinit var mBodyText: TextView
    private lateinit var mEmailLabel: TextView
    private lateinit var mFomoLabel: TextView
    private lateinit var mFomoButton: TextView
    private lateinit var mDisclaimerLabel: TextView
    private lateinit var mFooterTitleLeft: TextView
    private lateinit var mFooterTitleCenter: TextView
    private lateinit var mFooterTitleRight: TextView
    private lateinit var mFooterBodyLeft: TextView
    private lateinit var mFooterBodyCenter: TextView
    private lateinit var mFooterBodyRight: TextView

    // Data Properties
    private var mLinkUrl: String? = null
    /**
     * Assigned in onViewCreated; the version label's click listener reads it only when tapped,
     * after that assignment.
     */
    private lateinit var viewModel: RapidTapViewModel

    /**
     * String resource id used as this fragment's title.
     */
    override fun getTitle(): Int {
        return R.string.fragment_title_info
    }

    /**
     * Each view gets the result of TextDefaults.valueOrDefault with its matching string resource
     * as the fallback. The disclaimer label is not set here and keeps the text from the layout.
     */
    override fun onCUEDataUpdate(cueData: CUEData) {
        val titleDefault = getString(R.string.kTITLE_INITIAL_VALUE)
        val subtitleDefault = getString(R.string.kSUBTITLE_INITIAL_VALUE)
        val bodyDefault = getString(R.string.kBODY_INITIAL_VALUE)
        val emailDefault = getString(R.string.cue_support_email)
        val fomoDefault = getString(R.string.kFOMO_INITIAL_VALUE)
        val fomoButtonDefault = getString(R.string.kFOMOBUTTON_INITIAL_VALUE)
        val footerTitleLeftDefault = getString(R.string.kFOOTERTITLELEFT_INITIAL_VALUE)
        val footerTitleCenterDefault = getString(R.string.kFOOTERTITLECENTER_INITIAL_VALUE)
        val footerTitleRightDefault = getString(R.string.kFOOTERTITLERIGHT_INITIAL_VALUE)
        val footerBodyLeftDefault = getString(R.string.kFOOTERBODYLEFT_INITIAL_VALUE)
        val footerBodyCenterDefault = getString(R.string.kFOOTERBODYCENTER_INITIAL_VALUE)
        val footerBodyRightDefault = getString(R.string.kFOOTERBODYRIGHT_INITIAL_VALUE)
        val linkUrlDefault = getString(R.string.kLINKURL_INITIAL_VALUE)
        mTitleLabel.text = TextDefaults.valueOrDefault(cueData.title, titleDefault)
        mSubtitleLabel.text = TextDefaults.valueOrDefault(cueData.subtitle, subtitleDefault)
        mBodyText.text = TextDefaults.valueOrDefault(cueData.body, bodyDefault)
        mEmailLabel.text = TextDefaults.valueOrDefault(cueData.email, emailDefault)
        mFomoLabel.text = TextDefaults.valueOrDefault(cueData.fomo, fomoDefault)
        mFomoButton.text = TextDefaults.valueOrDefault(cueData.fomoButton, fomoButtonDefault)
        mFooterTitleLeft.text = TextDefaults.valueOrDefault(cueData.footerLeftTitle, footerTitleLeftDefault)
        mFooterTitleCenter.text = TextDefaults.valueOrDefault(cueData.footerCenterTitle, footerTitleCenterDefault)
        mFooterTitleRight.text = TextDefaults.valueOrDefault(cueData.footerRightTitle, footerTitleRightDefault)
        mFooterBodyLeft.text = TextDefaults.valueOrDefault(cueData.footerLeftBody, footerBodyLeftDefault)
        mFooterBodyCenter.text = TextDefaults.valueOrDefault(cueData.footerCenterBody, footerBodyCenterDefault)
        mFooterBodyRight.text = TextDefaults.valueOrDefault(cueData.footerRightBody, footerBodyRightDefault)
        // The URL is stored rather than shown; the fomo button reads it at click time, so the
        // latest update decides where the link goes.
        mLinkUrl = TextDefaults.valueOrDefault(cueData.linkUrl, linkUrlDefault)
    }

    /**
     * Binds every view and attaches listeners; the listeners read fields when clicked, not when
     * set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cue_fragment_info, container, false)
        // Find UI Elements
        mTitleLabel = view.findViewById(R.id.cueinfo_titleTV)
        mSubtitleLabel = view.findViewById(R.id.cueinfo_subtitleTV)
        mBodyText = view.findViewById(R.id.cueinfo_bodyTV)
        mEmailLabel = view.findViewById(R.id.cueinfo_emailButton)
        mFomoLabel = view.findViewById(R.id.cueinfo_fomoTV)
        mFomoButton = view.findViewById(R.id.cueinfo_fomoButton)
        mDisclaimerLabel = view.findViewById(R.id.cueinfo_disclaimerTV)
        mFooterTitleLeft = view.findViewById(R.id.cueinfo_footerTitleLeftTV)
        mFooterTitleCenter = view.findViewById(R.id.cueinfo_footerTitleCenterTV)
        mFooterTitleRight = view.findViewById(R.id.cueinfo_footerTitleRightTV)
        mFooterBodyLeft = view.findViewById(R.id.cueinfo_footerBodyLeftTV)
        mFooterBodyCenter = view.findViewById(R.id.cueinfo_footerBodyCenterTV)
        mFooterBodyRight = view.findViewById(R.id.cueinfo_footerBodyRightTV)

        // Display version number
        val versionLabel = view.findViewById<TextView>(R.id.cueinfo_version)
        // Formats the version literal into the cue_version_template resource.
        versionLabel.text = getString(R.string.cue_version_template, "3.4.25")
        versionLabel.setOnClickListener {
            // Forwards each tap to the view model; its click result is handled by
            // fcmTokenObserver.
            viewModel.recordClick()
        }

        // Needed so link spans in the disclaimer text respond to taps instead of rendering as
        // plain text.
        mDisclaimerLabel.movementMethod = LinkMovementMethod.getInstance()

        // Email Button
        mEmailLabel.setOnClickListener {
            // Uses the label's current text, so the address follows the last onCUEDataUpdate.
            ContactUtils.sendEmail(requireContext(), mEmailLabel.text.toString())
        }

        // Jump to Website button
        mFomoButton.setOnClickListener {
            // Builds a view intent from mLinkUrl as it stands when the button is pressed.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl))
            startActivity(intent)
        }

        // Fall back to the default link URL if none has been set yet
        if (TextUtils.isEmpty(mLinkUrl)) {
            // Only applies when mLinkUrl is null or empty, so a URL set by an earlier update
            // survives view recreation.
            mLinkUrl = getString(R.string.kLINKURL_INITIAL_VALUE)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment rather than to its view, so the same view model is returned when
        // the view is rebuilt.
        viewModel = ViewModelProvider(this)[RapidTapViewModel::class.java]
        // Registers fcmTokenObserver on clickResult through LiveDataUtils.reObserve, tied to the
        // view's lifecycle.
        LiveDataUtils.reObserve(viewModel.clickResult, viewLifecycleOwner, fcmTokenObserver)
    }

    /**
     * Saves each emitted string with FcmTokenStore; requireContext throws if the fragment is no
     * longer attached.
     */
    private val fcmTokenObserver: Observer<String> = object : Observer<String> {
        override fun onChanged(token: String) {
            FcmTokenStore.saveToken(token, requireContext())
        }
    }

    companion object {
        @Keep
        @JvmStatic
        fun newInstance(): CUEInfoFragment {
            // Builds the fragment with no arguments; all content arrives later through
            // onCUEDataUpdate.
            return CUEInfoFragment()
        }
    }
}
