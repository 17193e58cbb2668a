/*
 * Detects a burst of taps and then switches its result to the live event stream. recordClick sets
 * the current time. switchMap appends that time to the pending list and asks the stateless
 * detector whether the list holds a rapid sequence. On success it empties the list and returns
 * LiveEvents.observeEvent(); otherwise it returns an absent LiveData. Clicks are processed only
 * while getClickResult is observed.
 */
package com.selrodor.live.viewmodel;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.selrodor.live.events.source.LiveEvents;
import com.selrodor.live.viewmodel.livedata.AbsentLiveData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RapidTapViewModel extends ViewModel {
    private final List<Long> pendingClicks = new ArrayList<>();
    private final MutableLiveData<Long> clickRequest= new MutableLiveData<>();
    private final LiveData<String> clickResult;

    public RapidTapViewModel() {
        super();

        clickResult = Transformations.switchMap(clickRequest, new Function<Long, LiveData<String>>() {
            @Override
            public LiveData<String> apply(final Long clickTime) {
                LiveData<String> result;

                pendingClicks.add(clickTime);
                if (detector.isRapidSequence(pendingClicks)) {
                    pendingClicks.clear();
                    result = LiveEvents.observeEvent();
                } else {
                    result = new AbsentLiveData<>();
                }

                return result;
            }
        });
    }

    public final void recordClick() {
        // setValue requires the main thread; while the result is unobserved, only the last click
        // time is kept and applied later.
        clickRequest.setValue(System.currentTimeMillis());
    }

    public final LiveData<String> getClickResult() {
        return clickResult;
    }

    private static final class RapidTapDetector {
        // At least 10 clicks within the last 2000 ms count as a rapid sequence.
        public final boolean isRapidSequence(final List<Long> clicks) {
            List<Long> recentClicks = new ArrayList<>();
            Iterator<Long> iterator = clicks.iterator();

            while(iterator.hasNext()) {
                long clickTime = iterator.next();
                // A click exactly 2000 ms old is already excluded. Such entries are skipped, not
                // removed, and the list is emptied only after a rapid sequence.
                if (System.currentTimeMillis() - clickTime >= 2000) {
                    continue;
                }

                recentClicks.add(clickTime);
            }

            return recentClicks.size() >= 10;
        }

        private RapidTapDetector() {
        }
    }

    private static final RapidTapDetector detector = new RapidTapDetector();

}
