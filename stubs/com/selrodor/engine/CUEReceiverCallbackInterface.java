/*
 * Stand-in for the tone engine's callback interface (the engine is a native library listening to
 * the microphone, a device, that isn't here).
 */
package com.selrodor.engine;

public interface CUEReceiverCallbackInterface {
    void run(String json);
}
