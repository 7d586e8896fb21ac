/*
 * Marks a validation method's node parameter with node type IDs and parent IDs; an empty value
 * registers the method for every node of that parameter's type.
 */
package de.dorrevia.mtext.afpbox.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface WithAFPNodes
{
	int[] value() default {};
	int[] parent() default {};
}
