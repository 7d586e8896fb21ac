/*
 * Principal that also exposes a login ID alongside its name.
 */
package de.dorrevia.mtext.api;

import java.security.Principal;

public interface MTextPrincipal extends Principal
{

	public String getLoginID();
}
