/*
 * Defines a table-level extension definition that sits among table elements, accepts any
 * TableChild as a child and is itself both a TableChild and a TableElement. Its matching instance
 * type is TableExtension: getNewCorrespondingExtension builds one with this definition's id under
 * a part reference, and isExtensionCompatible accepts nothing else. Builders are only made by the
 * static builder method, and visiting goes to the table-specific DOMVisitor start and end
 * callbacks.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class TableExtensionDef
        extends ExtensionDef<TableElement, TableChild, TableExtensionDef>
        implements TableChild<TableElement, TableChild>, TableElement<TableElement, TableChild> {

    public static class Builder extends ExtensionDef.Builder<TableExtensionDef, TableExtensionDef.Builder, TableElement> {
        private Builder(TableElement parent) {
            super(parent);
        }

        protected TableExtensionDef createInstance() {
            return new TableExtensionDef(mParent);
        }
    }

    /**
     * Its builder starts with a null parent; the definition and the parent captured in
     * createUndelete go to the base class.
     */
    private static class UndeleteImpl extends ExtensionDef.ExtensionDefUndeleteImpl<TableExtensionDef, TableExtensionDef.Builder> {
        protected UndeleteImpl(TableExtensionDef element, Element parent) {
            super(element, parent);
        }

        protected TableExtensionDef.Builder createBuilder() {
            return builder(null);
        }
    }

    protected TableExtensionDef(TableElement parent) {
        super(parent);
    }

    public Undelete<TableExtensionDef> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitTableExtensionDefStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitTableExtensionDefEnd(this, currentResult);
    }

    /**
     * The new extension's parent is the PartRef argument, not this definition's parent; only the
     * id is copied across.
     */
    protected Extension getNewCorrespondingExtension(PartRef parent) {
        return (Extension) TableExtension.builder(parent).setId(getId()).build();
    }

    public TableExtensionDef.Builder getBuilder(TableElement parent) {
        return builder(parent);
    }

    public static TableExtensionDef.Builder builder(TableElement parent) {
        return new TableExtensionDef.Builder(parent);
    }

    /**
     * Rejects RowExtension and SectionExtension alike, so only table extensions pair with this
     * definition.
     */
    protected boolean isExtensionCompatible(Extension extension) {
        return extension instanceof TableExtension;
    }

    /**
     * This check also accepts TableExtensionDef itself, so table definitions can nest.
     */
    public boolean isChildCompatible(Object child) {
        return child instanceof TableChild;
    }

    protected Builder createCopyBuilder(TableElement parent) {
        return builder(parent);
    }
}
