// Stand-in for ActiveAndroid (not served by any registry): a small working replacement, written from its callers.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Maps a Model field to a column: UNIQUE and NOT NULL constraints when set. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Only name, unique and notNull exist here; ActiveAndroid's Column also has length, index
     * groups and foreign-key actions.
     */
    String name();

    boolean unique() default false;

    boolean notNull() default false;
}
