/*
 * Declares a type-level annotation, readable by reflection at run time, that pairs a path prefix
 * with an exception class.
 */
package de.dorrevia.mcommons.em;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ServiceExceptionMapper {

    // Neither element has a default, so each use must set both.
    String pathPrefix();

    Class<? extends Exception> exception();
}
