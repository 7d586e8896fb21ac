/*
 * Groups rights by role into an allowed map and a denied map. isAllowed checks in this order: the
 * allow-all sentinel, then denied, then allowed, and otherwise reports NOT_DEFINED. Each stage
 * checks every given role and then the everyone role. A right only counts if it includes the
 * operation and its applyIf holds for the instance. isNull is true exactly when both maps are
 * empty.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ModificationRights implements Nullable
{

    static enum ModificationRightsCheckResult
    {
	ALLOWED, DENIED, NOT_DEFINED
    }

    public static final String USER_ROLE_EVERYONE = "_EVERYONE_";
    
    public static final String ALLOW_ALL_ROLE = "_ALLOW_ALL_ROLE_";

    /**
     * Maps each role to its rights in the order they were added. A null role is a valid HashMap
     * key here.
     */
    private final HashMap<String, List<ModificationRight>> mAllowed = new HashMap<>();

    private final HashMap<String, List<ModificationRight>> mDenied = new HashMap<>();

    public static final String MODIFICATION_RIGHTS_ALLOWED_ID = "MODIFICATION_RIGHTS_ALLOWED";

    public static final String MODIFICATION_RIGHTS_DENIED_ID = "MODIFICATION_RIGHTS_DENIED";

    public ModificationRights(Iterable<ModificationRight> allowed, Iterable<ModificationRight> denied)
    {
	if (allowed != null)
	{
	    for (ModificationRight r : allowed)
	    {

		if (!mAllowed.containsKey(r.getRole()))
		{
		    mAllowed.put(r.getRole(), new ArrayList<>());
		}
		mAllowed.get(r.getRole()).add(r);
	    }
	}
	if (denied != null)
	{
	    for (ModificationRight r : denied)
	    {
		if (!mDenied.containsKey(r.getRole()))
		{
		    mDenied.put(r.getRole(), new ArrayList<>());
		}
		mDenied.get(r.getRole()).add(r);
	    }
	}
    }

    public ModificationRights(ModificationRight allowed, ModificationRight denied)
    {
	if (allowed != null)
	{

	    if (!mAllowed.containsKey(allowed.getRole()))
	    {
		mAllowed.put(allowed.getRole(), new ArrayList<>());
	    }
	    mAllowed.get(allowed.getRole()).add(allowed);
	}
	if (denied != null)
	{

	    if (!mDenied.containsKey(denied.getRole()))
	    {
		mDenied.put(denied.getRole(), new ArrayList<>());
	    }
	    mDenied.get(denied.getRole()).add(denied);
	}
    }

    // Identity comparison against the sentinel role constant.
    public static boolean isAllowAll(String[] roles)
    {
	// Uses identity, so only the constant reference itself matches; an equal string built
	// elsewhere does not. roles must not be null.
	if (roles.length == 1 && roles[0] == ALLOW_ALL_ROLE)
	{
	    return true;
	}
	else
	    return false;
    }

    /**
     * Denied wins over allowed. For roles {"editor"}, with "editor" allowed DELETE and the
     * everyone role denied DELETE, the result is DENIED. A right whose applyIf is false is ignored
     * at both stages.
     */
    public ModificationRightsCheckResult isAllowed(String[] roles, PartOperation op,
	    AbstractPartInstance elementOnWhichThisAttrIsDefined)
    {

	if (isAllowAll(roles))
	{
	    return ModificationRightsCheckResult.ALLOWED;
	}
	else if (checkUserRoles(roles, mDenied, op, elementOnWhichThisAttrIsDefined)
		|| checkUserRole(USER_ROLE_EVERYONE, mDenied, op, elementOnWhichThisAttrIsDefined))
	{
	    return ModificationRightsCheckResult.DENIED;
	}
	else if (checkUserRoles(roles, mAllowed, op, elementOnWhichThisAttrIsDefined)
		|| checkUserRole(USER_ROLE_EVERYONE, mAllowed, op, elementOnWhichThisAttrIsDefined))
	{
	    return ModificationRightsCheckResult.ALLOWED;
	}
	else
	{
	    return ModificationRightsCheckResult.NOT_DEFINED;
	}
    }

    private boolean checkUserRoles(String[] roles, HashMap<String, List<ModificationRight>> allowed,
	    PartOperation op, AbstractPartInstance elementOnWhichThisAttrIsDefined)
    {
	for (String role : roles)
	{
	    if (checkUserRole(role, allowed, op, elementOnWhichThisAttrIsDefined))
	    {
		return true;
	    }
	}
	return false;
    }

    /**
     * Null entries are skipped. The first right that includes op and applies decides true.
     */
    private boolean checkUserRole(String role, HashMap<String, List<ModificationRight>> allowed,
	    PartOperation op, AbstractPartInstance elementOnWhichThisAttrIsDefined)
    {
	List<ModificationRight> modificationRights = allowed.get(role);
	if (modificationRights != null)
	{
	    for (ModificationRight modificationRight : modificationRights)
	    {
		if (modificationRight != null && modificationRight.isIncluded(op)
			&& modificationRight.shouldApply(elementOnWhichThisAttrIsDefined))
		{
		    return true;
		}
	    }
	    return false;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Returns a new flattened list behind a read-only view. Order across roles follows HashMap
     * iteration, not the order in which rights were added.
     */
    public Iterable<ModificationRight> getAllowed()
    {
	Collection<List<ModificationRight>> values = mAllowed.values();
	List<ModificationRight> allowed = new ArrayList<>();
	if (values != null)
	{
	    for (List<ModificationRight> modificationRights : values)
	    {
		allowed.addAll(modificationRights);
	    }
	}
	return Collections.unmodifiableCollection(allowed);
    }

    public Iterable<ModificationRight> getDenied()
    {
	Collection<List<ModificationRight>> values = mDenied.values();
	List<ModificationRight> denied = new ArrayList<>();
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
     * Counts roles, not rights; the rights lists themselves are never emptied.
     */
    public boolean isEmpty()
    {
	if (mAllowed.size() == 0 && mDenied.size() == 0)
	{
	    return true;
	}
	return false;
    }

    @Override
    public boolean isNull()
    {
	return isEmpty();
    }

}
