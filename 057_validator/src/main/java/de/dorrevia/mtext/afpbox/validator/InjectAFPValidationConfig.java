package de.dorrevia.mtext.afpbox.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used in validation task methods. Method parameters with base types
 * {@link AFPValidationConfig} is supported. Indicates that a
 * {@link AFPValidationConfig} configuration object should be passed as parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface InjectAFPValidationConfig {

}
