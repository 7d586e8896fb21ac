package de.dorrevia.stubs.docserver;

import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.clientserver.ResultAttributeDefinitionInformation;
import de.dorrevia.mtext.clientserver.ResultCompanyInformation;
import de.dorrevia.mtext.clientserver.ResultDepartmentInformation;
import de.dorrevia.mtext.clientserver.ResultRoleInformation;
import de.dorrevia.mtext.clientserver.ResultUserDictionaryInformation;
import de.dorrevia.mtext.clientserver.ResultUserInformation;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.TaskData;
import de.dorrevia.mtext.clientserver.TaskGetByAttributeValueData;
import de.dorrevia.mtext.clientserver.TaskGetExportedMUserData;
import de.dorrevia.mtext.clientserver.TaskGetExportedUsersData;
import de.dorrevia.mtext.clientserver.TaskGetGlobalMUserListData;
import de.dorrevia.mtext.clientserver.TaskGetRolesByAttributeValueData;
import de.dorrevia.mtext.clientserver.TaskGetUserInfoData;
import de.dorrevia.mtext.clientserver.TaskGetUsersByAttributeValueData;
import de.dorrevia.mtext.clientserver.TaskImportMUserData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultAttributeDefinitionList;
import de.dorrevia.mtext.clientserver.TaskResultCompanyList;
import de.dorrevia.mtext.clientserver.TaskResultExportedMUser;
import de.dorrevia.mtext.clientserver.TaskResultGetUserInfo;
import de.dorrevia.mtext.clientserver.TaskResultGetUserProps;
import de.dorrevia.mtext.clientserver.TaskResultRoleList;
import de.dorrevia.mtext.clientserver.TaskResultUserDictionaryList;
import de.dorrevia.mtext.clientserver.TaskResultUserList;
import de.dorrevia.mtext.clientserver.TaskResultUserModify;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.TaskGetUserBlobAttributesData;
import de.dorrevia.mtext.clientserver.userprops.TaskGetUserPropsData;
import de.dorrevia.mtext.clientserver.userprops.TaskModifyUserData;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the document server STAND-IN (see DocServer): the user administration's store in memory.
 * It keeps users (keyed by GUID), roles, attribute definitions, role and attribute dictionaries,
 * companies and departments (keyed by numbers it hands out), each as the property set the client
 * sends and reads, and answers the global lists, the property and blob requests, changes (add,
 * modify, delete), the export of all or some of them (its own stream of the objects' property
 * sets) and its import, and the searches of users and roles by an attribute's value. At its start
 * it holds its one user (the administrator, given at the start) in a company's department with
 * every right of the "Rights.MText" attribute dictionary, and a role dictionary with the role that
 * holds the content hub's global VCS configuration in its attribute "GlobalConfig".
 */
class Users
{
	/** The client's return codes of user changes: a value it refuses, a name already taken, a store error. */
	static final int RC_INVALID_VALUE = 1028;
	static final int RC_DUPLICATE = 1027;
	static final int RC_STORE = 1026;
	static final int RC_USER_NOT_FOUND = 1024;
	/** The role dictionary the client's role names start with. */
	static final String ROLE_DICTIONARY = "Templates";
	/** The name of the role, and attribute dictionary, that hold the content hub's global configuration. */
	static final String CONTENTHUB_CONFIGURATION = "_contenthub_global_configuration_";

	/** The objects of each type by key, in the order they were created. */
	private final Map<ObjectType, Map<Object, UserProperties>> mObjects = new LinkedHashMap<>();
	private int mNextKey = 1;
	/** The key of the attribute "Attribute.Config.MText.homeFolder": a user's home folder. */
	private final int mHomeFolder;
	/** When users, roles or their rights and attributes last changed (at first the stand-in's start). */
	private volatile Date mLastChange = new Date();

	Users(String user, String password, String guid)
	{
		for (ObjectType type : ObjectType.values())
			mObjects.put(type, new LinkedHashMap<>());
		int attributes = add(ObjectType.ATTR_DICTIONARY, -1, "Attribute");
		int rights = add(ObjectType.ATTR_DICTIONARY, attributes, "Rights");
		int mtext = add(ObjectType.ATTR_DICTIONARY, rights, "MText");
		int roles = add(ObjectType.ROLE_DICTIONARY, -1, ROLE_DICTIONARY);
		// the content hub's global VCS configuration: the attribute "GlobalConfig" of the role of that name
		add(ObjectType.ROLE, roles, CONTENTHUB_CONFIGURATION);
		add(ObjectType.ATTRIBUTE_DEF, add(ObjectType.ATTR_DICTIONARY, attributes, CONTENTHUB_CONFIGURATION), "GlobalConfig");
		mHomeFolder = add(ObjectType.ATTRIBUTE_DEF, add(ObjectType.ATTR_DICTIONARY, add(ObjectType.ATTR_DICTIONARY, attributes, "Config"),
				"MText"), "homeFolder");
		int company = add(ObjectType.COMPANY, -1, "Company");
		int department = add(ObjectType.DEPARTMENT, company, "Department");
		UserProperties admin = UserProperties.createProperties(ObjectType.PARTICIPANT);
		set(admin, UserProperty.GUID, guid);
		set(admin, UserProperty.LOGINID, user);
		set(admin, UserProperty.SHORTNAME, user);
		set(admin, UserProperty.NAME, user);
		set(admin, UserProperty.FIRSTNAME, "");
		set(admin, UserProperty.PASSWORD, password);
		set(admin, UserProperty.DEPARTMENT, department);
		set(admin, UserProperty.MTXDEFAULTFOLDER, "\\" + user);
		set(admin, UserProperty.LANGUAGE, UserLanguage.getLanguageShortNameId(UserLanguage.getLanguageShortName(Locale.ENGLISH)));
		set(admin, UserProperty.VALID_ALWAYS, true);
		KeyBasedProperty granted = new KeyBasedProperty();
		for (UserPermission permission : UserPermission.values())
		{
			String name = permission.getMUserAttrName();
			int definition = add(ObjectType.ATTRIBUTE_DEF, mtext, name.substring(name.lastIndexOf('.') + 1));
			granted.setElement(definition, new ResultAttributeInformation(true, true), false);
		}
		set(admin, UserProperty.ATTRIBUTES, granted);
		mObjects.get(ObjectType.PARTICIPANT).put(guid, admin);
	}

	private static void set(UserProperties properties, UserProperty<?> property, Object value)
	{
		properties.setProperty(null, property, value, true);
	}

	private int add(ObjectType type, int parent, String name)
	{
		UserProperties properties = UserProperties.createProperties(type);
		set(properties, UserProperty.NAME, name);
		set(properties, UserProperty.PARENTKEY, parent);
		set(properties, UserProperty.VALID_ALWAYS, true);
		int key = mNextKey++;
		mObjects.get(type).put(key, properties);
		return key;
	}

	/** The user's GUID when the login id and password are a user's; null otherwise. */
	synchronized String login(String loginId, String password)
	{
		for (Map.Entry<Object, UserProperties> user : mObjects.get(ObjectType.PARTICIPANT).entrySet())
			if (loginId != null && loginId.equals(user.getValue().getProperty(UserProperty.LOGINID, null))
					&& password != null && password.equals(String.valueOf(user.getValue().getProperty(UserProperty.PASSWORD, null))))
				return (String) user.getKey();
		return null;
	}

	/** The login id of the user with the GUID given; null when there is none. */
	synchronized String loginId(String guid)
	{
		UserProperties user = guid == null ? null : mObjects.get(ObjectType.PARTICIPANT).get(guid);
		return user == null ? null : text(user, UserProperty.LOGINID);
	}

	/** The name of the user with the GUID given: his first and last name, else his login id. */
	synchronized String name(String guid)
	{
		return fullName(mObjects.get(ObjectType.PARTICIPANT).get(guid));
	}

	/** The home folder of the user with the GUID given: his attribute's, else his record's, else "\<login id>". */
	synchronized String homeFolder(String guid)
	{
		return homeFolder(mObjects.get(ObjectType.PARTICIPANT).get(guid));
	}

	private String homeFolder(UserProperties user)
	{
		KeyBasedProperty attributes = user.getProperty(UserProperty.ATTRIBUTES, null);
		Object attribute = attributes == null ? null : attributes.getElements().get(mHomeFolder);
		String folder = attribute instanceof ResultAttributeInformation ? String.valueOf(((ResultAttributeInformation) attribute).getValue())
				: text(user, UserProperty.MTXDEFAULTFOLDER);
		return folder == null || folder.isEmpty() || folder.equals("\\") ? "\\" + text(user, UserProperty.LOGINID) : folder;
	}

	/** When users, roles or their rights and attributes last changed, as the clients are told it. */
	Date lastChange()
	{
		return mLastChange;
	}

	/** The answer of a user administration task; null for a task that is none of them. */
	synchronized TaskResult execute(TaskData task) throws Exception
	{
		String name = TaskHandler.name(task);
		if (task instanceof TaskModifyUserData)
			return modify((TaskModifyUserData) task);
		if (task instanceof TaskGetGlobalMUserListData)
			return list(name, ((TaskGetGlobalMUserListData) task).getListType());
		if (task instanceof TaskGetUserPropsData)
		{
			TaskGetUserPropsData get = (TaskGetUserPropsData) task;
			TaskResultGetUserProps result = new TaskResultGetUserProps(name, get.getObjectType());
			for (Object id : get.getUserIDs())
			{
				UserProperties stored = find(get.getObjectType(), id);
				UserProperties properties = UserProperties.createProperties(get.getObjectType());
				for (UserProperty<?> property : get.getRequiredProps())
					if (property != UserProperty.PASSWORD)
						set(properties, property, stored == null ? null : requested(get.getObjectType(), id, stored, property));
				result.add(properties);
			}
			return result;
		}
		if (task instanceof TaskGetUserBlobAttributesData)
		{
			TaskGetUserBlobAttributesData get = (TaskGetUserBlobAttributesData) task;
			TaskResultGetUserProps result = new TaskResultGetUserProps(name, get.getObjectType());
			UserProperties stored = find(get.getObjectType(), get.getUserID());
			if (stored == null)
				return TaskHandler.error(result, RC_USER_NOT_FOUND, "Not found: " + get.getUserID());
			KeyBasedProperty attributes = new KeyBasedProperty();
			KeyBasedProperty all = stored.getProperty(UserProperty.ATTRIBUTES, new KeyBasedProperty());
			for (Integer key : get.getRequiredAttrs())
				if (all.getElements().containsKey(key))
					attributes.setElement(key, all.getElements().get(key), false);
			UserProperties properties = UserProperties.createProperties(get.getObjectType());
			set(properties, UserProperty.ATTRIBUTES, attributes);
			result.add(properties);
			return result;
		}
		if (task instanceof TaskGetExportedUsersData || task instanceof TaskGetExportedMUserData)
			return export(name, task instanceof TaskGetExportedUsersData && ((TaskGetExportedUsersData) task).isExportAll() ? null
					: task instanceof TaskGetExportedUsersData ? ((TaskGetExportedUsersData) task).getGuids()
					: List.of(((TaskGetExportedMUserData) task).getGuid()));
		if (task instanceof TaskImportMUserData)
			return importUsers(name, ((TaskImportMUserData) task).getData(), ((TaskImportMUserData) task).isCleanDB());
		if (task instanceof TaskGetUsersByAttributeValueData || task instanceof TaskGetRolesByAttributeValueData)
			return byAttribute(name, (TaskGetByAttributeValueData) task);
		if (task instanceof TaskGetUserInfoData)
		{
			TaskGetUserInfoData get = (TaskGetUserInfoData) task;
			String guid = get.isGuid() ? get.getId() : guidOf(get.getId());
			UserProperties user = guid == null ? null : mObjects.get(ObjectType.PARTICIPANT).get(guid);
			if (user == null)
				return null;
			TaskResultGetUserInfo result = new TaskResultGetUserInfo(name);
			result.setUser(record(guid, user));
			return result;
		}
		return null;
	}

	private String guidOf(String loginId)
	{
		for (Map.Entry<Object, UserProperties> user : mObjects.get(ObjectType.PARTICIPANT).entrySet())
			if (loginId.equals(user.getValue().getProperty(UserProperty.LOGINID, null)))
				return (String) user.getKey();
		return null;
	}

	private UserProperties find(ObjectType type, Object id)
	{
		Map<Object, UserProperties> objects = mObjects.get(type);
		if (type == ObjectType.PARTICIPANT)
		{
			UserProperties user = objects.get(String.valueOf(id));
			return user != null ? user : objects.get(guidOf(String.valueOf(id)));
		}
		if (id instanceof Number)
			return objects.get(((Number) id).intValue());
		if (type == ObjectType.DEPARTMENT)
			return objects.get(id);
		return null;
	}

	/**
	 * A property asked for: a role's users, the attributes by their full names, a user's attributes
	 * with his home folder; else the stored value.
	 */
	private Object requested(ObjectType type, Object id, UserProperties stored, UserProperty<?> property)
	{
		if (property == UserProperty.USERS && type == ObjectType.ROLE)
			return holders(id);
		if (property == UserProperty.ATTRIBUTES_WITH_NAMES)
		{
			KeyBasedProperty named = new KeyBasedProperty();
			for (Map.Entry<Object, Object> attribute : ((KeyBasedProperty) value(stored, UserProperty.ATTRIBUTES)).getElements().entrySet())
				if (mObjects.get(ObjectType.ATTRIBUTE_DEF).containsKey(attribute.getKey()))
					named.setElement(attributeName(attribute.getKey()), attribute.getValue(), false);
			return named;
		}
		if (property == UserProperty.ATTRIBUTES && type == ObjectType.PARTICIPANT)
		{
			KeyBasedProperty attributes = new KeyBasedProperty();
			attributes.getElements().putAll(((KeyBasedProperty) value(stored, property)).getElements());
			attributes.getElements().putIfAbsent(mHomeFolder, new ResultAttributeInformation(true, homeFolder(stored)));
			return attributes;
		}
		return value(stored, property);
	}

	/** An attribute definition's full name: its dictionaries' names from the top and its own. */
	private String attributeName(Object definition)
	{
		UserProperties d = mObjects.get(ObjectType.ATTRIBUTE_DEF).get(definition);
		return path(ObjectType.ATTR_DICTIONARY, number(d, UserProperty.PARENTKEY)) + text(d, UserProperty.NAME);
	}

	/** A stored property's value, or the plain value of its class for one never set. */
	private static Object value(UserProperties stored, UserProperty<?> property)
	{
		Object value = stored.getProperty(property, null);
		if (value != null)
			return value;
		Class<?> type = property.getPropertyClass();
		if (type == String.class)
			return "";
		if (type == Boolean.class)
			return false;
		if (type == KeyBasedProperty.class)
			return new KeyBasedProperty();
		if (property == UserProperty.DEPARTMENT || property == UserProperty.PARENTKEY)
			return -1;
		return null;
	}

	/**
	 * Action 2 adds the object under the parent the task names (a user: its department) with a new
	 * key; any other action changes the named object's properties, DELETED removes it.
	 */
	private TaskResult modify(TaskModifyUserData task)
	{
		TaskResultUserModify result = new TaskResultUserModify(TaskHandler.name(task));
		ObjectType type = task.getObjectType();
		UserProperties changes = task.getChangedProps();
		Object key = task.getUserId();
		if (TaskModifyUserData.MASTER_GUID.equals(key))
			key = mObjects.get(ObjectType.PARTICIPANT).keySet().iterator().next();
		if (task.getActionType() == TaskModifyUserData.ACTION_ADD)
		{
			UserProperties properties = UserProperties.createProperties(type);
			if (type == ObjectType.PARTICIPANT)
			{
				String loginId = changes.getProperty(UserProperty.LOGINID, null);
				if (loginId == null || loginId.isEmpty())
					return TaskHandler.error(result, RC_INVALID_VALUE, "A user needs a login id");
				if (guidOf(loginId) != null)
					return TaskHandler.error(result, RC_DUPLICATE, "Login id already exists: " + loginId);
				String guid = UUID.randomUUID().toString();
				set(properties, UserProperty.GUID, guid);
				set(properties, UserProperty.DEPARTMENT, key);
				key = guid;
			}
			else
			{
				set(properties, UserProperty.PARENTKEY, key);
				key = mNextKey++;
			}
			changes.removeProperty(UserProperty.DELETED);
			merge(properties, changes);
			mObjects.get(type).put(key, properties);
			mLastChange = new Date();
			result.setUserId(key);
			return result;
		}
		UserProperties stored = find(type, key);
		if (stored == null)
			return TaskHandler.error(result, RC_STORE, "Not found: " + key);
		// a role's users are the users whose roles hold it
		KeyBasedProperty holders = type == ObjectType.ROLE ? changes.getProperty(UserProperty.USERS, null) : null;
		if (holders != null)
			for (Map.Entry<Object, Object> holder : holders.getElements().entrySet())
			{
				UserProperties user = mObjects.get(ObjectType.PARTICIPANT).get(holder.getKey());
				if (user == null)
					continue;
				KeyBasedProperty roles = (KeyBasedProperty) value(user, UserProperty.ROLES);
				if (holder.getValue() == ResultRemovedValue.REMOVED_VALUE)
					roles.getElements().remove(key);
				else
					roles.setElement(key, true, false);
				set(user, UserProperty.ROLES, roles);
			}
		if (Boolean.TRUE.equals(changes.getProperty(UserProperty.DELETED, null)))
			mObjects.get(type).values().remove(stored);
		else
			merge(stored, changes);
		mLastChange = new Date();
		result.setUserId(key);
		return result;
	}

	/** The users whose roles hold the role given, as the role's USERS property: their login ids by their GUIDs. */
	private KeyBasedProperty holders(Object role)
	{
		KeyBasedProperty users = new KeyBasedProperty();
		for (Map.Entry<Object, UserProperties> user : mObjects.get(ObjectType.PARTICIPANT).entrySet())
		{
			KeyBasedProperty roles = user.getValue().getProperty(UserProperty.ROLES, null);
			if (roles != null && roles.getElements().containsKey(role))
				users.setElement(user.getKey(), text(user.getValue(), UserProperty.LOGINID), false);
		}
		return users;
	}

	/** Takes the changed values over; the key based ones element by element, removed elements dropped. */
	private static void merge(UserProperties stored, UserProperties changes)
	{
		stored.mergeProperties(changes, false);
		for (UserProperty<?> property : stored.getIterator())
			if (property.getPropertyClass() == KeyBasedProperty.class)
			{
				KeyBasedProperty value = (KeyBasedProperty) stored.getProperty(property, null);
				if (value != null)
					value.getElements().values().removeIf(element -> element == ResultRemovedValue.REMOVED_VALUE);
			}
	}

	private static String text(UserProperties properties, UserProperty<String> property)
	{
		return properties.getProperty(property, "");
	}

	private static int number(UserProperties properties, UserProperty<Integer> property)
	{
		Integer value = properties.getProperty(property, -1);
		return value == null ? -1 : value;
	}

	/** List types 0 to 5: users, roles, companies with their departments, role and attribute dictionaries, attribute definitions. */
	private TaskResult list(String name, int type)
	{
		switch (type)
		{
			case 0:
			{
				TaskResultUserList result = new TaskResultUserList(name);
				for (Map.Entry<Object, UserProperties> user : mObjects.get(ObjectType.PARTICIPANT).entrySet())
					result.add(userInformation(user));
				return result;
			}
			case 1:
			{
				TaskResultRoleList result = new TaskResultRoleList(name);
				for (Map.Entry<Object, UserProperties> role : mObjects.get(ObjectType.ROLE).entrySet())
					result.add(roleInformation(role));
				return result;
			}
			case 2:
			{
				TaskResultCompanyList result = new TaskResultCompanyList(name);
				for (Map.Entry<Object, UserProperties> company : mObjects.get(ObjectType.COMPANY).entrySet())
				{
					UserProperties p = company.getValue();
					ResultCompanyInformation information = new ResultCompanyInformation((Integer) company.getKey(),
							text(p, UserProperty.DESCRIPTION), number(p, UserProperty.PARENTKEY), text(p, UserProperty.NAME), true);
					information.setDepartmentList(departments((Integer) company.getKey()));
					result.add(information);
				}
				return result;
			}
			case 3:
			case 4:
			{
				TaskResultUserDictionaryList result = new TaskResultUserDictionaryList(name);
				for (Map.Entry<Object, UserProperties> dictionary : mObjects.get(type == 3 ? ObjectType.ROLE_DICTIONARY
						: ObjectType.ATTR_DICTIONARY).entrySet())
					result.add(new ResultUserDictionaryInformation((Integer) dictionary.getKey(), text(dictionary.getValue(),
							UserProperty.NAME), number(dictionary.getValue(), UserProperty.PARENTKEY), false));
				return result;
			}
			case 5:
			{
				TaskResultAttributeDefinitionList result = new TaskResultAttributeDefinitionList(name);
				for (Map.Entry<Object, UserProperties> definition : mObjects.get(ObjectType.ATTRIBUTE_DEF).entrySet())
				{
					UserProperties p = definition.getValue();
					Integer attributeType = p.getProperty(UserProperty.ATTRIBUTETYPE, 0);
					result.add(new ResultAttributeDefinitionInformation((Integer) definition.getKey(), true,
							text(p, UserProperty.DESCRIPTION), text(p, UserProperty.NAME), number(p, UserProperty.PARENTKEY), false,
							p.getProperty(UserProperty.ENCRYPTED, false), p.getProperty(UserProperty.COMPRESSED, false),
							attributeType == null ? 0 : attributeType));
				}
				return result;
			}
			default:
				return TaskHandler.error(new TaskResultUserList(name), TaskHandler.RC_ERROR, "Unknown list type " + type);
		}
	}

	private List<ResultDepartmentInformation> departments(int parent)
	{
		List<ResultDepartmentInformation> result = new ArrayList<>();
		for (Map.Entry<Object, UserProperties> department : mObjects.get(ObjectType.DEPARTMENT).entrySet())
			if (number(department.getValue(), UserProperty.PARENTKEY) == parent)
			{
				UserProperties p = department.getValue();
				ResultDepartmentInformation information = new ResultDepartmentInformation((Integer) department.getKey(),
						text(p, UserProperty.DESCRIPTION), parent, text(p, UserProperty.NAME), true);
				information.setDepartmentList(departments((Integer) department.getKey()));
				result.add(information);
			}
		return result;
	}

	/** A user as the user lists present him: by his short name (the client's), else his full name. */
	private static ResultUserInformation userInformation(Map.Entry<Object, UserProperties> user)
	{
		UserProperties p = user.getValue();
		String shortName = text(p, UserProperty.SHORTNAME);
		return new ResultUserInformation((String) user.getKey(), shortName.isEmpty() ? fullName(p) : shortName,
				number(p, UserProperty.DEPARTMENT), true);
	}

	/** A user's first and last name, else his login id. */
	private static String fullName(UserProperties p)
	{
		String first = text(p, UserProperty.FIRSTNAME);
		String last = text(p, UserProperty.NAME);
		String presentation = first.isEmpty() ? last : last.isEmpty() ? first : first + " " + last;
		return presentation.isEmpty() ? text(p, UserProperty.LOGINID) : presentation;
	}

	private ResultRoleInformation roleInformation(Map.Entry<Object, UserProperties> role)
	{
		int dictionary = number(role.getValue(), UserProperty.PARENTKEY);
		String name = text(role.getValue(), UserProperty.NAME);
		return new ResultRoleInformation((Integer) role.getKey(), name, path(ObjectType.ROLE_DICTIONARY, dictionary) + name, true,
				dictionary, false);
	}

	/** The names of a dictionary and the dictionaries above it, from the top, each followed by a dot. */
	private String path(ObjectType type, int dictionary)
	{
		UserProperties p = mObjects.get(type).get(dictionary);
		return p == null ? "" : path(type, number(p, UserProperty.PARENTKEY)) + text(p, UserProperty.NAME) + ".";
	}

	/**
	 * The users, or roles, whose attribute of the name given (its full name, with or without the
	 * leading "Attribute.") holds the value given.
	 */
	private TaskResult byAttribute(String name, TaskGetByAttributeValueData task)
	{
		Integer definition = null;
		for (Map.Entry<Object, UserProperties> d : mObjects.get(ObjectType.ATTRIBUTE_DEF).entrySet())
		{
			String full = attributeName(d.getKey());
			if (full.equalsIgnoreCase(task.getAttributeName()) || full.equalsIgnoreCase("Attribute." + task.getAttributeName()))
				definition = (Integer) d.getKey();
		}
		boolean users = task instanceof TaskGetUsersByAttributeValueData;
		TaskResultUserList userList = new TaskResultUserList(name);
		TaskResultRoleList roleList = new TaskResultRoleList(name);
		for (Map.Entry<Object, UserProperties> object : mObjects.get(users ? ObjectType.PARTICIPANT : ObjectType.ROLE).entrySet())
		{
			KeyBasedProperty attributes = object.getValue().getProperty(UserProperty.ATTRIBUTES, null);
			Object value = definition == null || attributes == null ? null : attributes.getElements().get(definition);
			if (value instanceof ResultAttributeInformation)
				value = ((ResultAttributeInformation) value).getValue();
			if (value == null || !String.valueOf(value).equals(String.valueOf(task.getAttributeValue())))
				continue;
			if (users)
				userList.add(userInformation(object));
			else
				roleList.add(roleInformation(object));
		}
		return users ? userList : roleList;
	}

	/**
	 * The objects of the users named (all objects when null) as the stand-in's export: per object
	 * its type, key and property set; with users named, only those users.
	 */
	private TaskResult export(String name, List<String> guids) throws Exception
	{
		TaskResultExportedMUser result = new TaskResultExportedMUser(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamParser parser = new StreamParser(out);
		List<Object[]> objects = new ArrayList<>();
		for (Map.Entry<ObjectType, Map<Object, UserProperties>> type : mObjects.entrySet())
			for (Map.Entry<Object, UserProperties> object : type.getValue().entrySet())
				if (guids == null || type.getKey() == ObjectType.PARTICIPANT && guids.contains(object.getKey()))
					objects.add(new Object[] { type.getKey(), object.getKey(), object.getValue() });
		if (guids != null && objects.size() < guids.size())
			return TaskHandler.error(result, RC_USER_NOT_FOUND, String.join(", ", guids));
		parser.writeIntData(objects.size());
		for (Object[] object : objects)
		{
			parser.writeStringData(((ObjectType) object[0]).name());
			parser.writeStringData(String.valueOf(object[1]));
			((UserProperties) object[2]).writeToStreamParser(parser);
		}
		result.setData(out.toByteArray());
		return result;
	}

	/** Reads an export back: its objects replace those of the same key (all objects first when clean). */
	private TaskResult importUsers(String name, byte[] data, boolean clean) throws Exception
	{
		StreamParser parser = new StreamParser(new ByteArrayInputStream(data));
		int count = parser.readIntData();
		if (clean)
			for (Map<Object, UserProperties> objects : mObjects.values())
				objects.clear();
		for (int i = 0; i < count; i++)
		{
			ObjectType type = ObjectType.valueOf(parser.readStringData());
			String key = parser.readStringData();
			UserProperties properties = UserProperties.createProperties(type);
			properties.readFromStreamParser(parser);
			if (type == ObjectType.PARTICIPANT)
				mObjects.get(type).put(key, properties);
			else
			{
				mObjects.get(type).put(Integer.valueOf(key), properties);
				mNextKey = Math.max(mNextKey, Integer.parseInt(key) + 1);
			}
		}
		mLastChange = new Date();
		return new TaskResult(name);
	}

	/** A user's record as TaskResultGetUserInfo writes it: its names, contact fields, roles and attributes. */
	private ExtendedDocumentUserInformation record(String guid, UserProperties p)
	{
		List<String> roles = new ArrayList<>();
		KeyBasedProperty roleKeys = p.getProperty(UserProperty.ROLES, null);
		if (roleKeys != null)
			for (Object key : roleKeys.getElements().keySet())
				if (key instanceof Integer && mObjects.get(ObjectType.ROLE).containsKey(key))
					roles.add(roleInformation(Map.entry(key, mObjects.get(ObjectType.ROLE).get(key))).getFullName());
		List<ExtendedDocumentUserInformation.Attribute> attributes = new ArrayList<>();
		KeyBasedProperty attributeValues = p.getProperty(UserProperty.ATTRIBUTES, null);
		if (attributeValues != null)
			for (Map.Entry<Object, Object> attribute : attributeValues.getElements().entrySet())
			{
				if (mObjects.get(ObjectType.ATTRIBUTE_DEF).containsKey(attribute.getKey()))
					attributes.add(new ExtendedDocumentUserInformation.Attribute(attributeName(attribute.getKey()),
							attribute.getValue() instanceof ResultAttributeInformation
									? ((ResultAttributeInformation) attribute.getValue()).getValue() : attribute.getValue()));
			}
		UserProperties department = mObjects.get(ObjectType.DEPARTMENT).get(number(p, UserProperty.DEPARTMENT));
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("getGuid", guid);
		values.put("getLoginId", text(p, UserProperty.LOGINID));
		values.put("getLoginName", text(p, UserProperty.LOGINID));
		values.put("getPresentationName", fullName(p));
		values.put("getFirstName", text(p, UserProperty.FIRSTNAME));
		values.put("getLastName", text(p, UserProperty.NAME));
		values.put("getLocation", text(p, UserProperty.LOCATION));
		values.put("getRoom", text(p, UserProperty.ROOM));
		values.put("getTelephone", text(p, UserProperty.PHONE));
		values.put("getFax", text(p, UserProperty.FAX));
		values.put("getEmail", text(p, UserProperty.EMAIL));
		values.put("getPosition", text(p, UserProperty.POSITION));
		values.put("getPositionNr", text(p, UserProperty.POSITIONNO));
		values.put("getTitle", text(p, UserProperty.TITLE));
		values.put("getAbsentReason", text(p, UserProperty.ABSENT_REASON));
		values.put("getAbsentFrom", p.getProperty(UserProperty.ABSENT_FROM, null));
		values.put("getAbsentTo", p.getProperty(UserProperty.ABSENT_TO, null));
		values.put("getValidFrom", p.getProperty(UserProperty.VALID_FROM, null));
		values.put("getValidTo", p.getProperty(UserProperty.VALID_TO, null));
		values.put("getValidAlways", p.getProperty(UserProperty.VALID_ALWAYS, true));
		values.put("getLanguage", "en");
		values.put("getUserClass", "");
		values.put("reportsToLoginId", text(p, UserProperty.REPORTSTO));
		values.put("getDepartmentName", department == null ? "" : text(department, UserProperty.NAME));
		return (ExtendedDocumentUserInformation) Proxy.newProxyInstance(ExtendedDocumentUserInformation.class.getClassLoader(),
				new Class<?>[] { ExtendedDocumentUserInformation.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "roles":
							return roles.iterator();
						case "roleCount":
							return roles.size();
						case "role":
							return roles.get((Integer) args[0]);
						case "hasRole":
							return roles.contains(args[0]);
						case "attributes":
							return attributes.iterator();
						case "attributeCount":
							return attributes.size();
						case "attribute":
							return attributes.get((Integer) args[0]);
						case "hashCode":
							return guid.hashCode();
						case "equals":
							return proxy == args[0];
						case "toString":
							return guid;
						default:
							if (values.containsKey(method.getName()))
								return values.get(method.getName());
							return plain(method.getReturnType());
					}
				});
	}

	/** The plain value of a type: false, 0, for an interface (the principal's attributes) one that answers plain values. */
	private static Object plain(Class<?> type)
	{
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return Integer.valueOf(0);
		return type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> plain(method.getReturnType())) : null;
	}
}
