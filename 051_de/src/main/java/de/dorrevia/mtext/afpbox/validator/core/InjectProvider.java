/*
 * Turns an injection annotation on a field or parameter into a function that fetches the matching
 * value from ContextWithCache when an instance is created or a method is called. get maps one
 * annotation to a provider and returns null for annotations it does not know, so unrelated
 * annotations can sit alongside it. getForFieldOrParameter allows at most one annotation to yield
 * a provider.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPLeafNodes;
import de.dorrevia.mtext.afpbox.validator.InjectAFPObjectNodes;
import de.dorrevia.mtext.afpbox.validator.InjectAFPRootNode;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;

interface InjectProvider {

  Object getValue(ContextWithCache contextWithCache) throws Exception;

  static InjectProvider get(Class<?> type, Annotation anno) {
    if (anno instanceof InjectAFPValidationContext) {
      return ContextWithCache::getContext;

    } else if (anno instanceof InjectAFPValidationConfig) {
      return ContextWithCache::getConfig;

    } else if (anno instanceof InjectAFPRootNode) {
      return ContextWithCache::getRoot;

    } else if (anno instanceof InjectAFPObjectNodes) {
      // The IDs are read once and captured, so every call passes the same values and hits the same
      // collectNodes cache entry.
      int[] ids = ((InjectAFPObjectNodes) anno).value();
      return c -> c.collectNodes(ids, AFPObjectNode.class);

    } else if (anno instanceof InjectAFPLeafNodes) {
      int[] ids = ((InjectAFPLeafNodes) anno).value();
      return c -> c.collectNodes(ids, AFPLeafNode.class);

    } else if (anno instanceof InjectAFPHelper) {
      // The declared field or parameter type is the helper class that is looked up.
      return c -> c.findHelper(type, ((InjectAFPHelper) anno).required());

    } else if (anno instanceof WithAFPNodes) {
      // Node slots are handled by CompiledValidationMethod itself, so reaching this point from a
      // field or constructor parameter fails compilation.
      throw new RuntimeException("With* annotations are not allowed in this context");

    } else {
      return null;
    }
  }

  static InjectProvider getForFieldOrParameter(Class<?> type, Annotation[] annos) {
    InjectProvider value = null;

    for (Annotation a : annos) {
      InjectProvider v = InjectProvider.get(type, a);
      if (v != null) {
        if (value != null) {
          throw new RuntimeException("Multiple annotations found");
        } else {
          value = v;
        }
      }
    }

    // Null when no inject annotation is present; each caller decides whether that is an error.
    return value;
  }

  static InjectProvider getForField(Class<?> type, Field field) {
    return getForFieldOrParameter(type, field.getAnnotations());
  }

  static InjectProvider getForParameter(Class<?> type, Parameter par) {
    return getForFieldOrParameter(type, par.getAnnotations());
  }

}
