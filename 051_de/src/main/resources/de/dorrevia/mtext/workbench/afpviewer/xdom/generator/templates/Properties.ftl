<#-- One addProperty line per field adapter; "object" names the adapted instance, "idPrefix" the class whose messages hold the field names. -->
<#macro createProperties adapters object idPrefix>
<#list adapters as field, adapter>
<#if adapter.isGroupAdapter>
        addProperty(new ${adapter.adapterWrapperSimpleName}<>(${object}.${field.name}));
<#elseif adapter.isObjectAdapter>
        addProperty(new ${adapter.adapterName}(${object}.${field.name}));
<#else>
        addProperty(new ${adapter.adapterName}("${idPrefix}.${field.name}", new ${adapter.formatterName}(${object}.${field.name})));
</#if>
</#list>
</#macro>
