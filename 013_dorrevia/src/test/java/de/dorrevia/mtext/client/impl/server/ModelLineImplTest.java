/*
 * Builds model lines from text of the form #name;arg;arg and checks how setArguments rewrites that
 * text.
 */
package de.dorrevia.mtext.client.impl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.clientserver.TaskResultInit;

import java.text.DecimalFormat;

import org.junit.jupiter.api.Test;

/**
 * A line built from text keeps the name and arguments of that text when its arguments are set.
 */
class ModelLineImplTest
{
	/**
	 * The environment gets a task init record with a decimal format and the default language en;
	 * its other two arguments are null.
	 */
	private static ModelLineImpl lineFromText(String text)
	{
		TaskResultInit init = new TaskResultInit("TaskInitData");
		init.setDecimalFormat(new DecimalFormat("#,##0.##"));
		init.setDefaultLanguage("en");
		return new ModelLineImpl(new EnvironmentImpl(null, init, null), text, null);
	}

	@Test
	void setArgumentsAtAnIndexReplacesTheArgumentsOfTheText() throws Exception
	{
		ModelLineImpl line = lineFromText("#name;a;b");

		// Index 1 replaces the arguments from the second one on, so #name;a;b becomes #name;a;x.
		line.setArguments(1, new Object[] { "x" });

		assertEquals("#name;a;x", line.getContent());
	}

	@Test
	void setArgumentsKeepsTheModelNameOfTheText() throws Exception
	{
		ModelLineImpl line = lineFromText("#name;a;b");

		// Without an index, all arguments are replaced by x while #name stays.
		line.setArguments(new Object[] { "x" });

		assertEquals("#name;x", line.getContent());
	}
}
