/*
 * Firebase component factory whose create ignores the container and hands back the object stored
 * at construction, so every request gets that one reference.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class SingletonFactory implements ComponentFactory {

    public final Object value;

    public SingletonFactory(Object obj) {
        this.value = obj;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        return this.value;
    }
}
