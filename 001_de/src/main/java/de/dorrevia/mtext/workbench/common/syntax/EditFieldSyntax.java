/*
 * Wraps an image field atom, by default a new AtomImgEditSyntax for a target variable, and exposes
 * it through IDialogEditField. All flag queries read the ImgEditFieldAttributes of that wrapped
 * field. The maximum length depends on whether the atom is an edit atom or a date atom. Requested
 * sizes keep their x value but always get DialogUnitValue.ONE_ROW_WIDTH as y, and clone rebuilds a
 * field for the same variable before copying properties and attributes onto it.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogEditField;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents an edit field in the layout section of a dialog.
 */
public class EditFieldSyntax extends AbstractEditFieldSyntax implements IDialogEditField
{
   // /////////////////////////////////////////////////////////////////////////
   // constructor
   // /////////////////////////////////////////////////////////////////////////

   public EditFieldSyntax(VariableName targetVariable)
   {
      // With no parent or source code, the field starts as a new AtomImgEditSyntax for the given
      // variable.
      this(null, null, new AtomImgEditSyntax(targetVariable));
   }

   public EditFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AbstractImgSyntax field)
   {
      super(parent, sourceCode, field);
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface IDialogEditField
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public void setSize(DialogUnitPoint size)
   {
      // Only the x value of the request survives, so a size of (120, 40) becomes (120,
      // ONE_ROW_WIDTH); a null size throws NullPointerException.
      size = new DialogUnitPoint(size.getX(), DialogUnitValue.ONE_ROW_WIDTH);
      super.setSize(size);
   }

   public DialogFieldType getId()
   {
      return DialogFieldType.EDITFIELD;
   }

   @Override
   public boolean isReadOnly()
   {
      return getAttributes().isReadOnly();
   }

   @Override
   public boolean isNumeric()
   {
      return getAttributes().isNumeric();
   }

   public boolean isInvisible()
   {
      return getAttributes().isInvisible();
   }

   @Override
   public boolean isPassword()
   {
      return getAttributes().isPassword();
   }

   public boolean isAlwaysModified()
   {
      // Reports the attributes' modified flag under the name isAlwaysModified.
      return getAttributes().isModified();
   }

   public boolean isOutputFormat()
   {
      return getAttributes().isOutputFormat();
   }

   public int getMaxLength()
   {
      // Edit atoms report their stored maximum, and date atoms use the format length, so a format
      // "DD.MM.YYYY" gives 10. A null or empty format, or any other atom type, gives -1.
      AbstractImgSyntax fld = getField();
      if (fld instanceof AtomImgEditSyntax)
      {
         return ((AtomImgEditSyntax) fld).getMaxLength();
      }
      else if (fld instanceof AtomImgDateSyntax)
      {
         String format = ((AtomImgDateSyntax) fld).getFormat();
         return format != null && format.length() != 0 ? format.length() : -1;
      }
      return -1;
   }

   public void setMaxLength(int maxLen)
   {
      AbstractImgSyntax fld = getField();
      // Only edit atoms store a maximum length; for date or other atoms the call changes nothing.
      if (fld instanceof AtomImgEditSyntax)
      {
         ((AtomImgEditSyntax) fld).setMaxLength(maxLen);
      }
   }

   public ImgEditFieldAttributes getAttributes()
   {
      // The cast throws ClassCastException when the wrapped field does not implement
      // IImgAttributedFieldSyntax, and every flag getter above goes through it.
      IImgAttributedFieldSyntax element = (IImgAttributedFieldSyntax) getField();
      return element.getAttributes();
   }

   public void setAttributes(ImgEditFieldAttributes attr)
   {
      IImgAttributedFieldSyntax element = (IImgAttributedFieldSyntax) getField();
      element.setAttributes(attr);
   }


   // /////////////////////////////////////////////////////////////////////////
   // class EditFieldSyntax
   // /////////////////////////////////////////////////////////////////////////

   protected EditFieldSyntax copyPropertyValues(EditFieldSyntax field)
   {
      // The superclass copies its properties first, then the attributes are set on the target's
      // own field.
      field = (EditFieldSyntax) super.copyPropertyValues(field);
      field.setAttributes(getAttributes());

      return field;
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface Object (overrides)
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public Object clone()
   {
      // The copy is always built around a new AtomImgEditSyntax for the same target variable,
      // whatever atom type this field wraps.
      EditFieldSyntax result = new EditFieldSyntax(getTargetVariable());
      result = copyPropertyValues(result);

      return result;
   }

}
