/*
 * Static helpers for a source generator that inspects Java sources through QDox. They classify
 * field types: primitive int, wrappers, String, arrays of primitives or wrappers, and a
 * java.util.List with a boxed type argument. They also walk superclass chains and pick public
 * instance fields. Factory classes are found by parsing a source tree with getJavaClasses, then
 * asking getFactoryClassTypeParameters for each class, and mapping every type argument of the
 * given generic interface to its factory. The remaining helpers collect .afp files, format values
 * and strip the afpbox package prefix from names.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.generator;

import com.thoughtworks.qdox.JavaProjectBuilder;
import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaField;
import com.thoughtworks.qdox.model.JavaType;
import com.thoughtworks.qdox.model.impl.DefaultJavaClass;
import com.thoughtworks.qdox.model.impl.DefaultJavaParameterizedType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * True only for a parameterized java.util.List with exactly one type argument that is a
	 * JavaClass and isA one of Generator.BOXED_TYPES, compared by canonical name; raw lists and
	 * anything else give false.
	 */
	static boolean isListOfBoxedTypes(final JavaClass fieldType) {
		if (isParamertrizedList(fieldType)) {
			// The cast holds because isParamertrizedList already passed isParametrized, which
			// requires a DefaultJavaParameterizedType.
			final List<JavaType> typeParameters = getTypeParameters((DefaultJavaParameterizedType) fieldType);
			if (typeParameters.size() == 1) {
				final JavaType parameterType = typeParameters.get(0);
				if (parameterType instanceof JavaClass) {
					final JavaClass actualType = (JavaClass) parameterType;
					return Generator.BOXED_TYPES.stream().map(Class::getCanonicalName).anyMatch(actualType::isA);
				}
			}
		}
		return false;
	}

	/**
	 * Recursively collects every regular file whose name ends in .afp; a null dir, or one whose
	 * listFiles is null, gives an empty set, and being a HashSet the result keeps no order.
	 */
	public static Collection<File> listFileTree(final File dir) {
		final Set<File> fileTree = new HashSet<>();
		if ((dir == null) || (dir.listFiles() == null)) {
			return fileTree;
		}
		for (final File entry : dir.listFiles()) {
			if (entry.isFile() && entry.getName().endsWith(".afp")) {
				fileTree.add(entry);
			} else {
				// Plain files without the suffix also reach this call, but listFiles is null for a
				// file, so they add nothing and only directories contribute.
				fileTree.addAll(listFileTree(entry));
			}
		}
		return fileTree;
	}

	/**
	 * Keys ending in .mTypeID are shown as upper-case hex with a 0x prefix, e.g. 211 gives "0xD3",
	 * so field must then be an Integer for the cast; other keys use toString, so field must not be
	 * null.
	 */
	public static String getFormaterFor(String key, Object field) {
		if (key.matches(".*\\.mTypeID" + "$")) {
			return "0x" + Integer.toHexString((int) field).toUpperCase();
		} else {
			return field.toString();
		}
	}

	public static String getRelativePackagePath(JavaClass clazz) {
		// Only the first occurrence is removed and the leading dot stays, e.g.
		// "de.dorrevia.mtext.afpbox.triplets" gives ".triplets".
		return clazz.getPackageName().replaceFirst(Pattern.quote("de.dorrevia.mtext.afpbox"), "");
	}

	/**
	 * Accepts null; true only for java.util.List with at least one actual type argument, so a raw
	 * List gives false.
	 */
	public static boolean isParamertrizedList(JavaClass clazz) {
		if ((clazz == null) || !isParametrized(clazz) || !(clazz.getCanonicalName().equals("java.util.List"))) {
			return false;
		}
		return true;
	}

	static boolean isParametrized(final JavaClass type) {
		if (type instanceof DefaultJavaParameterizedType) {
			return !((DefaultJavaParameterizedType) type).getActualTypeArguments().isEmpty();
		}
		return false;
	}

	/**
	 * Keys are wrapper class names and values are the matching primitive names; isWrapper looks up
	 * the type's fully qualified name here.
	 */
	static final Map<String, String> WRAPPERS = new HashMap<>();

	static {
		WRAPPERS.put(Boolean.class.getName(), "boolean");
		WRAPPERS.put(Byte.class.getName(), "byte");
		WRAPPERS.put(Character.class.getName(), "char");
		WRAPPERS.put(Short.class.getName(), "short");
		WRAPPERS.put(Integer.class.getName(), "int");
		WRAPPERS.put(Long.class.getName(), "long");
		WRAPPERS.put(Float.class.getName(), "float");
		WRAPPERS.put(Double.class.getName(), "double");
	}

	static boolean isWrapper(JavaClass type) {
		return WRAPPERS.containsKey(type.getFullyQualifiedName());
	}

	static boolean isString(JavaClass type) {
		return type.getFullyQualifiedName().equals(String.class.getName());
	}

	static List<JavaType> getTypeParameters(final DefaultJavaParameterizedType clazz) {
		return clazz.getActualTypeArguments();
	}

	/**
	 * Looks for parametrizedInterface among the interfaces clazz lists as implemented, matched by
	 * equals against a DefaultJavaClass built from its canonical name, and returns that
	 * interface's actual type arguments; if it is absent or not parameterized the result is an
	 * empty list.
	 */
	public static List<JavaType> getFactoryClassTypeParameters(JavaClass clazz, final Class parameterizedInterface) {
		DefaultJavaClass factoryInterface = new DefaultJavaClass(parameterizedInterface.getCanonicalName());
		List<JavaType> interfaces = clazz.getImplements();
		if (interfaces != null) {
			if (interfaces.contains(factoryInterface)) {
				// indexOf uses the same equals match, so the element fetched is the declared
				// interface with its type arguments, not the bare lookup key.
				JavaType productType = interfaces.get(interfaces.indexOf(factoryInterface));
				if (productType instanceof DefaultJavaParameterizedType) {
					DefaultJavaParameterizedType paramType = (DefaultJavaParameterizedType) productType;
					return paramType.getActualTypeArguments();
				}
			}
		}
		return Collections.EMPTY_LIST;
	}

	static boolean isArrayOfPrimitivesOrWrappers(final JavaClass clazz) {
		if (clazz.isArray()) {
			final JavaClass componentType = clazz.getComponentType();
			if (componentType.isPrimitive() || isWrapper(componentType)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Nearest superclass first, stopping before java.lang.Object or at an unresolved (null)
	 * superclass; clazz itself is excluded, e.g. C extends B extends A gives [B, A].
	 */
	static List<JavaClass> getSuperClasses(final JavaClass clazz) {
		final List<JavaClass> parents = new ArrayList<>();
		for (JavaClass parent = clazz.getSuperJavaClass(); hasInterestingSuperclass(parent); parent = parent
				.getSuperJavaClass()) {
			parents.add(parent);
		}
		return parents;
	}

	private static boolean hasInterestingSuperclass(JavaClass parent) {
		if ((parent == null) || parent.getFullyQualifiedName().equals("java.lang.Object")) {
			return false;
		}
		return true;
	}

	/**
	 * Only the primitive int matches; Integer does not.
	 */
	static boolean isInt(JavaClass fieldType) {
		if (fieldType.isPrimitive() && fieldType.getFullyQualifiedName().equals("int")) {
			return true;
		}
		return false;
	}

	/**
	 * Each type argument of a class's parametrizedInterface implementation becomes a key for that
	 * class; when two factories name the same product, the one visited later overwrites the
	 * earlier, in the order the builder returns classes.
	 */
	public static Map<JavaType, JavaClass> getFactoriesAndProducts(final File sourceTree,
			final Class parametrizedInterface) {
		System.out.printf("Searching for factories in %s%n", sourceTree.toString());
		final List<JavaClass> factories = getJavaClasses(sourceTree);
		final Map<JavaType, JavaClass> factoriesAndProducts = new HashMap<>();
		for (final JavaClass factory : factories) {
			// search for parametrized Factory
			final List<JavaType> actualTypeArguments = getFactoryClassTypeParameters(factory, parametrizedInterface);
			for (JavaType parameterType : actualTypeArguments) {
				factoriesAndProducts.put(parameterType, factory);
				System.out.printf("     * Factory [%s] => [%s]%n", factory.getName(), parameterType.getFullyQualifiedName());
			}
		}
		return factoriesAndProducts;
	}

	/**
	 * Same search as getFactoriesAndProducts, but keyed by the product's canonical name so callers
	 * can look up with a plain string.
	 */
	public static Map<String, JavaClass> getFactoriesFQNAndProducts(final File sourceTree,
			final Class parametrizedInterface) {
		System.out.printf("Searching for factories in %s%n", sourceTree.toString());
		final List<JavaClass> factories = getJavaClasses(sourceTree);
		final Map<String, JavaClass> factoriesAndProducts = new HashMap<>();
		for (final JavaClass factory : factories) {
			// search for parametrized Factory
			final List<JavaType> actualTypeArguments = getFactoryClassTypeParameters(factory, parametrizedInterface);
			for (JavaType parameterType : actualTypeArguments) {
				factoriesAndProducts.put(parameterType.getCanonicalName(), factory);
				System.out.printf("     * Factory [%s] => [%s]%n", factory.getName(), parameterType.getFullyQualifiedName());
			}
		}
		return factoriesAndProducts;
	}

	/**
	 * A new JavaProjectBuilder per call, so each call parses the whole tree again; the returned
	 * ArrayList is a fresh list.
	 */
	public static List<JavaClass> getJavaClasses(final File sourceTree) {
		final JavaProjectBuilder sources = new JavaProjectBuilder();
		sources.addSourceTree(sourceTree);
		return new ArrayList<>(sources.getClasses());
	}

	/**
	 * clazz itself is tested first, so a class counts as its own descendant; the walk stops at
	 * java.lang.Object or an unresolved superclass, and clazz must not be null.
	 */
	static boolean isDescendantOf(JavaClass clazz, final String parentClassFQN) {
		do {
			if (clazz.getFullyQualifiedName().equals(parentClassFQN)) {
				return true;
			}
			clazz = clazz.getSuperJavaClass();
		} while (clazz != null && !clazz.getFullyQualifiedName().equals(Object.class.getCanonicalName()));
		return false;
	}

	/**
	 * One DefaultJavaClass per argument, named by Class.getName, in argument order; no arguments
	 * give an empty list.
	 */
	static List<JavaType> createSignature(Class... clazz) {
		List<JavaType> signature = new ArrayList<>();
		for (Class c : clazz) {
			signature.add(new DefaultJavaClass(c.getName()));
		}
		return signature;
	}

	/**
	 * Keeps only fields that are both public and non-static, in the order getFields returns them.
	 */
	static List<JavaField> getValuableFieldsFromClass(final JavaClass clazz) {
		final List<JavaField> filteredFields = new ArrayList<>();
		for (final JavaField field : clazz.getFields()) {
			if (field.isStatic()) {
				continue;
			}
			if (!field.isPublic()) {
				continue;
			}
			filteredFields.add(field);
		}
		return filteredFields;
	}

	public static String shortend(String classFQN) {
		// Removes every occurrence of the package prefix, e.g.
		// "de.dorrevia.mtext.afpbox.triplets.Foo" gives "triplets.Foo".
		return classFQN.replaceAll("de.dorrevia.mtext.afpbox.", "");
	}
}
