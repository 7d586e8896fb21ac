package de.dorrevia.moms.client.ocl.model;

/**
 * Empty abstract base type that the command classes extend; it declares no members.
 */
public abstract class OCLCmd {

}
