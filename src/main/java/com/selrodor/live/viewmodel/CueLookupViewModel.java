/*
 * Turns lookup requests, each made of cue data plus a marker, into a stream of lookup result
 * strings. Each requestLookup posts a request, and switchMap replaces the result source with the
 * repository's lookup for the newest request, so results of older requests stop arriving.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.LookupRepository;

public class CueLookupViewModel extends AndroidViewModel {
    private LookupRepository repository;

    private final MutableLiveData<LookupRepository.Request> lookupRequest = new MutableLiveData<>();
    private final LiveData<String> lookupResult = Transformations.switchMap(lookupRequest, new Function<LookupRepository.Request, LiveData<String>>() {
        @Override
        public LiveData<String> apply(LookupRepository.Request request) {
            // repository is assigned in the constructor after this initializer; apply runs only
            // later, once a request is posted and the result is observed, by which time the field
            // is set.
            return repository.lookup(request);
        }
    });

    public CueLookupViewModel(Application application) {
        super(application);
        repository = new LookupRepository(application);
    }

    public void requestLookup(final CUEData data, final int marker) {
        lookupRequest.postValue(new LookupRepository.Request(data, marker));
    }

    public LiveData<String> getLookupResult() {
        return lookupResult;
    }
}
