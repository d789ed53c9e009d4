/*
 * Provider shared through INSTANCE whose get calls RemoteConfigComponent.f and then returns null
 * on every call, so callers receive no object from it.
 */
package app.remoteconfig.provider;

import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

public final class RemoteConfigInitializer implements Provider {

    public static final RemoteConfigInitializer INSTANCE = new RemoteConfigInitializer();

    private RemoteConfigInitializer() {
    }

    @Override // com.google.firebase.inject.Provider
    public final Object get() {
        RemoteConfigComponent.f();
        return null;
    }
}
