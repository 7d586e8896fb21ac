/*
 * Turns the injection annotations on a task's field or parameter into a function that pulls the
 * matching value out of a ContextWithCache. The annotation is resolved once, and the returned
 * provider is then called on each invocation.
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
	Object getValue(ContextWithCache context) throws Exception;

	/**
	 * Returns null for annotations that inject nothing, so callers can pass over unrelated
	 * annotations. A WithAFPNodes annotation is rejected outright here.
	 */
	static InjectProvider get(Class<?> type, Annotation annotation) {
		if (annotation instanceof InjectAFPValidationContext) {
			return ContextWithCache::getContext;

		} else if (annotation instanceof InjectAFPValidationConfig) {
			return ContextWithCache::getConfig;

		} else if (annotation instanceof InjectAFPRootNode) {
			return ContextWithCache::getRoot;

		} else if (annotation instanceof InjectAFPObjectNodes) {
			// The ID array is read once and captured, so every call passes the same IDs to
			// collectNodes and hits its cache after the first.
			int[] ids = ((InjectAFPObjectNodes) annotation).value();
			return c -> c.collectNodes(ids, AFPObjectNode.class);

		} else if (annotation instanceof InjectAFPLeafNodes) {
			int[] ids = ((InjectAFPLeafNodes) annotation).value();
			return c -> c.collectNodes(ids, AFPLeafNode.class);

		} else if (annotation instanceof InjectAFPHelper) {
			// The declared type of the field or parameter is the helper lookup key, so it must be
			// the helper class or a supertype of it.
			return c -> c.findHelper(type, ((InjectAFPHelper) annotation).required());

		} else if (annotation instanceof WithAFPNodes) {
			throw new RuntimeException("With* annotations are not allowed in this context");

		} else {
			return null;
		}
	}

	/**
	 * At most one injecting annotation is allowed: with none the result is null, and with two or
	 * more it throws.
	 */
	static InjectProvider getForFieldOrParameter(Class<?> type, Annotation[] fieldOrParameterAnnotations) {
		InjectProvider provider = null;
		for (Annotation annotation : fieldOrParameterAnnotations) {
			InjectProvider nextProvider = InjectProvider.get(type, annotation);
			if (nextProvider != null) {
				if (provider == null) {
					provider = nextProvider;
				} else {
					throw new RuntimeException("Multiple annotations found");
				}
			}
		}
		return provider;
	}

	static InjectProvider getForField(Class<?> type, Field field) {
		return getForFieldOrParameter(type, field.getAnnotations());
	}

	static InjectProvider getForParameter(Class<?> type, Parameter parameter) {
		return getForFieldOrParameter(type, parameter.getAnnotations());
	}

}
