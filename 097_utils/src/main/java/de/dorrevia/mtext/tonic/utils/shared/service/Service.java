package de.dorrevia.mtext.tonic.utils.shared.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept in class files but not at runtime; the GWT generator reads it from source at compile time.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@Documented
public @interface Service
{
	/**
	 * Default marker meaning the first interface the annotated class implements is used.
	 */
	public static class DefaultServiceIfc {}

	public static enum Platform {JVM, GWT}

	/**
	 * The optional class of the service interface that is implemented by the annotated class.
	 *
	 * @return
	 */
	Class<?> value() default DefaultServiceIfc.class;

	/**
	 * The platforms that the annotated class live on.
	 *
	 * @return
	 */
	Platform[] platform() default {Platform.JVM, Platform.GWT};
}
