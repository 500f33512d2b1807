// Stand-in for QMBForm (not served by any registry): a small working replacement, written from its callers.
package com.quemb.qmbform.descriptor;

import java.io.Serializable;

public class Value<T> implements Serializable {
    private final T mValue;

    public Value(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }
}
