/*
 * Checks a paper-source marking command and fills a PaperSourceCommandConfiguration with the
 * values that pass. validateConfiguration runs the base validation and then resolves the command's
 * charset. It then checks the defaultPaperSource attribute, and walks every PaperSourceMapping
 * element of the parent extension configurations before those of the command element itself. The
 * resolved charset is kept in a field that the later checks read, so the charset step must stay
 * ahead of the name checks. Each problem is added to the shared invalidConfigurationInfos
 * collection: bad encodings and missing names as errors, and names longer than the command length
 * as warnings.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.PaperSourceCommandConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PaperSourceCommandValidator extends AbstractCommandExtensionValidator
{
	private static final String XML_ATTR_DEFAULT_NAME = "defaultPaperSource";

	private static final String XML_ELEMENT_MAPPINGS = "PaperSourceMappings";
    private static final String XML_ELEMENT_MAPPING = "PaperSourceMapping";
    private static final String XML_ATTR_SOURCE_NAME = "sourceName";
    private static final String XML_ATTR_TARGET_NAME = "targetName";
    
    /**
     * Prepended to every message raised for a mapping found in a parent configuration, so those
     * messages can be told apart from messages about the command's own mappings.
     */
    private static final String PARENT_MSG_PREFIX = "PaperSource Parent Marking: ";
    
    /**
     * Created on the first validateConfiguration call and then reused, so mappings from later
     * calls are added to the same object; getConfigurationObject returns null before that first
     * call.
     */
    PaperSourceCommandConfiguration paperSourceCommandConfiguration;
    /**
     * Charset named by the command, or null when none is named or the name is not supported; null
     * makes the length checks use the platform default encoding and skips the encoding test.
     */
    Charset charset;
    
    
	@Override
    public Serializable getConfigurationObject()
    {
	    return this.paperSourceCommandConfiguration;
    }
    
    
	@Override
	public void validateConfiguration(Element commandConfigurationElement, NodeResolver nodeResolver,
                                      ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
                                      PrintingParameterValidator printingParameterValidator,
                                      Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                      Stack stack, Configuration config)
    {
        // Created before the helpers run because validateDefaultPaperSourceName and
        // validateNodeList write into it.
        if (this.paperSourceCommandConfiguration == null)
            this.paperSourceCommandConfiguration = new PaperSourceCommandConfiguration();

	    super.validateConfiguration(commandConfigurationElement, nodeResolver, extensionConfiguration, parameterValidator,
                 printingParameterValidator, invalidConfigurationInfos, stack, config);
	    // The helpers read commandConfiguration, nodeResolver and invalidConfigurationInfos
	    // through inherited fields rather than the parameters, so they run after the base call.
	    // Both name checks depend on the charset this call sets.
	    this.validateCharsetName();
	    this.validateDefaultPaperSourceName(commandConfigurationElement);
	    this.validateMappings(commandConfigurationElement);
    }

    
    private void validateCharsetName()
    {
        // Cleared first so a charset from an earlier call never carries into this one; an absent
        // or empty name leaves it null and adds no message.
        this.charset = null;
        String charsetName = this.commandConfiguration.getCommand().getCharsetName();
        if (charsetName == null || charsetName.length() == 0)
            return;
        
        // Charset.forName throws for illegal or unsupported names; any such exception becomes an
        // error pointing at the command's charsetName and leaves charset null.
        try { this.charset = Charset.forName(charsetName); }
        catch (Exception x)
        {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                     InvalidConfigurationInfo.Severity.ERROR,
                     MessageFormat.format(Messages.getString("PaperSourceCommandValidator.charsetNotSupported"), charsetName),
                     this.nodeResolver.resolveNode(this.commandConfiguration.getCommand(), "charsetName")));
        }
    }
    
    
    /**
     * Returns null when the whole string encodes in cs, otherwise text naming where encoding
     * stopped. getBytes only sizes the output buffer, since it silently replaces characters it
     * cannot map. The separate encoder is set to REPORT, so it halts at the first bad character
     * and charBuffer.position() then points at it. Example: with US-ASCII and "Tray ä", encoding
     * stops at index 5 and the message says it failed for character 'ä' at position 5.
     */
    private String testEncoding(String strValue, Charset cs)
    {
        String msg = null;
        
        byte[] bytes = strValue.getBytes(cs);
        
        CharsetEncoder encoder = cs.newEncoder()
                                   .onMalformedInput(CodingErrorAction.REPORT)
                                   .onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer bb = ByteBuffer.allocate(bytes.length);
        CharBuffer charBuffer = CharBuffer.wrap(strValue);
        CoderResult cr = encoder.encode(charBuffer, bb, true);
        if (cr.isError())
        {
            // Unmappable means the charset has no code for the character, so the character can be
            // quoted; otherwise the input itself is malformed, such as a lone surrogate, and only
            // the position is given.
            if (cr.isUnmappable())
            {
                msg = "Encoding of \"" + strValue+ "\" failed for character '" +
                      strValue.charAt(charBuffer.position()) + "' at position " +
                      charBuffer.position();
            }
            else
            {
                msg = "MALFORMEND INPUT ERROR: Encoding of \"" + strValue+
                      "\" failed at position " + charBuffer.position();
            }
        }
        
        return msg;
    }
    
    private void validateDefaultPaperSourceName(Element commandConfigurationElement)
    {
        // The value is looked up on the command element or its parent elements; an absent or empty
        // value skips every check and leaves the default unset.
        String defaultName = this.findAttributeInElementOrParentElements(commandConfigurationElement,
                                                                         PaperSourceCommandValidator.XML_ATTR_DEFAULT_NAME);
        if (defaultName != null && defaultName.length() != 0)
        {
            int commandLength = this.commandConfiguration.getCommand().getLength();
            boolean isTreatMultiByteCharsAsOne = this.commandConfiguration.getCommand().isTreatMultiByteCharsAsOne();
            // Without a charset the byte length is measured in the platform default encoding.
            byte[] bytes = defaultName.getBytes();
            if (this.charset != null)
            {
                bytes = defaultName.getBytes(this.charset);
                
                // An encoding problem is reported as an error, but the name is still stored below.
                String msg = this.testEncoding(defaultName, this.charset);
                if (msg != null)
                {
                    String charsetName = this.commandConfiguration.getCommand().getCharsetName();
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                             InvalidConfigurationInfo.Severity.ERROR,
                             MessageFormat.format(Messages.getString("PaperSourceCommandValidator.encodingNotSupported"),
                                     defaultName, charsetName, msg),
                             nodeResolver.resolveElement(commandConfigurationElement, PaperSourceCommandValidator.XML_ATTR_DEFAULT_NAME)));
                }
            }
            // The limit counts characters when multi-byte characters are treated as one, and bytes
            // otherwise. Example: "Fächer" in UTF-8 is 6 characters but 7 bytes, so with a command
            // length of 6 it warns only when isTreatMultiByteCharsAsOne is false.
            if (   (isTreatMultiByteCharsAsOne && defaultName.length() > commandLength)
                || (!isTreatMultiByteCharsAsOne && bytes.length > commandLength))
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                         InvalidConfigurationInfo.Severity.WARNING,
                         MessageFormat.format(Messages.getString("PaperSourceCommandValidator.targetNameToLong"), defaultName),
                         this.nodeResolver.resolveElement(commandConfigurationElement,
                                                          PaperSourceCommandValidator.XML_ATTR_DEFAULT_NAME)));
            }
            // Stored even after an encoding error or a length warning, since both only add
            // messages.
            this.paperSourceCommandConfiguration.setDefaultPaperSource(defaultName);
        }
    }

    
	/**
	 * Checks each mapping element and adds a mapping for every element that has both a sourceName
	 * and a targetName. parentElement goes to the node resolver so that messages locate the
	 * attribute within the configuration the element came from. A null messagePrefix means no
	 * prefix.
	 */
	private void validateNodeList(NodeList elementNodes, Element parentElement, String messagePrefix)
	{
        if (elementNodes == null || elementNodes.getLength() == 0)
            return;
        
        int commandLength = this.commandConfiguration.getCommand().getLength();
        boolean isTreatMultiByteCharsAsOne = this.commandConfiguration.getCommand().isTreatMultiByteCharsAsOne();
        String charsetName = this.commandConfiguration.getCommand().getCharsetName();
        
        if (messagePrefix == null)
            messagePrefix = "";
        
        for (int i = 0; i < elementNodes.getLength(); i++)
        {
            // The cast holds because the list comes from getElementsByTagName, which returns only
            // elements.
            Element currentElement = (Element)elementNodes.item(i);
            
            // DOM getAttribute returns an empty string for an absent attribute, so the empty test
            // is what catches a missing sourceName.
            String sourceName = currentElement.getAttribute(PaperSourceCommandValidator.XML_ATTR_SOURCE_NAME);
            if (sourceName == null || sourceName.length() == 0)
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                         InvalidConfigurationInfo.Severity.ERROR,
                         messagePrefix + Messages.getString("PaperSourceCommandValidator.sourceNameNotDefined"),
                         nodeResolver.resolveElement(currentElement, PaperSourceCommandValidator.XML_ATTR_SOURCE_NAME, parentElement),
                         PaperSourceCommandValidator.XML_ATTR_SOURCE_NAME, true));
                
                // Nulled so the final check skips this mapping; the target is still checked, so
                // both problems are reported in one pass.
                sourceName = null;
            }
            
            String targetName = currentElement.getAttribute(PaperSourceCommandValidator.XML_ATTR_TARGET_NAME);
            if (targetName == null || targetName.length() == 0)
            {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                         InvalidConfigurationInfo.Severity.ERROR,
                         messagePrefix + Messages.getString("PaperSourceCommandValidator.targetNameNotDefined"),
                         nodeResolver.resolveElement(currentElement, PaperSourceCommandValidator.XML_ATTR_TARGET_NAME, parentElement),
                         PaperSourceCommandValidator.XML_ATTR_TARGET_NAME, true));
                
                targetName = null;
            }
            else
            {
                // Measured as for the default name: bytes in the platform default encoding unless
                // a charset was resolved.
                byte[] bytes = targetName.getBytes();
                if (this.charset != null)
                {
                    bytes = targetName.getBytes(this.charset);
                    
                    String msg = this.testEncoding(targetName, this.charset);
                    if (msg != null)
                    {
                        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                                 InvalidConfigurationInfo.Severity.ERROR,
                                 messagePrefix + MessageFormat.format(Messages.getString("PaperSourceCommandValidator.encodingNotSupported"),
                                         targetName, charsetName, msg),
                                 nodeResolver.resolveElement(currentElement, PaperSourceCommandValidator.XML_ATTR_TARGET_NAME, parentElement)));
                    }
                }
                // Same character-or-byte rule as for the default name; too long is only a warning,
                // so the mapping is still added.
                if (   (isTreatMultiByteCharsAsOne && targetName.length() > commandLength)
                    || (!isTreatMultiByteCharsAsOne && bytes.length > commandLength))
                {
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
                             InvalidConfigurationInfo.Severity.WARNING,
                             messagePrefix + MessageFormat.format(Messages.getString("PaperSourceCommandValidator.targetNameToLong"),
                                     targetName),
                             nodeResolver.resolveElement(currentElement, PaperSourceCommandValidator.XML_ATTR_TARGET_NAME, parentElement)));
                }
            }
            // Only mappings with both names are added; an encoding error on the target does not
            // stop the mapping from being added.
            if (sourceName != null && targetName != null)
                this.paperSourceCommandConfiguration.addMapping(sourceName, targetName);
        }
	}
	
	/**
	 * Parent mappings are checked first and carry PARENT_MSG_PREFIX in their messages. The
	 * command's own mappings follow without a prefix, so they are added to the configuration after
	 * the parent ones.
	 */
	private void validateMappings(Element paperSourceCommandConfigurationElement)
	{
	    List<Element> parentConfigurations = this.getParentExtensionConfigurations();

	    if (parentConfigurations != null)
	    {
	        for (Element parentConfiguration : parentConfigurations)
	        {
                // getElementsByTagName matches descendants at any depth, so elements wrapped
                // between the configuration and a mapping do not hide it.
                NodeList nodes = parentConfiguration.getElementsByTagName(PaperSourceCommandValidator.XML_ELEMENT_MAPPING);
                this.validateNodeList(nodes, parentConfiguration, PaperSourceCommandValidator.PARENT_MSG_PREFIX);
	        }
	    }
        NodeList nodes = paperSourceCommandConfigurationElement.getElementsByTagName(PaperSourceCommandValidator.XML_ELEMENT_MAPPING);
        this.validateNodeList(nodes, paperSourceCommandConfigurationElement, null);
	}

}
