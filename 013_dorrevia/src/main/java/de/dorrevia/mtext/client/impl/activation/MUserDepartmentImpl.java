/*
 * Represents a department keyed by an integer, with its name and parent key in
 * DepartmentProperties and an optional list of child departments. The property map is created
 * lazily by getUserProperties, which the main constructor calls before setting anything. The child
 * list is created empty on first read and can be replaced wholesale. toString prints the base key
 * followed by each child's own toString.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.DepartmentProperties;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;

import java.util.ArrayList;
import java.util.List;

/**
 * MUserDepartmentImpl base on MUserObjectImpl and implements MUserDepartment
 * provides the implementation of MUserDepartment to access properties of an
 * Department.
 */

public class MUserDepartmentImpl extends MUserObjectImpl implements MUserDepartment {

  /**
   * Child departments; null until getDepartmentList or setDepartmentList is first called.
   */
  List<MUserDepartment> mDepartments;

  public MUserDepartmentImpl(int key, int parentKey, String name, boolean active) {
    super(Integer.valueOf(key), active);
    getUserProperties().setProperty(null, UserProperty.NAME, name);
    getUserProperties().setProperty(null, UserProperty.PARENTKEY, Integer.valueOf(parentKey));
  }

  /**
   * Builds a department with key 0 and active true without touching the property map.
   */
  public MUserDepartmentImpl() {
    super(0, true);
  }

  @Override
  public String getName() {
    return mUserProperties.getProperty(UserProperty.NAME, "");
  }

  @Override
  public int getParentKey() {
    return mUserProperties.getProperty(UserProperty.PARENTKEY, Integer.valueOf(-1)).intValue();
  }

  @Override
  public UserProperties getUserProperties() {
    if (mUserProperties == null)
      mUserProperties = new DepartmentProperties();
    return mUserProperties;
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.DEPARTMENT;
  }

  @Override
  public List<MUserDepartment> getDepartmentList() {
    if (mDepartments == null) {
      mDepartments = new ArrayList<MUserDepartment>();
    }

    return mDepartments;

  }

  @Override
  public void setDepartmentList(List<MUserDepartment> departments) {
    // Keeps the caller's list object itself, so later changes to it show through
    // getDepartmentList; passing null makes the next getDepartmentList start a fresh empty list.
    mDepartments = departments;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(super.toString());
    // The label follows getObjectType, so the MUserCompanyImpl subclass prints MUserCompany; each
    // child is followed by a colon, so two children give "a:b:".
    result.append(getObjectType() == ObjectType.COMPANY ? " MUserCompany( DepartmentList("
        : " MUserDepartment( DepartmentList(");
    if (mDepartments != null) {
      for (MUserDepartment dep : mDepartments) {
        result.append(dep.toString()).append(":");
      }
    }
    result.append("))");
    return result.toString();
  }
}
