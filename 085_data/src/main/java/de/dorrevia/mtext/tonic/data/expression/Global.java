/*
 * A marker annotation for types, kept only in source, so it never reaches class files or runtime.
 */
package de.dorrevia.mtext.tonic.data.expression;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented()
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface Global {
}
