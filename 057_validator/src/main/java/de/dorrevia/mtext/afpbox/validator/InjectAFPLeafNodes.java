package de.dorrevia.mtext.afpbox.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used in validation task methods. Method parameters with base types
 * {@link AFPLeafNode} is supported. Indicates that all leaf nodes
 * found in the document should be passed as parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface InjectAFPLeafNodes {

	/**
	 * The optional values array can be used to annotate the parameter with a
	 * specific type ID. Only objects with the specified type ID are injected.<br>
	 * If no values array is set, any type ID is allowed.
	 */
	int[] value() default {};
}
