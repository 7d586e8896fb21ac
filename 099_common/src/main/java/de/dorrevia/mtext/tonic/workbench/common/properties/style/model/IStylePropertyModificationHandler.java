/*
 * Declares the three property edits a style object accepts, typed by value T and group X: change
 * with a source tree path, insert with a default, and delete.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

import java.util.List;

public interface IStylePropertyModificationHandler {

	<T, X extends PropertyGroup> void changeProperty( Property<T, X> property, T value, List<Integer> sourceObjectPath );

	<T, X extends PropertyGroup> void insertNewProperty( Property<T, X> property, T defaultValue );

	<T, X extends PropertyGroup> void deleteProperty( Property<T, X> property, T defaultValue );

}
