// Stand-in for net.minecraft.core.Holder, written from the mod's calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** A registered value with its key (null key when the value is not registered) and its tags. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** key */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        public void addTag(TagKey<T> tag) {
            tags.add(tag);
        }

        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
