/*
 * Registers a deserializer factory for each data class of this module with the given
 * DeserializerRegistry, keyed by the Class object, and then links the script-conf namespace URN to
 * ScriptConf. Each factory passed here is created once per register call. The factories shown in
 * this package build a fresh deserializer on every createDeserializer call, so state from one read
 * is not shared with another. This class has the same simple name as the interface it implements,
 * which is why the implements clause spells the interface out in full, and the two Script types
 * force the same treatment further down.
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

/**
 * A registrar that registers the deserializer factories of the data classes.
 *
 */
@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar {

    /**
     * Every class key appears once in this method, and the two Script entries are distinct types
     * from different packages. Frozen values, value formats, provisioning, script configuration
     * and validation import their deserializers from matching subpackages under serialize.impl.
     * The remaining deserializers are not imported, so their simple names resolve to classes in
     * this package.
     */
    @Override
    public void register(DeserializerRegistry registry) {
        registry.registerDeserializerFactory(AttachmentInfoResult.class, new AttachmentInfoResultDeserializer.Factory());
        registry.registerDeserializerFactory(DataContainer.class, new DataContainerDeserializer.Factory());
        registry.registerDeserializerFactory(DataNode.class, new DataNodeDeserializer.Factory());
        registry.registerDeserializerFactory(DataNodeDef.class, new DataNodeDefDeserializer.Factory());
        registry.registerDeserializerFactory(DataNodeRef.class, new DataNodeRefDeserializer.Factory());
        registry.registerDeserializerFactory(DataNodeSubtype.class, new DataNodeSubtypeDeserializer.Factory());
        registry.registerDeserializerFactory(DataNodeSubtypeFormats.class, new DataNodeSubtypeFormatsDeserializer.Factory());
        registry.registerDeserializerFactory(DataNodeSubtypes.class, new DataNodeSubtypesDeserializer.Factory());
        registry.registerDeserializerFactory(DataNodeSubtypeSettings.class, new DataNodeSubtypeSettingsDeserializer.Factory());
        registry.registerDeserializerFactory(DatasourceUploadResultInfo.class, new DatasourceUploadResultInfoDeserializer.Factory());
        registry.registerDeserializerFactory(DataWithDefinition.class, new DataWithDefinitionDeserializer.Factory());
        registry.registerDeserializerFactory(DataWithDefinitionList.class, new DataWithDefinitionListDeserializer.Factory());
        registry.registerDeserializerFactory(EscapeOptions.class, new EscapeOptionsDeserializer.Factory());
        // FrozenValue and FrozenValues are separate keys, so the single value and the collection
        // each get their own factory from the expression.frozen subpackage.
        registry.registerDeserializerFactory(FrozenValue.class, new FrozenValueDeserializer.Factory());
        registry.registerDeserializerFactory(FrozenValues.class, new FrozenValuesDeserializer.Factory());
        // The four value formats, boolean, date, number and text, each map to a dedicated
        // deserializer from the format subpackage, one factory per concrete format class.
        registry.registerDeserializerFactory(BooleanValueFormat.class, new BooleanValueFormatDeserializer.Factory());
        registry.registerDeserializerFactory(DateValueFormat.class, new DateValueFormatDeserializer.Factory());
        registry.registerDeserializerFactory(NumberValueFormat.class, new NumberValueFormatDeserializer.Factory());
        registry.registerDeserializerFactory(TextValueFormat.class, new TextValueFormatDeserializer.Factory());
        // Language is read through LanguageDeserializer, which collects the language, country and
        // variant attributes as props before building the instance.
        registry.registerDeserializerFactory(Language.class, new LanguageDeserializer.Factory());
        registry.registerDeserializerFactory(Localizable.class, new LocalizableDeserializer.Factory());
        registry.registerDeserializerFactory(ParamDef.class, new ParamDefDeserializer.Factory());
        // The five provisioning entries cover the provisioning itself, its definition, its
        // parameters, their definitions and its result nodes, all from the provisioning
        // subpackage.
        registry.registerDeserializerFactory(DataProvisioning.class, new DataProvisioningDeserializer.Factory());
        registry.registerDeserializerFactory(DataProvisioningDef.class, new DataProvisioningDefDeserializer.Factory());
        registry.registerDeserializerFactory(DataProvisioningParam.class, new DataProvisioningParamDeserializer.Factory());
        registry.registerDeserializerFactory(DataProvisioningParamDef.class, new DataProvisioningParamDefDeserializer.Factory());
        registry.registerDeserializerFactory(DataProvisioningResultNode.class, new DataProvisioningResultNodeDeserializer.Factory());
        registry.registerDeserializerFactory(ResolvedParam.class, new ResolvedParamDeserializer.Factory());
        // This Script is the one from the script.conf package. Its deserializer is named in full
        // because a different ScriptDeserializer, for de.dorrevia.mtext.tonic.data.Script, is
        // registered further down.
        registry.registerDeserializerFactory(Script.class, new de.dorrevia.mtext.tonic.data.serialize.impl.script.conf.ScriptDeserializer.Factory());
        // ScriptConf is also the class tied to the external namespace at the end of this method.
        registry.registerDeserializerFactory(ScriptConf.class, new ScriptConfDeserializer.Factory());
        // Script.class has to be written in full here because the import at the top binds the
        // simple name Script to the script.conf type. The unqualified ScriptDeserializer resolves
        // to this package's class because it is not imported.
        registry.registerDeserializerFactory(de.dorrevia.mtext.tonic.data.Script.class, new ScriptDeserializer.Factory());
        // Validation rules and their values are deserialized by classes from the validation
        // subpackage.
        registry.registerDeserializerFactory(DataNodeValidation.class, new DataNodeValidationDeserializer.Factory());
        registry.registerDeserializerFactory(ValidationValue.class, new ValidationValueDeserializer.Factory());
        registry.registerDeserializerFactory(UserNode.class, new UserNodeDeserializer.Factory());
        // After all factories are registered, this ties the script-conf URN to ScriptConf.class.
        // It is a different namespace from urn:dorrevia:mtext:tonic:dom, which the EscapeOptions
        // and Language serializers return from getNamespace.
        registry.registerExternalNamespace("urn:dorrevia:mtext:tonic:script-conf", ScriptConf.class);
    }

}
