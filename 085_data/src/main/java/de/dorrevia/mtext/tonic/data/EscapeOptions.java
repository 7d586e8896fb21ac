/*
 * Wraps an int of flags that record which special characters are kept when escaping. Each isRetain
 * getter tests one flag through SpecialCharacters.getRetain, and the matching Builder setter sets
 * it through SpecialCharacters.setRetain with the same constant. A new flag therefore needs the
 * same number in both places. The value 0 counts as null and maps to the shared ESCAPE_ALL
 * instance.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.util.SpecialCharacters;

/**
 * Flags telling which special characters are retained when escaping.
 */
public class EscapeOptions implements Nullable {

    /**
     * 0 is the value of ESCAPE_ALL and makes isNull true.
     */
    private final int mValue;

    private EscapeOptions(int value) {
        mValue = value;
    }

    /**
     * The constructor is private and of returns this instance for 0, so any options with no flags,
     * from of or the Builder, are this same object.
     */
    public static final EscapeOptions ESCAPE_ALL = new EscapeOptions(0);

    @Attribute(name = "retain-apostrophe")
    public boolean isRetainApostrophe() {
        // Uses the same constant, 32, as setRetainApostrophe.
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

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<EscapeOptions> {

        private int mValue;

        public Builder setRetainApostrophe(Boolean value) {
            // Only Boolean.TRUE sets the flag; false or null leaves the bits unchanged, so a
            // setter never clears a flag that is already set.
            if (value == Boolean.TRUE)
                mValue = SpecialCharacters.setRetain(mValue, 32);
            return this;
        }

        public Builder setRetainCaret(Boolean value) {
            if (value == Boolean.TRUE)
                mValue = SpecialCharacters.setRetain(mValue, 1);
            return this;
        }

        public Builder setRetainHash(Boolean value) {
            if (value == Boolean.TRUE)
                mValue = SpecialCharacters.setRetain(mValue, 8);
            return this;
        }

        public Builder setRetainLeftAngleBracket(Boolean value) {
            if (value == Boolean.TRUE)
                mValue = SpecialCharacters.setRetain(mValue, 64);
            return this;
        }

        public Builder setRetainSemicolon(Boolean value) {
            if (value == Boolean.TRUE)
                mValue = SpecialCharacters.setRetain(mValue, 4);
            return this;
        }

        public Builder setRetainStartingDot(Boolean value) {
            if (value == Boolean.TRUE)
                mValue = SpecialCharacters.setRetain(mValue, 16);
            return this;
        }

        public Builder setRetainUnderscore(Boolean value) {
            if (value == Boolean.TRUE)
                mValue = SpecialCharacters.setRetain(mValue, 2);
            return this;
        }

        @Override
        public EscapeOptions build() {
            // Goes through of, so a builder with no flags set returns ESCAPE_ALL.
            return EscapeOptions.of(mValue);
        }

        @Override
        protected EscapeOptions createInstance() {
            return null;
        }
    }

    @Override
    public boolean isNull() {
        // Counts as null exactly when no flag is set, which makes ESCAPE_ALL the null value.
        return mValue == 0;
    }

    public static EscapeOptions of(int escapeOptions) {
        // of(0) returns ESCAPE_ALL; any other value, such as of(9), creates a new instance on each
        // call.
        return escapeOptions == 0 ? ESCAPE_ALL : new EscapeOptions(escapeOptions);
    }
}
