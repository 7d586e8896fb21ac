/*
 * Describes what a data-bearing part instance exposes: its own and its parent's data containers,
 * the part, the document root, children, index and position element, plus the published scriptable
 * and data definitions. AbstractDataNodeObjectFactory reads getRoot, and through it the root part
 * instance's container, when it creates node objects.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScriptable;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;

import java.util.List;

public interface DataInstance
{
    public DataContainer getDataContainer();

    public DataContainer getParentDataContainer();

    public AbstractPart getPart();

    public Root getRoot();

    public void updateDataDefinitions();

    public ElementList getChildren();

    public Integer getPartIndex();

    public Element getPositionElement();

    public AbstractPartInstanceParent getParent();

    public PublishedDataScriptable getPublishedDataScriptable();

    public List<AbstractDataNodeDef> getDataDefinition();
}
