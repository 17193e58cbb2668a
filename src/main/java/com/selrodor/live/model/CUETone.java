/*
 * Carries a heard trigger as a Parcelable. New tones take their id from a process-wide atomic
 * counter. Unparceling goes through the private constructor, so a tone keeps the id it was written
 * with instead of taking a new one.
 */
package com.selrodor.live.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A trigger as it was heard: its mode, how late it was detected, when it was heard and whether it
 * came in demo mode. Each tone heard gets its own id.
 */
@Keep
public final class CUETone implements Parcelable {
    /**
     * getAndIncrement gives each new tone a distinct id, even across threads: the first tone gets
     * 1, the next 2.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int id;
    private final String trigger;
    private final int mode;
    private final long detectionLatency;
    private final long timestamp;
    private final boolean demo;

    /**
     * Every public construction takes a fresh id from the counter.
     */
    public CUETone(String trigger, int mode, long detectionLatency, long timestamp, boolean demo) {
        this(sNextId.getAndIncrement(), trigger, mode, detectionLatency, timestamp, demo);
    }

    private CUETone(int id, String trigger, int mode, long detectionLatency, long timestamp, boolean demo) {
        this.id = id;
        this.trigger = trigger;
        this.mode = mode;
        this.detectionLatency = detectionLatency;
        this.timestamp = timestamp;
        this.demo = demo;
    }

    public int getId() {
        return id;
    }

    public String getTrigger() {
        return trigger;
    }

    public long getDetectionLatency() {
        return detectionLatency;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isDemo() {
        return demo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(trigger);
        dest.writeInt(mode);
        dest.writeLong(detectionLatency);
        dest.writeLong(timestamp);
        // The boolean is written as the int 1 or 0; createFromParcel reads any non-zero value back
        // as true.
        dest.writeInt(demo ? 1 : 0);
    }

    public static final Creator<CUETone> CREATOR = new Creator<CUETone>() {
        @Override
        public CUETone createFromParcel(Parcel in) {
            // Fields are read in writeToParcel's order: id, trigger, mode, detectionLatency,
            // timestamp, demo. Changing the order on one side alone shifts every later field.
            return new CUETone(in.readInt(), in.readString(), in.readInt(), in.readLong(),
                    in.readLong(), in.readInt() != 0);
        }

        @Override
        public CUETone[] newArray(int size) {
            return new CUETone[size];
        }
    };
}
