package de.dorrevia.mtext.afpbox.internal.common;

import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Utility class to handle Byte codes with enumerated semantic. Most referenced enumerations
 * include a method <code>getCode()</code>. To get an Java enum from the
 * byte code, use the following code snippet:<br>
 * <code>
 * <pre>{@code
 * // Get the enum MAPMIN (Map Mixing)
 * final int code = ...; // (Byte code, e.g. TLV.getDataAsByte().)
 * assert code >= 0 && code <= 255;
 * MAPMIN mapMix = EnumCodes.getEnumInstance(code, MAPMIN.class);
 * }</pre>
 * </code>
 *
 */
public final class EnumCodes {
    /**
     * Keyed by class and code together, so different enums may use the same code.
     */
    private static final ConcurrentMap<ClassCodePair, Enum<?>>  INSTANCES = new ConcurrentHashMap<>();

    private EnumCodes() {
    	// Avoid instances
    }

    /**
     * Registers one enum value with a related code. This method should be called by the implementation of the
     * related enum.
     *
     * @param code The code related to this enum.
     * @param enumInstance The newly registered enum
     * @param <E> Generic type of the enum
     */
    public static <E extends Enum<E>> void register(int code, E enumInstance) {
        // The key uses the runtime class; a constant with its own class body registers under that
        // subclass, not under the enum type. A second registration for the same pair replaces the
        // first.
        INSTANCES.put(new ClassCodePair(enumInstance.getClass(), code), enumInstance);
    }

    /**
     * Gets an enum instance for a enum class and an associated code. In most cases, this method
     * is used for enum classes with fields <code>code</code> & <code>getCode</code>, but any other
     * enum can also be returned as soon as it is registered for the given code.
     *
     * @param code The (byte-)code
     * @param clazz The enum class to be searched.
     * @param <E> The generic class of the enum to be returned
     * @return E The enum instance.
     * @throws AFPEnumException If there is no enum of type E for the given code.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> E getEnumInstance(int code, Class<E> clazz) throws AFPEnumException {
        ClassCodePair key = new ClassCodePair(clazz, code);
        E result = (E) INSTANCES.get(key);
        if (result == null) {
            // Holding the Class object alone does not run the enum's static initialiser; touching
            // its constants does, so its codes are registered before the lookup is repeated.
            clazz.getEnumConstants();
            result = (E) INSTANCES.get(key);
        }
        if (result == null)
            throw new AFPEnumException(String.format("Illegal enum code X'%02x' for %s.", code, clazz));
        return result;
    }

    private static final class ClassCodePair {
        public final Class<?> mClass;
        public final int mCode;

        private ClassCodePair(Class<?> clazz, int code) {
            mClass = clazz;
            mCode = code;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, which compares the same two fields.
            return mClass.hashCode() * 31 + mCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ClassCodePair other = (ClassCodePair) obj;
            if (!Objects.equals(mClass, other.mClass) || mCode != other.mCode) {
                return false;
            }
            return true;
        }
    }

}
