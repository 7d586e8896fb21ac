package com.teamdev.jxbrowser.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): marks the
 * public methods of a Java object that a page may call once the object is handed to it. On a class
 * it marks all public methods the class declares.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface JsAccessible {
}
