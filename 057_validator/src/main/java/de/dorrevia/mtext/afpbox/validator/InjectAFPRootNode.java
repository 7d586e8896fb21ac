package de.dorrevia.mtext.afpbox.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used in validation task methods. Method parameters with base type
 * {@link AFPNode} are supported. Indicates that the AFP DOM document node should be passed
 * as parameter. (Use this, if the method needs to check for absolutely needed
 * resources. This can be annotated just with {@link InjectAFPObjectNodes} as well, but
 * it is more elegant with {@link InjectAFPRootNode}.)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface InjectAFPRootNode {

}
