/*
 * Models a table-level part in the document tree. It can sit under a table element, and it also
 * acts as a table child and as a child of a part selector. It accepts any table child below it. A
 * static block registers its representation key with Part. Builders create it under a given
 * parent, and its placed instances come from TablePartInstance builders. Visitors reach it through
 * the table-part start and end callbacks, and undeleting it goes through a helper whose builder
 * starts with no parent.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class TablePart
        extends Part<TableElement, TableChild, TablePart>
        implements TableElement<TableElement, TableChild>,
                   TableChild<TableElement, TableChild>,
                   TablePartSelectorChild<TableElement, TableChild>
{

    /**
     * Key under which a loaded resource is offered as a TablePart; UnknownPart maps
     * TablePart.class to this same key.
     */
    public static final Resource.RepresentationKey<TablePart> TABLE_PART = new Resource.RepresentationKey<>("table_part");

    static {
        // Runs once, when the class is first initialised, so the factory for TABLE_PART is
        // registered only after TablePart is touched.
        Part.registerRepresentationFactory(TablePart.class, TABLE_PART);
    }

    protected TablePart(final TableElement parent)
    {
        super(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitTablePartStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitTablePartEnd(this, currentResult);
    }

    public static Builder builder(final TableElement parent)
    {
        return new Builder(parent);
    }

    public static class Builder extends Part.Builder<TablePart, Builder, TableElement>
    {
        private Builder(final TableElement parent)
        {
            super(parent);
        }

        @Override
        protected TablePart createInstance()
        {
            return new TablePart(mParent);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Undelete<TablePart> createUndelete()
    {
        // Hands this part and its current parent to the undelete helper.
        return new TablePart.UndeleteImpl(this, this.getParent());
    }

    private static class UndeleteImpl extends Part.PartUndeleteImpl<TablePart, Builder>
    {
        protected UndeleteImpl(final TablePart element, final Element parent)
        {
            super(element, parent);
        }

        @Override
        protected TablePart.Builder createBuilder()
        {
            // The builder gets a null parent here; the parent is passed to the superclass
            // constructor instead, not to this builder.
            return TablePart.builder(null);
        }
    }


    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(final AbstractPartInstanceParent parent)
    {
        // Instances of a table part are TablePartInstance objects, which matches the check in
        // isValidInstanceType.
        return TablePartInstance.builder(parent);
    }

    @Override
    public Builder getBuilder(final TableElement parent)
    {
        return TablePart.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> instance)
    {
        return instance instanceof TablePartInstance;
    }

    @Override
    protected Builder createCopyBuilder(final TableElement parent)
    {
        // Copies use a fresh builder under the given parent, just as getBuilder does.
        return builder(parent);
    }


    @Override
    public boolean canAcceptChild(Element child)
    {
        // Any TableChild is accepted, including another TablePart, since this class implements
        // TableChild; other elements fall back to the generic Part rules.
        if (child instanceof TableChild)
            return true;
        else
            return super.canAcceptChild(child);
    }
}
