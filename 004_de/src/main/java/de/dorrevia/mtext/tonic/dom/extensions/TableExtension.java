/*
 * Represents a table-level extension instance that is attached to a part reference and typed as a
 * TableElement over TableChild nodes. It can only be built through the static builder method,
 * since Builder's constructor is private. Both getBuilder and createCopyBuilder return a new
 * builder for the supplied PartRef. TableExtensionDef creates instances this way, copying its own
 * id onto each.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class TableExtension
        extends Extension<PartRef, TableChild, TableExtension>
        implements TableElement<PartRef, TableChild> {

    /**
     * createInstance forwards mParent, the PartRef given to builder(), to the protected
     * constructor.
     */
    public static class Builder extends Extension.Builder<TableExtension, TableExtension.Builder, PartRef> {
        private Builder(PartRef parent) {
            super(parent);
        }

        protected TableExtension createInstance() {
            return new TableExtension(mParent);
        }
    }

    protected TableExtension(PartRef parent) {
        super(parent);
    }

    public Undelete<TableExtension> createUndelete() {
        return null;
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return null;
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return null;
    }

    public TableExtension.Builder getBuilder(PartRef parent) {
        return builder(parent);
    }

    public static TableExtension.Builder builder(PartRef parent) {
        return new TableExtension.Builder(parent);
    }

    protected TableExtension.Builder createCopyBuilder(PartRef parent) {
        return builder(parent);
    }
}
