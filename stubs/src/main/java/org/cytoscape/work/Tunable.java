// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Tunable {
    String description() default "";

    String longDescription() default "";

    String exampleStringValue() default "";

    boolean required() default false;
}
