package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the default attribute or element that will be returned during deserialization if the XML element is not present.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface Default {
	
	/**
	 * Defines the defaul value that will be returned if the corresponding XML element is not present.
	 * <p>
	 * This default string will be converted using the Java Beans {@link java.beans.PropertyEditor} registered for the expected
	 * type of the respective property.
	 */
	String value();

}
