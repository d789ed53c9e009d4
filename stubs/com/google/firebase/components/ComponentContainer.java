// Stand-in for firebase-components (not served): the container a component factory is given.
package com.google.firebase.components;

public interface ComponentContainer {
}
