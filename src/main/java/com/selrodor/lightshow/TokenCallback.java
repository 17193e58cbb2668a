package com.selrodor.lightshow;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion listener that forwards the token from the finished task into the LiveData created by
 * FcmTokenSource.
 */
final class TokenCallback<TResult> implements OnCompleteListener<String> {
    final com.selrodor.live.viewmodel.livedata.CUEMutableLiveData tokenLiveData;

    @Override
    public final void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            task.getResult();
        }
        String token = task.getResult();
        Log.i("CUEFirebaseMessaging", "FCM token: " + token);

        tokenLiveData.setValue(token);

    }

    TokenCallback(com.selrodor.live.viewmodel.livedata.CUEMutableLiveData tokenLiveData) {
        this.tokenLiveData = tokenLiveData;
    }
}
