package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogRadioGroup;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

//-----------------------------------------------------------------------------
/** Implements the syntax definition for a radio group field.
 */
public class RadioGroupSyntax extends AbstractListFieldSyntax implements IDialogRadioGroup
  {
  //---------------------------------------------------------------------------
  /** Creates a new RadioGroupSyntax instance. It is part of a model dialog syntax.
   * The passed documentation information is taken for a new atom image representing
   * this radio group field.
   *
   * @param parent The parent of this syntax atom
   * @param documentation The MTEXT documentation information related to this new
   * syntax element
   * @param radiogroup The radio group syntax associated with this field
   */
  public RadioGroupSyntax(ISyntaxElement parent, ISourceSnippet documentation, AtomImgRadioGroupSyntax radiogroup)
    {
    // Every accessor below casts getField() to AtomImgRadioGroupSyntax, so the field handed to the
    // superclass must stay an AtomImgRadioGroupSyntax or those casts throw ClassCastException.
    super(parent, documentation, radiogroup, true);
    }

  //---------------------------------------------------------------------------
  /** Creates a new RadioGroupSyntax instance. It is part of a model dialog syntax.
   * The passed source information is taken for a new atom image representing
   * this radio group field.
   *
   * @param parent The parent of this syntax atom
   * @param sourceCode The MTEXT source code command related to this new syntax
   * element.
   * @param radiogroup The radio group syntax associated with this field
   */
  public RadioGroupSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomImgRadioGroupSyntax radiogroup)
    {
    super(parent, sourceCode, radiogroup, true);
    }

  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.workbench.common.syntax.IDialogSyntaxField#getId()
   */
  public DialogFieldType getId()
    {
    return DialogFieldType.RADIOGROUP;
    }

  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogRadioGroup#getCaption()
   */
  public String getCaption()
    {
    AtomImgRadioGroupSyntax fld = (AtomImgRadioGroupSyntax)getField();
    return fld.getCaption();
    }

  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogRadioGroup#setCaption(String)
   */
  public void setCaption(String value)
    {
    AtomImgRadioGroupSyntax fld = (AtomImgRadioGroupSyntax)getField();
    fld.setCaption(value);
    }

  //---------------------------------------------------------------------------
  /** Returns the original text of this field as display label.
   */
  @Override
  public String getDisplayLabel()
    {
    return getOriginalText();
    }

  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogRadioGroup#getColumns()
   */
  public int getColumns()
    {
    AtomImgRadioGroupSyntax fld = (AtomImgRadioGroupSyntax)getField();
    return fld.getColumns();
    }

  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogRadioGroup#isReturnIndex()
   */
  public boolean isReturnIndex()
    {
    AtomImgRadioGroupSyntax fld = (AtomImgRadioGroupSyntax)getField();
    return fld.isReturnIndex();
    }

  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogRadioGroup#setColumns(int)
   */
  public void setColumns(int value)
    {
    AtomImgRadioGroupSyntax fld = (AtomImgRadioGroupSyntax)getField();
    fld.setColumns(value);
    }

  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogRadioGroup#setReturnIndex(boolean)
   */
  public void setReturnIndex(boolean returnIndex)
    {
    AtomImgRadioGroupSyntax fld = (AtomImgRadioGroupSyntax)getField();
    fld.setReturnIndex(returnIndex);
    }

  //--------------------------------------------------
  /** Creates a new radio group with default position, size and caption for
   * the passed target variable.
   *
   * @param targetVariable The variable receiving the selected value
   */
  public RadioGroupSyntax(VariableName targetVariable)
    {
    // The casts on the two null arguments pick the ISourceCode constructor over the ISourceSnippet
    // one. Defaults are position (0,0), size 10 columns by 5 rows, and the localized default
    // caption. With no parent, the group stays detached until it is added to a tree.
    this((ISyntaxElement)null, (ISourceCode)null, 
         new AtomImgRadioGroupSyntax(null, null, targetVariable,
                                     new DialogUnitPoint(DialogUnitValue.ZERO, 
                                                         DialogUnitValue.ZERO),                                                             
                                     new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth), 
                                      new DialogUnitValue(5, DialogUnitValue.DialogUnit.RowsWidth)),
                                     Messages.getString("RadioGroupSyntax.DEFAULT_RADIOGROUP_CAPTION"), 1, true, 0, null, null));
    }
    
  //---------------------------------------------------------------------------
  /** Prepares this radio group for MTEXT file generation.
   */
   public void prepare()
    {
    // There is nothing to prepare for this special field.
    }
  
  //---------------------------------------------------------------------------
  /** The radio group supports two offering modi depending on the 'returnIndex'
   * flag:  Either values are offered (default mode - the index value has to be offered
   * in addition to that for backward compatibility reasons!) or the offered value 
   * returns the index. For both cases the index value has to be determined.
   * 
   */
  public int getButtonIndex(String value)
    {
    // Both the passed value and each button caption are reduced to their default value, so the
    // lookup compares like with like.
    value = InternationalLabel.extractDefaultValue(value);
    // In return-index mode the value is a 1-based number: "3" gives index 2, and "0" gives -1, the
    // same as not found. Text that is not a number falls through to the caption lookup instead of
    // failing.
    if (isReturnIndex())
      {
      try
        {
        return Integer.valueOf(value).intValue() - 1;
        }
      catch (NumberFormatException e)
        {
        // Not a number: look the value up among the button captions
        }    
      }
      
    // Only radio button children advance the index, so other child types never shift button
    // positions. With duplicate captions the first button wins.
    int cnt = getChildCount();
    int index = -1;
    for (int i = 0; i < cnt; i++)
      {
      ISyntaxElement e = getChild(i);
      if (e instanceof AtomImgRadioButtonSyntax)
        {
        index++;
        
        AtomImgRadioButtonSyntax item = (AtomImgRadioButtonSyntax)e;
        // Buttons whose caption reduces to null are skipped and never match.
        String caption = InternationalLabel.extractDefaultValue(item.getValue());
        if (caption != null && caption.equals(value))
          return index;
        }
      }
      // -1 means no button matched, whatever the mode.
      return -1;
    }

  //---------------------------------------------------------------------------
  /** Copies the values of the properties defined by this class into the passed
   * target field.
   *
   * @param field The target field to set the property values of
   * @return The same element as passed as parameter. This may be useful in some
   * cases where the method provides a self-reference to its invoking object.
   */
  protected RadioGroupSyntax copyPropertyValues(RadioGroupSyntax field)
    {
    // The superclass copies its inherited properties first. The group-specific properties then go
    // into the atom image of the target.
    field = (RadioGroupSyntax)super.copyPropertyValues(field);
    field.setCaption(getCaption());
    field.setColumns(getColumns());
    field.setReturnIndex(isReturnIndex());
    field.setFontIndex(getFontIndex());
    return field;
    }
  
  //---------------------------------------------------------------------------
  /** Creates a copy of this field and its associated MTEXT commands.
   * 
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone()
    {
    // The copy starts from the defaults of the target-variable constructor. Any property that
    // copyPropertyValues does not copy keeps those defaults.
    RadioGroupSyntax result = new RadioGroupSyntax(getTargetVariable());
    result = copyPropertyValues(result);
    
    return result;
    }
  
  //---------------------------------------------------------------------------
  /** Returns the label text for this field.
   * 
   * This method is needed to generically address a fields label in the dialog.
   * 
   * @return The label text of this field.
   */
  @Override
  public String getText()
    {
    return getDefaultValueText();
    }

  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogFontSupport#getFontIndex()
   * 
   * The font index is taken from the radio group atom image.
   */
  public int getFontIndex()
    {
    return ((AtomImgRadioGroupSyntax)getField()).getFontIndex();
    }
  
  //---------------------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogFontSupport#setFontIndex(int)
   * 
   * The font index is stored in the radio group atom image.
   */
  public void setFontIndex(int fontIndex)
    {
    ((AtomImgRadioGroupSyntax)getField()).setFontIndex(fontIndex);
    }
 
  //---------------------------------------------------------------------------
  /** Sets the font of the label text. A <code>null</code> font resets the
   * font index and clears the unused fonts of the dialog.
   */
  public void setFont(DialogFont dialogFont)
    {
    // The index is reset before clearUnusedFonts runs, so this group no longer refers to its
    // former font when the dialog's fonts are cleared.
    if (dialogFont == null)
      {
      setFontIndex(0);
      getModelDialogSyntax().clearUnusedFonts();
      }
    else
      {
      // The current font index is passed along with the new font, and the index the dialog returns
      // replaces it.
      int fontIndex = getModelDialogSyntax().getFontIndex(dialogFont, getFontIndex());
      setFontIndex(fontIndex);
      }
    }
  
  //---------------------------------------------------------------------------
  /** A radio group has no data source.
   * 
   * @return always <code>null</code>
   */
  public String getDataSource()
    {
    // Always null. setDataSource ignores its argument.
    return null;
    }
  
  //---------------------------------------------------------------------------
  /** A radio group has no data source, so the passed name is ignored.
   */
  public void setDataSource(String name)
    {
    // A radio group does not support direct data layer definition, so there
    // is nothing to do.
    }
 
  //---------------------------------------------------------------------------
  /** Sets a new value for the 'color' attribute of the label text associated
   * with this list field.
   * 
   * @param color The new color to be set for the label text.
   */
  public void setColor(Color color)
    {
    // The color is not kept here. It only changes which dialog font index this group refers to.
    int fontIndex = getModelDialogSyntax().getFontIndex(color, getFontIndex());
    setFontIndex(fontIndex);
    }
  
  //--------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogChoice#isSorted()
   */
  public boolean isSorted()
    {
    // Always false. setSorted is ignored, so the buttons keep their order.
    return false;
    }
  
  //--------------------------------------------------
  /**
   * @see de.dorrevia.mtext.editor.model.IDialogChoice#setSorted(boolean)
   */
  public void setSorted(boolean value)
    {
    // Nothing to do for radio group!
    }
 
  }
