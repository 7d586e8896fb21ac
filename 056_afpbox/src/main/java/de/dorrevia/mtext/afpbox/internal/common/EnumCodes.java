/*
 * Keeps one process-wide registry from an enum class and an integer code to the matching enum
 * constant, so a code read from data can be turned back into its constant. Callers fill it through
 * register; getEnumInstance looks up the pair, makes the enum class initialise once if the first
 * lookup misses, and throws AFPEnumException if the code is still unknown. The map is concurrent,
 * so registration and lookup may run on different threads.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class manages code tables for enums.
 */
public final class EnumCodes {
	private static final ConcurrentMap<ClassCodePair, Enum<?>> INSTANCES = new ConcurrentHashMap<>();

	private EnumCodes() {
		// Prevent instances.
	}

	public static <E extends Enum<E>> void register(int code, E enumInstance) {
		// Registering the same class and code again replaces the earlier constant.
		INSTANCES.put(new ClassCodePair(enumInstance.getClass(), code), enumInstance);
	}

	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> E getEnumInstance(int code, Class<E> clazz) throws AFPEnumException {
		ClassCodePair key = new ClassCodePair(clazz, code);
		E result = (E) INSTANCES.get(key);
		if (result == null) {
			// Touching the constants runs the enum's static initialiser, so its codes are
			// registered; this is needed only when the lookup misses.
			clazz.getEnumConstants();
			result = (E) INSTANCES.get(key);
		}
		if (result == null) {
			// For example, code 0x1f on an enum with no such code gives "Illegal enum code X'1f'
			// for class …".
			throw new AFPEnumException(String.format("Illegal enum code X'%02x' for %s.", code, clazz));
		}
		return result;
	}

	private static final class ClassCodePair {
		public final Class<?> mClass;
		public final int mCode;

		private ClassCodePair(Class<?> clazz, int code) {
			super();
			mClass = clazz;
			mCode = code;
		}

		@Override
		public int hashCode() {
			// Mixes the class hash with the code, so equal pairs always hash alike, as the map
			// needs.
			return mClass.hashCode()*31 + mCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			ClassCodePair other = (ClassCodePair) obj;
			// Two keys match only for the same Class object and the same code, in line with
			// hashCode.
			return Objects.equals(mClass, other.mClass) && mCode == other.mCode;
		}

	}

}
