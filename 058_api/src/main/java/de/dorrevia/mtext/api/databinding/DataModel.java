/*
 * Exposes a data model's root node and whether the model is optional.
 */
package de.dorrevia.mtext.api.databinding;

public interface DataModel
{
   boolean isOptional();
   DataModelNode getRootNode();
}
