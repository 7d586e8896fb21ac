/*
 * Wraps task-result statistics for the text component by handing ComponentId.TEXT and the raw data
 * to the shared statistics base. It adds one text-specific figure, the total formatting time, read
 * from the base's detail info. getMTextProperty maps each MTextStatisticsProperty to its value,
 * and toString appends one name=value line per constant after the base output.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.TaskResultStatistics;
import de.dorrevia.mtext.internalapi.activation.MTextServerStatistics;
import de.dorrevia.mtext.internalapi.activation.MTextStatisticsProperty;
import de.dorrevia.notifications.api.ComponentId;

class MTextServerStatisticsImpl extends ServerStatisticsImpl implements MTextServerStatistics {

  MTextServerStatisticsImpl(TaskResultStatistics data) {
    super(ComponentId.TEXT, data);
  }

  @Override
  public long getFormattingTime() {
    return getDetailInfo().getTotalFormattingTime();
  }

  @Override
  public Object getMTextProperty(MTextStatisticsProperty property) {
    switch (property) {
      case FORMATTING_TIME:
        return Long.valueOf(getFormattingTime());
      default:
        // toString iterates over every constant, so a constant added to MTextStatisticsProperty
        // without a case here makes toString throw as well.
        throw new IllegalArgumentException("Unexpected MTextStatisticsProperty value " + property);
    }
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer(super.toString());

    String crlf = System.getProperty("line.separator");
    for (MTextStatisticsProperty property : MTextStatisticsProperty.values()) {
      result.append(property.toString()).append("=").append(getMTextProperty(property)).append(crlf);
    }

    return result.toString();
  }
}
