// Stand-in for the LitePal library, written for this project (LitePal is not served by any registry here).
// Column options read by org.litepal.LitePal when it creates a model's table.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** Becomes the column's DEFAULT; "" means none. For booleans "true"/"1" give 1, anything else 0. */
    String defaultValue() default "";

    /** Becomes UNIQUE. */
    boolean unique() default false;

    /** false becomes NOT NULL. */
    boolean nullable() default true;
}
