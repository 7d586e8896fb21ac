/*
 * Image resource whose content is exposed only as an untyped Object.
 */
package de.dorrevia.mtext.resource;

public interface IImageResource extends IResource {
	Object getData();
}
