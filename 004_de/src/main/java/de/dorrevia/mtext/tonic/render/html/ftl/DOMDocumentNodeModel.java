/*
 * Exposes a document's DOM to Freemarker, limited to chosen sections. The sections and
 * instance-path lists are parallel: index i pairs a section with the part instance path it must
 * appear under. createNodeVisitor passes both lists to DocumentNodeVisitor. On each section start,
 * the visitor looks for a matching pair. Without one, it skips the section's children and sets a
 * flag so that the section's end also bypasses the superclass.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Allows to represent the nodes below (and including) a specified document to Freemarker.
 */
public class DOMDocumentNodeModel extends DOMNodeModel
{
    /**
     * Stored as given. mInstances needs at least as many entries as mSections, or the lookup in
     * visitSectionStart throws on a missing index.
     */
    private final List<Section> mSections;
    private final List<PartInstancePath> mInstances;

    public DOMDocumentNodeModel(ContentElement root, AbstractPartInstance instance, List<Section> sections,
                                List<PartInstancePath> instances)
    {
        super(root, instance);
        mSections = sections;
        mInstances = instances;
    }

    @Override
    protected NodeVisitor createNodeVisitor(AbstractPartInstance instance, int maxDepth,
                                            Consumer<NodeVisitor> consumer)
    {
        return new DocumentNodeVisitor(instance, maxDepth, consumer, mSections, mInstances);
    }

    protected static class DocumentNodeVisitor extends NodeVisitor
    {
        private final List<Section> mSections;
        private final List<PartInstancePath> mInstances;

        /**
         * Set when a section is rejected and cleared again at that section's end.
         */
        boolean mSkipSection;

        public DocumentNodeVisitor(AbstractPartInstance instance,
                                   int maxDepth, Consumer<NodeVisitor> consumer,
                                   List<Section> sections, List<PartInstancePath> instances)
        {
            super(instance, maxDepth, consumer);
            mSections = sections;
            mInstances = instances;
        }

        @Override
        public DOMVisitorResult visitSectionStart(Section element, Map userData)
                throws DOMVisitorException
        {
            // Linear search. The section is compared by identity and the path by equals. With
            // sections [A, A] and instances [p1, p2], section A visited under p2 matches at i = 1.
            for (int i = 0; i < mSections.size(); i++)
            {
                if (mSections.get(i) == element &&
                        getCurrentInstancePath().equals(mInstances.get(i)))
                    return super.visitSectionStart(element, userData);
            }
            // A single flag is enough as long as skipped children produce no nested section
            // events. Then the next section end belongs to this section.
            mSkipSection = true;
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public DOMVisitorResult visitSectionEnd(Section element, DOMVisitorResult currentResult)
                throws DOMVisitorException
        {
            // For a skipped section, the superclass end handler is bypassed and the
            // incoming result is returned unchanged.
            if (!mSkipSection)
                return super.visitSectionEnd(element, currentResult);
            else
            {
                // Cleared so the sections that follow are checked afresh.
                mSkipSection = false;
                return currentResult;
            }
        }
    }
}
