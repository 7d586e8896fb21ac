/*
 * Declares a callback that takes a model object and a filter mode and adds the insertable classes
 * to a collection the caller supplies.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import java.util.Collection;

public interface InsertMenuProvider
{
  static enum FilterChildren
  {
    ELEMENT_INTO, HEADER_ON_INDEX, FOOTER_ON_INDEX, ELEMENT_ON_INDEX
  }

  void getInsertableClasses(AbstractObject object, Collection<Class> classes,
      FilterChildren filter);
}
