/*
 * Marks a widget field whose text is stored under propertyName; stored defaults are loaded into
 * the field named by variable.
 */
package de.dorrevia.mtext.workbench.wsdatasourcedef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because SimpleDataSourceDef reads the annotation through
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StoreValue {
    public abstract String propertyName();
    public abstract String variable();
}
