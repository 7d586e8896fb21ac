/*
 * A serialization Context that supplies the ParamDef for a given FolderName, or fails with
 * SerializationException.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.Context;

public interface MetadataDefinitionProvider extends Context {

	public ParamDef provideDef(FolderName folderName) throws SerializationException;
	
}
