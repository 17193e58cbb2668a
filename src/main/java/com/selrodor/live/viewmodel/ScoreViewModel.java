/*
 * Submits game scores and user info forms for this device and exposes their results. Each submit
 * builds a request from the device id, the game info and the cue data timing values, then posts
 * it; one switchMap per stream hands the newest request to the score repository. The repository is
 * started on creation, cancelQueries stops it and resetQueries starts it again.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.photo.DeviceIdUtils;

import java.util.Random;

public class ScoreViewModel extends AndroidViewModel {
    private ScoreRepository scoreRepository;
    private final String deviceId;

    private final Random random;

    private final MutableLiveData<ScoreRepository.SubmitBundle> scoreRequest = new MutableLiveData<>();
    private final LiveData<ScoreRepository.ScoreResult> scoreResult = Transformations.switchMap(scoreRequest, new Function<ScoreRepository.SubmitBundle, LiveData<ScoreRepository.ScoreResult>>() {
        @Override
        public LiveData<ScoreRepository.ScoreResult> apply(ScoreRepository.SubmitBundle request) {
            return scoreRepository.submitScore(request);
        }
    });

    private final MutableLiveData<ScoreRepository.FormData> formRequest = new MutableLiveData<>();
    private final LiveData<Boolean> formResult = Transformations.switchMap(formRequest, new Function<ScoreRepository.FormData, LiveData<Boolean>>() {
        @Override
        public LiveData<Boolean> apply(ScoreRepository.FormData input) {
            return scoreRepository.submitUserInfo(input);
        }
    });

    public ScoreViewModel(Application application) {
        super(application);
        // Read once here, so every score and form submitted later carries this same id.
        deviceId = DeviceIdUtils.getDeviceId(application);
        scoreRepository = new ScoreRepository(application);
        scoreRepository.start();

        // Seeded from the clock and used only to draw light show game ids.
        random = new Random(System.currentTimeMillis());
    }

    public LiveData<Boolean> getFormSubmitted() {
        return formResult;
    }

    public LiveData<ScoreRepository.ScoreResult> getScoreResult() {
        return scoreResult;
    }

    public void submitForm(CUEService gameInfo, String name, String email, String phone) {
        // gameInfo's id identifies the game, so gameInfo cannot be null.
        formRequest.postValue(new ScoreRepository.FormData(name, email, phone, deviceId, gameInfo.getId()));
    }

    public void submitLightShowScore(CUEData cueData, CUEService gameInfo, boolean isSDKScore, int lightShowScore) {
        // Each light show submission draws a random game id from 0 to Integer.MAX_VALUE - 1, so
        // two submissions rarely share one.
        submitScore(cueData, gameInfo, isSDKScore, "lightshow", random.nextInt(Integer.MAX_VALUE), lightShowScore);
    }

    public void submitTriviaScore(CUEData cueData, CUEService gameInfo, boolean isSDKScore, int triviaGameId, int triviaScore) {
        submitScore(cueData, gameInfo, isSDKScore, "trivia", triviaGameId, triviaScore);
    }

    private void submitScore(CUEData cueData, CUEService gameInfo, boolean isSDKScore, String gameType, int gameID, int score) {
        ScoreRepository.ScoreData scoreData = new ScoreRepository.ScoreData(
                gameInfo.getId(), deviceId, gameID, gameInfo.getModifiedDate());
        long rankQueryDelay = cueData.getRankQueryDelayTime();
        long rankQueryInterval = cueData.getRankQueryRetryInterval();
        long rankQueryTimeout = cueData.getRankerQueryTimeout();
        long maxScoreRankDelay = cueData.getTriviaMaxDelayTime();
        // Arguments are positional: the trivia max delay is the sixth and the ranker query timeout
        // the seventh, the reverse of the order in which they are read above.
        ScoreRepository.SubmitConfig config = new ScoreRepository.SubmitConfig(isSDKScore, gameType, score, rankQueryDelay, rankQueryInterval, maxScoreRankDelay, rankQueryTimeout);

        // postValue lets submissions be made off the main thread; a newer request replaces the
        // result source, so only its score result is delivered.
        scoreRequest.postValue(new ScoreRepository.SubmitBundle(config, scoreData));
    }

    public void cancelQueries() {
        scoreRepository.stop();
    }

    public void resetQueries() {
        scoreRepository.start();
    }
}
