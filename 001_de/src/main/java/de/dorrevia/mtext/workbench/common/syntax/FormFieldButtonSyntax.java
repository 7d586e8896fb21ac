/*
 * Wraps one AtomFormFieldButtonSyntax as a form field and uses its name as the form box id. getId
 * can generate an id through SyntaxElementIdGenerator and write it into the atom when the name is
 * empty, and setId writes straight to the atom. The held atom is replaced through childAdded and
 * cleared through childRemoved. While no atom is held, getId returns null, setId does nothing, and
 * getAtom and getButton return null.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class FormFieldButtonSyntax extends AbstractFormFieldSyntax
{
   // /////////////////////////////////////////////////////////////////////////
   // variables
   // /////////////////////////////////////////////////////////////////////////

   private AtomFormFieldButtonSyntax mButton;


   // /////////////////////////////////////////////////////////////////////////
   // constructor
   // /////////////////////////////////////////////////////////////////////////

   public FormFieldButtonSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomFormFieldButtonSyntax button)
   {
      // Sets mButton directly rather than through childAdded, after handing the atom to
      // transferSnippet.
      super(parent, sourceCode);
      transferSnippet(button);
      mButton = button;
   }

   public FormFieldButtonSyntax()
   {
      // The default button atom gets zero-centimetre UnitValues as its third and fourth arguments
      // and null for every other argument, with no parent or source code.
      this(null, null,
            new AtomFormFieldButtonSyntax(null, null, new UnitValue(0.0, UnitValue.CM), new UnitValue(0.0, UnitValue.CM), null, null, null, null, null,
                  null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface IFormBox
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public String getId(boolean forceGenerate)
   {
      String id = null;
      if (mButton != null)
      {
         id = mButton.getName();
         // With forceGenerate false an empty name is returned as it is; with true, a generated id
         // is written into the atom with setName, so the atom keeps that id.
         if (StringUtilities.isEmpty(id) && forceGenerate)
         {
            id = SyntaxElementIdGenerator.generateId(this);
            mButton.setName(id);
         }
      }
      return id;
   }

   @Override
   public void setId(String id)
   {
      if (mButton != null)
      {
         mButton.setName(id);
      }
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface AbstractSyntaxBaseInternal (overrides)
   // /////////////////////////////////////////////////////////////////////////

   @Override
   protected void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      // Every added child first causes the held button to be removed; only an added
      // AtomFormFieldButtonSyntax then becomes mButton and goes to transferSnippet.
      if (mButton != null)
      {
         remove(mButton, true);
      }
      if (command instanceof AtomFormFieldButtonSyntax)
      {
         mButton = (AtomFormFieldButtonSyntax) command;
         transferSnippet(command);
      }
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      // Compares by identity, so only removing the held atom itself clears mButton.
      if (command == mButton)
      {
         mButton = null;
      }
   }


   // /////////////////////////////////////////////////////////////////////////
   // class FormFieldButtonSyntax
   // /////////////////////////////////////////////////////////////////////////

   @Override
   public String getGeneratedIdBase()
   {
      return "button";
   }

   @Override
   public IAtomFormFieldSyntax getAtom()
   {
      return mButton;
   }

   public AtomFormFieldButtonSyntax getButton()
   {
      return mButton;
   }

}
