/*
 * Presents each renderer metadata key of an element's output settings as a separately editable
 * script, and rebuilds the key list when one key changes. The factory creates one contributor when
 * the holder has output settings and none otherwise. getContributions creates one contribution per
 * key, with an id derived from the key name and the RENDERER_METADATA postfix. applyChanges copies
 * every key into a new list and puts the edited script on the first key whose name matches,
 * ignoring case. It then returns whatever setRenderMetadataKeys returns for that list.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.KeyScope;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Script contributor for the script related to the renderer metadata keys.
 */
public class OutputSettingsRendererMetadataKeysContributor extends OutputSettingsScriptContributor {

    public static class Factory extends OutputSettingsScriptContributor.Factory {
        @Override
        public List<? extends ScriptContributor> createContributor(OutputSettingsHolder element, int index, Element superiorElement) {
            // index and superiorElement are ignored; only the holder's output settings decide
            // whether a contributor exists.
            OutputSettings outputSettings = element.getOutputSettings();
            if (outputSettings != null) {
                return Collections.singletonList(new OutputSettingsRendererMetadataKeysContributor(outputSettings));
            }
            return Collections.emptyList();
        }
    }

    protected OutputSettingsRendererMetadataKeysContributor(OutputSettings outputSettings) {
        super(outputSettings);
    }

    @Override
    public String getContributorDisplayId() {
        return null;
    }

    @Override
    protected String getPropertyScript() {
        return null;
    }

    @Override
    public String getPropertyDescription() {
        return "ContentDesignerScriptEditor.RendererMetadataKey";
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException {
        return null;
    }

    @Override
    public List<ScriptContribution> getContributions() {
        List<ScriptContribution> result = new ArrayList<>();

        OutputSettings outputSettings = getOutputSettings();
        if (outputSettings != null) {
            List<Key> rendererMetadataKeys = outputSettings.getRendererMetadataKeys();
            for (Key key : rendererMetadataKeys) {
                String expression = key.getExpression();
                String name = key.getName();
                // User data is passed as null, and the RENDERER_METADATA postfix replaces the
                // default SCRIPT one, so the id comes from the key name alone.
                ScriptContribution.IScriptContributionId propertyId = getPropertyId(name, null, ScriptIdPostfix.RENDERER_METADATA);
                result.add(new RendererMetadataKeyScriptContribution(this, key, propertyId, expression));
            }
        }

        return result;
    }

    @Override
    public Object applyChanges(ScriptContribution contribution) throws OperationFailedException {

        // Returns an empty list when there are no output settings, the unchanged key list when the
        // contribution has no key, and otherwise the result of setRenderMetadataKeys.
        OutputSettings outputSettings = getOutputSettings();
        if (outputSettings == null) {
            return Collections.emptyList();
        }

        List<Key> rendererMetadataKeys = outputSettings.getRendererMetadataKeys();
        // The cast assumes the contribution came from getContributions of a renderer metadata
        // contributor.
        RendererMetadataKeyScriptContribution rendererMetadataKeyScriptContribution =
            (RendererMetadataKeyScriptContribution)contribution;

        Key contributionKey = rendererMetadataKeyScriptContribution.getKey();
        if (contributionKey == null) {
            return rendererMetadataKeys;
        }
        String contributionKeyName = contributionKey.getName();

        List<Key> list = new ArrayList<>();
        // This flag limits the replacement to the first match. Example: with keys Title, title and
        // Author and an edit to TITLE, only Title changes and title keeps its expression.
        boolean scriptChanged = false;

        for (Key key : rendererMetadataKeys) {
            String name = key.getName();
            String expression = key.getExpression();
            KeyScope scope = key.getScope();

            if (!scriptChanged && contributionKeyName.equalsIgnoreCase(name)) {
                expression = contribution.getScript();
                scriptChanged = true;
            }
            // Every key is recreated with its scope, for-each and ignore-when-empty settings
            // copied over, so the new list differs from the old one only in the matched key's
            // expression.
            list.add(
                new Key(Script.fromString(name), scope, Script.fromString(expression), key.getForEach(), key.getIgnoreWhenEmpty()));
        }
        return outputSettings.setRenderMetadataKeys(list);
    }
}
