/*
 * Supplies the FCM token as LiveData. Each call creates a new holder, asks Firebase Messaging for
 * the token asynchronously and returns the holder at once; it stays empty until TokenCallback
 * fills it.
 */
package com.selrodor.lightshow;

import androidx.lifecycle.LiveData;

import com.selrodor.live.dependencies.FcmTokenProvider;
import com.selrodor.live.viewmodel.livedata.CUEMutableLiveData;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FcmTokenSource implements FcmTokenProvider {

    @Override
    public LiveData<String> getFcmToken() {
        CUEMutableLiveData<String> tokenLiveData = new CUEMutableLiveData<>();

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.getToken()
            .addOnCompleteListener(new TokenCallback(tokenLiveData));

        return tokenLiveData;
    }
}
