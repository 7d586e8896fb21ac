/*
 * Strategy the generator uses per class. matchClass and matchConstructor filter QDox classes and
 * constructors, classWasSkipped reports a class that cannot be built, and getParserModel builds
 * the model for an accepted one.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaConstructor;
import com.thoughtworks.qdox.model.JavaField;

import java.util.Map;

/**
 * Defines acceptation criteria for java classes and constructors
 *
 */
interface JavaClassProcessor {

    boolean matchClass(JavaClass javaClass);

    boolean matchConstructor(JavaConstructor constructor);

    void classWasSkipped(JavaClass clazz);

    ParserModel getParserModel(String idName, JavaClass adaptedClass, JavaConstructor constructor, Map<JavaField, AdapterModel> adapters);
}
