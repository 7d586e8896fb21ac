/*
 * Holds the list of PrintSystemParameterRef entries as a Node. The list starts empty and the
 * getter returns the live list, so entries are added through it. The setter replaces the
 * reference, and a null there makes the getter return null.
 */
package de.dorrevia.moms.configuration.extension.stack.print.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrintSystemParameterRefConfiguration extends Node
    implements Serializable
{
  private static final long serialVersionUID = 1L;

  private List<PrintSystemParameterRef> printSystemParameterRefs = new ArrayList<PrintSystemParameterRef>();

  public List<PrintSystemParameterRef> getPrintSystemParameterRefs()
  {
    return printSystemParameterRefs;
  }

  public void setPrintSystemParameterRefs(List<PrintSystemParameterRef> printSystemParameterRefs)
  {
    this.printSystemParameterRefs = printSystemParameterRefs;
  }
}
