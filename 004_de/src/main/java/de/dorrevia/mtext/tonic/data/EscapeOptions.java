/*
 * Holds a set of retain flags for special characters, packed into one int. The Builder adds flags
 * through SpecialCharacters.setRetain. Each getter reads its flag through
 * SpecialCharacters.getRetain with the same constant, and the getters are exposed as named
 * serialization attributes. The packed value 0 maps to the shared ESCAPE_ALL instance and reports
 * itself as null.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.util.SpecialCharacters;

public class EscapeOptions implements Nullable {

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<EscapeOptions> {

        /**
         * Accumulates flags from the setters; it starts at 0 and is passed to of by build.
         */
        private int mValue;

        public Builder setRetainApostrophe(final Boolean value) {
            // Compares by identity with Boolean.TRUE, so null and FALSE leave the flags unchanged.
            // The builder can therefore add flags but never clear one.
            if (value == Boolean.TRUE) {
                mValue = SpecialCharacters.setRetain(mValue, 32);
            }
            return this;
        }

        public Builder setRetainCaret(final Boolean value) {
            if (value == Boolean.TRUE) {
                mValue = SpecialCharacters.setRetain(mValue, 1);
            }
            return this;
        }

        public Builder setRetainHash(final Boolean value) {
            if (value == Boolean.TRUE) {
                mValue = SpecialCharacters.setRetain(mValue, 8);
            }
            return this;
        }

        public Builder setRetainLeftAngleBracket(final Boolean value) {
            if (value == Boolean.TRUE) {
                mValue = SpecialCharacters.setRetain(mValue, 64);
            }
            return this;
        }

        public Builder setRetainSemicolon(final Boolean value) {
            if (value == Boolean.TRUE) {
                mValue = SpecialCharacters.setRetain(mValue, 4);
            }
            return this;
        }

        public Builder setRetainStartingDot(final Boolean value) {
            if (value == Boolean.TRUE) {
                mValue = SpecialCharacters.setRetain(mValue, 16);
            }
            return this;
        }

        public Builder setRetainUnderscore(final Boolean value) {
            if (value == Boolean.TRUE) {
                mValue = SpecialCharacters.setRetain(mValue, 2);
            }
            return this;
        }

        @Override
        protected EscapeOptions createInstance() {
            // build does not call this method; it returns of(mValue) directly.
            return null;
        }

        @Override
        public EscapeOptions build() {
            return EscapeOptions.of(mValue);
        }

    }

    /**
     * This shared instance is what of(0) returns, and so is what a builder with no flag set
     * produces.
     */
    public static final EscapeOptions ESCAPE_ALL = new EscapeOptions(0);

    private final int mValue;

    private EscapeOptions(final int value) {
        mValue = value;
    }

    @Attribute(name = "retain-apostrophe")
    public boolean isRetainApostrophe() {
        // Each getter passes the same constant as its matching setter, here 32 as in
        // setRetainApostrophe. Its argument order is the reverse of setRetain's.
        return SpecialCharacters.getRetain(32, mValue);
    }

    @Attribute(name = "retain-caret")
    public boolean isRetainCaret() {
        return SpecialCharacters.getRetain(1, mValue);
    }

    @Attribute(name = "retain-hash")
    public boolean isRetainHash() {
        return SpecialCharacters.getRetain(8, mValue);
    }

    @Attribute(name = "retain-left-angle-bracket")
    public boolean isRetainLeftAngleBracket() {
        return SpecialCharacters.getRetain(64, mValue);
    }

    @Attribute(name = "retain-semicolon")
    public boolean isRetainSemicolon() {
        return SpecialCharacters.getRetain(4, mValue);
    }

    @Attribute(name = "retain-starting-dot")
    public boolean isRetainStartingDot() {
        return SpecialCharacters.getRetain(16, mValue);
    }

    @Attribute(name = "retain-underscore")
    public boolean isRetainUnderscore() {
        return SpecialCharacters.getRetain(2, mValue);
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public boolean isNull() {
        // True exactly when the packed value is 0.
        if (mValue == 0) return true;
        return false;
    }

    public static EscapeOptions of(final int escapeOptions) {
        // Zero maps to the shared instance, and any other value creates a new object on each call.
        // Since equals is not overridden, two such objects compare equal only when they are the
        // same instance.
        return escapeOptions == 0 ? ESCAPE_ALL : new EscapeOptions(escapeOptions);
    }

}
