/*
 * Property source for push buttons. It adds a translatable caption, height, width and a key code
 * chosen from 24 labels, PF01 to PF24. The caption descriptor gets a ModelTranslationKeyProvider
 * tied to the root document and to an adapter over the button's caption. Key codes are stored as 1
 * to 24 but shown as combo indices 0 to 23. Height, width and key-code changes fire a
 * PropertyChangeEvent. Unknown ids go to the superclass.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogPushButton;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.PushButtonObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class PushButtonPropertySource extends AbstractModelObjectPropertySource
{
  /*------------------------------------------------------------------------
   | Instance data and constants
   -----------------------------------------------------------------------*/
  // Die Property-Ids
  protected static final String PROPERTY_CAPTION = "caption";

  protected static final String PROPERTY_HEIGHT = "height";

  protected static final String PROPERTY_WIDTH = "width";

  protected static final String PROPERTY_KEYCODE = "keycode";

  /**
   * Labels for the key-code combo box; each index is one less than the key code.
   */
  private static String[] KEYCODE_LABELS;

  private static final String KEYCODE_PREFIX = "PF";

  static
  {
    KEYCODE_LABELS = new String[24];
    for (int i = 1; i <= 24; i++)
    {
      // Numbers below 10 are padded with a zero: i = 3 gives "PF03", and i = 12 gives "PF12",
      // stored at index 11.
      KEYCODE_LABELS[i - 1] = KEYCODE_PREFIX + (i < 10 ? "0" : "") + i;
    }
  }

  /*------------------------------------------------------------------------
   | Konstruktor
   -----------------------------------------------------------------------*/
  public PushButtonPropertySource(PushButtonObject item)
  {
    super(item);
  }

  /*------------------------------------------------------------------------
   | Methoden um Basisinformationen zu erfragen
   -----------------------------------------------------------------------*/
  protected String getHelpContextId()
  {
    return "ID_PushbuttonProperties";
  }

  /*------------------------------------------------------------------------
   | Properties
   -----------------------------------------------------------------------*/
  void setupPropertyDescriptors()
  {
    super.setupPropertyDescriptors();

    // The root document supplies both the document name and the element that the key provider uses
    // to generate keys.
    MTextDocumentSyntax document = mModelObject.getDialogFactoryProvider().getRootSyntax();
    // The caption target is built from the element at setup time and lets the translation editor
    // read and write the button caption directly.
    addPropertyDescriptor(new Object[] { PROPERTY_CAPTION, CATEGORY_BASIC,
        new ResourceBundleStringPropertyDescriptor(PROPERTY_CAPTION, mLocalizator.getString("CAPTION"), document
            .getDocumentName(), new ModelTranslationKeyProvider(document, getCaptionTarget((IDialogPushButton)mModelObject.getElement()), mModelObject.getDialogFactoryProvider().getResourceBundle()), true) });

    addPropertyDescriptor(new Object[] { PROPERTY_HEIGHT, CATEGORY_POSITION,
        new DialogUnitValuePropertyDescriptor(PROPERTY_HEIGHT, mLocalizator.getString("HEIGHT"),
            DialogUnitValue.DialogUnit.RowsWidth, DialogUnitValue.ONE_ROW_WIDTH, null) });
    addPropertyDescriptor(new Object[] { PROPERTY_WIDTH, CATEGORY_POSITION,
        new DialogUnitValuePropertyDescriptor(PROPERTY_WIDTH, mLocalizator.getString("WIDTH"),
            DialogUnitValue.DialogUnit.ColsWidth, DialogUnitValue.ONE_COL_WIDTH, null) });
    // The selection is an index into KEYCODE_LABELS rather than the label text.
    addPropertyDescriptor(new Object[] { PROPERTY_KEYCODE, CATEGORY_BASIC,
        new ComboBoxPropertyDescriptor(PROPERTY_KEYCODE, mLocalizator.getString("KEYCODE"), KEYCODE_LABELS) });
  }

  /*------------------------------------------------------------------------
   | Property-Werte lesen und setzen
   -----------------------------------------------------------------------*/
  public Object getPropertyValue(Object id)
  {
    IDialogPushButton button = (IDialogPushButton)mModelObject.getElement();
    if (id.equals(PROPERTY_CAPTION))
    {
      // The raw caption goes through the inherited extractTranslatableCaption before it is shown.
      return extractTranslatableCaption(button.getCaption());
    }
    else if (id.equals(PROPERTY_HEIGHT))
    {
      return button.getHeight();
    }
    else if (id.equals(PROPERTY_WIDTH))
    {
      return button.getWidth();
    }
    else if (id.equals(PROPERTY_KEYCODE))
    {
      // Converts the stored key code to a combo index: key code 5 gives index 4, which is shown as
      // "PF05".
      return button.getKeyCode() - 1;
    }
    else
    {
      return super.getPropertyValue(id);
    }
  }

  public void setPropertyValue(Object id, Object value)
  {
    IDialogPushButton button = (IDialogPushButton)mModelObject.getElement();
    if (id.equals(PROPERTY_CAPTION))
    {
      // The caption is saved through the inherited storeTranslatableCaption and a fresh adapter
      // over the button; this branch fires no event here.
      storeTranslatableCaption((String)value, getCaptionTarget(button));
    }
    else if (id.equals(PROPERTY_HEIGHT))
    {
      button.setHeight((DialogUnitValue)value);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (id.equals(PROPERTY_WIDTH))
    {
      button.setWidth((DialogUnitValue)value);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (id.equals(PROPERTY_KEYCODE))
    {
      // Reverses the offset: index 4 is stored as key code 5.
      button.setKeyCode(((Integer)value).intValue() + 1);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else
    {
      super.setPropertyValue(id, value);
    }
  }

  /**
   * Adapter that sends caption reads and writes to the given button.
   */
  private IDefaultLanguageCaptionTarget getCaptionTarget(final IDialogPushButton button)
  {
    return new IDefaultLanguageCaptionTarget()
    {
      public void setCaption(String caption)
      {
        button.setCaption(caption);
      }

      public String getCaption()
      {
        return button.getCaption();
      }
    };
  }
}
