/*
 * Builds edit parts for layout and region models and keeps each model wired to one change listener
 * that refreshes the newest part built for it. Listeners are tracked in a map keyed by model, so
 * building a new part for a known model reuses its listener instead of adding another.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Factory to create the edit parts for the responsive layout designer.
 */
public class ResponsiveLayoutDesignerEditPartFactory implements EditPartFactory {
    /**
     * Keys and listener values are both held weakly, so the map itself keeps neither models nor
     * listeners alive.
     */
    private final Map<BasicModel, WeakReference<ModelChangeListener>> mListeners =
            new WeakHashMap<BasicModel, WeakReference<ModelChangeListener>>();

    @Override
    public EditPart createEditPart(EditPart context, Object model) {
        AbstractEditPart result = null;

        if (model instanceof ResponsiveLayoutModel) {
            result = new ResponsiveLayoutPart((ResponsiveLayoutModel) model);
        } else if (model instanceof ResponsiveRegionModel) {
            result = new ResponsiveRegionPart((ResponsiveRegionModel) model);
        } else {
            // Any other model type fails here, before any listener is registered.
            throw new IllegalArgumentException("Unexpected model element passed to part factory " + model);
        }

        // Register a model listener to be able to react on model changes.
        BasicModel basicModel = (BasicModel) model;
        // Each model keeps a single listener, which refreshes the part most recently created
        // for it.
        WeakReference<ModelChangeListener> listenerRef = mListeners.get(basicModel);
        // A missing entry and a cleared reference both lead to registering a fresh listener below.
        ModelChangeListener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener != null) {
            // Retargeting the existing listener means the older part for this model is no longer
            // refreshed by it.
            listener.mPart = result;
        } else {
            listener = new ModelChangeListener(result);
            mListeners.put(basicModel, new WeakReference<ModelChangeListener>(listener));
            // The listener is added only when none is found, so repeated calls for the same model
            // do not stack duplicate refreshes.
            basicModel.addListener(listener);
        }

        return result;
    }

    /**
     * Model listener to react on model changes.
     */
    private class ModelChangeListener implements ModelListener {
        private AbstractEditPart mPart;

        public ModelChangeListener(AbstractEditPart part) {
            mPart = part;
        }

        @Override
        public void structureChanged(BasicModel model) {
            // Both callbacks do a full refresh of the current part, ignoring which model fired and
            // the visualChange flag.
            mPart.refresh();
        }

        @Override
        public void propertiesChanged(BasicModel model, boolean visualChange) {
            mPart.refresh();
        }
    }
}
