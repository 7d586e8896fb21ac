package de.dorrevia.mtext.afpbox.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used in validation task methods. Indicates that a helper object of the
 * parameter's type should be passed as parameter value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface InjectAFPHelper {

	/**
	 * If <code>false</code>, null is passed instead of failing when no such helper
	 * is available. Default value of the flag is <code>true</code>.
	 */
	boolean required() default true;
}
