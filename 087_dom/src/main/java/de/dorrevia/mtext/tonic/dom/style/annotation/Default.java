/*
 * Method annotation carrying a default as a string; with source retention only compile-time tools
 * can see it, not runtime reflection.
 */
package de.dorrevia.mtext.tonic.dom.style.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface Default {
	
	String value();
}
