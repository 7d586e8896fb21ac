package de.dorrevia.mtext.afpbox.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used in validation task methods. Parameters with type
 * {@link AFPValidationContext} can be injected. Indicates that a
 * {@link AFPValidationContext} instance should be passed for the parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface InjectAFPValidationContext {

}
