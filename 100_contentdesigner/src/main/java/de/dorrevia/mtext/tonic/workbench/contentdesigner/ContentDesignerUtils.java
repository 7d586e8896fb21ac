/*
 * Maps document elements to the part-reference model classes of their ancestors and builds
 * data-node dialog trees for objects on a content designer page. Model class lookup checks an
 * element's type against a fixed list of container types. The dialog helpers find the model object
 * either from the page's current selection or by searching the page's root object for a given
 * element. They then pass that object to DataNodeDialogObjectFactory.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.DataNodeDialogObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
public final class ContentDesignerUtils {

    private ContentDesignerUtils() {
    }

    /**
     * Walks every ancestor from the direct parent up to the top and keeps each mapped class once,
     * nearest ancestor first. Example: parents ParElement, RowElement, TableElement, Root give
     * ParPartRef, RowPartRef, TablePartRef, RootPartRef. An element without a parent gives an
     * empty list.
     */
    public static List<Class> getAllowedModelTypes(Element element) {
        List<Class> allowedModelTypes = new ArrayList<Class>();
        Element parent = element.getParent();
        while (parent != null) {
            addModelClass(parent, allowedModelTypes);
            parent = parent.getParent();
        }
        return allowedModelTypes;
    }

    /**
     * Looks only at the direct parent and returns null when there is no parent or its type is not
     * mapped.
     */
    public static Class getAllowedModelType(Element element) {
        Element parent = element.getParent();
        Class modelClass = getModelClass(parent);
        return modelClass;
    }

    private static void addModelClass(Element parent, List<Class> allowedModelTypes) {
        Class modelClass = getModelClass(parent);
        // Unmapped ancestors are skipped and repeats are dropped, so nested tables add
        // TablePartRef only once.
        if (modelClass != null && !allowedModelTypes.contains(modelClass)) {
            allowedModelTypes.add(modelClass);
        }
    }

    /**
     * The first matching instanceof check wins, so for a type that matches more than one branch,
     * the earlier branch decides. Null, or any type not listed, gives null.
     */
    private static Class getModelClass(Element parent) {
        Class modelClass = null;
        if (parent instanceof ContainerElement) {
            modelClass = ContainerPartRef.class;
        }
        else if (parent instanceof ParElement) {
            modelClass = ParPartRef.class;
        }
        else if (parent instanceof SectionElement) {
            modelClass = SectionPartRef.class;
        }
        else if (parent instanceof DocumentElement) {
            modelClass = DocumentPartRef.class;
        }
        else if (parent instanceof Root) {
            modelClass = RootPartRef.class;
        }
        else if (parent instanceof RowElement) {
            modelClass = RowPartRef.class;
        }
        else if (parent instanceof TableElement) {
            modelClass = TablePartRef.class;
        }
        return modelClass;
    }


    public static DataNodeDialogObjectContainer createDialogObjectContainer(ContentDesigner contentDesigner, boolean ignoreForEachOfStartElement) {
        ContentDesignerPage designerPage = contentDesigner.getDesignerPage();
        // Builds the tree for whatever object is currently selected on the designer page.
        AbstractObject object = designerPage.getSelectedObject();
        DataNodeDialogObjectContainer container = DataNodeDialogObjectFactory.createDialogObjectTree(object, ignoreForEachOfStartElement);
        return container;
    }

    public static DataNodeDialogObjectContainer createDialogObjectContainer(ContentDesigner contentDesigner, Element element, boolean ignoreForEachOfStartElement) {
        // Uses the model object found for the given element instead of the page selection.
        AbstractObject object = findByElement(contentDesigner, element);
        DataNodeDialogObjectContainer container = DataNodeDialogObjectFactory.createDialogObjectTree(object, ignoreForEachOfStartElement);
        return container;
    }

    public static AbstractObject findByElement(ContentDesigner contentDesigner, Element element) {
        ContentDesignerPage designerPage = contentDesigner.getDesignerPage();
        AbstractElementObject rootObject = designerPage.getRootObject();
        // The search starts at the page's root object and delegates the matching to its
        // findByElement.
        AbstractObject elementObject = rootObject.findByElement(element);
        return elementObject;
    }

}
