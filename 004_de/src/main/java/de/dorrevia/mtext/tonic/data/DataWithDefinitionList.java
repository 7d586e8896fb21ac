/*
 * Holds DataWithDefinition nodes in insertion order; Builder.addList appends to the instance being
 * built, and getList reads them back.
 */
package de.dorrevia.mtext.tonic.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of data nodes with definition
 *
 */
public class DataWithDefinitionList {

  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataWithDefinitionList> {

    @Override
    protected DataWithDefinitionList createInstance() {
      return new DataWithDefinitionList();
    }

    public void addList(DataWithDefinition child) {
      getBuiltInstance().mList.add(child);
    }

  }

  /**
   * The list of data nodes with definition
   */
  private List<DataWithDefinition> mList = new ArrayList<>();

  public static Builder builder() {
    return new Builder();
  }

  public Iterable<DataWithDefinition> getList() {
    // Callers receive the live list, not a copy; the empty fallback only matters if the field was
    // nulled.
    return mList == null ? Collections.emptyList() : mList;
  }

}
