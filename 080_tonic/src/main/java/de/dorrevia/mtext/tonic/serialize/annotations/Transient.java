package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the classmember as not to be processed by the serialized explicitly (if this annotation is present,
 * the member will not be part of the serialization process!)
 */
@Documented
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
@Retention(RetentionPolicy.SOURCE)
public @interface Transient {

    /**
     * defines if a serializer shall be generated for the member (if the flag is not set the member will not be serialized)
     */
    boolean generateSerializer() default false;
    
    /**
     * defines if a deserializer shall be generated for the member (if the flag is not set the member will not be 
     * deserialized)
     */
    boolean generateDeserializer() default false;

    /**
     * Defines that this member shall be excluded from the UI contribution model.
     */
    boolean ignoreInUIContribution() default false;
}
