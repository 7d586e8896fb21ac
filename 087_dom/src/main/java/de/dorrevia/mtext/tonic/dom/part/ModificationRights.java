package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds per-role allow and deny rules for part operations; deny rules take precedence over allow
 * rules when checked.
 */
public class ModificationRights implements Nullable
{

    /**
     * The name for an user role allowing everything.
     */
    public static final String USER_ROLE_EVERYONE = "_EVERYONE_";

    /**
     * The name for an user role allowing everything even if ither rights are exist.
     */
    public static final String ALLOW_ALL_ROLE = "_ALLOW_ALL_ROLE_";

    /**
     * Mapping between user role and it's allowed rights.
     */
    private final HashMap<String, List<ModificationRight>> mAllowed;

    /**
     * Mapping between user role and it's denied rights.
     */
    private final HashMap<String, List<ModificationRight>> mDenied;

    /**
     * Id indicating allowed rights.
     */
    public static final String MODIFICATION_RIGHTS_ALLOWED_ID = "MODIFICATION_RIGHTS_ALLOWED";

    /**
     * Id indicating denied rights.
     */
    public static final String MODIFICATION_RIGHTS_DENIED_ID = "MODIFICATION_RIGHTS_DENIED";

    /**
     * Modification rights include allowed and denied modification rights.
     *
     * @param allowed the modification rights allowed for certain user roles
     * @param denied  the modification rights denied for certain user roles
     */
    public ModificationRights(final Iterable<ModificationRight> allowed, final Iterable<ModificationRight> denied)
    {
        // Rules are grouped by role so a check only scans the lists of the roles it is given.
        mAllowed = new HashMap<String, List<ModificationRight>>();
        mDenied = new HashMap<String, List<ModificationRight>>();
        // A null iterable means there are no rules of that kind.
        if (allowed != null)
            for (ModificationRight r : allowed)
            {
                // The first rule seen for a role creates its list; later rules for the same role
                // are appended in order.
                if (!mAllowed.containsKey(r.getRole()))
                    mAllowed.put(r.getRole(), new ArrayList<ModificationRight>());
                mAllowed.get(r.getRole()).add(r);
            }
        if (denied != null)
            for (ModificationRight r : denied)
            {
                if (!mDenied.containsKey(r.getRole()))
                    mDenied.put(r.getRole(), new ArrayList<ModificationRight>());
                mDenied.get(r.getRole()).add(r);
            }
    }

    /**
     * Convenience form for at most one allowed and one denied rule; either may be null.
     */
    public ModificationRights(final ModificationRight allowed, final ModificationRight denied)
    {
        mAllowed = new HashMap<String, List<ModificationRight>>();
        mDenied = new HashMap<String, List<ModificationRight>>();
        if (allowed != null)
        {
            if (!mAllowed.containsKey(allowed.getRole()))
                mAllowed.put(allowed.getRole(), new ArrayList<ModificationRight>());
            mAllowed.get(allowed.getRole()).add(allowed);
        }
        if (denied != null)
        {
            if (!mDenied.containsKey(denied.getRole()))
                mDenied.put(denied.getRole(), new ArrayList<ModificationRight>());
            mDenied.get(denied.getRole()).add(denied);
        }
    }

    /**
     * The bypass applies only when the role array holds exactly one entry, the ALLOW_ALL_ROLE
     * constant; with any additional role the normal checks apply.
     */
    public static boolean isAllowAll(final String[] roles)
    {
        return roles.length == 1 && roles[0] == ALLOW_ALL_ROLE;
    }

    /**
     * Check if a <tt>PartOperation</tt> for a part is allowed for a given list of user roles
     * and probably context information.
     *
     * @param roles    list of user roles
     * @param op       part operation check
     * @param instance optional modification rights context
     * @return <tt>ModificationRightsCheckResult.ALLOWED</tt>,<tt>ModificationRightsCheckResult.DENIED</tt>,
     * or <tt>ModificationRightsCheckResult.NOT_DEFINED</tt>
     */
    public ModificationRightsCheckResult isAllowed(final String[] roles, final PartOperation op, final AbstractPartInstance instance)
    {
        // The allow-all bypass is checked first, so it wins even over deny rules.
        if (isAllowAll(roles))
        {
            return ModificationRightsCheckResult.ALLOWED;
        }
        // Denials are checked before allowances, so a deny for any given role or for
        // USER_ROLE_EVERYONE wins even if another role is allowed.
        if (checkUserRoles(roles, this.mDenied, op, instance) || checkUserRole(USER_ROLE_EVERYONE, this.mDenied, op, instance))
        {
            return ModificationRightsCheckResult.DENIED;
        }
        else if (checkUserRoles(roles, this.mAllowed, op, instance) || checkUserRole(USER_ROLE_EVERYONE, this.mAllowed, op, instance))
        {
            return ModificationRightsCheckResult.ALLOWED;
        }
        // NOT_DEFINED is distinct from DENIED; no rule for these roles matched the operation.
        return ModificationRightsCheckResult.NOT_DEFINED;

    }

    /**
     * True as soon as any one role has a matching rule in the given map.
     */
    private boolean checkUserRoles(final String[] roles, final HashMap<String, List<ModificationRight>> allowed, final PartOperation op, final AbstractPartInstance instance)
    {
        for (String role : roles)
        {
            if (checkUserRole(role, allowed, op, instance))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A rule matches only if it covers the operation and applies to the given instance; null
     * entries in the list are skipped.
     */
    private boolean checkUserRole(final String role, final HashMap<String, List<ModificationRight>> allowed, final PartOperation op, final AbstractPartInstance instance)
    {
        List<ModificationRight> modificationRights = allowed.get(role);
        if (modificationRights != null)
        {
            for (ModificationRight modificationRight : modificationRights)
            {
                if (modificationRight != null && modificationRight.isIncluded(op) && modificationRight.shouldApply(instance))
                    return true;
            }
        }
        return false;
    }

    /**
     * @return the allowed modification rights set
     */
    public Iterable<ModificationRight> getAllowed()
    {
        // Flattens all roles into a new list; ordering across roles follows HashMap iteration and
        // is not stable.
        final Collection<List<ModificationRight>> values = mAllowed.values();
        final List<ModificationRight> allowed = new ArrayList<>();
        if (values != null)
        {
            for (List<ModificationRight> modificationRights : values)
            {
                allowed.addAll(modificationRights);
            }
        }
        // Callers get a read-only view of a fresh list, so the internal maps cannot be changed
        // through it.
        return Collections.unmodifiableCollection(allowed);
    }

    /**
     * @return the denied modification rights set
     */
    public Iterable<ModificationRight> getDenied()
    {
        final Collection<List<ModificationRight>> values = mDenied.values();
        final List<ModificationRight> denied = new ArrayList<>();
        if (values != null)
        {
            for (List<ModificationRight> modificationRights : values)
            {
                denied.addAll(modificationRights);
            }
        }
        return Collections.unmodifiableCollection(denied);
    }

    /**
     * Empty means no role has either an allowed or a denied rule.
     */
    public boolean isEmpty()
    {
        return mAllowed.size() == 0 && mDenied.size() == 0;
    }

    enum ModificationRightsCheckResult
    {
        ALLOWED, DENIED, NOT_DEFINED
    }

    /**
     * Having no rules at all is what counts as null for this object.
     */
    @Override
    public boolean isNull()
    {
        return isEmpty();
    }
}
