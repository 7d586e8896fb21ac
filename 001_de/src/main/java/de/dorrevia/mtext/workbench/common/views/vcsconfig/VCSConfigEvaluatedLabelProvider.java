/*
 * Produces the styled label and tooltip text for each VCS configuration tree element, on top of
 * the raw values from the superclass. getStyledText applies checks in a fixed order, and the first
 * one that matches decides the result. The order is: empty plain strings, id collisions in global
 * mode, summaries of Git auth or user-info items, empty enums, the ignored-folders summary,
 * permission overrides, variable evaluation, then blank and validator checks on editable strings.
 * getComplexValue builds the child summary that both the label and the tooltip use.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.VCSConfigValueValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.VCSConfigValueValidator.ValidationFailReason;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.IVCSConfigParentItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigEnumTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigIgnoredFoldersTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigResolvableStringTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigStringTreeLeaf;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigTreeLeaf;

import java.util.function.Function;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.custom.StyleRange;

/**
 * This label provider visualizes the VCSConfiguration like a tree in a tree viewer.
 * It updates the visualization according to value availability and the resolvability of variables.
 * Displays complex data structures.
 * Does input validation.
 */
public class VCSConfigEvaluatedLabelProvider extends VCSConfigValueLabelProvider implements IColorProvider {

    /**
     * Provider to display hierarchy levels and associated properties
     */
    private VCSConfigContentProvider mProvider;

    /**
     * Id collision warnings appear only when this is true.
     */
    private boolean mGlobal;

    /**
     * Tells whether an element is currently expanded in the tree; used to blank the summary of an
     * open dependent item.
     */
    private Function<Object, Boolean> mIsExpandedFunction;

    /**
     * Evaluates variables in resolvable values for both label and tooltip.
     */
    private VCSConfigVariableResolver mResolver;

    public VCSConfigEvaluatedLabelProvider(VCSConfigContentProvider provider, boolean global,
            VCSConfigVariableResolver resolver, Function<Object, Boolean> isExpandedFunction) {
        super(provider);
        mProvider = provider;
        mGlobal = global;
        mIsExpandedFunction = isExpandedFunction;
        mResolver = resolver;
    }

    @Override
    public String getToolTipText(Object element) {
        // The superclass tooltip wins; only when it gives null does a dependent item get its own
        // summary.
        String toolTipText = super.getToolTipText(element);
        if (toolTipText != null)
            return toolTipText;

        if (element instanceof EnumDependentTreeItem) {
            EnumDependentTreeItem elem = (EnumDependentTreeItem) element;
            // Line breaks are on here, so each child appears on its own tooltip line.
            String textValue = getComplexValue(elem, "", true);
            if (textValue == null)
                return null;

            if (elem.isResolvable()) {
                StringBuilder sb = new StringBuilder();
                // The tooltip shows whatever the resolver wrote into sb, without checking its
                // returned errors.
                mResolver.evaluateString(textValue, sb);
                return sb.toString();
            } else
                return textValue;
        }

        return null;
    }

    @Override
    protected StyledString getStyledText(Object element) {

        // The superclass text is the starting value that the later steps may replace.
        StyledString text = super.getStyledText(element);
        String textValue = text.getString();

        StyledString resolved = resolveEmpty(element, textValue);
        if (resolved != null)
            return resolved;

        // only for global configs, check id uniqueness
        if (mGlobal && element instanceof VCSConfigStringTreeLeaf) {
            VCSConfigStringTreeLeaf leaf = (VCSConfigStringTreeLeaf) element;
            if (leaf.isHostIdTreeLeaf() && !VCSConfigUtils.hasUniqueHostId(leaf, mProvider)) {
                String warningResult = Messages.getString("ContentHubConfigEvaluatedLabelProvider_HostIdCollision");
                return new StyledString(warningResult, VCSConfigStylerUtils.getRedStyler());
            } else if (leaf.isRepoIdTreeLeaf() && !VCSConfigUtils.hasUniqueRepoId(leaf, mProvider)) {
                String warningResult = Messages.getString("ContentHubConfigEvaluatedLabelProvider_RepoIdCollision");
                return new StyledString(warningResult, VCSConfigStylerUtils.getRedStyler());
            }
        }

        if (element instanceof EnumDependentTreeItem) {
            // A null summary, meaning no effective type or an expanded non-inherit item, is shown
            // as gray empty text.
            textValue = getComplexValue(element, textValue, false);
            if (textValue == null)
                return new StyledString("", VCSConfigStylerUtils.getGrayStyler());
        }

        if (element instanceof VCSConfigEnumTreeLeaf<?>) {
            VCSConfigEnumTreeLeaf<?> elem = (VCSConfigEnumTreeLeaf<?>) element;
            if (elem.getEffectiveEnumValue() == null)
                return new StyledString("", VCSConfigStylerUtils.getGrayStyler());
        }

        if (element instanceof VCSConfigIgnoredFoldersTreeLeaf) {
            VCSConfigIgnoredFoldersTreeLeaf elem = (VCSConfigIgnoredFoldersTreeLeaf) element;
            // Ignored-folders leaves always show their one-line summary in gray and skip the
            // remaining checks.
            return new StyledString(elem.getTooltipString(false), VCSConfigStylerUtils.getGrayStyler());
        }

        Styler styler = VCSConfigStylerUtils.getGrayStyler();

        String perm;
        // perm is assigned inside the condition. An editable leaf that is not at its highest
        // permission shows the override message in orange; otherwise the permission text keeps the
        // gray styler.
        if (element instanceof VCSConfigEnumTreeLeaf<?> && (perm = ((VCSConfigEnumTreeLeaf<?>)element).getHighestPermission()) != null) {
            VCSConfigEnumTreeLeaf<?> enumLeaf = (VCSConfigEnumTreeLeaf<?>) element;

            textValue = enumLeaf.isEditable() && !enumLeaf.isHighestPermission()
                    ? Messages.format("VCSConfigEvaluatedLabelProvider.PermissionOverridden", perm)
                    : perm;
            styler = enumLeaf.isEditable() && !enumLeaf.isHighestPermission()
                    ? VCSConfigStylerUtils.getOrangeStyler()
                    : styler;
        }

        if (element instanceof VCSConfigResolvableStringTreeLeaf
                || element instanceof EnumDependentTreeItem && ((EnumDependentTreeItem)element).isResolvable()) {
            StringBuilder sb = new StringBuilder();
            // A non-empty result from evaluateString is shown as an evaluation error in red;
            // otherwise sb holds the evaluated text.
            if (!mResolver.evaluateString(textValue, sb).isEmpty())
                return new StyledString(Messages.getString("ContentHubConfigEvaluatedLabelProvider_EvalError"), VCSConfigStylerUtils.getRedStyler());
            else
                textValue = sb.toString();
        }

        if (element instanceof VCSConfigStringTreeLeaf) {
            VCSConfigStringTreeLeaf stringElement = (VCSConfigStringTreeLeaf) element;
            // Non-editable strings skip the blank and validator checks.
            if (!stringElement.isEditable())
                return new StyledString(textValue, styler);

            VCSConfigValueValidator validator = stringElement.getValidator();

            // A value that is blank after evaluation shows the empty message, in orange for
            // resolvable leaves and red for plain ones.
            if (textValue.isBlank()) {
                if (element instanceof VCSConfigResolvableStringTreeLeaf)
                    return new StyledString(
                            Messages.getString("ContentHubConfigEvaluatedLabelProvider_EvalEmpty"),
                            VCSConfigStylerUtils.getOrangeStyler());
                else
                    return new StyledString(
                            Messages.getString("ContentHubConfigEvaluatedLabelProvider_EvalEmpty"),
                            VCSConfigStylerUtils.getRedStyler());
            }
            if (validator != null && !validator.isValid(textValue)) {
                ValidationFailReason reason = validator.getReason(textValue);
                String formattedReason;

                // A non-blank message parameter is formatted into the reason text; otherwise the
                // message id is looked up alone.
                if (reason.getReasonMessageParam() != null && !reason.getReasonMessageParam().isBlank())
                    formattedReason = Messages.format(reason.getReasonMessageId(), reason.getReasonMessageParam());
                else
                    formattedReason = Messages.getString(reason.getReasonMessageId());

                return new StyledString(formattedReason, VCSConfigStylerUtils.getRedStyler());
            }
        }

        return new StyledString(textValue, styler);
    }

    /**
     * Returns a "label: value" summary of the children under the selector's effective type, taken
     * from getChild at that enum ordinal. For example, children User=a and Mail=b give "User: a,
     * Mail: b". Default displayed values are used when the effective value differs from the stored
     * one. Returns null if there is no effective value, and returns textValue unchanged for other
     * selector kinds.
     */
    public String getComplexValue(Object element, String textValue, boolean doLineBreaks) {
        EnumDependentTreeItem elem = (EnumDependentTreeItem) element;
        IVCSConfigParentItem innerItem = null;
        boolean showDefaultValue = false;

        if (elem.getTypeSelection().getValue() instanceof GitUserInfoType
                || elem.getTypeSelection().getValue() instanceof GitAuthType) {
            Enum<?> effectiveValue = elem.getTypeSelection().getEffectiveEnumValue();
            if (effectiveValue == null)
                return null;

            innerItem = (IVCSConfigParentItem) elem.getChild(effectiveValue.ordinal());
            showDefaultValue = !effectiveValue.equals(elem.getTypeSelection().getValue());
        }

        if (innerItem != null) {
            StringBuilder sb = new StringBuilder();
            for (Object childItem : innerItem.getChildren()) {
                VCSConfigTreeLeaf child = (VCSConfigTreeLeaf) childItem;
                if (showDefaultValue)
                    sb.append(child.getLabel() + ": " + child.getDefaultDisplayedValue() + ", " + (doLineBreaks ? "\n" : ""));
                else
                    sb.append(child.getLabel() + ": " + child.getDisplayedValue() + ", " + (doLineBreaks ? "\n" : ""));
            }

            // Checked after building the summary: an expanded item whose type is not an inherit
            // value returns null, because its children are visible.
            if (Boolean.TRUE.equals(mIsExpandedFunction.apply(element)) && !isInheritValue(elem.getTypeSelection().getValue()))
                return null;

            textValue = sb.toString();
            // The trim removes the trailing ", " or ", \n". The blank check prevents a negative
            // index when there are no children, for example "" stays "".
            if (!textValue.isBlank())
                textValue = textValue.substring(0, textValue.length() - (doLineBreaks ? 3 : 2)); // trim right 2/3 characters: ", " and \n if line breaks were used
        }
        return textValue;
    }

    /**
     * Identity comparison with the two inherit-style constants; any other value, including null,
     * gives false.
     */
    private static <E extends Enum<E>> boolean isInheritValue(Enum<E> value) {
        return value == GitUserInfoType.INHERIT || value == GitAuthType.NOT_CONFIGURED;
    }

    /**
     * Returns a red fill prompt only for blank, empty and editable non-resolvable string leaves;
     * null lets getStyledText continue.
     */
    private static StyledString resolveEmpty(Object element, String text) {
        if (!text.isBlank())
            return null;

        // if the text is blank and the editable string value is empty, ask the user to fill it in red
        if (element instanceof VCSConfigStringTreeLeaf && !(element instanceof VCSConfigResolvableStringTreeLeaf)) {
            VCSConfigStringTreeLeaf treeLeaf = (VCSConfigStringTreeLeaf) element;
            if (treeLeaf.isEmpty() && treeLeaf.isEditable())
                return new StyledString(
                        Messages.getString("ContentHubConfigEvaluatedLabelProvider_Fill"),
                        VCSConfigStylerUtils.getRedStyler());
        }

        return null;
    }

    @Override
    protected StyleRange prepareStyleRange(StyleRange styleRange, boolean applyColors) {
        // Passes the range through unmodified, whatever applyColors is.
        return styleRange;
    }

}
