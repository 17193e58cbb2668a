/*
 * Stand-in for the tone engine's trigger: parses the JSON that the engine hands its callback.
 */
package com.selrodor.engine;

// SKELETON: behaviour to be written (engine issue)
public final class CUETrigger {
    private int mode;
    private String rawIndices;
    private double latency;

    public static CUETrigger parse(String json) {
        return new CUETrigger();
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
