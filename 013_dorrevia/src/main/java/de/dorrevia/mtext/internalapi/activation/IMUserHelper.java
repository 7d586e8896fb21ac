/*
 * Lookup facade over user-management data: users, roles, attribute definitions, their dictionaries
 * and companies, addressed by key, full name or GUID. Roles and dictionaries are also exposed as
 * Integer-keyed maps, and lists are invalidated per MTextActivationServer.ListType or all at once.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.client.impl.activation.IUserPropertiesProvider;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public interface IMUserHelper
{
  MUserAttributeDefinition getAttributeDefinitionByFullName(String pFullName);

  MUserAttributeDefinition getAttributeDefinitionByKey(Object pKey);

  Collection<MUserAttributeDefinition> getAttributeDefinitions();

  Collection<MUserDictionary> getAttributeDicitionaries();

  /**
   * Keys are Integers, matching the int key taken by getAttributeDictionaryByKey.
   */
  HashMap<Integer, MUserDictionary> getAttributeDicitionaryMap();

  MUserDictionary getAttributeDicitionaryRoot();

  MUserDictionary getAttributeDictionaryByFullName(String pFullName);

  MUserDictionary getAttributeDictionaryByKey(int pKey);

  String getAttributeDictionaryFullName(MUserDictionary pMDict, int pKey);

  String getAttributeFullName(Object pKey);

  Collection<MUserDepartment> getCompanies();

  MUserDepartment getCompanyByKey(int pKey);

  MUserRole getRoleDefinitionByFullName(String pFullName, boolean pCreate);

  MUserRole getRoleDefinitionByKey(Object pKey);

  HashMap<Integer, MUserRole> getRoleDefinitionMap();

  Collection<MUserRole> getRoleDefinitions();

  Collection<MUserDictionary> getRoleDicitionaries();

  HashMap<Integer, MUserDictionary> getRoleDicitionaryMap();

  MUserDictionary getRoleDicitionaryRoot();

  MUserDictionary getRoleDictionaryByKey(int pKey);

  String getRoleFullName(Object pKey);

  MTextUser getUserByGUID(String pGUID);

  /**
   * Resolves a user object from the value of one key-type user property.
   */
  MUserObject getUserObjectFromKeyProperty(UserProperty.UserPropertyType pType, Object pValue);

  /**
   * Values for one user are gathered through a caller-supplied properties provider and returned as
   * a map of untyped keys to values.
   */
  Map<Object, Object> getUserRolesAttributeValues(MTextUser pMTUser, IUserPropertiesProvider pProperties);

  Collection<MTextUser> getUsers();

  void invalidateList(MTextActivationServer.ListType pType);

  void invalidateLists();

  boolean isSysConfigAttrDef(MUserAttributeDefinition pDef);
}
