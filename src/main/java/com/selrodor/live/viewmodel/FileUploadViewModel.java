/*
 * Runs uploads and a string fetch through the repository as request streams. Each public request
 * method posts a request object, and a matching switchMap swaps its result LiveData to the
 * repository call for the newest request. Because switchMap calls apply only while its result is
 * observed, a request posted with no observer waits until one attaches, and only the latest
 * pending request then runs.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.repository.UploadRepository;
import com.selrodor.live.utils.photo.PhotoStore;
import com.selrodor.live.utils.photo.SelfieCamUtils;

/**
 * Three separate request and result pairs: image bytes, a content Uri, and a string fetched from a
 * URL. Results of one never show up on another.
 */
public class FileUploadViewModel extends AndroidViewModel {
    /**
     * Set in the constructor, after the switchMap initializers below are built; their functions
     * run only later, once requests arrive.
     */
    private UploadRepository repository;
    private final MutableLiveData<UploadRepository.BytesRequest> bytesRequest = new MutableLiveData<>();
    private final LiveData<SelfieCamUtils.SavedImage> uploadStatus = Transformations.switchMap(bytesRequest, new Function<UploadRepository.BytesRequest, LiveData<SelfieCamUtils.SavedImage>>() {
        @Override
        public LiveData<SelfieCamUtils.SavedImage> apply(UploadRepository.BytesRequest request) {
            // A new bytes request drops the previous upload's LiveData, so that upload's later
            // status no longer reaches observers of getUploadStatus.
            return repository.uploadBytes(request);
        }
    });

    private final MutableLiveData<UploadRepository.UriRequest> uriRequest = new MutableLiveData<>();
    private final LiveData<Pair<String, Uri>> uriResult = Transformations.switchMap(uriRequest, new Function<UploadRepository.UriRequest, LiveData<Pair<String, Uri>>>() {
        @Override
        public LiveData<Pair<String, Uri>> apply(UploadRepository.UriRequest request) {
            // The pair comes back as uploadUri returns it, and only the newest uri request's pair
            // is delivered.
            return repository.uploadUri(request);
        }
    });

    private final MutableLiveData<String> stringRequest = new MutableLiveData<>();
    private final LiveData<String> stringResult = Transformations.switchMap(stringRequest, new Function<String, LiveData<String>>() {
        @Override
        public LiveData<String> apply(String request) {
            return repository.fetchString(request);
        }
    });

    public FileUploadViewModel(Application application) {
        super(application);
        repository = new UploadRepository(application);
    }

    public LiveData<SelfieCamUtils.SavedImage> getUploadStatus() {
        return uploadStatus;
    }

    public LiveData<Pair<String, Uri>> getUriResult() {
        return uriResult;
    }

    public LiveData<String> getStringResult() {
        return stringResult;
    }

    public void uploadUri(String type, Uri uri, String filter, int rotation) {
        // postValue lets this be called from any thread; two calls made before the main thread
        // runs may collapse into the second.
        uriRequest.postValue(new UploadRepository.UriRequest(type, uri, filter, rotation));
    }

    public void uploadBytes(byte[] bytes, int rotation) {
        bytesRequest.postValue(new UploadRepository.BytesRequest(bytes, rotation));
    }

    /**
     * Goes straight to PhotoStore under toneId. It bypasses the repository, and none of the
     * result LiveData see it.
     */
    public void persistUri(int toneId, Uri uri) {
        PhotoStore.save(getApplication(), toneId, uri);
    }

    /**
     * The URL is the whole request. Its result appears on getStringResult.
     */
    public void requestString(String url) {
        stringRequest.postValue(url);
    }
}
