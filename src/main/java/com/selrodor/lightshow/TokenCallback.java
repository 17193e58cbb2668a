/*
 * Completion listener for the Firebase token request: it logs the token under the
 * CUEFirebaseMessaging tag and then publishes it into the LiveData handed in by FcmTokenSource.
 */
package com.selrodor.lightshow;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.selrodor.live.viewmodel.livedata.CUEMutableLiveData;

final class TokenCallback implements OnCompleteListener<String> {
    final CUEMutableLiveData<String> tokenLiveData;

    @Override
    public final void onComplete(Task<String> task) {
        String token = task.getResult();
        Log.i("CUEFirebaseMessaging", "FCM token: " + token);

        tokenLiveData.setValue(token);

    }

    TokenCallback(CUEMutableLiveData<String> tokenLiveData) {
        this.tokenLiveData = tokenLiveData;
    }
}
