/*
 * Stand-in for the JSDT debug API (org.eclipse.wst.jsdt.debug.core, which no registry serves): a
 * script loaded in a debugged script engine.
 */
package org.eclipse.wst.jsdt.debug.core.model;

import java.net.URI;

public interface IScript
{
    /**
     * @return where the source of the script comes from
     */
    URI sourceURI();
}
