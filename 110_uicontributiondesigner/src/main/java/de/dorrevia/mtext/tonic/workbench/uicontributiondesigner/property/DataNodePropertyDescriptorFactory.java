/*
 * Supplies the data-node choices for a property of a UI contribution model. getDataNodeDefs finds
 * the first UIContributionModel on the model's path, gathers the data definitions of its part and
 * of each enclosing part up to the first part reference, and appends the root part's metadata
 * node. findDataNodeDialogObjects turns that list into the dialog's object tree. The element id
 * comes from models that expose one, and no URI owner is ever given.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.AbstractDataNodePropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataNodePropertyDescriptorFactory
        extends AbstractDataNodePropertyDescriptorFactory {

    /**
     * The flag is kept in the inherited mShowButton field; PropertySourceFactories passes true for
     * a field's data node and visibility condition and false for an action link's script.
     */
    public DataNodePropertyDescriptorFactory(boolean showButton) {
        super(null);
        mShowButton = showButton;
    }

    protected DataNodeDialogObjectContainer findDataNodeDialogObjects(final Object model) {
        List<AbstractDataNodeDef> dataNodeDefs = getDataNodeDefs(model);

        final DataNodeDialogObjectContainer container =
                DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(dataNodeDefs);
        return container;
    }

    /**
     * Returns an empty list when the model is not a BasicModel or when no UIContributionModel lies
     * on its path. The first UIContributionModel in the order buildPath fills the list is the one
     * used.
     */
    public static List<AbstractDataNodeDef> getDataNodeDefs(Object model) {
        if (!(model instanceof BasicModel)) {
            return Collections.EMPTY_LIST;
        }
        BasicModel m = (BasicModel) model;
        List<BasicModel> path = new ArrayList<>();
        m.buildPath(path);
        UIContributionModel uiContributionModel = null;
        for (BasicModel node : path) {
            if (node instanceof UIContributionModel) {
                uiContributionModel = (UIContributionModel) node;
                break;
            }
        }
        if (uiContributionModel == null) {
            return Collections.EMPTY_LIST;
        } else {
            Part mainpart = uiContributionModel.getPart();
            List<Part> parts = new ArrayList<>();
            List<AbstractDataNodeDef> defs = new ArrayList<>();
            // Collect the part and its enclosing parts, stopping at a part reference
            Part part = mainpart;
            // Each pass adds the current part, then climbs parents past non-part elements to the
            // next Part. The walk ends when the chain runs out or reaches a PartRef, so parts
            // beyond a reference are left out; for P1 inside P2 inside a PartRef inside P3, parts
            // becomes [P1, P2].
            while (part != null) {
                parts.add(part);
                Element parent = part.getParent();
                part = null;
                while (parent != null) {
                    if (parent instanceof Part) {
                        part = (Part) parent;
                        break;
                    } else if (parent instanceof PartRef) {
                        break;
                    }
                    parent = parent.getParent();
                }
                if (parent instanceof PartRef) {
                    break;
                }
            }

            // Outermost part first
            for (int i = parts.size() - 1; i >= 0; i--) {
                Part ipart = parts.get(i);
                Iterable<AbstractDataNodeDef> dataDefinition = ipart.getSerializedDataDefinition();
                for (AbstractDataNodeDef def : dataDefinition) {
                    defs.add(def);
                }
                TonicWorkbenchCommonUtils.addForEachNodeDef(defs, ipart);
            }

            // The metadata node comes from the document's root part, not from the collected parts,
            // and it is always the final entry.
            ParamDef metadataNodeDef = mainpart.getRoot().getRootPart().getMetadataNodeDef();
            defs.add(metadataNodeDef);
            return defs;
        }
    }

    @Override
    protected String getElementId(Object model) {
        // Models that do not implement IHasElementId yield null.
        String id = null;
        if (model instanceof BasicModel.IHasElementId) {
            id = ((BasicModel.IHasElementId) model).getElementId();
        }
        return id;
    }

    @Override
    protected String getUriOwner(Object model) {
        return null;
    }

}
