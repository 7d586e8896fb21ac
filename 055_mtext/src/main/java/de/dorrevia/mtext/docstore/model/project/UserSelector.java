/*
 * Parses an access expression once into one of four forms: a role name after "role:", a login id
 * after "user:", the literal ".all", or anything else. matches() then tests a user's login id and
 * roles against that form. For example "role:admin" matches when "admin" is in the roles array,
 * and an unrecognised expression matches nobody.
 */
package de.dorrevia.mtext.docstore.model.project;

public class UserSelector {

    public static final String USER_PREFIX = "user:";
    public static final String ROLE_PREFIX = "role:";

    private final String mExpression;
    private final String mRoleName;
    private final String mLoginId;
	/**
	 * Non-null only for ".all" (TRUE) or unrecognised input (FALSE); matches checks it first and
	 * it alone decides.
	 */
	private final Boolean mMatchAll;

	public UserSelector(String expression) {
		mExpression = expression;
		if (expression.startsWith(ROLE_PREFIX)) {
	        mRoleName = expression.substring(ROLE_PREFIX.length());
			mLoginId = null;
			mMatchAll = null;
		} else if (expression.startsWith(USER_PREFIX)) {
			mRoleName = null;
			mLoginId = expression.substring(USER_PREFIX.length());
			mMatchAll = null;
		} else if (".all".equals(expression)) {
			mRoleName = null;
			mLoginId = null;
			mMatchAll = Boolean.TRUE;
		} else {
			mRoleName = null;
			mLoginId = null;
			mMatchAll = Boolean.FALSE;
		}
	}

	public String getExpression() {
		return this.mExpression;
	}

	public boolean matches(String loginId, String[] roles) {
	    if (mMatchAll != null) {
	        return mMatchAll.booleanValue();
	    } else if (mLoginId != null) {
			return mLoginId.equals(loginId);
		} else if (mRoleName != null) {
			for (int i = 0; i < roles.length; i++) {
				// Role names are compared exactly, including case.
				if (mRoleName.equals(roles[i])) {
					return true;
				}
			}
			return false;
		}
		// Should never arrive here.
		return false;
	}
}
