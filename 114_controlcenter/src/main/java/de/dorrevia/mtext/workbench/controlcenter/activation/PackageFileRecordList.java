/*
 * An ArrayList of package file records that also supports lookups by package info, by
 * name-and-version string or by workspace file. Each lookup is a linear scan that returns the
 * first matching index or -1.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.clientserver.updates.PackageInfo;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IFile;

public class PackageFileRecordList extends ArrayList<PackageFileRecord> {

  public PackageFileRecordList() {
    super();
  }
  
  public PackageFileRecordList(Collection collection) {
    super(collection);
  }

  /**
   * Dispatches on the argument's type to the matching findRecord, so contains works with a
   * name-and-version string. Any other object, including a record itself, falls back to
   * ArrayList's equality check.
   */
  @Override
  public boolean contains(Object o) {
    if (o instanceof PackageInfo) {
      if (findRecord((PackageInfo) o) >= 0) {
        return true;
      }
      return false;
    } else if (o instanceof String) {
      if (findRecord((String) o) >= 0) {
        return true;
      }
      return false;
    } else if (o instanceof IFile) {
      if (findRecord((IFile) o) >= 0) {
        return true;
      }
      return false;
    }
    return super.contains(o);
  }
  
  public int findRecord(PackageInfo info) {
    for (int i = 0; i < size(); i++){
      if (get(i).getInfo().equals(info)) {
        return i;
      }
    }
    return -1;
  }
  
  public int findRecord(IFile file) {
    for (int i = 0; i < size(); i++){
      if (get(i).getFile().equals(file)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Uses equals, so the string must match the record's name-and-version exactly.
   */
  public int findRecord(String nameAndVersion) {
    for (int i = 0; i < size(); i++){
      if (get(i).getNameAndVersion().equals(nameAndVersion)) {
        return i;
      }
    }
    return -1;
  }
}
