/*
 * Binds each model class of the data module to the factory that builds its serializer, so a
 * SerializerRegistry can find how to write an object from its class. register makes all the
 * bindings in one flat run of 34 registerSerializerFactory calls, one per class, each with a new
 * factory instance. The factories shown in this package return a fresh serializer on every
 * createSerializer call, so the registry holds factories rather than serializer instances. Only
 * serializer factories are bound here, although the deserializers in this package carry
 * DeserializerFactory classes of their own.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.AttachmentInfoResult;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataNodeSubtype;
import de.dorrevia.mtext.tonic.data.DataNodeSubtypeFormats;
import de.dorrevia.mtext.tonic.data.DataNodeSubtypeSettings;
import de.dorrevia.mtext.tonic.data.DataNodeSubtypes;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.data.DatasourceUploadResultInfo;
import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.data.UserNode;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValue;
import de.dorrevia.mtext.tonic.data.expression.frozen.FrozenValues;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioning;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParamDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningResultNode;
import de.dorrevia.mtext.tonic.data.script.conf.Script;
import de.dorrevia.mtext.tonic.data.script.conf.ScriptConf;
import de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen.FrozenValueSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen.FrozenValuesSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.BooleanValueFormatSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.DateValueFormatSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.NumberValueFormatSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.TextValueFormatSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningDefSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningParamDefSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningParamSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningResultNodeSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.script.conf.ScriptConfSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.validation.DataNodeValidationSerializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.validation.ValidationValueSerializer;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * The framework's SerializerRegistrar interface is named fully qualified because this class has
 * the same simple name.
 */
@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar {

	@Override
	public void register(SerializerRegistry registry) {
		// The core data model comes first: attachment results, containers, data nodes, their
		// definitions and references, and the subtype classes with their formats and settings.
		registry.registerSerializerFactory(AttachmentInfoResult.class, new AttachmentInfoResultSerializer.Factory());
		registry.registerSerializerFactory(DataContainer.class, new DataContainerSerializer.Factory());
		registry.registerSerializerFactory(DataNode.class, new DataNodeSerializer.Factory());
		registry.registerSerializerFactory(DataNodeDef.class, new DataNodeDefSerializer.Factory());
		registry.registerSerializerFactory(DataNodeRef.class, new DataNodeRefSerializer.Factory());
		registry.registerSerializerFactory(DataNodeSubtype.class, new DataNodeSubtypeSerializer.Factory());
		registry.registerSerializerFactory(DataNodeSubtypeFormats.class, new DataNodeSubtypeFormatsSerializer.Factory());
		registry.registerSerializerFactory(DataNodeSubtypes.class, new DataNodeSubtypesSerializer.Factory());
		registry.registerSerializerFactory(DataNodeSubtypeSettings.class, new DataNodeSubtypeSettingsSerializer.Factory());
		// Upload results, data-with-definition wrappers and escape options use serializers from
		// this same package.
		registry.registerSerializerFactory(DatasourceUploadResultInfo.class, new DatasourceUploadResultInfoSerializer.Factory());
		registry.registerSerializerFactory(DataWithDefinition.class, new DataWithDefinitionSerializer.Factory());
		registry.registerSerializerFactory(DataWithDefinitionList.class, new DataWithDefinitionListSerializer.Factory());
		registry.registerSerializerFactory(EscapeOptions.class, new EscapeOptionsSerializer.Factory());
		// Frozen expression values use serializers from the expression.frozen subpackage.
		registry.registerSerializerFactory(FrozenValue.class, new FrozenValueSerializer.Factory());
		registry.registerSerializerFactory(FrozenValues.class, new FrozenValuesSerializer.Factory());
		// Each of the four value-format classes gets its own serializer from the format
		// subpackage.
		registry.registerSerializerFactory(BooleanValueFormat.class, new BooleanValueFormatSerializer.Factory());
		registry.registerSerializerFactory(DateValueFormat.class, new DateValueFormatSerializer.Factory());
		registry.registerSerializerFactory(NumberValueFormat.class, new NumberValueFormatSerializer.Factory());
		registry.registerSerializerFactory(TextValueFormat.class, new TextValueFormatSerializer.Factory());
		// Language, localized values, parameter definitions and resolved parameters use
		// serializers from this package.
		registry.registerSerializerFactory(Language.class, new LanguageSerializer.Factory());
		registry.registerSerializerFactory(Localizable.class, new LocalizableSerializer.Factory());
		registry.registerSerializerFactory(ParamDef.class, new ParamDefSerializer.Factory());
		// Each provisioning class, from the provisioning itself to its definitions, parameters and
		// result nodes, maps to its own serializer in the provisioning subpackage.
		registry.registerSerializerFactory(DataProvisioning.class, new DataProvisioningSerializer.Factory());
		registry.registerSerializerFactory(DataProvisioningDef.class, new DataProvisioningDefSerializer.Factory());
		registry.registerSerializerFactory(DataProvisioningParam.class, new DataProvisioningParamSerializer.Factory());
		registry.registerSerializerFactory(DataProvisioningParamDef.class, new DataProvisioningParamDefSerializer.Factory());
		registry.registerSerializerFactory(DataProvisioningResultNode.class, new DataProvisioningResultNodeSerializer.Factory());
		registry.registerSerializerFactory(ResolvedParam.class, new ResolvedParamSerializer.Factory());
		// Two different classes share the simple name Script. This one, imported from script.conf,
		// pairs with the ScriptSerializer of the script.conf serializer package. That serializer
		// is written fully qualified because this package's own ScriptSerializer is the one that
		// resolves by simple name.
		registry.registerSerializerFactory(Script.class, new de.dorrevia.mtext.tonic.data.serialize.impl.script.conf.ScriptSerializer.Factory());
		registry.registerSerializerFactory(ScriptConf.class, new ScriptConfSerializer.Factory());
		// Here the data.Script class is written fully qualified, because the simple name Script
		// already refers to the script.conf import. It pairs with this package's ScriptSerializer,
		// which writes the hash, the type and the script body.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.data.Script.class, new ScriptSerializer.Factory());
		// Node validations and validation values use serializers from the validation subpackage.
		registry.registerSerializerFactory(DataNodeValidation.class, new DataNodeValidationSerializer.Factory());
		registry.registerSerializerFactory(ValidationValue.class, new ValidationValueSerializer.Factory());
		// UserNode comes last; its serializer writes the value, the provisioning and the raw
		// children of a user node.
		registry.registerSerializerFactory(UserNode.class, new UserNodeSerializer.Factory());
	}

}
