/*
 * Collects what a generated class needs in its header: its simple name and package, a sorted set
 * of imports without repeats, a list of implemented interfaces, and an optional superclass with
 * one type parameter. The generator fills it through the package-private mutators. Readers get the
 * live collections from the public getters, not copies.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.model.JavaClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** 
 * Contains class information for the target class
 */

public class TargetModel {

    /**
     * TreeSet keeps the imports sorted alphabetically and drops repeats, so adding the same class
     * twice yields one entry.
     */
    private final Set<String> mImports = new TreeSet<>();

    private final List<String> mImplementedInterfacecs = new ArrayList<>();

    private final String mSimpleName;
    private final String mPackage;

    private String mExtendedClass;

    private String mExtendedClassParameter;

    public TargetModel(String classSimpleName, String packageName) {
        mSimpleName = classSimpleName;
        mPackage = packageName;
    }

    public TargetModel(Class clazz) {
        mSimpleName = clazz.getSimpleName();
        mPackage = clazz.getPackage().getName();
    }

    public String getSimpleName() {
        return mSimpleName;
    }

    public String getFullyQualifiedName() {
        return mPackage + "." + mSimpleName;
    }

    public String getPackage() {
        return mPackage;
    }

    public List<String> getImplementedInterfaces() {
        return mImplementedInterfacecs;
    }

    public Set<String> getImports() {
        return mImports;
    }

    public String getExtendedClass() {
        return mExtendedClass;
    }

    public String getExtendedClassParameter() {
        return mExtendedClassParameter;
    }

    void addToImports(String classCanoncialName) {
        mImports.add(classCanoncialName);
    }

    void addToImports(JavaClass clazz) {
        mImports.add(clazz.getCanonicalName());
    }

    void addToImports(Class clazz) {
        mImports.add(clazz.getCanonicalName());
    }

    /**
     * Stores only simple names, so the packages of these classes are not kept here. A null
     * parameterClass leaves any previously set parameter unchanged.
     */
    void setExtendedClass(Class extendedClass, JavaClass parameterClass) {
        mExtendedClass = extendedClass.getSimpleName();
        if (parameterClass != null) {
            mExtendedClassParameter = parameterClass.getSimpleName();
        }
    }
}
