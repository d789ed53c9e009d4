/*
 * Registers a fixed object as a Firebase component: create ignores the container and returns the
 * value given to the constructor, the same reference on every call.
 */
package app.component.factory;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class ConstantFactory implements ComponentFactory {

    public final Object value;

    public ConstantFactory(Object obj) {
        this.value = obj;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        return this.value;
    }
}
