package com.selrodor.lightshow;

import android.app.Activity;
import android.content.Intent;

import com.selrodor.live.CUEActivity;
import com.selrodor.realityofwrestling.R;

public class SplashActivity extends Activity {
    @Override
    protected void onStart() {
        // Runs on every start. It passes the client API key to CUEActivity and finishes, so Back
        // never returns to the splash screen.
        super.onStart();

        // Launch CUE Live SDK activity using CUE API Key
        String cueApiKey = getString(R.string.cue_client_api_key);
        Intent intent = new Intent(this, CUEActivity.class);
        intent.putExtra(CUEActivity.EXTRA_CUE_API_KEY, cueApiKey);
        startActivity(intent);

        // Finish splash screen
        finish();
    }
}
