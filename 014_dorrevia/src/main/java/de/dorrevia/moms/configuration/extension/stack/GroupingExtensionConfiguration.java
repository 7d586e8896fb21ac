/*
 * Holds the grouping settings of a stack extension node: a group name, the name of the sort
 * parameter whose change starts a new group, and several boolean flags. It is a plain bean on top
 * of Node, with no logic beyond accessors and toString. isGrouping starts true, every other flag
 * starts false, and both strings stay null until a constructor or setter assigns them. Most flags
 * can be read through both an is- and a get- accessor that return the same field.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

public class GroupingExtensionConfiguration extends Node implements Serializable {

  /**
   * Fixed serialization version; changing it makes instances serialized earlier fail to
   * deserialize.
   */
  private static final long serialVersionUID = 1L;
  // surrounding or wrapping group
  protected String groupName;

  // constructor default true!
  protected boolean isGrouping = true;

  // if true, the group is created/changed not only by one sort parameter, but by other ones,
  // too, if previous sort parameters have changed
  protected boolean changeGroupIfPreviousSortParametersChange;

  // name of the sort parameter whose change causes a group change
  protected String groupChangeCausingSortParameterName;

  /**
   * Defaults to false; read through isGroupBreakAllowed and getGroupBreakAllowed and reported by
   * toString.
   */
  protected boolean groupBreakAllowed;

  // reset group no if document collection ends (and a new one starts)
  protected boolean resetGroupNoAtDocumentCollectionStart;

  // do not use more than one pstack
  protected boolean processInOnePstack;

  public GroupingExtensionConfiguration() {
    super();
  }

  public GroupingExtensionConfiguration(String groupName, String groupChangeCausingSortParameterName) {
    // Chaining to the no-argument constructor runs Node's constructor and keeps the field
    // defaults, so isGrouping is still true afterwards.
    this();

    this.groupName = groupName;
    this.groupChangeCausingSortParameterName = groupChangeCausingSortParameterName;
  }

  @Override
  public String toString() {
    // Output starts with a space and covers only four fields; isGrouping,
    // resetGroupNoAtDocumentCollectionStart and processInOnePstack do not appear.
    return " groupName: " + groupName + ", groupChangeCausingSortParameterName: "
        + groupChangeCausingSortParameterName + ", changeGroupIfPreviousSortParametersChange: "
        + changeGroupIfPreviousSortParametersChange + ", groupBreakAllowed: " + groupBreakAllowed;
  }

  public boolean isChangeGroupIfPreviousSortParametersChange() {
    return changeGroupIfPreviousSortParametersChange;
  }

  /**
   * Returns the same field as isChangeGroupIfPreviousSortParametersChange, so callers using either
   * accessor see the same value.
   */
  public boolean getChangeGroupIfPreviousSortParametersChange() {
    return changeGroupIfPreviousSortParametersChange;
  }

  public void setChangeGroupIfPreviousSortParametersChange(
      boolean changeGroupIfPreviousSortParametersChange) {
    this.changeGroupIfPreviousSortParametersChange = changeGroupIfPreviousSortParametersChange;
  }

  public String getGroupChangeCausingSortParameterName() {
    return groupChangeCausingSortParameterName;
  }

  public void setGroupChangeCausingSortParameterName(String groupChangeCausingSortParameterName) {
    this.groupChangeCausingSortParameterName = groupChangeCausingSortParameterName;
  }

  public boolean isGroupBreakAllowed() {
    return groupBreakAllowed;
  }

  public boolean getGroupBreakAllowed() {
    return groupBreakAllowed;
  }

  public void setGroupBreakAllowed(boolean groupBreakAllowed) {
    this.groupBreakAllowed = groupBreakAllowed;
  }

  public boolean isResetGroupNoAtDocumentCollectionStart() {
    return resetGroupNoAtDocumentCollectionStart;
  }

  public boolean getResetGroupNoAtDocumentCollectionStart() {
    return resetGroupNoAtDocumentCollectionStart;
  }

  public void setResetGroupNoAtDocumentCollectionStart(
      boolean resetGroupNoAtDocumentCollectionStart) {
    this.resetGroupNoAtDocumentCollectionStart = resetGroupNoAtDocumentCollectionStart;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  /**
   * Unlike the other flags, this one has only the is- form, and its setter is named setGrouping
   * without the is prefix.
   */
  public boolean isGrouping() {
    return isGrouping;
  }

  public void setGrouping(boolean isGrouping) {
    this.isGrouping = isGrouping;
  }

  public boolean isProcessInOnePstack() {
    return processInOnePstack;
  }

  public boolean getProcessInOnePstack() {
    return processInOnePstack;
  }

  public void setProcessInOnePstack(boolean processInOnePstack) {
    this.processInOnePstack = processInOnePstack;
  }

}
