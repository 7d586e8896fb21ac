/*
 * Decides whether a folder name, and optionally a user, is selected by a configured expression.
 * The constructor turns the expression into either a fixed yes/no answer or a regular expression
 * built from a wildcard pattern. matches(FolderName) applies that answer or pattern. The
 * three-argument matches also requires one of the added user selectors to accept the login and
 * roles, when any were added.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.resource.FolderName;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Determines if a folder shall be processed (e.g. listed) or not.
 */
public class FolderSelector
{
    private final String mExpression;

    private final Pattern mPattern;

    /**
     * Tri-state: TRUE or FALSE gives a fixed answer for every folder, while null means mPattern
     * decides.
     */
    private final Boolean mMatchAlways;

    /**
     * An empty list means the selector applies to every user.
     */
    private final ArrayList<UserSelector> mUsers = new ArrayList<UserSelector>();

    public FolderSelector(String expression)
    {
        mExpression = expression;
        // Precondition: expression is non-null. The keywords are compared ignoring case, so .ALL
        // also selects everything.
        if( expression.length() == 0 || ".all".equalsIgnoreCase(expression) )
        {
            mMatchAlways = Boolean.TRUE;
            mPattern = null;
        }
        else if( ".none".equalsIgnoreCase(expression) )
        {
            mMatchAlways = Boolean.FALSE;
            mPattern = null;
        }
        else
        {
            // Translates the wildcard expression to a regex: a backslash becomes an escaped
            // literal backslash, ** matches any run of non-whitespace including backslashes, and a
            // single * stays within one folder level; all other characters are copied unchanged
            // and keep their regex meaning.
            final StringBuffer pattern = new StringBuffer();
            char c;
            for( int i = 0; i < expression.length(); i++ )
            {
                c = expression.charAt(i);
                switch( c )
                {
                case '\\':
                    pattern.append("\\\\");
                    break;
                case '*':
                    // The second star is consumed by i++. For example, Forms\* matches
                    // Forms\Letters but not Forms\Letters\Old, while Forms\** matches both.
                    if( i + 1 < expression.length() && expression.charAt(i + 1) == '*' )
                    {
                        pattern.append("[\\S]*");
                        i++;
                    }
                    else
                    {
                        pattern.append("[^\\\\]*");
                    }
                    break;
                default:
                    pattern.append(c);
                    break;
                }
            }
            mPattern = Pattern.compile(pattern.toString());
            mMatchAlways = null;
        }
    }

    public String getExpression()
    {
        return mExpression;
    }

    public boolean matches(FolderName folderName)
    {
        if( mMatchAlways != null )
        {
            return mMatchAlways.booleanValue();
        }

        // matches() requires the whole folder name to fit the pattern, not just a part of it.
        Matcher matcher = mPattern.matcher(folderName.getName());
        return matcher.matches();
    }

    public int getUserSelectorCount()
    {
        return mUsers.size();
    }

    public void addUserSelector(UserSelector value)
    {
        mUsers.add(value);
    }

    public UserSelector getUserSelector(int index)
    {
        return mUsers.get(index);
    }

    /**
     * Checks if this folder selector selects the given user for the given folder.
     * 
     * @param folderName the folder to check
     * @param loginId the user id
     * @param roles the roles of the user
     * @return true if this selector selects the given user, false otherwise
     */
    public boolean matches(FolderName folderName, String loginId, String[] roles)
    {
        if( matches(folderName) )
        {
            final int cnt = getUserSelectorCount();
            // Without user selectors, any user is accepted once the folder matches.
            if( cnt == 0 )
            {
                return true;
            }
            // Selectors are tried in insertion order, and the first one accepting the login and
            // roles decides.
            for( int i = 0; i < cnt; i++ )
            {
                if( getUserSelector(i).matches(loginId, roles) )
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
