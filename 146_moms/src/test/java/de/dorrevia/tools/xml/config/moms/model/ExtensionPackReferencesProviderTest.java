/*
 * Runs findReferences on a configuration where stack daily and pack archive refer to base and
 * stack monthly refers to archive. It expects both direct referrers with their reference paths,
 * and monthly as a transitive referrer reached through archive.
 */
package de.dorrevia.tools.xml.config.moms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The extension pack references view lists the stacks and packs that use an extension pack.
 */
class ExtensionPackReferencesProviderTest
{
	@Test
	void directAndTransitiveReferrers() throws Exception
	{
		String xml = "<Configuration><Stacks>"
			+ "<Stack name=\"daily\"><StackExtensions><ExtensionPackReference extensionPackName=\"base\"/></StackExtensions></Stack>"
			+ "<Stack name=\"monthly\"><StackExtensions><ExtensionPackReference extensionPackName=\"archive\"/></StackExtensions></Stack>"
			+ "</Stacks><ExtensionPacks>"
			+ "<ExtensionPack name=\"base\"/>"
			+ "<ExtensionPack name=\"archive\"><PackedStackExtensions><ExtensionPackReferenceBase extensionPackName=\"base\"/></PackedStackExtensions></ExtensionPack>"
			+ "</ExtensionPacks></Configuration>";
		// The default factory is not namespace-aware, so the provider's child lookup matches on
		// node names.
		Document configuration = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		List<String> found = new ArrayList<>();
		for (ExtensionPackReference reference : ExtensionPackReferencesProvider.findReferences(configuration, "base"))
		{
			// Each reference becomes one line: reference type, referrer type, chain and reference
			// XPath, with '-' when there is no XPath.
			found.add(reference.getReferenceType() + " " + reference.getReferrerType() + " " + reference.getFullPath()
				+ " " + reference.getReferenceConfigPath().map(ConfigPath::getPath).orElse("-"));
		}
		// The order follows the walk: the round for base lists stacks before packs, then the round
		// for archive adds the transitive stack.
		assertEquals(List.of(
			"DIRECT STACK base/daily /*[(local-name()='Configuration')]/*[(local-name()='Stacks')]/*[@name='daily']/*[local-name()='StackExtensions']/*[@extensionPackName='base']",
			"DIRECT EXTENSION_PACK base/archive /*[(local-name()='Configuration')]/*[(local-name()='ExtensionPacks')]/*[@name='archive']/*[local-name()='PackedStackExtensions']/*[@extensionPackName='base']",
			"TRANSITIVE STACK base/archive/monthly -"), found);
	}
}
