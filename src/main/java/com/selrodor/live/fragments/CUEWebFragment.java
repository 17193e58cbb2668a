/*
 * Builds its WebView in code and loads the URL that newInstance stored in the arguments. The plain
 * WebViewClient keeps followed links loading inside this view instead of another app.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Shows a web page, such as one of the client's own drawer items.
 */
@Keep
public class CUEWebFragment extends BaseFragment {
    private static final String ARG_URL = "arg:url";

    @Keep
    public static CUEWebFragment newInstance(String url, String title) {
        CUEWebFragment fragment = new CUEWebFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.setWebViewClient(new WebViewClient());
        // A missing URL leaves the WebView blank.
        String url = requireArguments().getString(ARG_URL);
        if (url != null) webView.loadUrl(url);
        return webView;
    }
}
