/*
 * Wraps one AtomFormFieldCheckboxSyntax as a form field and uses its name as the form box id. When
 * the name is empty, getId can generate an id through SyntaxElementIdGenerator and write it into
 * the atom, and setId writes straight to the atom. childAdded swaps the held atom and childRemoved
 * clears it. With no atom held, getId returns null, setId does nothing, and getAtom and
 * getCheckbox return null.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class FormFieldCheckBoxSyntax extends AbstractFormFieldSyntax
{
   // /////////////////////////////////////////////////////////////////////////
   // variables
   // /////////////////////////////////////////////////////////////////////////

   private AtomFormFieldCheckboxSyntax mCheckbox;


   // /////////////////////////////////////////////////////////////////////////
   // constructor
   // /////////////////////////////////////////////////////////////////////////

   public FormFieldCheckBoxSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomFormFieldCheckboxSyntax checkbox)
   {
      // mCheckbox is assigned directly here, not through childAdded, after the atom has been
      // handed to transferSnippet.
      super(parent, sourceCode);
      transferSnippet(checkbox);
      mCheckbox = checkbox;
   }

   public FormFieldCheckBoxSyntax()
   {
      // The default checkbox atom gets zero-centimetre UnitValues as its third and fourth
      // arguments and null for every other argument, with no parent or source code.
      this(null, null,
         new AtomFormFieldCheckboxSyntax(null, null, new UnitValue(0.0, UnitValue.CM), new UnitValue(0.0, UnitValue.CM), null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface IFormBox
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public String getId(boolean forceGenerate)
   {
      String id = null;
      if (mCheckbox != null)
      {
         id = mCheckbox.getName();
         // An empty name comes back unchanged unless forceGenerate is true; then a generated id is
         // written into the atom with setName, so the atom keeps that id.
         if (StringUtilities.isEmpty(id) && forceGenerate)
         {
            id = SyntaxElementIdGenerator.generateId(this);
            mCheckbox.setName(id);
         }
      }
      return id;
   }

   @Override
   public void setId(String id)
   {
      if (mCheckbox != null)
      {
         mCheckbox.setName(id);
      }
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface AbstractSyntaxBaseInternal (overrides)
   // /////////////////////////////////////////////////////////////////////////

   @Override
   protected void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      // Any added child first causes the held checkbox to be removed; only an added
      // AtomFormFieldCheckboxSyntax is then stored and handed to transferSnippet.
      if (mCheckbox != null)
      {
         remove(mCheckbox, true);
      }
      if (command instanceof AtomFormFieldCheckboxSyntax)
      {
         mCheckbox = (AtomFormFieldCheckboxSyntax) command;
         transferSnippet(command);
      }
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      // Identity comparison: removing any child other than the held atom leaves mCheckbox
      // unchanged.
      if (command == mCheckbox)
      {
         mCheckbox = null;
      }
   }


   // /////////////////////////////////////////////////////////////////////////
   // class FormFieldCheckBoxSyntax
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public String getGeneratedIdBase()
   {
      return "checkbox";
   }

   @Override
   public IAtomFormFieldSyntax getAtom()
   {
      return mCheckbox;
   }

   public AtomFormFieldCheckboxSyntax getCheckbox()
   {
      return mCheckbox;
   }

}
