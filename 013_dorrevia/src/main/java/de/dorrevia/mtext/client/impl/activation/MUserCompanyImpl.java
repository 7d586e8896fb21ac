/*
 * Represents a company as a department whose only difference is the object type COMPANY, which the
 * inherited toString uses to label the output MUserCompany.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.internalapi.activation.MUserCompany;

/**
 * MUserCompanyImpl base on MUserDepartmentImpl and implements MUserCompany
 * 
 */
public class MUserCompanyImpl extends MUserDepartmentImpl implements MUserCompany {

  public MUserCompanyImpl(int key, int parentKey, String name, boolean active) {
    super(key, parentKey, name, active);
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.COMPANY;
  }

}
