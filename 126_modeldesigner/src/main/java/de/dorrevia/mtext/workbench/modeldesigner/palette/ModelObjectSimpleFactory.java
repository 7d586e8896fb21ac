package de.dorrevia.mtext.workbench.modeldesigner.palette;

import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;

import java.lang.reflect.Constructor;

import org.eclipse.gef.requests.SimpleFactory;

/**
 * One of these factories is added to each entry in a PaletteModel when the model is built. At
 * creation time for that type of object, getNewObject() will be called. A new instance of the class
 * provided during construction is created.<br>
 * <br>
 */
public class ModelObjectSimpleFactory extends SimpleFactory
{
  /**
   * the dialog factory provider
   */
  private ModelDialogFactoryProvider mDialogFactoryProvider;

  /**
   * 
   * @param theDialogFactoryProvider the dialog factory provider
   * @param theClass the model object to be created
   */
  public ModelObjectSimpleFactory(ModelDialogFactoryProvider theDialogFactoryProvider, Class theClass)
  {
    super(theClass);
    mDialogFactoryProvider = theDialogFactoryProvider;
  }

  /**
   * Needs a public constructor taking exactly one ModelDialogFactoryProvider. Any failure is
   * logged and null is returned rather than thrown.
   */
  public Object getNewObject()
  {
    Object newObject = null;
    try
    {
      // create the constructor argument types
      Class[] arguments = new Class[] { ModelDialogFactoryProvider.class };

      // getObjectType holds the Class given to the constructor, hence the cast.
      Constructor constructor = ((Class) getObjectType()).getConstructor(arguments);
      newObject = constructor.newInstance(new Object[] { mDialogFactoryProvider });
    }
    catch (Exception exc)
    {
      ModelDesignerPlugin.logError(ModelObjectSimpleFactory.class, "Creation failed", exc);
    }

    return newObject;
  }
}
