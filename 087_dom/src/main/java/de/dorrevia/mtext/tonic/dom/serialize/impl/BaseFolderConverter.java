/*
 * Converts a base folder to and from its project name. A null folder becomes an empty string, and
 * an empty or null string becomes null, so a missing folder survives a round trip.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Converter for FolderName objects containing the base folder.
 */
public class BaseFolderConverter implements Converter<FolderName>
{
    @Override
    public String convert(FolderName value) throws SerializationException
    {
        return value == null ? "" : value.getProjectName();
    }


    @Override
    public FolderName deconvert(String convertedValue) throws SerializationException
    {
        // Example: "" and null give null; any other string is passed to
        // FolderName.fromProjectName.
        return convertedValue == null || convertedValue.length() == 0
            ? null
            : FolderName.fromProjectName(convertedValue);
    }
}
