/*
 * Stand-in for the tone engine's trigger (the engine is a native library listening to the
 * microphone, a device, that isn't here): parses the JSON that the engine hands its callback,
 * {"mode": <int>, "rawIndices": "<the trigger heard>", "latency": <ms, a number>}.
 */
package com.selrodor.engine;

import org.json.JSONException;
import org.json.JSONObject;

public final class CUETrigger {
    private final int mode;
    private final String rawIndices;
    private final double latency;

    private CUETrigger(int mode, String rawIndices, double latency) {
        this.mode = mode;
        this.rawIndices = rawIndices;
        this.latency = latency;
    }

    /**
     * @throws IllegalArgumentException when the JSON is not a trigger
     */
    public static CUETrigger parse(String json) {
        try {
            JSONObject trigger = new JSONObject(json);
            return new CUETrigger(trigger.getInt("mode"), trigger.getString("rawIndices"),
                    trigger.getDouble("latency"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a trigger: " + json, e);
        }
    }

    public int getMode() {
        return mode;
    }

    public String getRawIndices() {
        return rawIndices;
    }

    public double getLatency() {
        return latency;
    }
}
