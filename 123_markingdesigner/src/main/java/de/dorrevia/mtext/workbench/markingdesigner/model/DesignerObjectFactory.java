package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.OutputMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.TextMarkingFormat;
import de.dorrevia.moms.documentprocessor.operation.targetarea.ChangeFontOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.HideAreaOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.MoveAreaOperation;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ImageConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.eclipse.gef.requests.SimpleFactory;

/**
 * Creates designer objects for a given MOMS configuration object.<br>
 */
public class DesignerObjectFactory extends SimpleFactory {
	/**
	 * Handler passed to the single-argument constructor that getNewObject calls by reflection.
	 */
	private MomsConfigurationHandler mMomsConfigurationHandler;

	/**
	 * Contains all designer object classes mapped with the corresponding MOMS configuration classes.
	 */
	private static final HashMap<Class, Class> DESIGNER_OBJECT_CLASSES = new HashMap<Class, Class>();

	/*
	 * Init designer object class mappings.
	 */
	static {
		// Keys are matched by exact runtime class, because the lookup uses getClass(). A subclass
		// of a mapped MOMS class finds no entry, and creation then fails and returns null. Every
		// mapped designer class needs the public constructors looked up below.
		DESIGNER_OBJECT_CLASSES.put(BarcodeMarkingFormat.class, BarcodeDesignerObject.class);
		DESIGNER_OBJECT_CLASSES.put(OutputMarkingFormat.class, OutputMarkingDesignerObject.class);
		DESIGNER_OBJECT_CLASSES.put(TextMarkingFormat.class, TextDesignerObject.class);
		DESIGNER_OBJECT_CLASSES.put(HideAreaOperation.class, HideAreaDesignerObject.class);
		DESIGNER_OBJECT_CLASSES.put(MoveAreaOperation.class, MoveAreaDesignerObject.class);
		DESIGNER_OBJECT_CLASSES.put(ChangeFontOperation.class, ChangeFontDesignerObject.class);
	}

	/**
	 * Creates a new DesignerObjectFactory that creates designer objects.
	 * 
	 * @param momsConfigurationHandler the MomsConfigurationHandler
	 * @param designerObjectClass the designer object class to be created (e.g. TextDesignerObject.class)
	 */
	public DesignerObjectFactory(MomsConfigurationHandler momsConfigurationHandler, Class designerObjectClass) {
		super(designerObjectClass);
		mMomsConfigurationHandler = momsConfigurationHandler;
	}

	/**
	 * Creates the designer object instance.
	 */
	public Object getNewObject() {
		try {
			// getConstructor needs exact parameter types, so the designer class must declare a
			// constructor whose parameter is exactly the handler's runtime class. A constructor
			// declared for a supertype of it is not found.
			Constructor c = ((Class)getObjectType()).getConstructor(new Class[] { mMomsConfigurationHandler.getClass() });
			return c.newInstance(new Object[] {
				mMomsConfigurationHandler
			});
		}
		catch (Exception exc) {
			// A missing constructor, a null handler or an exception thrown inside the constructor
			// all end here. Callers get null and must handle it.
			CommonPlugin.logError(getClass(), "Designer object creation failed", exc);
			return null;
		}
	}

	/**
	 * Creates a new MOMS marking designer object instance.
	 * 
	 * @param markingWrapper the MarkingWrapper
	 * @param markingFormatWrapper the marking format wrapper to create the designer object from
	 * @param momsConfigurationHandler the MomsConfigurationHandler used to handle MOMS configuration objects
	 * @param zoom the zoom to be set for the designer object
	 * 
	 * @return the newly created marking format designer object or <code>null</code> if operation failed
	 */
	public static AbstractDesignerObject getNewDesignerObject(MarkingWrapper markingWrapper, MarkingFormatWrapper markingFormatWrapper, MomsConfigurationHandler momsConfigurationHandler, double zoom) {
		AbstractDesignerObject designerObject = null;
		// Null arguments return null without logging, unlike failures inside the try block.
		if (markingWrapper == null) return null;
		if (markingFormatWrapper == null) return null;
		if (momsConfigurationHandler == null) return null;
		try {
			// An unmapped format class yields a null class. The following getConstructor call then
			// throws, which is logged below and returns null.
			Class designerObjectClass = getDesignerObjectClass(markingFormatWrapper.getMarkingFormat().getClass());
			// Integer.TYPE and Double.TYPE require primitive int and double parameters. A
			// constructor taking Integer or Double would not match.
			Constructor c = designerObjectClass.getConstructor(new Class[] {
					MomsConfigurationHandler.class, MarkingFormatWrapper.class, Integer.TYPE, Double.TYPE
			});
			designerObject = (AbstractDesignerObject)c.newInstance(new Object[] {
					momsConfigurationHandler, markingFormatWrapper, momsConfigurationHandler.getCurrentOrientation(),
					zoom
			});
		}
		catch (Exception exc) {
			CommonPlugin.logError(DesignerObjectFactory.class, "Designer object creation failed", exc);
		}
		return designerObject;
	}

	/**
	 * Creates a new MOMS image designer object instance.
	 * 
	 * @param imageWrapper the ImageConfigurationWrapper
	 * @param momsConfigurationHandler the MomsConfigurationHandler used to handle MOMS configuration objects
	 * @param zoom the zoom to be set for the designer object
	 * 
	 * @return the newly created image designer object or <code>null</code> if operation failed
	 */
	public static AbstractDesignerObject getNewDesignerObject(ImageConfigurationWrapper imageWrapper, MomsConfigurationHandler momsConfigurationHandler, double zoom) {
		AbstractDesignerObject designerObject = null;
		if (imageWrapper == null) return null;
		if (momsConfigurationHandler == null) return null;
		try {
			// Images are not in the class map, so they are constructed directly rather than looked
			// up.
			designerObject = new ImageDesignerObject(momsConfigurationHandler, imageWrapper, momsConfigurationHandler.getCurrentOrientation(), zoom);
		}
		catch (Exception exc) {
			CommonPlugin.logError(DesignerObjectFactory.class, "Designer object creation failed", exc);
		}
		return designerObject;
	}

	/**
	 * Creates a new MOMS modification designer object instance.
	 * 
	 * @param modificationWrapper the ModificationWrapper to create the designer object from
	 * @param momsConfigurationHandler the MomsConfigurationHandler used to handle MOMS configuration objects
	 * @param zoom the zoom to be set for the designer object
	 * 
	 * @return the newly created modification format designer object or <code>null</code> if operation failed
	 */
	public static AbstractDesignerObject getNewDesignerObject(ModificationWrapper modificationWrapper, MomsConfigurationHandler momsConfigurationHandler, double zoom) {
		AbstractDesignerObject designerObject = null;
		// The operation's class is the lookup key, so a missing operation is rejected before the
		// lookup.
		if (modificationWrapper == null || modificationWrapper.getOperation() == null) return null;
		if (momsConfigurationHandler == null) return null;
		try {
			Class designerObjectClass = getDesignerObjectClass(modificationWrapper.getOperation().getClass());
			Constructor c = designerObjectClass.getConstructor(new Class[] {
					MomsConfigurationHandler.class, ModificationWrapper.class, Integer.TYPE, Double.TYPE
			});
			designerObject = (AbstractDesignerObject)c.newInstance(new Object[] {
					momsConfigurationHandler, modificationWrapper, momsConfigurationHandler.getCurrentOrientation(),
					zoom
			});
		}
		catch (Exception exc) {
			CommonPlugin.logError(DesignerObjectFactory.class, "Designer object creation failed", exc);
		}
		return designerObject;
	}

	/**
	 * Returns the designer object class used to create the designer object for the given MOMS object class.
	 * 
	 * @param momsObjectClass the MOMS object class
	 * 
	 * @return the designer object class
	 */
	private static Class getDesignerObjectClass(Class momsObjectClass) {
		return DESIGNER_OBJECT_CLASSES.get(momsObjectClass);
	}
}
