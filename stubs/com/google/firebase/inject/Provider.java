// Stand-in for firebase-components' inject API (not served): a deferred value.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
