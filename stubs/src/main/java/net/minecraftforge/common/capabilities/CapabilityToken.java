// Stand-in for net.minecraftforge.common.capabilities.CapabilityToken, written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclassed anonymously, {@code new CapabilityToken<X>() {}}, so that X can be read back. */
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {
    }

    /** The type argument's name, from the subclass's generic superclass. */
    String getType() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType parameterized)) {
            throw new IllegalStateException("CapabilityToken must be subclassed with a type argument");
        }
        return parameterized.getActualTypeArguments()[0].getTypeName();
    }
}
