/*
 * Writes a DatasourceUploadResultInfo as an element that carries only attributes: datasource, path
 * and template, after whatever the base class adds. It overrides no element method, so it writes
 * no child elements of its own.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DatasourceUploadResultInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DatasourceUploadResultInfoSerializer extends AbstractSerializer<DatasourceUploadResultInfo> {
	
	public static class Factory implements SerializerFactory<DatasourceUploadResultInfo> {
		@Override
		public DatasourceUploadResultInfoSerializer createSerializer() {
			return new DatasourceUploadResultInfoSerializer();
		}
	}

	public DatasourceUploadResultInfoSerializer() {
		super("DatasourceUploadResultInfo");
	}

	/**
	 * Each value goes through the serializeAttribute overload that takes no converter, so the
	 * getter result is passed as it is. EscapeOptionsSerializer differs here: it passes a
	 * BooleanConverter for its flags.
	 */
	@Override
	protected void serializeAttributes(DatasourceUploadResultInfo value, Output output, SerializerContext context)
		throws SerializationException {
		
		super.serializeAttributes(value, output, context);
		
		serializeAttribute("datasource", value.getDatasource(), output);
		
		serializeAttribute("path", value.getPath(), output);
		
		serializeAttribute("template", value.getTemplate(), output);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
