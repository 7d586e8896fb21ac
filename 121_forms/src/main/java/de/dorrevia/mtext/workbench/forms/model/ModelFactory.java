package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.VirtualGroupItems;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapImageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComplexMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldButtonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldCheckBoxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldComboBoxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldRadioButtonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldSignatureSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldTextFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfCombSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfEllipseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfGroupSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfPolygonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfRoundedRectangleSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextChunkSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextWindowSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;

import java.util.Iterator;

/**
 * Fabrik zum Erzeugen von Modellen aus der Syntax
 */
public class ModelFactory {

	/**
	 * Erstellt ein Modell zur Darstellung in der Vorlagenm. Wird recursiv aufgerufen.
	 */
	public void createModel(DesignerObjectRoot result) {
		// Zuerst die virtuellen Gruppierungen erzeugen, damit die dem Dokument zugehoerigen Elemente gefiltert haben koennen
		createVirtualGroupObjects(result);

		// Alle moeglichen Kontainerelemente, die Kinder besitzen koennen
		Iterator iterator = result.getElements().iterator();
		// Each top-level element is modelled first. Children of vector graphics and form field
		// containers are then passed through the root-level createModel as well, where the virtual
		// group check can match them.
		while (iterator.hasNext()) {
			ISyntaxElement syntaxElement = (ISyntaxElement)iterator.next();
			createModel(result, syntaxElement);

			if (syntaxElement instanceof GrfVectorGraphicSyntax || syntaxElement instanceof FormFieldContainerSyntax) {
				ISyntaxElement parent = syntaxElement;
				// The child count is read again on each pass, because modelling a child can move
				// it out of this parent.
				for (int i = 0; i < parent.getChildCount();) {
					ISyntaxElement child = parent.getChild(i);

					createModel(result, child);

					// Wenn das Objekt in eine Gruppe verschoben wurde, dann befindet sich das Kind nun an der selben Position in der Liste
					// mit allen Objekten, weshalb der Index entsprechend nicht weitergezaehlt werden darf, da das Kind sonst ganz uebersprungen
					// werden wuerde
					if(child.getParent().equals(parent))
						i++;
				}
			}
		}
	}

	/**
	 * Objects whose id belongs to a root virtual group go into that group instead of result.
	 */
	public void createModel(ContainerObject result, ISyntaxElement child) {
		createModel(result, child, true);
	}

	/**
	 * The object is always added to result, even when its id is listed in a virtual group.
	 */
	public void createModelWithoutVirtualGroupCheck(ContainerObject result, ISyntaxElement child) {
		createModel(result, child, false);
	}

	/**
	 * The first matching instanceof wins, so a syntax class that extends another must be tested
	 * before it. Syntax of an unknown type creates no object.
	 */
	private void createModel(ContainerObject result, ISyntaxElement child, boolean doVirtualGroupCheck) {
		SimpleObject object = null;

		if(child instanceof GrfRoundedRectangleSyntax) {
			object = new RoundedRectangleObject((GrfRoundedRectangleSyntax)child);
		}
		else if(child instanceof GrfEllipseSyntax) {
			object = new EllipseObject((GrfEllipseSyntax)child);
		}
		else if(child instanceof GrfTextWindowSyntax) {
			object = new TextWindowObject((GrfTextWindowSyntax)child);
		}
		else if (child instanceof GrfTextChunkSyntax) {
			object = new TextChunkObject((GrfTextChunkSyntax)child);
		}
		else if (child instanceof GrfPolygonSyntax) {
			// Exactly two points always give a LineObject, even if the syntax is a closed polygon.
			// Otherwise the polygon flag picks polygon or polyline.
			GrfPolygonSyntax poly = (GrfPolygonSyntax)child;
			int pointCount = poly.getCount();
			if (pointCount == 2)
				object = new LineObject(poly);
			else if (poly.isPolygon())
				object = new PolygonObject(poly);
			else
				object = new PolylineObject(poly);
		}
		else if (child instanceof GrfBitmapSyntax) {
			object = new BitmapObject((GrfBitmapSyntax)child);
		}
		else if (child instanceof BitmapImageSyntax) {
			object = new UrlBitmapObject((BitmapImageSyntax)child);
		}
		else if (child instanceof GrfGroupSyntax) {
			object = new GroupObject((GrfGroupSyntax)child);
		}
		else if (child instanceof BarcodeSyntax) {
			object = new BarcodeObject((BarcodeSyntax)child);
		}
		else if (child instanceof GrfVectorGraphicSyntax) {
			object = new VectorGraphicObject(child);
		}
		else if (child instanceof TextFrameSyntax) {
			object = new TextFrameObject((TextFrameSyntax)child);
		}
		else if(child instanceof FormFieldContainerSyntax) {
			object = new FormFieldContainerObject((FormFieldContainerSyntax)child);
		}
		// Formularfelder
		else if(child instanceof FormFieldButtonSyntax) {
			object = new ButtonObject((FormFieldButtonSyntax)child);
		}
		else if(child instanceof FormFieldCheckBoxSyntax) {
			object = new CheckBoxObject((FormFieldCheckBoxSyntax)child);
		}
		else if(child instanceof FormFieldComboBoxSyntax) {
			object = new ComboBoxObject((FormFieldComboBoxSyntax)child);
		}
		else if(child instanceof FormFieldRadioButtonSyntax) {
			object = new RadioButtonObject((FormFieldRadioButtonSyntax)child);
		}
		else if(child instanceof FormFieldTextFieldSyntax) {
			object = new EditFieldObject((FormFieldTextFieldSyntax)child);
		}
		else if (child instanceof FormFieldSignatureSyntax){
			object = new SignatureObject((FormFieldSignatureSyntax)child);
		}
		// Comb
		else if (child instanceof GrfCombSyntax) {
			object = new CombObject((GrfCombSyntax)child);
		}

		if (object != null) {
			// An object taken into a virtual group is not added to result, but its children are
			// still modelled under the object itself.
			boolean isVirtualGroupItem = doVirtualGroupCheck && isVirtualGroupItem(result, object);
			if (!isVirtualGroupItem)
				result.add(object);

			// The virtual group check matches only when the parent is a DesignerObjectRoot, so
			// children of a created container stay in it.
			if (object instanceof ContainerObject) {
				ContainerObject parent = (ContainerObject)object;

				// Kinder abarbeiten,
				// dabei wird angenommen, dass Kindobjekte wie Gruppen oder Gruppen in virtuellen Gruppen usw. als Kind in
				// der Syntax korrespondieren
				for (int i = 0, cnt = child.getChildCount(); i < cnt; i++)
					createModel(parent, child.getChild(i));
			}
		}

		// This runs only when no model class matched, so a ComplexMTextSyntax that is also one of
		// the types above is modelled as that type.
		if (object == null && child instanceof ComplexMTextSyntax) {
			// Kinder direkt dem aktuellen Container zuordnen
			for (int i = 0, cnt = child.getChildCount(); i < cnt; i++)
				createModel(result, child.getChild(i));
		}
	}

	/**
	 * Prueft, ob es sich bei dem Objekt um ein Objekt in einer virtuellen Gruppierung handelt und verschiebt dieses Objekt in diesem
	 * Fall von der Liste der Objekte des Parents in die entsprechende virtuelle Gruppierung.
	 * @param parent
	 * @param child
	 */
	private boolean isVirtualGroupItem(ContainerObject parent, SimpleObject child) {
		// Returns true once the child has been moved into a group; the caller must then not add it
		// to the parent as well.
		VirtualGroupObject relevantVG = findRelevantVirtualGroupForChild(parent, child);
		if (relevantVG != null) {
			addVirtualGroupChild(relevantVG, child, parent);

			return true;
		}

		return false;
	}

	/**
	 * Ermittelt die virtuelle Gruppe zum uebergebenen Parent und Child.
	 * @param parent
	 * @param child
	 */
	private VirtualGroupObject findRelevantVirtualGroupForChild(ContainerObject parent, SimpleObject child) {
		// Nur bei Objekten im Parent DesignerObjectRoot
		if (child instanceof DesignerObject && parent instanceof DesignerObjectRoot) {
			// Only syntax with an id can belong to a virtual group. If several groups list the
			// same id, the first in getVirtualGroups order wins.
			ISyntaxElement element = child.getElement();
			if (element instanceof IIdentifiableSyntax) {
				String id = ((IIdentifiableSyntax)element).getId(false);
				Iterator iterator = ((DesignerObjectRoot)parent).getVirtualGroups().iterator();
				while (iterator.hasNext()) {
					VirtualGroupObject virtualGroup = (VirtualGroupObject)iterator.next();
					if (virtualGroup.containsItemId(id))
						return virtualGroup;
				}
			}
		}

		return null;
	}

	/**
	 * Fuegt dem uebergebenen {@link VirtualGroupObject} das Kind hinzu. Entfernt das {@link VirtualGroupObject} aus dem Parent und
	 * fuegt es am Ende der Liste der Kinder wieder hinzu.
	 * @param virtualGroup
	 * @param child
	 * @param vgParent
	 */
	private void addVirtualGroupChild(VirtualGroupObject virtualGroup, SimpleObject child, ContainerObject vgParent) {
		virtualGroup.add(child);
		virtualGroup.initialBoundsHandling(child);

		// Because this runs for every member found, the group ends up behind the objects added
		// before its last member.
		vgParent.remove(virtualGroup); // Muss aus der Liste entfernt werden, damit es nach ganz unten heranruecken kann
		vgParent.add(virtualGroup);
	}

	/**
	 * Erzeugt die virtuellen Gruppen aus den {@link VirtualGroupItems} des Roots und fuegt sie dem Root hinzu.
	 * @param root
	 */
	private void createVirtualGroupObjects(DesignerObjectRoot root) {
		// Groups are registered and added to the root before any element is modelled, so ids can
		// be matched. A group whose members are never found still stays in the root.
		Iterator iterator = root.getVirtualGroupItems().iterator();
		while (iterator.hasNext()) {
			VirtualGroupItems virtualGroupData = (VirtualGroupItems)iterator.next();

			VirtualGroupObject vgo = new VirtualGroupObject(virtualGroupData);
			root.registerVirtualGroup(vgo, false);
			root.add(vgo);
		}
	}

}
