package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.model.ListFilter;

public interface IInsertionPointValueResolver
{
   /**
    * Returns nothing, so any replacement can only show up in the filter passed in.
    */
   public void replaceParameters(ListFilter filter);
}
