/*
 * Wraps one AtomFormFieldComboboxSyntax as a form field and uses its name as the form box id.
 * getId can generate an id through SyntaxElementIdGenerator and write it into the atom when the
 * name is empty. setId writes straight to the atom. The held atom is swapped in childAdded and
 * cleared in childRemoved. Without a held atom, getId returns null, setId does nothing, and
 * getAtom and getCombobox return null.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class FormFieldComboBoxSyntax extends AbstractFormFieldSyntax
{
   // /////////////////////////////////////////////////////////////////////////
   // variables
   // /////////////////////////////////////////////////////////////////////////

   private AtomFormFieldComboboxSyntax mCombobox;


   // /////////////////////////////////////////////////////////////////////////
   // constructor
   // /////////////////////////////////////////////////////////////////////////

   public FormFieldComboBoxSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomFormFieldComboboxSyntax combobox)
   {
      // The combobox field is assigned directly after transferSnippet, not via the childAdded
      // callback.
      super(parent, sourceCode);
      transferSnippet(combobox);
      mCombobox = combobox;
   }

   public FormFieldComboBoxSyntax()
   {

      // The default combobox atom gets zero-centimetre UnitValues as its third and fourth
      // arguments and null for every other argument, with no parent or source code.
      this(null, null,
         new AtomFormFieldComboboxSyntax(null, null, new UnitValue(0.0, UnitValue.CM), new UnitValue(0.0, UnitValue.CM), null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface IFormBox
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public String getId(boolean forceGenerate)
   {
      String id = null;
      if (mCombobox != null)
      {
         id = mCombobox.getName();
         // Without forceGenerate an empty name is returned unchanged. With it, a generated id is
         // written into the atom through setName, so the atom keeps that id.
         if (StringUtilities.isEmpty(id) && forceGenerate)
         {
            id = SyntaxElementIdGenerator.generateId(this);
            mCombobox.setName(id);
         }
      }
      return id;
   }

   @Override
   public void setId(String id)
   {
      if (mCombobox != null)
      {
         mCombobox.setName(id);
      }
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface AbstractSyntaxBaseInternal (overrides)
   // /////////////////////////////////////////////////////////////////////////

   @Override
   protected void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      // Adding any child first causes the held combobox to be removed; only an added
      // AtomFormFieldComboboxSyntax then becomes mCombobox and goes to transferSnippet.
      if (mCombobox != null)
      {
         remove(mCombobox, true);
      }
      if (command instanceof AtomFormFieldComboboxSyntax)
      {
         mCombobox = (AtomFormFieldComboboxSyntax) command;
         transferSnippet(command);
      }
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      // Compares by identity, so only removing the held atom itself clears mCombobox.
      if (command == mCombobox)
      {
         mCombobox = null;
      }
   }


   // /////////////////////////////////////////////////////////////////////////
   // class FormFieldComboBoxSyntax
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public String getGeneratedIdBase()
   {
      return "combobox";
   }

   public AtomFormFieldComboboxSyntax getCombobox()
   {
      return mCombobox;
   }

   @Override
   public IAtomFormFieldSyntax getAtom()
   {
      return mCombobox;
   }

}
