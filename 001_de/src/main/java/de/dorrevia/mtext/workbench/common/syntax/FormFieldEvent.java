package de.dorrevia.mtext.workbench.common.syntax;

import java.util.Objects;

/**
 * The handler of a form field event as it stands in the source, e.g. "mtx:scripts/a.js#init",
 * "mailto:a@b", "mailtofdf:", "sendpost:" or "goto:" targets. The value is null when the event has
 * no handler; such an event is not written.
 */
public class FormFieldEvent {
    private final String mValue;

    public FormFieldEvent(final String value) {
        mValue = value;
    }

    /**
     * Returns the handler as it is written in the source; null when there is none.
     */
    @Override
    public String toString() {
        return mValue;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mValue);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final FormFieldEvent other = (FormFieldEvent) obj;
        return Objects.equals(mValue, other.mValue);
    }
}
