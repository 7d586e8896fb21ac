/*
 * Per-client caches of user lookups, role information and per-user folder access rights. Users are
 * kept in a bounded Cache under keys made of the login id, a tab and the guid flag. A successful
 * lookup is stored under both the login id and the GUID. readRoles rebuilds the role data
 * wholesale into three structures guarded by mRoleMap's lock. Folder rights for each user GUID are
 * built once, either from init data or by running a server task, using double-checked locking on
 * the interned GUID. dropCaches clears everything.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Attribute;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.Role;
import de.dorrevia.mtext.clientserver.MUserStringAttribute;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskResultGetUserFolderRightsAttributes;
import de.dorrevia.mtext.clientserver.TaskResultGetUserInfo;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.clientserver.TaskUserFolderRightsAttributesData;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.editor.model.DocumentRoleInformation;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserCaches
{
    private static final class UserCache extends Cache<String, TaskResultGetUserInfo>
    {
        UserCache()
        {
            super(100,
                  1,
                  1000L,
                  1L);
        }
    }

    private final UserCache mUserCache = new UserCache();
    /**
     * Maps the data-model node name, derived from the lowercased full name, to the role. This map,
     * mExactNamesMap and mAllRolesList are all guarded by this map's monitor.
     */
    private final Map<String, DocumentRoleInformation> mRoleMap = new HashMap<>();
    /**
     * Keyed by the lowercased full role name.
     */
    private final Map<String, DocumentRoleInformation> mExactNamesMap = new HashMap<>();
    /**
     * Keeps the iteration order of the last readRoles input, which getRoleByIndex relies on.
     */
    private final ArrayList<DocumentRoleInformation> mAllRolesList = new ArrayList<>();

    /**
     * Maps a user GUID to that user's folder rights, keyed by folder full name. Each inner HashMap
     * is fully filled before it is put here, and it is not changed afterwards by this class.
     */
    private final ConcurrentHashMap<String, HashMap<String, FolderAccessRightsImpl>> mFolderRights =
        new ConcurrentHashMap<>();

    public void dropCaches()
    {
        mUserCache.clear();

        // All three role structures are cleared together under the same lock, so findRole and
        // getRoleByIndex never see them out of step.
        synchronized(mRoleMap)
        {
            mRoleMap.clear();
            mExactNamesMap.clear();
            mAllRolesList.clear();
        }

        mFolderRights.clear();
    }

    public TaskResultGetUserInfo findUser(String loginId, boolean guid)
    {
        return mUserCache.find(makeKey(loginId, guid));
    }

    private String makeKey(String loginId, boolean guid)
    {
        // Example: login id "jdoe" looked up by login gives "jdoe\tfalse"; GUID "G1" gives
        // "G1\ttrue".
        return loginId + "\t" + guid;
    }

    public void reloadFolderRights(TaskResultInit data)
    {
        // If an entry already exists, the fast path returns without looking at the init data, so
        // existing rights are kept rather than replaced.
        HashMap<String, FolderAccessRightsImpl> folderRights = mFolderRights.get(data.getGUID());

        if (folderRights == null)
        {
            // Locking on the interned GUID makes threads building rights for the same user, here
            // or in checkFolderRights, wait for one another. The second get inside the lock stops
            // a thread that was waiting from building the map again.
            synchronized(data.getGUID().intern())
            {
                folderRights = mFolderRights.get(data.getGUID());

                if (folderRights == null)
                {
                    folderRights = new HashMap<>();

                    final int count = data.getFolderAttributeCount();

                    for (int i = 0; i < count; i++)
                    {
                        final MUserStringAttribute attribute = data.getFolderAttribute(i);
                        // Each attribute's value, together with its from-role flag, becomes an
                        // AccessRights entry keyed by the folder full name. If two attributes
                        // share a name, the later one wins.
                        final AccessRights accessRights = new AccessRights(attribute.getValue(),
                                                                           attribute.isFromRole(),
                                                                           false);

                        folderRights.put(attribute.getFullName(), new FolderAccessRightsImpl(accessRights));
                    }

                    mFolderRights.put(data.getGUID(), folderRights);
                }
            }
        }
    }

    /**
     * @return the map with Access Rights for user
     */
    public HashMap<String, FolderAccessRightsImpl> checkFolderRights(String guid,
                                                                     MTextImpl mtext)
    {
        // Same build-once pattern as reloadFolderRights, except the attributes come from a server
        // task. The cached map itself is returned, so a caller that modifies it changes the cache.
        HashMap<String, FolderAccessRightsImpl> folderRights = mFolderRights.get(guid);

        if (folderRights == null)
        {
            synchronized(guid.intern())
            {
                folderRights = mFolderRights.get(guid);

                if (folderRights == null)
                {
                    folderRights = new HashMap<>();

                    final TaskUserFolderRightsAttributesData taskData = new TaskUserFolderRightsAttributesData();

                    taskData.setGuid(guid);

                    // The task runs while the interned-GUID lock is held, so other callers for the
                    // same GUID wait until it completes.
                    final TaskResultGetUserFolderRightsAttributes data =
                        (TaskResultGetUserFolderRightsAttributes) mtext.executeSingleTask(taskData);

                    final int count = data.getFolderAttributeCount();

                    for (int i = 0; i < count; i++)
                    {
                        final MUserStringAttribute attribute = data.getFolderAttribute(i);
                        final AccessRights accessRights = new AccessRights(attribute.getValue(),
                                                                           attribute.isFromRole(),
                                                                           false);

                        folderRights.put(attribute.getFullName(), new FolderAccessRightsImpl(accessRights));
                    }

                    mFolderRights.put(guid, folderRights);
                }
            }
        }

        return folderRights;
    }


    public void addUser(String loginId, boolean guid, TaskResultGetUserInfo taskResultGetUserInfo)
    {
        // Stored under the given key whatever the return code is, so failed lookups are cached
        // too. Only a return code of 0 adds the second key.
        mUserCache.add(makeKey(loginId, guid), taskResultGetUserInfo);

        if (taskResultGetUserInfo.getReturnCode() == 0)
        {
            final ExtendedDocumentUserInformation user = taskResultGetUserInfo.getUser();

            // add with the opposite argument;
            if (guid)
            {
                // Example: a lookup by GUID "G1" that succeeds for login "jdoe" stores both
                // "G1\ttrue" and "jdoe\tfalse", so the next lookup by login hits the cache.
                mUserCache.add(makeKey(user.getLoginId(), false), taskResultGetUserInfo);
            }
            else
            {
                mUserCache.add(makeKey(user.getGuid(), true), taskResultGetUserInfo);
            }
        }
    }

    public void readRoles(Collection<Role> values)
    {
        synchronized(mRoleMap)
        {
            mRoleMap.clear();
            mExactNamesMap.clear();
            mAllRolesList.clear();

            for (Role role : values)
            {
                // Names are lowercased here but findRole does not convert its argument, so exact
                // lookups match only lowercase input.
                final String exactName = role.getFullName().toLowerCase();
                final String dmName = DataModelNodeNameMatcher.toDataModelNodeNameWithoutDot(exactName);

                final MTextClientRoleInformation roleInfo = new MTextClientRoleInformation(role);

                mAllRolesList.add(roleInfo);
                mExactNamesMap.put(exactName, roleInfo);
                // Roles whose names map to the same data-model name overwrite each other in
                // mRoleMap, while every role stays in mAllRolesList.
                mRoleMap.put(dmName, roleInfo);
            }
        }
    }

    /**
     * Adapts a Role to DocumentRoleInformation. Its attributes are copied on the first
     * listAttributes call and that copy is reused afterwards.
     */
    private static class MTextClientRoleInformation implements DocumentRoleInformation
    {
        private Role mRole;
        List<ExtendedDocumentUserInformation.Attribute> mAttributes;

        public MTextClientRoleInformation(Role role)
        {
            mRole = role;
        }

        @Override
        public String getFullName()
        {
            return mRole.getFullName();
        }

        @Override
        public String getName()
        {
            return mRole.getName();
        }

        @Override
        public ListIterator<ExtendedDocumentUserInformation> listUsers()
        {
            return new ReadOnlyListIteratorImpl(mRole.getUserInformation());
        }

        @Override
        public ListIterator<ExtendedDocumentUserInformation.Attribute> listAttributes()
        {
            // Built on the first call only, so attribute changes made on the Role afterwards are
            // not reflected.
            if (mAttributes == null)
            {
                mAttributes = new ArrayList<>();

                final ReadOnlyListIterator<Attribute> attributes =
                    mRole.getAttributes();

                while (attributes.hasNext())
                {
                    final Attribute next = attributes.next();

                    mAttributes.add(new ExtendedDocumentUserInformation.Attribute(next.getFullName(),
                                                                                  next.getValue()));
                }
            }

            return new ReadOnlyListIteratorImpl(mAttributes.listIterator());
        }
    }

    public DocumentRoleInformation findRole(String role, boolean exact)
    {
        synchronized(mRoleMap)
        {
            if (exact)
            {
                // With exact set, the lookup uses the lowercased full name; otherwise it uses the
                // data-model node name. It returns null when nothing matches.
                return mExactNamesMap.get(role);
            }

            return mRoleMap.get(role);
        }
    }

    public DocumentRoleInformation getRoleByIndex(int id)
    {
        synchronized(mRoleMap)
        {
            // The index follows the readRoles order. An index out of range, including any index
            // after dropCaches, throws IndexOutOfBoundsException.
            return mAllRolesList.get(id);
        }
    }
}
