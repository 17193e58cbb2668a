/*
 * Collects string parameters into a Bundle through chained put calls. build copies them into a new
 * Bundle, so puts made after build never reach an event already built.
 */
package com.selrodor.live.analytics.event;

import android.os.Bundle;

/**
 * Builds an analytics event: a name and its string parameters.
 */
public final class EventBuilder {
    private final String name;
    private final Bundle params = new Bundle();

    public EventBuilder(String name) {
        this.name = name;
    }

    /**
     * A repeated key keeps only its last value, since Bundle.putString overwrites it.
     */
    public EventBuilder put(String key, String value) {
        params.putString(key, value);
        return this;
    }

    public Event build() {
        return new Event(name, new Bundle(params));
    }

    public static final class Event {
        private final String name;
        private final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        public String getName() {
            return name;
        }

        public Bundle getParams() {
            return params;
        }
    }
}
