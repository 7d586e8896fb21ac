/*
 * Describes one parser or triplet class for which an adapter is generated, with its identifier
 * name, the chosen constructor and the per-field adapter models. Three factories fix the variants.
 * A custom adapter keeps only the id, the class and the adapter class. Parser and object adapters
 * keep the field adapters, the "Adapter" suffix and a base target package, and only parser
 * adapters keep a constructor. The adapter name, package and fully qualified name come from the
 * custom adapter class when one is set; otherwise they are built from the class name plus the
 * suffix, inside the target package extended by the class's relative package path.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaConstructor;
import com.thoughtworks.qdox.model.JavaField;

import java.util.List;
import java.util.Map;

/**
 * Describes a parser class as root element in a parser tree
 *
 */
public class ParserModel {

    private final JavaClass mParserClass;

    private final String mIdName;

    private final Map<JavaField, AdapterModel> mFieldAdapters;

    private final JavaConstructor mConstructor;

    private final String mSuffix;
    private final String mTargetPackage;

    private final Class mCustomAdapter;


    private ParserModel(String sfTypeIDName, JavaClass javaClass, JavaConstructor constructor, Map<JavaField, AdapterModel> fieldAdapters, String suffix, String targetPackage, Class customAdapter) {
        mIdName = sfTypeIDName;
        mParserClass = javaClass;
        mConstructor = constructor;
        mFieldAdapters = fieldAdapters;
        mSuffix = suffix;
        mTargetPackage = targetPackage;
        mCustomAdapter = customAdapter;
    }

    public static ParserModel forCustomObjectAdapter(String tripletIDName, JavaClass adaptedClass, Class customAdapterClass) {
        // Constructor, field adapters, suffix and target package stay null, so every adapter
        // getter must take its custom-adapter branch.
        return new ParserModel(tripletIDName, adaptedClass, null, null, null, null, customAdapterClass);
    }

    public static ParserModel forParserAdapter(String sfTypeIDName, JavaClass javaClass, JavaConstructor constructor, Map<JavaField, AdapterModel> fieldAdapters) {
        return new ParserModel(sfTypeIDName, javaClass, constructor, fieldAdapters, "Adapter", "de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers", null);
    }

    public static ParserModel forObjectAdapter(String tripletIDName, JavaClass javaClass, Map<JavaField, AdapterModel> fieldAdapters) {
        return new ParserModel(tripletIDName, javaClass, null, fieldAdapters, "Adapter", "de.dorrevia.mtext.workbench.afpviewer.xdom.adapters", null);
    }

    /**
     * Appends to the caller's list instead of returning a new one, and keeps only public
     * non-static fields, in the order getFields returns them.
     */
    public static void extractFieldsFromClass(JavaClass javaClass, List<JavaField> fields) {
        for (JavaField javaField : javaClass.getFields()) {
            if (isFieldSuitableForExtraction(javaField)) {
                fields.add(javaField);
            }
        }
    }

    private static boolean isFieldSuitableForExtraction(JavaField javaField) {
        // Ignore static fields and fields that are not public
        if (javaField.isPublic() && !javaField.isStatic()) {
            return true;
        } else {
            return false;
        }
    }

    public String getId() {
        return mIdName;
    }

    public String getSimpleName() {
        return mParserClass.getName();
    }

    public String getFullyQualifiedName() {
        return mParserClass.getFullyQualifiedName();
    }

    public String getAdapterSimpleName() {
        if (mCustomAdapter != null) {
            return mCustomAdapter.getSimpleName();
        } else {
            // For example, a parser class named MyParser yields MyParserAdapter.
            return getSimpleName() + mSuffix;
        }
    }

    public String getAdapterPacakge() {
        if (mCustomAdapter != null) {
            return mCustomAdapter.getPackage().getName();
        } else {
            return mTargetPackage + Utils.getRelativePackagePath(mParserClass);
        }
    }

    public String getAdapterFullyQualifiedName() {
        if (mCustomAdapter != null) {
            return mCustomAdapter.getName();
        } else {
            // Repeats the package computation of getAdapterPacakge and appends the simple name;
            // the two results agree only while both formulas match.
            return mTargetPackage + Utils.getRelativePackagePath(mParserClass) + "." + getAdapterSimpleName();
        }
    }

    public boolean hasCustomAdapter() {
        if (mCustomAdapter != null) {
            return true;
        } else {
            return false;
        }
    }


    public String getParserPackage() {
        return mParserClass.getPackageName();
    }

    JavaClass getParserClass() {
        return mParserClass;
    }

    JavaConstructor getConstructor() {
        return mConstructor;
    }

    public Map<JavaField, AdapterModel> getAdapters() {
        return mFieldAdapters;
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("Parser [");
        sb.append(" name=\"").append(getSimpleName()).append("\"");
        sb.append(" constructor=\"").append(String.valueOf(mConstructor)).append("\"");
        // For a custom-adapter model the field adapters print as "-", and the null constructor
        // prints as "null" through String.valueOf.
        sb.append(" fields=\"").append(mFieldAdapters != null ? mFieldAdapters.toString() : "-").append("\"");
        sb.append("]");
        return sb.toString();
    }
}
