// Stand-in for a hidden class of older Android frameworks that the served ACRA 4.9.2 uses (its
// IOUtils filters lines with it) and that newer frameworks, Robolectric's among them, no longer ship.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
