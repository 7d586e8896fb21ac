/*
 * Base for span items that carry a mutable name and a fixed numeric id, which is taken from the
 * shared ElementIdGenerator when the object is constructed. Renaming goes through an undoable
 * Operation rather than a direct field write.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementIdGenerator;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public abstract class AbstractContentMarker extends AbstractSpanItem {

    protected String mName;
    /**
     * Assigned once in the constructor from the ElementIdGenerator singleton, so every marker gets
     * its id at creation, including one built by a builder.
     */
    protected final long mGeneratedId;

    protected AbstractContentMarker(String name) {
        mName = name;
        mGeneratedId = ElementIdGenerator.getInstance().getGeneratedId();
    }

    public String getName() {
        return mName;
    }

    public long getGeneratedId() {
        return mGeneratedId;
    }

    /**
     * Hands the current and new name to setSpanItemProperty together with NAME_SETTER and returns
     * the Operation it yields.
     */
    public Operation setName(Span parent, String name) {
        return setSpanItemProperty(parent, mName, name, NAME_SETTER);
    }

    public static final String NAME_PROPERTY = "AbstractContentMarker.Name";

    /**
     * Writes the name field directly and reports NAME_PROPERTY as the property name for the
     * operation machinery.
     */
    private static final AbstractElement.PropertySetter NAME_SETTER = new AbstractElement.PropertySetter<AbstractContentMarker, String>() {
        public void setProperty(AbstractContentMarker element, String value) {
            element.mName = value;
        }

        public String getPropertyName() {
            return NAME_PROPERTY;
        }
    };
}
