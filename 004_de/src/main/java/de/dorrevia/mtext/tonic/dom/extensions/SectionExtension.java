/*
 * Models a section-level extension instance that lives under a part reference and serves as both a
 * section element and a container parent for SectionChild nodes. Instances come only from the
 * static builder method, since the Builder constructor is private. Both getBuilder and
 * createCopyBuilder return a fresh builder for the given parent. SectionExtensionDef creates these
 * through builder(parent).setId(...).
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class SectionExtension
        extends Extension<PartRef, SectionChild, SectionExtension>
        implements SectionElement<PartRef, SectionChild>, ContainerParent<PartRef, SectionChild> {

    /**
     * createInstance passes the parent stored in mParent to the protected constructor, so the
     * built extension hangs under the PartRef given to builder().
     */
    public static class Builder extends Extension.Builder<SectionExtension, SectionExtension.Builder, PartRef> {
        private Builder(PartRef parent) {
            super(parent);
        }

        protected SectionExtension createInstance() {
            return new SectionExtension(mParent);
        }
    }

    protected SectionExtension(PartRef parent) {
        super(parent);
    }

    public Undelete<SectionExtension> createUndelete() {
        return null;
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return null;
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return null;
    }

    public SectionExtension.Builder getBuilder(PartRef parent) {
        return builder(parent);
    }

    public static SectionExtension.Builder builder(PartRef parent) {
        return new SectionExtension.Builder(parent);
    }

    protected SectionExtension.Builder createCopyBuilder(PartRef parent) {
        return builder(parent);
    }
}
