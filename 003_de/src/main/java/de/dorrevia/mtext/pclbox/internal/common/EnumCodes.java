/*
 * Maps each pair of enum class and integer code to one enum constant in a single static concurrent
 * map, so enums whose codes have gaps can still be looked up by code. register stores a constant
 * under its runtime class and code, and getEnumInstance builds the same key to read it back. A
 * lookup finds a constant only after register has run for that class and code.
 */
package de.dorrevia.mtext.pclbox.internal.common;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Special enum code helper class for PCL specific enums where
 * the code mapping may be non-consecutive.
 *
 */
public final class EnumCodes {

	private static final ConcurrentMap<ClassCodePair, Enum<?>> INSTANCES = new ConcurrentHashMap<>();

	private EnumCodes() {
	} // nop

	public static <E extends Enum<E>> void register(final int code, final E enumInstance) {
		// Registering the same class and code a second time replaces the constant stored earlier.
		INSTANCES.put(new ClassCodePair(enumInstance.getClass(), code), enumInstance);
	}

	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> E getEnumInstance(final int code, final Class<E> clazz) throws PCLEnumException {
		final E enumInstance = (E) INSTANCES.get(new ClassCodePair(clazz, code));
		if (enumInstance == null) {
			// An unregistered code or class ends here; for example, a code that no constant
			// registered gives this exception rather than null.
			throw new PCLEnumException(String.format("Illegal enum code %s for %s.", code, clazz));
		}
		return enumInstance;
	}

	private final static class ClassCodePair {

		public final Class<?> mClass;
		public final int mCode;

		private ClassCodePair(final Class<?> clazz, final int code) {
			mClass = clazz;
			mCode = code;
		}

		@Override
		public int hashCode() {
			// Pairs that are equal have the same class and code, so they get the same hash; this
			// keeps hashCode consistent with equals for the map.
			return mClass.hashCode() * 31 + mCode;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) { // NOSONAR
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			final ClassCodePair other = (ClassCodePair) obj;
			return Objects.equals(mClass, other.mClass) && mCode == other.mCode;
		}
	}
}
