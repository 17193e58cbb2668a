package com.selrodor.live.repository;

import android.app.Application;
import android.net.Uri;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.utils.photo.SelfieCamUtils;

// SKELETON: behaviour to be written (selfie-cam issue)
public class UploadRepository {
    public static final class BytesRequest {
        final byte[] bytes;
        final int rotation;

        public BytesRequest(byte[] bytes, int rotation) {
            this.bytes = bytes;
            this.rotation = rotation;
        }
    }

    public static final class UriRequest {
        final String type;
        final Uri photo;
        final String filter;
        final int rotation;

        public UriRequest(String type, Uri photo, String filter, int rotation) {
            this.type = type;
            this.photo = photo;
            this.filter = filter;
            this.rotation = rotation;
        }
    }

    public UploadRepository(Application application) {
    }

    public LiveData<SelfieCamUtils.SavedImage> uploadBytes(BytesRequest request) {
        return new MutableLiveData<>();
    }

    public LiveData<Pair<String, Uri>> uploadUri(UriRequest request) {
        return new MutableLiveData<>();
    }

    public LiveData<String> fetchString(String url) {
        return new MutableLiveData<>();
    }
}
