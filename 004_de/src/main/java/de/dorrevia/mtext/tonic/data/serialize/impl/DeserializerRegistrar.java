/*
 * Tells the deserialization framework which deserializer reads each data-model class. register
 * maps 34 model classes to a newly created Factory of the matching deserializer, then ties one
 * more XML namespace to ScriptConf. The class shares its simple name with the framework interface
 * it implements, which is why that interface is written fully qualified. It keeps no state of its
 * own; all the work is done in the single register call on the registry passed in. Factories are
 * registered rather than deserializer instances, so a deserializer is only built when a factory's
 * createDeserializer is called.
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
import de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen.FrozenValueDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.expression.frozen.FrozenValuesDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.BooleanValueFormatDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.DateValueFormatDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.NumberValueFormatDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.TextValueFormatDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningDefDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningParamDefDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningParamDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.provisioning.DataProvisioningResultNodeDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.script.conf.ScriptConfDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.validation.DataNodeValidationDeserializer;
import de.dorrevia.mtext.tonic.data.serialize.impl.validation.ValidationValueDeserializer;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar {

	/**
	 * The class key is what a lookup uses to find the matching factory. A model class added to
	 * this package therefore needs its own line here, or this registrar provides no deserializer
	 * for it.
	 */
	@Override
	public void register(DeserializerRegistry registry) {
		
		// Deserializers named here without an import live in this same package, beside serializers
		// such as DataWithDefinitionSerializer. Their factories are nested static Factory classes,
		// as in EscapeOptionsDeserializer.
		registry.registerDeserializerFactory(AttachmentInfoResult.class, new AttachmentInfoResultDeserializer.Factory());
		registry.registerDeserializerFactory(DataContainer.class, new DataContainerDeserializer.Factory());
		registry.registerDeserializerFactory(DataNode.class, new DataNodeDeserializer.Factory());
		registry.registerDeserializerFactory(DataNodeDef.class, new DataNodeDefDeserializer.Factory());
		registry.registerDeserializerFactory(DataNodeRef.class, new DataNodeRefDeserializer.Factory());
		registry.registerDeserializerFactory(DataNodeSubtype.class, new DataNodeSubtypeDeserializer.Factory());
		registry.registerDeserializerFactory(DataNodeSubtypeFormats.class, new DataNodeSubtypeFormatsDeserializer.Factory());
		registry.registerDeserializerFactory(DataNodeSubtypes.class, new DataNodeSubtypesDeserializer.Factory());
		registry.registerDeserializerFactory(DataNodeSubtypeSettings.class, new DataNodeSubtypeSettingsDeserializer.Factory());
		// These three model classes also have serializers in this package, and each of those
		// writes into the dom namespace.
		registry.registerDeserializerFactory(DatasourceUploadResultInfo.class, new DatasourceUploadResultInfoDeserializer.Factory());
		registry.registerDeserializerFactory(DataWithDefinition.class, new DataWithDefinitionDeserializer.Factory());
		registry.registerDeserializerFactory(DataWithDefinitionList.class, new DataWithDefinitionListDeserializer.Factory());
		// EscapeOptionsDeserializer parses seven boolean attributes and accepts any parent object.
		registry.registerDeserializerFactory(EscapeOptions.class, new EscapeOptionsDeserializer.Factory());
		// The deserializers for frozen values, value formats, data provisioning, script
		// configuration and validation come from subpackages of this package, as the imports show.
		// The model classes they read sit in matching subpackages of the data package.
		registry.registerDeserializerFactory(FrozenValue.class, new FrozenValueDeserializer.Factory());
		registry.registerDeserializerFactory(FrozenValues.class, new FrozenValuesDeserializer.Factory());
		registry.registerDeserializerFactory(BooleanValueFormat.class, new BooleanValueFormatDeserializer.Factory());
		registry.registerDeserializerFactory(DateValueFormat.class, new DateValueFormatDeserializer.Factory());
		registry.registerDeserializerFactory(NumberValueFormat.class, new NumberValueFormatDeserializer.Factory());
		registry.registerDeserializerFactory(TextValueFormat.class, new TextValueFormatDeserializer.Factory());
		registry.registerDeserializerFactory(Language.class, new LanguageDeserializer.Factory());
		registry.registerDeserializerFactory(Localizable.class, new LocalizableDeserializer.Factory());
		registry.registerDeserializerFactory(ParamDef.class, new ParamDefDeserializer.Factory());
		registry.registerDeserializerFactory(DataProvisioning.class, new DataProvisioningDeserializer.Factory());
		registry.registerDeserializerFactory(DataProvisioningDef.class, new DataProvisioningDefDeserializer.Factory());
		registry.registerDeserializerFactory(DataProvisioningParam.class, new DataProvisioningParamDeserializer.Factory());
		registry.registerDeserializerFactory(DataProvisioningParamDef.class, new DataProvisioningParamDefDeserializer.Factory());
		registry.registerDeserializerFactory(DataProvisioningResultNode.class, new DataProvisioningResultNodeDeserializer.Factory());
		registry.registerDeserializerFactory(ResolvedParam.class, new ResolvedParamDeserializer.Factory());
		// Two model classes share the simple name Script: the imported one in data.script.conf and
		// de.dorrevia.mtext.tonic.data.Script. Their deserializers also share the name
		// ScriptDeserializer. So this line writes out the script.conf deserializer in full, and
		// the unqualified ScriptDeserializer further down means the one in this package.
		registry.registerDeserializerFactory(Script.class, new de.dorrevia.mtext.tonic.data.serialize.impl.script.conf.ScriptDeserializer.Factory());
		registry.registerDeserializerFactory(ScriptConf.class, new ScriptConfDeserializer.Factory());
		// This pairing is the reverse of the script.conf one above. The class is named in full,
		// and the deserializer is the unqualified one from this package. Swapping either name
		// between the two lines would tie a class to the wrong reader.
		registry.registerDeserializerFactory(de.dorrevia.mtext.tonic.data.Script.class, new ScriptDeserializer.Factory());
		registry.registerDeserializerFactory(DataNodeValidation.class, new DataNodeValidationDeserializer.Factory());
		registry.registerDeserializerFactory(ValidationValue.class, new ValidationValueDeserializer.Factory());
		registry.registerDeserializerFactory(UserNode.class, new UserNodeDeserializer.Factory());
		
		// Elements in the script-conf namespace are tied to ScriptConf, whose factory is
		// registered above. This namespace differs from the "urn:dorrevia:mtext:tonic:dom" namespace
		// the serializers here write.
		registry.registerExternalNamespace("urn:dorrevia:mtext:tonic:script-conf", ScriptConf.class);
	}

}
