/*
 * Decides which structured-field parser classes an adapter can be generated for, and logs each
 * decision to standard output. A class passes matchClass if a custom adapter is registered under
 * its canonical name, or if it is a public, non-abstract descendant of
 * AbstractParsedStructuredField. A constructor passes matchConstructor only if it has parameters
 * and every parameter type has an entry in the factory map. getParserModel checks the same
 * custom-adapter map again to choose between a custom-adapter model and a generated parser-adapter
 * model.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaConstructor;
import com.thoughtworks.qdox.model.JavaField;
import com.thoughtworks.qdox.model.JavaType;

import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Check if the overall adapter class can be build
 *
 */

class FactoryAwareParserProcessor implements JavaClassProcessor {

    /**
     * Keyed by constructor parameter type; only the presence of a key is checked here, and the
     * mapped classes are not used.
     */
    private final Map<JavaType, JavaClass> mParamterFactories;
    /**
     * Keys are canonical class names as returned by JavaClass.getCanonicalName; values are the
     * adapter classes used instead of generated ones.
     */
    private final Map<String, Class> mCustomAdapters;

    public FactoryAwareParserProcessor(Map<JavaType, JavaClass> parameterFactories, Map<String, Class> customAdapters) {
        mParamterFactories = parameterFactories;
        mCustomAdapters = customAdapters;
    }

    @Override
    public boolean matchClass(JavaClass clazz) {
        System.out.printf("----------------------------------------------------------------------------%n");
        System.out.println("> Analysing " + clazz.toString());

        Class<AbstractParsedStructuredField> requiredSuperClass = AbstractParsedStructuredField.class;
        String className = clazz.getCanonicalName();
        // A registered custom adapter takes priority, so such a class is accepted even if it is
        // abstract or not a structured-field descendant.
        if (mCustomAdapters.containsKey(className)) {
            System.out.printf("     => class ACCEPTED (custom adapter is specified %s)%n)", mCustomAdapters.get(className).getCanonicalName());
            return true;
        } else if (Utils.isDescendantOf(clazz, requiredSuperClass.getName()) && clazz.isPublic() && !clazz.isAbstract()) {
            System.out.println("     => class signature ACCEPTED ");
            return true;
        } else {
            System.out.printf("     => class signature REJECTED modifiers=%s descendantOf(%s) => %s%n", clazz.getModifiers(), Utils.shortend(requiredSuperClass.getCanonicalName()), Utils.isDescendantOf(clazz, requiredSuperClass.getName()));
            return false;
        }
    }

    @Override
    public boolean matchConstructor(JavaConstructor constructor) {
        List<JavaType> parameterTypes = constructor.getParameterTypes();

        System.out.printf("     > Matching constructor \"%s\"%n", constructor.toString());
        if(constructor.getDeclaringClass().getName().matches(".*")) {

            // A constructor without parameters is rejected, so a default constructor never
            // qualifies.
            if (parameterTypes.isEmpty()) {
                System.out.printf("          => REJECTED | No paramters %n");
                return false;
            }

            // Stops at the first parameter type that has no factory: for parameter types (A, B)
            // with a factory only for A, B causes the rejection.
            for (JavaType javaType : parameterTypes) {
                if (!mParamterFactories.containsKey(javaType)) {
                    System.out.printf("          => REJECTED | Missing factory (%s) %n", javaType.getCanonicalName());
                    return false;
                }
            }
            System.out.printf("          => ACCEPTED | Found all factories for (%s)%n", constructor.toString());
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void classWasSkipped(JavaClass clazz) {
        System.out.printf("%n=============================================================================================%n====> RESULT: CANNOT BUILD THIS CLASS ====> [%s]%n=============================================================================================%n%n", clazz);
    }

    @Override
    public ParserModel getParserModel(String idName, JavaClass clazz, JavaConstructor constructor, Map<JavaField, AdapterModel> adapters) {
        String className = clazz.getCanonicalName();
        // Mirrors the first branch of matchClass; a custom-adapter class gets a model without a
        // constructor or field adapters.
        if (mCustomAdapters.containsKey(className)) {
            return ParserModel.forCustomObjectAdapter(idName, clazz, mCustomAdapters.get(className));
        } else {
            return ParserModel.forParserAdapter(idName, clazz, constructor, adapters);
        }
    }
}
