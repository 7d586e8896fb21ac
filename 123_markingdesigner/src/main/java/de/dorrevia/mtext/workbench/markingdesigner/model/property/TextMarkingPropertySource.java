/*
 * Exposes the settings of a text marking format as eight property-sheet entries (font name, size,
 * style, position, length, horizontal and vertical alignment, text colour), added to the inherited
 * properties table under the metadata category. getPropertyValue and setPropertyValue fetch the
 * edited designer object's marking format and convert between editor values and the format's
 * fields only when it is a TextMarkingFormat. For any other format, and in getPropertyValue for
 * ids not matched here, the superclass answers; setPropertyValue passes every id on to the
 * superclass, matched or not. Orientation is edited as an integer string from 0 to 359 through the
 * overridden descriptor and value hooks.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.extension.stack.marking.model.TextMarkingFormat;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.TextDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.awt.Color;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.views.properties.ColorPropertyDescriptor;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/** Text marking property source */
public class TextMarkingPropertySource extends AbstractMarkingFormatPropertySource
{
  /**
   * Property ids; both accessors compare the incoming id against them with equals before falling
   * back to the superclass, so an id equal to one the superclass uses would be answered here
   * first.
   */
  private static final String PROPERTY_FONT_NAME= "txt_font_name";      //$NON-NLS-1$
  private static final String PROPERTY_FONT_SIZE= "txt_font_size";      //$NON-NLS-1$
  private static final String PROPERTY_FONT_STYLE= "txt_font_style";    //$NON-NLS-1$
  private static final String PROPERTY_POSITION= "txt_position";        //$NON-NLS-1$
  private static final String PROPERTY_LENGTH= "txt_length";            //$NON-NLS-1$
  private static final String PROPERTY_HALIGN= "txt_horiz_align";       //$NON-NLS-1$
  private static final String PROPERTY_VALIGN= "txt_vert_align";        //$NON-NLS-1$
  private static final String PROPERTY_TEXT_COLOR= "txt_color";         //$NON-NLS-1$
    
  /**
   * ComboBoxPropertyDescriptor edits the index of the chosen label, and that index goes straight
   * into setFontStyle and back from getFontStyle, so 0 is Regular, 1 Bold, 2 Italic and 3
   * BoldItalic; reordering the labels changes the stored codes.
   */
  private static final String FONTSTYLE_LABELS[] = { Messages.getString("TextMarkingPropertySource.Regular"), Messages.getString("TextMarkingPropertySource.Bold"), Messages.getString("TextMarkingPropertySource.Italic"), Messages.getString("TextMarkingPropertySource.BoldItalic")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  /**
   * The same index mapping holds for alignment: 0 is Left, 1 HCenter and 2 Right for horizontal,
   * and 0 Upper, 1 VCenter and 2 Lower for vertical.
   */
  private static final String HORIZ_ALIGNMENT_LABELS[] = { Messages.getString("TextMarkingPropertySource.Left"), Messages.getString("TextMarkingPropertySource.HCenter"), Messages.getString("TextMarkingPropertySource.Right") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  private static final String VERT_ALIGNMENT_LABELS[] = { Messages.getString("TextMarkingPropertySource.Upper"), Messages.getString("TextMarkingPropertySource.VCenter"), Messages.getString("TextMarkingPropertySource.Lower") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  
  /**
   * Constructor
   * @param handler MOMS configuration handler
   * @param element element to edit
   */
  public TextMarkingPropertySource(MomsConfigurationHandler handler, TextDesignerObject element)
  {
    super(handler, element);
    
    // Each row is {id, category, descriptor}, and the rows are added in the order listed here.
    mPropertiesTable.add ( new Object[]{ PROPERTY_FONT_NAME, CATEGORY_METADATA, 
                                          new TextPropertyDescriptor(PROPERTY_FONT_NAME, Messages.getString("TextMarkingPropertySource.FontName")) } ); //$NON-NLS-1$
    
    // The font size is edited in whole units from 1 up; getPropertyValue and setPropertyValue
    // convert to and from thousandths.
    mPropertiesTable.add ( new Object[]{ PROPERTY_FONT_SIZE, CATEGORY_METADATA, 
                                          new IntegerPropertyDescriptor(PROPERTY_FONT_SIZE, Messages.getString("TextMarkingPropertySource.FontSize"), 1, Integer.MAX_VALUE)} ); //$NON-NLS-1$
    
    mPropertiesTable.add ( new Object[]{ PROPERTY_FONT_STYLE, CATEGORY_METADATA, 
                                          new ComboBoxPropertyDescriptor(PROPERTY_FONT_STYLE, Messages.getString("TextMarkingPropertySource.FontStyle"), FONTSTYLE_LABELS) } ); //$NON-NLS-1$
    
    // Position has a lower bound of 1, and clearing the field is written back as 1; length allows
    // 0, and an empty field is written back as 0.
    mPropertiesTable.add ( new Object[]{ PROPERTY_POSITION, CATEGORY_METADATA,
                                          new IntegerPropertyDescriptor(PROPERTY_POSITION, Messages.getString("TextMarkingPropertySource.Position"), 1, Integer.MAX_VALUE, false) } ); //$NON-NLS-1$
    
    mPropertiesTable.add ( new Object[]{ PROPERTY_LENGTH, CATEGORY_METADATA,
                                          new IntegerPropertyDescriptor(PROPERTY_LENGTH, Messages.getString("TextMarkingPropertySource.Length"), 0, Integer.MAX_VALUE, true) } ); //$NON-NLS-1$
    
    mPropertiesTable.add ( new Object[]{ PROPERTY_HALIGN, CATEGORY_METADATA, 
                                          new ComboBoxPropertyDescriptor(PROPERTY_HALIGN, Messages.getString("TextMarkingPropertySource.HorizontalAlignment"), HORIZ_ALIGNMENT_LABELS) } ); //$NON-NLS-1$
    
    mPropertiesTable.add ( new Object[]{ PROPERTY_VALIGN, CATEGORY_METADATA, 
                                          new ComboBoxPropertyDescriptor(PROPERTY_VALIGN, Messages.getString("TextMarkingPropertySource.VerticalAlignment"), VERT_ALIGNMENT_LABELS) } ); //$NON-NLS-1$                                           
  
    mPropertiesTable.add ( new Object[]{ PROPERTY_TEXT_COLOR, CATEGORY_METADATA,
                                          new ColorPropertyDescriptor(PROPERTY_TEXT_COLOR, Messages.getString("TextMarkingPropertySource.TextColor")) } ); //$NON-NLS-1$
  }

  /** @see de.dorrevia.mtext.workbench.markingdesigner.model.property.AbstractMarkingFormatPropertySource#getOrientationPropertyDescriptor(java.lang.String) */
  @Override
  protected PropertyDescriptor getOrientationPropertyDescriptor(String a_id)
  {
    // Orientation is limited to whole values from 0 through 359; the matching value hooks at the
    // end of the class convert it to and from a String.
    return new IntegerPropertyDescriptor(a_id, Messages.getString("TextMarkingPropertySource.Orientation"), 0, 359); //$NON-NLS-1$
  }

  /** @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object) */
  @Override
  public Object getPropertyValue(Object the_id)
  {
    // txtMarking stays null when the current format is not a TextMarkingFormat, and then every id
    // goes straight to the superclass.
    TextMarkingFormat txtMarking = null;
    if (getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat() instanceof TextMarkingFormat)
      txtMarking= (TextMarkingFormat) getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat();

    if (txtMarking != null)
    {
      if (the_id.equals (PROPERTY_FONT_NAME))
      {
        String font= txtMarking.getText().getFontName();
        return (font==null) ? "" : font; //$NON-NLS-1$
      }
      
      if (the_id.equals(PROPERTY_FONT_SIZE))
      {
        // The stored size is in thousandths; for example, a stored 12000 becomes 12 and is
        // returned as the String "12" for the integer editor.
        int fontSize = (int) Math.floor(txtMarking.getText().getFontSize() / 1000);
        return Integer.valueOf(fontSize).toString();
      }
      
      if (the_id.equals(PROPERTY_FONT_STYLE))
      {
        int fontStyle= txtMarking.getText().getFontStyle();
        // Returned as a boxed Integer, which the combo box reads as the index of the label to
        // show.
        return fontStyle;
      }
      
      if (the_id.equals(PROPERTY_POSITION))
      {
        int position= txtMarking.getPosition();
        // A stored 0 is shown as an empty field rather than "0".
        return  (position == 0) ? "" : Integer.valueOf(position).toString(); //$NON-NLS-1$
        
      }
      
      if (the_id.equals(PROPERTY_LENGTH))
      {
        int length= txtMarking.getLength();
        // As with position, 0 is shown as empty; setPropertyValue maps an empty entry back to 0,
        // so an unset length keeps its value through an edit.
        return  (length == 0) ? "" : Integer.valueOf(length).toString(); //$NON-NLS-1$        
      }

      if (the_id.equals(PROPERTY_HALIGN))
        return txtMarking.getText().getHorizontalAlignment();
      
      if (the_id.equals(PROPERTY_VALIGN))
        return txtMarking.getText().getVerticalAlignment();

      if (the_id.equals(PROPERTY_TEXT_COLOR))
      {
        // The format holds an AWT Color while ColorPropertyDescriptor works with SWT RGB, so the
        // channels are copied; a missing colour is shown as black.
        Color txtColor = txtMarking.getText().getTextColor();
        if (txtColor != null)
        {
          return new RGB(txtColor.getRed(), txtColor.getGreen(), txtColor.getBlue());
        }
        
        return new RGB(0,0,0);
      }
    }
    
    return super.getPropertyValue(the_id);
  }
  
  /** @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(java.lang.Object, java.lang.Object) */
  @Override
  public void setPropertyValue(Object the_id, Object the_value)
  {
    TextMarkingFormat txtMarking = null;
    if (getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat() instanceof TextMarkingFormat)
      txtMarking= (TextMarkingFormat) getMarkingDesignerObject().getMarkingFormatWrapper().getMarkingFormat();
    
    if (txtMarking != null)
    {
    
      if (the_id.equals (PROPERTY_FONT_NAME))
        txtMarking.getText().setFontName((the_value==null) ? "" : the_value.toString()); //$NON-NLS-1$
      else if (the_id.equals(PROPERTY_FONT_SIZE))
      {
        // "12" becomes 12000 thousandths. The value is not checked here, so a null value throws
        // NullPointerException and non-numeric text throws NumberFormatException.
        int fontSize= Integer.valueOf(the_value.toString()).intValue() * 1000;
        txtMarking.getText().setFontSize(fontSize);
      }
      else if (the_id.equals(PROPERTY_FONT_STYLE))
      {
        // The combo index arrives as an Integer and is parsed back to an int through its string
        // form.
        int fontStyle= Integer.valueOf(the_value.toString()).intValue();
        txtMarking.getText().setFontStyle(fontStyle);
      }
      else if (the_id.equals(PROPERTY_POSITION))
      {
        // A null or empty entry sets position 1, the descriptor's minimum; for example, clearing
        // the field stores 1, which is then shown as "1" rather than blank.
        int position= (the_value == null) || (the_value.toString().length() == 0) ? 1 : Integer.valueOf(the_value.toString()).intValue();
        txtMarking.setPosition(position);
      }
      else if (the_id.equals(PROPERTY_LENGTH))
      {
        int length= (the_value == null) || (the_value.toString().length() == 0) ? 0 : Integer.valueOf(the_value.toString()).intValue();
        txtMarking.setLength(length);
      }
      else if (the_id.equals(PROPERTY_HALIGN))
      {
        // The combo index is stored unchanged as the alignment code.
        int alignment= Integer.valueOf(the_value.toString()).intValue();
        txtMarking.getText().setHorizontalAlignment(alignment);
      }
      else if (the_id.equals(PROPERTY_VALIGN))
      {
        int alignment= Integer.valueOf(the_value.toString()).intValue();
        txtMarking.getText().setVerticalAlignment(alignment);
      }
      else if (the_id.equals(PROPERTY_TEXT_COLOR))
      {
        // Values that are not RGB are ignored and leave the colour unchanged.
        if (the_value instanceof RGB)
        {
          RGB color = (RGB) the_value;
          txtMarking.getText().setTextColor(new Color(color.red, color.green, color.blue));
        }
      }
    }
    
    // This call runs for every id, including those just handled above, so whatever the superclass
    // does on a set also happens for text properties.
    super.setPropertyValue(the_id, the_value);
    
  }

  /** The orientation is edited as a string */
  @Override
  protected Object getOrientationValue(int a_value)
  {
    // For example, 90 becomes "90", the String form the orientation editor works with.
    return String.valueOf(a_value);
  }

  /** Parses the orientation string from the editor into the location */
  @Override
  protected void setOrientationValue(PageOperationLocation a_location, Object a_value)
  {
    // The cast requires the editor to deliver a String, for example "270" becomes 270; any other
    // type throws ClassCastException and non-numeric text throws NumberFormatException.
    a_location.setOrientation(Integer.valueOf((String) a_value));
  }
}
