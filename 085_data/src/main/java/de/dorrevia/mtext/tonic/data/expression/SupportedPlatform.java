/*
 * A type annotation listing the platforms a type supports, both JVM and GWT by default. With CLASS
 * retention it is written to class files but cannot be read by reflection.
 */
package de.dorrevia.mtext.tonic.data.expression;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@Documented
public @interface SupportedPlatform {

    public enum Platform {
        JVM,
        GWT,
    }

    Platform[] value() default { Platform.JVM, Platform.GWT };

}
