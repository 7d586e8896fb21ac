/*
 * Accepts triplet classes for adapter generation. A class qualifies when it is public and
 * non-abstract and its canonical name is not in Generator.BLACKLISTED_TYPES, and every constructor
 * is accepted without inspection. Each class decision is logged to standard output. getParserModel
 * uses the custom object adapter registered in Generator.CUSTOM_OBJECT_ADAPTERS when there is one;
 * otherwise it builds an object-adapter model from the field adapters. Unlike the structured-field
 * processor, a registered custom adapter does not make matchClass accept a class.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaConstructor;
import com.thoughtworks.qdox.model.JavaField;

import java.util.Map;

/**
 * Class processor for triplet parsers
 *
 */
public final class TripletClassProcessor implements JavaClassProcessor {

    @Override
    public boolean matchConstructor(JavaConstructor constructor) {
        // No matching required for triplets => always true
        return true;
    }

    @Override
    public boolean matchClass(JavaClass clazz) {
        System.out.printf("----------------------------------------------------------------------------%n");
        System.out.println("> Analysing " + clazz.toString());

        if (clazz.isPublic() && !isBlacklisted(clazz) && !clazz.isAbstract()) {
            System.out.println("     => class signature ACCEPTED");
            return true;
        } else {
            System.out.println("     => class signature REJECTED");
            return false;
        }
    }

    private static boolean isBlacklisted(JavaClass clazz) {
        return Generator.BLACKLISTED_TYPES.contains(clazz.getCanonicalName());
    }

    @Override
    public void classWasSkipped(JavaClass clazz) {
        System.out.printf("%n=============================================================================================%n====> RESULT: CANNOT BUILD THIS CLASS ====> [%s]%n=============================================================================================%n%n", clazz);
    }

    @Override
    public ParserModel getParserModel(String idName, JavaClass adaptedClass, JavaConstructor constructor, Map<JavaField, AdapterModel> adapters) {

        // A registered custom adapter replaces the generated one, and the constructor and field
        // adapters are then dropped.
        if (Generator.CUSTOM_OBJECT_ADAPTERS.containsKey(adaptedClass.getCanonicalName())) {
            Class customObjectAdapter = Generator.CUSTOM_OBJECT_ADAPTERS.get(adaptedClass.getCanonicalName());
            return ParserModel.forCustomObjectAdapter(idName, adaptedClass, customObjectAdapter);
        } else {
            return ParserModel.forObjectAdapter(idName, adaptedClass, adapters);
        }
    }


}
