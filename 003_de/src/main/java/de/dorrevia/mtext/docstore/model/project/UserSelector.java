/*
 * Parses a selector expression once and then tests users against it. A "role:" prefix selects a
 * role name, "user:" a login id, ".all" everyone, and any other text no one; exactly one of the
 * three fields is set.
 */
package de.dorrevia.mtext.docstore.model.project;

public class UserSelector
{
  public static final String USER_PREFIX = "user:";
  public static final String ROLE_PREFIX = "role:";

  private final String mExpression;
  private final String mRoleName;
  private final String mLoginId;
  private final Boolean mMatchAll;

  public UserSelector(String expression)
  {
    mExpression = expression;

    // The role prefix is checked first. Example: "role:editor" gives the role name "editor";
    // "role:" alone gives an empty role name.
    if (expression.startsWith(ROLE_PREFIX))
    {
      mRoleName = expression.substring(ROLE_PREFIX.length());
      mLoginId = null;
      mMatchAll = null;
    }
    else if (expression.startsWith(USER_PREFIX))
    {
      mRoleName = null;
      mLoginId = expression.substring(USER_PREFIX.length());
      mMatchAll = null;
    }
    else if (".all".equals(expression))
    {
      mRoleName = null;
      mLoginId = null;
      mMatchAll = Boolean.TRUE;
    }
    else
    {
      mRoleName = null;
      mLoginId = null;
      mMatchAll = Boolean.FALSE;
    }
  }

  public String getExpression()
  {
    return mExpression;
  }

  /**
   * roles is read only for role selectors, and login ids are compared exactly with equals.
   */
  public boolean matches(String loginId, String[] roles)
  {
    if (mMatchAll != null)
    {
      return mMatchAll.booleanValue();
    }
    else if (mLoginId != null)
    {
      return mLoginId.equals(loginId);
    }
    else if (mRoleName != null)
    {
      for (int i = 0; i < roles.length; i++)
      {
        if (mRoleName.equals(roles[i]))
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
}
