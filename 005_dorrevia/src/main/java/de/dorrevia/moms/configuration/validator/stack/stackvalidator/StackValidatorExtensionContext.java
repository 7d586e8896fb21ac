/*
 * Holds the extension resource data that the stack validator collects for one stack and renders it
 * as text tables for logging. The resources are kept in four ordered groups: extensions before all
 * passes, collected passes, calculated passes, and extensions after all passes. toString walks
 * these groups once per resource type and builds one row set per extension through
 * addPassExtensionResourcesToLogTable and the helpers below it. Put resources are shown with a
 * trailing "*". The inner ExtensionResourcesBackup snapshots the four groups on its first call and
 * puts the snapshot back on every later call.
 */
package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.stack.ResourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Internal class for holding extension context data on a stack. The context is kept per group manager (see
 * {@link StackValidatorGroupManager}).
 */
class StackValidatorExtensionContext extends StackValidatorGroupManager {

  /** List maintained during collecting the resources. */
  protected List<List<ExtensionResources>> passesCas = new ArrayList<List<ExtensionResources>>();

  /** Passes calculated during validation phase. */
  protected List<StackExtensionInterdependencyValidator.Pass> passes = new ArrayList<StackExtensionInterdependencyValidator.Pass>();

  /** Contains extension resources which are put before all passes. */
  protected List<ExtensionResources> extensionsBeforePasses = new ArrayList<ExtensionResources>();

  /** Extension resources which are available after all passes. */
  protected List<ExtensionResources> extensionsAfterPasses = new ArrayList<ExtensionResources>();

  /** Contains the stack extensions of the stack extension sequence. */
  protected List<StackExtension> stackExtensionSequenceList = new ArrayList<StackExtension>();

  /**
   * Empty until setPersistEvent supplies a value; within this class it is only reached through the
   * getter and setter.
   */
  protected Optional<PersistEvent> persistEvent = Optional.empty();

  /** Keeps a backup of the resource data of the stack, so it can be restored later. */
  protected ExtensionResourcesBackup extensionResourcesBackup = new ExtensionResourcesBackup();

  /**
   * Only read by toString: for a reprint stack a null value prints "resources of orig. stack
   * n.a.", otherwise this name is shown.
   */
  protected String reprintOriginalStackName;
  
  /**
   * Sentinel pass numbers for the before and after groups. Real passes are printed as index + 1,
   * so they start at 1 and never clash with 0 or -1.
   */
  private static final int PASSNO_BEFORE_PASSES = 0;
  private static final int PASSNO_AFTER_PASSES = -1;

  StackValidatorExtensionContext(Stack stack, NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos) {
    super(stack);
  }
  
  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();

    // The stack is labelled "parallel" only when more than one parallel stack is allowed and
    // document collection is processed in parallel. Either condition alone prints "not parallel".
    str.append("Stack "
        + stack.getName()
        + (stack.isReprintStack() ? (reprintOriginalStackName == null ? " (resources of orig. stack n.a.)" : " (resources of orig stack "
            + reprintOriginalStackName + ")") : "") + ", "
        + ((stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel()) ? "parallel" : "not parallel") + "\n");
    
    // The first three columns hold the pass label, the parallel flag and the extension name, and
    // one column per event follows. getExtensionResourcesLogTableRecords fills event columns from
    // index 3 in a fixed order, so that order has to agree with the header order returned by
    // getEventsWithGroups.
    List<String> columnsWithEvents = new ArrayList<String>(Arrays.asList(new String[] { "Pass", "parallel", "Extension" }));
    for (StackEvent event : getEventsWithGroups(StackEvent.EVENTS)) {
      columnsWithEvents.add(event.toString());
    }
    String[] columnsWithEventsArray = columnsWithEvents.toArray(new String[columnsWithEvents.size()]);

    // A section is skipped entirely when doResourcesExist finds no resource of its type. Otherwise
    // rows are appended in the fixed order: before passes, collected passes, calculated passes,
    // after passes.
    if (doResourcesExist(ResourceType.PERSISTENT_RESOURCES)) {
      str.append("\nPersistent resources\n");

      LogTable logTable = new LogTable(columnsWithEventsArray, false);
      addPassExtensionResourcesToLogTable(logTable, extensionsBeforePasses, PASSNO_BEFORE_PASSES, false, ResourceType.PERSISTENT_RESOURCES);
      // Collected passes are always printed with a "no" parallel flag. Collected and calculated
      // passes are each numbered from 1 independently.
      for (int i = 0; i < passesCas.size(); i++) {
        addPassExtensionResourcesToLogTable(logTable, passesCas.get(i), i + 1, false, ResourceType.PERSISTENT_RESOURCES);
      }
      for (int i = 0; i < passes.size(); i++) {
        addPassExtensionResourcesToLogTable(logTable, passes.get(i).extensions, i + 1, passes.get(i).runParallel, ResourceType.PERSISTENT_RESOURCES);
      }
      addPassExtensionResourcesToLogTable(logTable, extensionsAfterPasses, PASSNO_AFTER_PASSES, false, ResourceType.PERSISTENT_RESOURCES);

      str.append(logTable.toString());
    }

    if (doResourcesExist(ResourceType.TRANSIENT_RESOURCES)) {
      str.append("\nTransient resources\n");

      LogTable logTable = new LogTable(columnsWithEventsArray, false);
      addPassExtensionResourcesToLogTable(logTable, extensionsBeforePasses, PASSNO_BEFORE_PASSES, false, ResourceType.TRANSIENT_RESOURCES);
      for (int i = 0; i < passesCas.size(); i++) {
        addPassExtensionResourcesToLogTable(logTable, passesCas.get(i), i + 1, false, ResourceType.TRANSIENT_RESOURCES);
      }
      for (int i = 0; i < passes.size(); i++) {
        addPassExtensionResourcesToLogTable(logTable, passes.get(i).extensions, i + 1, passes.get(i).runParallel, ResourceType.TRANSIENT_RESOURCES);
      }
      addPassExtensionResourcesToLogTable(logTable, extensionsAfterPasses,PASSNO_AFTER_PASSES, false, ResourceType.TRANSIENT_RESOURCES);

      str.append(logTable.toString());
    }

    if (doResourcesExist(ResourceType.PARAMETERS)) {
      str.append("\nParameters\n");

      LogTable logTable = new LogTable(columnsWithEventsArray, false);
      addPassExtensionResourcesToLogTable(logTable, extensionsBeforePasses,PASSNO_BEFORE_PASSES, false, ResourceType.PARAMETERS);
      for (int i = 0; i < passesCas.size(); i++) {
        addPassExtensionResourcesToLogTable(logTable, passesCas.get(i), i + 1, false, ResourceType.PARAMETERS);
      }
      for (int i = 0; i < passes.size(); i++) {
        addPassExtensionResourcesToLogTable(logTable, passes.get(i).extensions, i + 1, passes.get(i).runParallel, ResourceType.PARAMETERS);
      }
      addPassExtensionResourcesToLogTable(logTable, extensionsAfterPasses, PASSNO_AFTER_PASSES, false, ResourceType.PARAMETERS);

      str.append(logTable.toString());
    }

    if (doResourcesExist(ResourceType.USER_DATA)) {
      str.append("\nUser data\n");

      LogTable logTable = new LogTable(columnsWithEventsArray, false);
      addPassExtensionResourcesToLogTable(logTable, extensionsBeforePasses, PASSNO_BEFORE_PASSES, false, ResourceType.USER_DATA);
      for (int i = 0; i < passesCas.size(); i++) {
        addPassExtensionResourcesToLogTable(logTable, passesCas.get(i), i + 1, false, ResourceType.USER_DATA);
      }
      for (int i = 0; i < passes.size(); i++) {
        addPassExtensionResourcesToLogTable(logTable, passes.get(i).extensions, i + 1, passes.get(i).runParallel, ResourceType.USER_DATA);
      }
      addPassExtensionResourcesToLogTable(logTable, extensionsAfterPasses, PASSNO_AFTER_PASSES, false, ResourceType.USER_DATA);

      str.append(logTable.toString());
    }

    return str.toString();
  }

  /**
   * Returns whether resources of the specified resource type exist for this stack.
   * 
   * @param resourceType Resource type to check resources for.
   * @return True, if at least one resource of the specified resource type exists for an extension of this stack.
   */
  private boolean doResourcesExist(ResourceType resourceType) {
    // Each group is checked for both available and put resources, and the search returns at the
    // first extension with a non-empty set. Example: one put resource in an after-passes extension
    // is enough to print the whole section.
    for (ExtensionResources extensionResources : extensionsBeforePasses) {
      if (extensionContainsResources(StackExtensionInterdependencyValidator.getAvailableResources(resourceType, extensionResources))
          || extensionContainsResources(StackExtensionInterdependencyValidator.getPutResources(resourceType, extensionResources))) {
        return true;
      }
    }

    for (List<ExtensionResources> extensionResourcesList : passesCas) {
      for (ExtensionResources extensionResources : extensionResourcesList) {
        if (extensionContainsResources(StackExtensionInterdependencyValidator.getAvailableResources(resourceType, extensionResources))
            || extensionContainsResources(StackExtensionInterdependencyValidator.getPutResources(resourceType, extensionResources))) {
          return true;
        }
      }
    }

    for (StackExtensionInterdependencyValidator.Pass pass : passes) {
      for (ExtensionResources extensionResources : pass.extensions) {
        if (extensionContainsResources(StackExtensionInterdependencyValidator.getAvailableResources(resourceType, extensionResources))
            || extensionContainsResources(StackExtensionInterdependencyValidator.getPutResources(resourceType, extensionResources))) {
          return true;
        }
      }
    }

    for (ExtensionResources extensionResources : extensionsAfterPasses) {
      if (extensionContainsResources(StackExtensionInterdependencyValidator.getAvailableResources(resourceType, extensionResources))
          || extensionContainsResources(StackExtensionInterdependencyValidator.getPutResources(resourceType, extensionResources))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether the specified extension resources contain at least one resource.
   * 
   * @param extensionResourcesMap Resources to be checked for existence.
   * @return True, if at least one resource is specified in the extensions resources object.
   */
  private boolean extensionContainsResources(Map<StackEvent, Set<String>> extensionResourcesMap) {
    // An empty map, or a map whose sets are all empty, yields false.
    for (Set<String> eventResources : extensionResourcesMap.values()) {
      if (!eventResources.isEmpty()) {
        return true;
      }
    }

    return false;
  }

  /** Used for logging. */
  private void addPassExtensionResourcesToLogTable(LogTable logTable, List<ExtensionResources> passExtensionResources, int passNo,
      boolean passRunParallel, ResourceType resourceToLog) {
    // Each extension adds at least one row: a name-only row when it has no resources of this type,
    // otherwise one row per line of its tallest event column.
    for (int i = 0; i < passExtensionResources.size(); i++) {
      ExtensionResources extensionResources = passExtensionResources.get(i);
      List<String[]> extensionRecords = getExtensionResourcesLogTableRecords(logTable.getColumnCount(), StackExtensionInterdependencyValidator.getAvailableResources(
          resourceToLog, extensionResources), StackExtensionInterdependencyValidator.getPutResources(resourceToLog, extensionResources));
      if (extensionRecords.size() == 0) {
        // extensions with no resources are listed by name only
        String[] record = new String[logTable.getColumnCount()];
        // Only the first extension of a pass carries the pass label and the parallel flag. It is
        // preceded by addLine(0), while later extensions in the same pass are preceded by
        // addLine(2).
        if (i == 0) {
          // Examples: passNo 0 prints "Bef. passes", -1 prints "After passes", and 3 prints "3".
          // The parallel cell stays blank for the two sentinel groups.
          record[0] =
              (passNo == PASSNO_BEFORE_PASSES ? "Bef. passes" : (passNo == PASSNO_AFTER_PASSES ? "After passes" : ("" + passNo)));
          record[1] = (passNo != PASSNO_BEFORE_PASSES && passNo != PASSNO_AFTER_PASSES) ? (passRunParallel ? "yes" : "no") : "";
          logTable.addLine(0);
        }
        else {
          logTable.addLine(2);
        }
        record[2] = extensionResources.stackExtension.getName();

        logTable.addRecord(record);
      }
      else {
        // Only row 0 of an extension gets the extension name, so an extension spanning three rows
        // shows its name once. Its remaining rows carry only resource cells.
        for (int j = 0; j < extensionRecords.size(); j++) {
          String[] record = extensionRecords.get(j);
          if (i == 0 && j == 0) {
            record[0] = record[0] =
                (passNo == PASSNO_BEFORE_PASSES ? "Bef. passes" : (passNo == PASSNO_AFTER_PASSES ? "After passes" : ("" + passNo)));
            record[1] = (passNo != PASSNO_BEFORE_PASSES && passNo != PASSNO_AFTER_PASSES) ? (passRunParallel ? "yes" : "no") : "";
            record[2] = extensionResources.stackExtension.getName();

            logTable.addLine(0);
          }
          else if (j == 0) {
            record[2] = extensionResources.stackExtension.getName();
            logTable.addLine(2);
          }
          logTable.addRecord(record);
        }
      }
    }
  }

  /** Used for logging. */
  private List<String[]> getExtensionResourcesLogTableRecords(int columnCount, Map<StackEvent, Set<String>> eventAvailableResources,
      Map<StackEvent, Set<String>> eventPutResources) {
    List<String[]> records = new ArrayList<String[]>();

    // Event columns start at index 3, after the pass, parallel and extension columns. columnNo is
    // incremented on every call, even when the helper adds nothing, so each event keeps its own
    // column.
    int columnNo = 3;
    // add resources for before pass event "document select"
    addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
        StackEvent.EVENT_TYPE_BEFORE_DOCUMENT_SELECT));
    // add resources for before pass event "calculate additional stack sheets"
    addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources,
        eventPutResources, StackEvent.EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS));

    addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
        StackEvent.EVENT_TYPE_START));
    addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
        StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_START));

    // in start-groups-order (event id 7: start of group)
    for (String groupName : getGroupNames()) {
      addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
          new StackEvent(7, groupName)));
    }

    addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
        StackEvent.EVENT_TYPE_DOCUMENT));

    // in end-groups-order (event id 8: end of group)
    for (int i = getGroupNames().size() - 1; i >= 0; i--) {
      addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
          new StackEvent(8, getGroupNames().get(i))));
    }

    addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
        StackEvent.EVENT_TYPE_DOCUMENT_COLLECTION_END));
    addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
        StackEvent.EVENT_TYPE_END));
    addExtensionEventResourcesToLogTable(records, columnCount, columnNo++, getAvailableAndPutResourcesOfEvent(eventAvailableResources, eventPutResources,
        StackEvent.EVENT_TYPE_FINAL_END));

    return records;
  }

  /** Returns all available resources and all put resources of the specified event. */
  private Set<String> getAvailableAndPutResourcesOfEvent(Map<StackEvent, Set<String>> eventAvailableResources,
      Map<StackEvent, Set<String>> eventPutResources, StackEvent eventType) {
    // Merges both maps for one event into a new set and marks put resources with "*". Example:
    // available {X} and put {X, Y} give {X, X*, Y*}. An event missing from a map contributes
    // nothing.
    Set<String> resources = new HashSet<String>();
    Set<String> found = eventAvailableResources.get(eventType);
    if (found != null) {
      resources.addAll(found);
    }

    found = eventPutResources.get(eventType);
    if (found != null) {
      for (String resource : found) {
        resources.add(resource + "*");
      }
    }

    return resources;
  }

  private void addExtensionEventResourcesToLogTable(List<String[]> records, int columnCount, int columnIndex, Set<String> eventResources) {
    // No rows are added and no column is touched for an event without resources.
    if (eventResources == null || eventResources.size() == 0) {
      return;
    }

    // Resources rejected by printResource are dropped here, so a column can list fewer entries
    // than the set held.
    List<String> resources = new ArrayList<String>();
    Iterator<String> it = eventResources.iterator();
    while (it.hasNext()) {
      String resource = it.next();
      if (printResource(resource)) {
        resources.add(resource);
      }
    }

    if (records.size() < resources.size()) {
      // The original size is captured before the loop because records.size() grows while rows are
      // added. Example: 1 existing row and 3 resources add exactly 2 rows filled with nulls.
      int recordsSize = records.size();
      for (int i = 0; i < resources.size() - recordsSize; i++) {
        records.add(new String[columnCount]);
      }
    }

    String[] resourceArray = resources.toArray(new String[resources.size()]);
    // Resource i goes into row i of this column. The order among rows follows the HashSet
    // iteration order, not insertion or sort order.
    for (int i = 0; i < resources.size(); i++) {
      records.get(i)[columnIndex] = resourceArray[i];
    }
  }

  private boolean printResource(String resourceName) {
    // When the system property "printStdResources" is unset, every resource is printed.
    String str = System.getProperty("printStdResources");
    if (str == null) {
      return true;
    }

    boolean print = Boolean.parseBoolean(str);
    // When the property is set, only these five names depend on it. They are printed only if the
    // value parses as true, ignoring case, and every other name is always printed.
    if (!resourceName.equals("PREV_OR_CURR_STACK_MCJ")
        && !resourceName.equals("ORIG_DOC") && !resourceName.equals("SPLITTER_MCJ")
        && !resourceName.equals("STACK_MCJ") && !resourceName.equals("ORIG_MCJ")) {
      return true;
    }

    return print;
  }

  /**
   * Stores the given list reference as-is; no copy is made.
   */
  public void setStackExtensionSequenceList(List<StackExtension> stackExtensionList) {
    this.stackExtensionSequenceList = stackExtensionList;
  }

  public List<StackExtension> getStackExtensionSequenceList() {
    return stackExtensionSequenceList;
  }

  public Optional<PersistEvent> getPersistEvent() {
    return persistEvent;
  }

  public void setPersistEvent(Optional<PersistEvent> persistEvent) {
    this.persistEvent = persistEvent;
  }

  /**
   * Keeps one snapshot of the four resource groups of the enclosing context.
   */
  class ExtensionResourcesBackup {
    private List<ExtensionResources> extensionsBeforePassesBackup;
    private List<List<ExtensionResources>> passesCasBackup;
    private List<StackExtensionInterdependencyValidator.Pass> passesBackup;
    private List<ExtensionResources> extensionsAfterPassesBackup;

    void backupRestoreResources() {
      // All four fields are null only before the first call, because backup assigns all of them.
      // So the first call takes the snapshot and every later call restores it.
      if (extensionsBeforePassesBackup == null && passesBackup == null && passesCasBackup == null && extensionsAfterPassesBackup == null) {
        backup();
      }
      else {
        restore();
      }
    }

    /**
     * Assigns the backup lists themselves to the enclosing context, without copying them again.
     */
    private void restore() {
      StackValidatorExtensionContext.this.extensionsBeforePasses = extensionsBeforePassesBackup;
      StackValidatorExtensionContext.this.passes = passesBackup;
      StackValidatorExtensionContext.this.passesCas = passesCasBackup;
      StackValidatorExtensionContext.this.extensionsAfterPasses = extensionsAfterPassesBackup;
    }

    /**
     * Extensions in the before, calculated-pass and after groups are copied through the
     * ExtensionResources copy constructor, and each calculated pass keeps its runParallel flag.
     */
    private void backup() {
      extensionsBeforePassesBackup = new ArrayList<ExtensionResources>();
      for (ExtensionResources extensionResources : StackValidatorExtensionContext.this.extensionsBeforePasses) {
        extensionsBeforePassesBackup.add(new ExtensionResources(extensionResources));
      }
      passesCasBackup = new ArrayList<List<ExtensionResources>>();
      for (List<ExtensionResources> extensionResourcesList : StackValidatorExtensionContext.this.passesCas) {
        List<ExtensionResources> copiedList = new ArrayList<ExtensionResources>();
        // Each collected pass gets a new list, but the list holds the same ExtensionResources
        // objects as the original rather than copies.
        copiedList.addAll(extensionResourcesList);
        passesCasBackup.add(copiedList);
      }
      passesBackup = new ArrayList<StackExtensionInterdependencyValidator.Pass>();
      for (StackExtensionInterdependencyValidator.Pass pass : StackValidatorExtensionContext.this.passes) {
        StackExtensionInterdependencyValidator.Pass passCopy = new StackExtensionInterdependencyValidator.Pass(pass.runParallel);
        passesBackup.add(passCopy);
        for (ExtensionResources extensionResources : pass.extensions) {
          passCopy.extensions.add(new ExtensionResources(extensionResources));
        }
      }
      extensionsAfterPassesBackup = new ArrayList<ExtensionResources>();
      for (ExtensionResources extensionResources : StackValidatorExtensionContext.this.extensionsAfterPasses) {
        extensionsAfterPassesBackup.add(new ExtensionResources(extensionResources));
      }
    }
  }

}
