// Stand-in for net.minecraft.core.NonNullList, written from the mod's calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A list that refuses nulls; withSize lists are fixed-size. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;

    protected NonNullList(List<E> list) {
        this.list = list;
    }

    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new ArrayList<>());
    }

    /**
     * clear on a withSize list throws here, because it goes through remove; the game's NonNullList
     * instead sets every slot back to the fill value.
     */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Objects.requireNonNull(fill);
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)) {
            @Override
            public void add(int index, E element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public E remove(int index) {
                throw new UnsupportedOperationException();
            }
        });
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public E set(int index, E value) {
        return list.set(index, Objects.requireNonNull(value));
    }

    @Override
    public void add(int index, E value) {
        list.add(index, Objects.requireNonNull(value));
    }

    @Override
    public E remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}
