package de.dorrevia.moms.instantstackqualifier;

import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Parameter;
import de.dorrevia.moms.controljob.model.Target;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackQualifierConfiguration;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackSettings;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackStartParameters;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which targets of a control job go to an instant stack: a target qualifies for the first
 * instant stack setting whose parameter has the setting's value in the target's metadata.
 */
public class InstantStackQualifier
{
	private InstantStackQualifier()
	{
	}

	/**
	 * @return the start parameters for the qualifying targets, or null if no target qualifies.
	 *         They run synchronously if one of the matching settings asks for it.
	 */
	public static InstantStackStartParameters qualify(ControlJob controlJob, InstantStackQualifierConfiguration configuration)
	{
		List<InstantStackTarget> instantStackTargets = new ArrayList<InstantStackTarget>();
		boolean runSynchronously = false;

		for (Target target : controlJob.getTargets())
		{
			InstantStackSettings settings = findSettings(target, configuration.getInstantStackSettings());
			if (settings != null)
			{
				instantStackTargets.add(new InstantStackTarget(target.getTargetId(), settings.getInstantStackName()));
				runSynchronously |= settings.isRunSynchronously();
			}
		}

		return instantStackTargets.isEmpty() ? null : new InstantStackStartParameters(instantStackTargets, runSynchronously);
	}

	private static InstantStackSettings findSettings(Target target, InstantStackSettings[] instantStackSettings)
	{
		if (target.getMetadata() == null)
		{
			return null;
		}
		for (InstantStackSettings settings : instantStackSettings)
		{
			for (Parameter parameter : target.getMetadata().getParameters())
			{
				if (settings.getParameterName() != null && settings.getParameterName().equals(parameter.getParameter())
					&& settings.getParameterValue() != null && settings.getParameterValue().equals(parameter.getValue()))
				{
					return settings;
				}
			}
		}
		return null;
	}
}
