/*
 * One node of an editable command-value tree. CommandValuesTreeViewer reads its name, value,
 * encoding, children and parent for display, and CommandValueDialog loads from and saves into it.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command.Encoding;

import java.util.List;

public interface ICommandValueProvider
{
  public static final String DELIMITER = ";";

  public String getName();

  public String getClassName();

  public String getValue();

  public ICommandValueProvider getParentValueProvider();

  public List<ICommandValueProvider> getChildren();

  public Encoding getValueType();

  public boolean isLocked();

  public void setName(String name);

  public void setClassName(String className);

  public void setType(Encoding type);

  public void setValue(String value);

}
