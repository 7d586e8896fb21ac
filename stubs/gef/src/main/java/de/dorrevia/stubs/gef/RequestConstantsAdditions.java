package de.dorrevia.stubs.gef;

import org.eclipse.gef.RequestConstants;

/**
 * Added to GEF's RequestConstants: REQ_ADD_CHILDREN, the type of the request that adds parts taken
 * from another container. It is the add request's type (REQ_ADD), so the served layout policies
 * answer it with their add command.
 */
public interface RequestConstantsAdditions extends RequestConstants {

    String REQ_ADD_CHILDREN = REQ_ADD;
}
