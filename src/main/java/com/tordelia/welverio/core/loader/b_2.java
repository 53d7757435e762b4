package com.tordelia.welverio.core.loader;

// Receives either the loaded result or the failure.
public interface b_2 {
    void a(C5.a_2 welveRio);
    void onError(Throwable throwable);
}
