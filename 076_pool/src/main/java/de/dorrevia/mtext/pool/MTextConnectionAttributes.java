/*
 * Holds the login data that a pooled connection is keyed by: either a user id and password, or a
 * LoginResult whose subject's principal names are captured at construction. equals and hashCode
 * compare user and password by value. They treat two different LoginResult objects as equal when
 * their sorted principal-name arrays match, so repeated logins with the same principals map to one
 * key.
 */
package de.dorrevia.mtext.pool;

import de.dorrevia.muser.sso.LoginResult;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;

public final class MTextConnectionAttributes {
	private final String user;

	private final String password;

	private final LoginResult defaultLogin;

	/**
	 * Null when there is no LoginResult or its subject is null, otherwise a sorted and possibly
	 * empty array; sorting removes the set's iteration order, e.g. {"b","a"} and {"a","b"} both
	 * become ["a","b"].
	 */
	private final String[] principalNames;

	public MTextConnectionAttributes(String user, String password, LoginResult defaultLogin) {
		this.user = user;
		this.password = password;
		this.defaultLogin = defaultLogin;

		if (defaultLogin == null) {
			this.principalNames = null;
		} else {
			String[] result = null;
			final Subject subject = defaultLogin.getSubject();
			if (subject != null) {
				final List<String> namesList = new ArrayList<String>();

				final Set<Principal> principals = subject.getPrincipals();
				if (principals != null) {
					for (Principal p : principals) {
						namesList.add(p.getName());
					}
				}
				result = namesList.toArray(new String[namesList.size()]);
				Arrays.sort(result);
			}
			this.principalNames = result;
		}
	}

	public MTextConnectionAttributes(String user, String password) {
		this(user, password, null);

		// Runs after the delegated constructor has assigned the fields and rejects only a null
		// user; an empty id or a null password passes.
		if (user == null) {
			throw new IllegalArgumentException("loginId must not be null");
		}
	}

	public MTextConnectionAttributes(LoginResult defaultLogin) {
		this(null, null, defaultLogin);
		if (defaultLogin == null) {
			throw new IllegalArgumentException("defaultLogin must not be null");
		}
	}

	public LoginResult getDefaultLogin() {
		return this.defaultLogin;
	}

	public String getLoginId() {
		return user;
	}

	/**
	 * A null stored password matches only a null argument; otherwise the comparison is a
	 * case-sensitive String.equals.
	 */
	public boolean isCorrectPassword(String currentPassword) {
		if (this.password == null) {
			return (currentPassword == null);
		}
		return this.password.equals(currentPassword);
	}

	public String getPassword() {
		return this.password;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the principal names instead of the LoginResult object, in line with equals, which
		// can accept different LoginResult instances.
		result = prime * result + ((defaultLogin == null) ? 0 : this.getLoginResultHashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MTextConnectionAttributes)) {
			return false;
		}

		MTextConnectionAttributes ca = (MTextConnectionAttributes) other;

		boolean result;

		result = (this.user == null ? ca.user == null : user.equals(ca.user));

		if (result) {
			result = this.password == null ? ca.password == null : password.equals(ca.password);
		}

		if (result) {
			// The same instance, or both null, is equal at once; when one side has no LoginResult
			// and the other's subject is null, both name arrays are null and the fallback also
			// yields equal.
			result = this.defaultLogin == ca.getDefaultLogin();
			if (!result) {
				// different login results are equal if they carry the same principal names
				result = loginResultEquals(ca.principalNames);
			}

		}

		return result;
	}

	private int getLoginResultHashCode() {
		return (this.principalNames == null) ? 0 : Arrays.hashCode(this.principalNames);
	}

	private boolean loginResultEquals(String[] otherPrincipalNames) {
		return Arrays.equals(this.principalNames, otherPrincipalNames);
	}

}
