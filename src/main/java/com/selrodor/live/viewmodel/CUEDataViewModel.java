/*
 * Loads cue data on request and exposes it as live streams: the raw data, light shows, trivia
 * games and a demo-track prefetch result. loadData posts a refresh flag that switch-maps to a
 * repository fetch. That result passes through a mediator whose CueDataObserver drops nulls,
 * republishes the data and sets the demo track URL on resourceRequest, which switch-maps to a
 * prefetch. The light show and trivia maps are derived from the published data, and each stage
 * runs only while something observes its output.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.ResourceRepository;
import com.selrodor.live.repository.source.CUEDataRepository;
import com.selrodor.live.utils.photo.mappers.LightShowsMapper;
import com.selrodor.live.utils.photo.mappers.TriviaGameMapper;

import java.util.Map;

@Keep
public final class CUEDataViewModel extends AndroidViewModel {
    /**
     * TAG and DEBUG are package-visible because CueDataObserver reads them for its log line.
     */
    final String TAG = CUEDataViewModel.class.getSimpleName();
    boolean DEBUG = false;

    private final CUEDataRepository dataRepository;
    final ResourceRepository resourceRepository;
    private final LightShowsMapper mLightShowsMapper = new LightShowsMapper();
    private final TriviaGameMapper mTriviaGameMapper = new TriviaGameMapper();

    private final MutableLiveData<Boolean> dataRequest = new MutableLiveData<>();
    /**
     * Package-visible so CueDataObserver can set the demo track URL directly on the main thread,
     * while prefetchResource posts to it from any thread.
     */
    final MutableLiveData<String> resourceRequest = new MutableLiveData<>();

    @Keep
    private final LiveData<CUEData> cueData;
    @Keep
    private final LiveData<Map<String, LightShow>> lightShows;
    private final LiveData<CUEData> cueDataRequest;
    @Keep
    private final LiveData<Map<String, TriviaGame>> triviaGames;
    @Keep
    private final LiveData<ResourceRepository.Result> prefetchResource;

    public CUEDataViewModel(Application application) {
        super(application);
        dataRepository = new CUEDataRepository(application);
        resourceRepository = new ResourceRepository(application);

        prefetchResource = Transformations.switchMap(resourceRequest, new Function<String, LiveData<ResourceRepository.Result>>() {
            @Override
            public final LiveData<ResourceRepository.Result> apply(String url) {
                // A null URL makes switchMap drop the previous prefetch source without adding a
                // new one, so the result keeps its last value and emits nothing further.
                return (url != null) ? resourceRepository.prefetch(url) : null;
            }
        });

        cueDataRequest = Transformations.switchMap(dataRequest, new Function<Boolean, LiveData<CUEData>>() {
            @Override
            public final LiveData<CUEData> apply(Boolean forceRefresh) {
                // The flag is never null here because only loadData posts to dataRequest, and it
                // posts a primitive boolean; true forces a refresh and false asks the repository
                // for its current data.
                return forceRefresh ? dataRepository.refresh() : dataRepository.get();
            }
        });

        MediatorLiveData<CUEData> mediator = new MediatorLiveData<>();
        // Routing through the mediator lets CueDataObserver filter out null loads, so cueData and
        // the two maps below only ever receive non-null data.
        mediator.addSource(cueDataRequest, new CueDataObserver(mediator, this));
        cueData = mediator;

        lightShows = Transformations.map(cueData, new Function<CUEData, Map<String, LightShow>>() {
            @Override
            public final Map<String, LightShow> apply(CUEData data) {
                return mLightShowsMapper.map(data);
            }
        });
        triviaGames = Transformations.map(cueData, new Function<CUEData, Map<String, TriviaGame>>() {
            @Override
            public final Map<String, TriviaGame> apply(CUEData data) {
                return mTriviaGameMapper.map(data);
            }
        });
    }

    public final LiveData<CUEData> getCueData() {
        return cueData;
    }

    public final LiveData<Map<String, LightShow>> getLightShows() {
        return lightShows;
    }

    public final LiveData<ResourceRepository.Result> getPrefetchResource() {
        return prefetchResource;
    }

    public final LiveData<Map<String, TriviaGame>> getTriviaGames() {
        return triviaGames;
    }

    @Keep
    public final void prefetchResource(String url) {
        resourceRequest.postValue(url);
    }

    @Keep
    public final void loadData(final boolean forceRefresh) {
        // postValue coalesces values, so loadData(true) followed at once by loadData(false) may
        // deliver only false and skip the refresh.
        dataRequest.postValue(forceRefresh);
    }
}
