/*
 * A method annotation that is visible at runtime, with an optional name, empty by default, and a
 * nativeJs flag, false by default.
 */
package de.dorrevia.mtext.tonic.data.expression;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Function {

    String name() default "";

    boolean nativeJs() default false;

}
