/*
 * Describes a generated object adapter for one QDox class. Its name is the class's simple name
 * plus "ObjectAdapter". Its package is the fixed adapters base package, extended by the class's
 * relative package path and, for inner classes, by a lower-cased outer-class part. It also holds
 * the per-field adapter models that are passed in.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaField;

import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;

import java.util.Map;
import java.util.regex.Pattern;

public class ObjectAdapterModel {
    private final JavaClass mAdaptedObject;

    private final String mAdapterPackage;

    private final Map<JavaField, AdapterModel> mAdapters;

    public ObjectAdapterModel(JavaClass clazz, Map<JavaField, AdapterModel> objectAdapters) {
        mAdaptedObject = clazz;
        mAdapters = objectAdapters;

        mAdapterPackage = "de.dorrevia.mtext.workbench.afpviewer.xdom.adapters" + Utils.getRelativePackagePath(mAdaptedObject) + getInnerClassPacakgePrefix(clazz);
    }

    /**
     * Removes the package from the start of the fully qualified name and the simple name from its
     * end, lower-cases what is left and drops one trailing dot. Both names are quoted with
     * Pattern.quote so that their dots match literally.
     */
    private static String getInnerClassPacakgePrefix(JavaClass clazz) {
        if (clazz.isInner()) {
            String packageName = Pattern.quote(clazz.getPackageName());
            String outerAndInner = clazz.getFullyQualifiedName().replaceFirst(packageName, "");
            String outer = outerAndInner.replaceFirst(Pattern.quote(clazz.getSimpleName()) + "$", "");
            return outer.toLowerCase().replaceAll("\\.$", "");
        } else {
            return "";
        }
    }

    public JavaClass getDescribedClass() {
        return mAdaptedObject;
    }

    public String getCategoryName() {
        return StringUtils.formatFieldName(mAdaptedObject.getSimpleName());
    }

    public String getSimpleName() {
        return mAdaptedObject.getSimpleName() + "ObjectAdapter";
    }

    Map<JavaField, AdapterModel> getAdapters() {
        return mAdapters;
    }

    public String getPackageName() {
        return mAdapterPackage;
    }


}
