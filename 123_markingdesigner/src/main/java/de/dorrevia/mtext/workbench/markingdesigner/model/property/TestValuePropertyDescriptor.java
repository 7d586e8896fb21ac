/*
 * Supplies the property sheet's descriptor for test values. createPropertyEditor builds a
 * TestValueCellEditor from the stored MOMS configuration handler and hands on any validator set on
 * the descriptor. getLabelProvider wraps the inherited label provider so that TestValue elements
 * show their test value string. The wrapper forwards listener, disposal, label-property and image
 * calls to the inherited provider, and answers false or null, or does nothing, when that provider
 * is null.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.TestValue;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/** Property descriptor for TestValues */
public class TestValuePropertyDescriptor extends PropertyDescriptor
{
  /**
   * Handler passed to every cell editor this descriptor creates; the constructor fills it from its
   * first argument.
   */
  MomsConfigurationHandler mHandler;

  /**
   * Constructor
   * @param handler MOMS configuration handler containing necessary metadata
   * @param id Object id for new property
   * @param displayName Name of property shown in property viewer
   */
  public TestValuePropertyDescriptor(MomsConfigurationHandler handler, Object id, String displayName)
  {
    super(id, displayName);

    mHandler = handler;
  }

  /** @see org.eclipse.ui.views.properties.PropertyDescriptor#createPropertyEditor(org.eclipse.swt.widgets.Composite) */
  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    CellEditor editor = new TestValueCellEditor(mHandler, parent);
    // A validator is copied over only when one has been set, so setValidator is never called with
    // null here.
    if (getValidator() != null)
    {
      editor.setValidator(getValidator());
    }

    return editor;
  }

  /** @see org.eclipse.ui.views.properties.IPropertyDescriptor#getLabelProvider() */
  @Override
  public ILabelProvider getLabelProvider()
  {
    // The inherited provider is captured as final so the anonymous wrapper can use it; it may be
    // null, which is why each forwarding method below checks it first.
    final ILabelProvider provider = super.getLabelProvider();

    ILabelProvider extendedProvider = new ILabelProvider()
    {

      @Override
      public void removeListener(ILabelProviderListener a_listener)
      {
        if (provider != null)
        {
          provider.removeListener(a_listener);
        }
      }

      @Override
      public boolean isLabelProperty(Object a_element, String a_property)
      {
        if (provider != null)
        {
          return provider.isLabelProperty(a_element, a_property);
        }
        return false;
      }

      @Override
      public void dispose()
      {
        if (provider != null)
        {
          provider.dispose();
        }
      }

      @Override
      public void addListener(ILabelProviderListener a_listener)
      {
        if (provider != null)
        {
          provider.addListener(a_listener);
        }
      }

      /** @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object) */
      @Override
      public String getText(Object a_element)
      {
        // Text never comes from the inherited provider: a TestValue shows its test value string,
        // any other non-null element its toString, so a plain String value appears unchanged, and
        // a null element yields null.
        if (a_element instanceof TestValue)
        {
          return ((TestValue)a_element).getTestValueString();
        }
        if (a_element != null)
        {
          return a_element.toString();
        }

        return null;
      }

      /** @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object) */
      @Override
      public Image getImage(Object the_element)
      {
        if (provider != null)
        {
          return provider.getImage(the_element);
        }
        return null;
      }
    };

    return extendedProvider;
  }
}
