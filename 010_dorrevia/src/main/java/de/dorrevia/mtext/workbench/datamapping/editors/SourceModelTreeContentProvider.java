package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeRecursiveDecorator;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeType;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Content-Provider für einen Tree, der {@link SourceModelNode} anzeigt.
 * 
 */
public class SourceModelTreeContentProvider
    implements ITreeContentProvider, ILabelProvider, IFontProvider, IColorProvider {
    /**
     * Liefert alle Kinder des übergebenen Knotens.
     * 
     * @param parentElement
     *            übergeordneter Knoten, dessen Kind-Knoten ermittelt werden
     *            sollen.
     * @return Array mit untergeordneten Knoten
     */
    public Object[] getChildren(Object parentElement) {
        Object[] result;
        // Every tree element must be a SourceModelNode; anything else throws a ClassCastException.
        SourceModelNode parentNode = (SourceModelNode) parentElement;
        // Exact class match: a recursive decorator is shown as a leaf, but a subclass of it would
        // still show its children.
        if (SourceModelNodeRecursiveDecorator.class.equals(parentNode.getClass())) {
            // Rekursive Nodes nicht weiter unterteilen
            result = new SourceModelNode[0];
        } else {
            result = parentNode.childrenToArray();
        }
        return result;
    }

    /**
     * Liefert den übergeordneten Knoten des übergebenen Elements.
     * 
     * @param element
     *            Knoten, dessen übergeordneter Knoten ermittelt werden soll
     * @return übergeordneter Knoten oder <code>null</code>, wenn keine
     *         übergeordnetem Knoten existieren.
     */
    public Object getParent(Object element) {
        SourceModelNode elementNode = (SourceModelNode) element;
        SourceModelNode parent = elementNode.getParentNode();
        return parent;
    }

    /**
     * Entscheidet, ob der Knoten Kinder besitzt
     * 
     * @param element
     *            Knoten, bei dem ermittelt werden soll, ob er Kinder besitzt
     * @return <code>true</code>, wenn das übergebene Element Kinder
     *         besitzt; <code>false</code>, wenn das übergebene Element keine
     *         Kinder besitzt
     */
    public boolean hasChildren(Object element) {
        // Builds the full child array only to test for emptiness, so recursive nodes get no expand
        // arrow either.
        Object[] children = getChildren(element);
        if (children.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Liefert alle Quelldatenmodellknoten, die direkt als Root-Knoten registriert
     * werden müssen.
     * 
     * @param inputElement
     *            Knoten, dessen die Roots ermittelt werden sollen
     * @return Root-Elemente
     */
    public Object[] getElements(Object inputElement) {
        // The input must be a SourceModelInput; the tree always shows exactly one top-level node,
        // the model's root.
        return new Object[] {((SourceModelInput) inputElement).getModelRoot().getRoot()};
    }

    /**
     * Räumt auf.
     */
    public void dispose() {
    }

    /**
     * Inputänderungen (ignorieren).
     * 
     * @param viewer
     *            Viewer, in dem Änderungen vorgenommen wurden
     * @see ITreeContentProvider#inputChanged(Viewer, Object, Object)
     * @param oldInput
     *            alter Input
     * @param newInput
     *            neuer Input
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    /**
     * Liefert das Image für den übergebenen Knoten um diesen in einem Tree
     * anzuzeigen
     * 
     * @param element
     *            {@link SourceModelNode}, dessen Bild ermittelt werden soll
     * @return Image für den übergebenen Knoten oder <code>null</code>, wenn
     *         kein Bild existiert.
     */
    public Image getImage(Object element) {
        SourceModelNode xmlTemplateNode = (SourceModelNode) element;
        Image image = null;

        // Tolerates null, unlike getText. Node types other than attribute and element get no icon.
        if (xmlTemplateNode != null) {
            SourceModelNodeType type = xmlTemplateNode.getType();
            if (SourceModelNodeType.ATTRIBUTE.equals(type)) {
                image = DataMappingPlugin.getImage("icons/attribute_obj.gif");  //$NON-NLS-1$
            } else if (SourceModelNodeType.ELEMENT.equals(type)) {
                image = DataMappingPlugin.getImage("icons/element_obj.gif");    //$NON-NLS-1$
            }
        }

        return image;
    }

    /**
     * Liefert den Knoten-Text des übergebenen Elements zur Anzeige im Tree
     * 
     * @param element
     *            {@link SourceModelNode}, dessen Text zur Anzeige im Tree
     *            ermittelt werden soll
     * @return Anzuzeigender Text für den übergebenen Knoten.
     */
    public String getText(Object element) {
        String name;
        SourceModelNode elementItem = (SourceModelNode) element;
        // getText has no null check, so element must not be null.
        name = elementItem.getName();
        // Nodes that can occur several times are marked with a trailing star, e.g. "item" becomes
        // "item*".
        if (elementItem.isMultiple()) {
            name += "*"; //$NON-NLS-1$
        }
        return name;
    }

    /**
     * LabelProvider (ignorieren).
     * 
     * @param listener
     *            zu registrierender Listener
     * @see ILabelProvider#addListener(ILabelProviderListener)
     */
    public void addListener(ILabelProviderListener listener) {
    }

    /**
     * Unused
     * 
     * @param element
     *            Änderungsknoten
     * @param property
     *            Änderungseigenschaft
     * @return always <code>false</code>
     * @see ILabelProvider#isLabelProperty(Object, String)
     */
    public boolean isLabelProperty(Object element, String property) {
        // Returning false means property changes never trigger a label update on their own; a
        // refresh is needed.
        return false;
    }

    /**
     * Unused
     * 
     * @param listener
     *            zu beauskunftender Listener
     * @see ILabelProvider#removeListener(ILabelProviderListener)
     */
    public void removeListener(ILabelProviderListener listener) {
    }

    /**
     * Unused
     * 
     * @param element
     *            {@link SourceModelNode} dessen Schriftart ermittelt werden
     *            soll.
     * @return always <code>null</code>
     * @see IFontProvider#getFont(Object)
     */
    public Font getFont(Object element) {
        return null;
    }

    /**
     * Unused
     * 
     * @param element
     *            {@link SourceModelNode} dessen Vordergrundfarbe ermittelt
     *            werden soll
     * @return always <code>null</code>
     * @see IColorProvider#getForeground(Object)
     */
    public Color getForeground(Object element) {
        return null;
    }

    /**
     * Unused
     * 
     * @param element
     *            {@link SourceModelNode}, dessen Hintergrundfarbe ermittelt
     *            werden soll.
     * @return always <code>null</code>
     * @see IColorProvider#getBackground(Object)
     */
    public Color getBackground(Object element) {
        return null;
    }
}
