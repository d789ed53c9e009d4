// Stand-in for firebase-config (not served): the component's start-up hook, which the app's
// provider runs for its side effect. No remote config service exists here, so it sets nothing up.
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {
    public static void f() {
    }
}
