package de.dorrevia.mtext.tonic.data;

/**
 * A {@link DataValidator} that stops at the first error.
 */
public class FirstErrorDataValidator extends DataValidator {

    public FirstErrorDataValidator(Language language) {
        super(language);
    }

    public FirstErrorDataValidator() {
        this(null);
    }

    @Override
    void validate(DataNode dataNode, Object value) {
        // Once any error has been recorded, every later call returns without validating.
        if (hasErrors())
            return;

        super.validate(dataNode, value);
    }
}
