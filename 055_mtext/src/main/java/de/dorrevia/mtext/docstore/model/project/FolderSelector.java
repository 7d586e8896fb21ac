package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.resource.FolderName;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * An instance of class <code>FolderSelector</code> decides
 * whether a <code>{@link FolderName}</code> matches a selection
 * pattern defined in a model search tree.
 */
public class FolderSelector {
	private final String mExpression;
	private final Pattern mPattern;
	private final Boolean mMatchAlways;
	private final ArrayList<UserSelector> mUsers = new ArrayList<UserSelector>();
	
	public FolderSelector(String expression) {
		mExpression = expression;
		// An empty expression or ".all" always matches and ".none" never does, both
		// case-insensitive. A null mMatchAlways means the pattern decides.
		if (expression.length()==0 || ".all".equalsIgnoreCase(expression)) {
			mMatchAlways = Boolean.TRUE;
			mPattern=null;
		} else if (".none".equalsIgnoreCase(expression)) {
			mMatchAlways = Boolean.FALSE;
			mPattern=null;
		} else {
			// A backslash is escaped, "**" matches any run of non-whitespace including
			// backslashes, and "*" stops at a backslash. Every other character is copied
			// unescaped, so regex characters such as '.' keep their regex meaning. With no
			// whitespace in the names, "A\*" matches "A\B" but not "A\B\C", while "A\**" matches
			// both.
			StringBuffer pattern= new StringBuffer();
			for (int i=0; i<expression.length(); i++) {
				char c=expression.charAt(i);
				switch (c) {
				case '\\':
					pattern.append("\\\\");
					break;
				case '*':
					if (i+1<expression.length() && expression.charAt(i+1)=='*') {
						pattern.append("[\\S]*");
						i++;
					} else {
						pattern.append("[^\\\\]*");
					}
					break;
				default:
					pattern.append(c);
				}
			}
			mPattern = Pattern.compile(pattern.toString());
			mMatchAlways = null;
		}
	}
	
	/**
	 * Returns the expression this folder selector is defined with.
	 */
	public String getExpression() {
		return mExpression;
	}

	/**
	 * Returns whether the folder expression matches the given folder.
	 * Note that this check does not take user selectors into account.
	 */
	public boolean matches(FolderName folderName) {
		if (mMatchAlways != null)
			return mMatchAlways;
		
		// matches() requires the whole folder name to match, not a substring.
		Matcher matcher = mPattern.matcher(folderName.getName());
		return matcher.matches();
	}
	
	/**
	 * Returns the number of registered user selectors.
	 */
	public int getUserSelectorCount() {
		return mUsers.size();
	}
	
	public void addUserSelector(UserSelector value) {
		mUsers.add(value);
	}
	
	public UserSelector getUserSelector(int index) {
		return mUsers.get(index);
	}
	
	/**
	 * Returns whether the given user is selected by one of the user
	 * selectors for this folder selector. If no user selector is defined
	 * the method returns always true.
	 */
	public boolean matches(FolderName folderName, String loginId, String[] roles) {
		// User selectors are consulted only after the folder matches. With none registered, every
		// user is accepted.
		if (matches(folderName)) {
			int cnt = getUserSelectorCount();
			if (cnt==0)
				return true;
			for (int i=0; i<cnt; i++) {
				if (getUserSelector(i).matches(loginId, roles))
					return true;
			}
		}
		return false;
	}
}
