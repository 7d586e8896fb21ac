/*
 * Turns a report into text at a given minimum severity, offering ready-made formatters built on
 * StandardValidationReportFormatter grouping policies and a wrapper that appends a warning and
 * error count summary.
 */
package de.dorrevia.mtext.afpbox.validator;

public interface AFPValidationReportFormatter {
    
    AFPValidationReportFormatter PLAIN = new StandardValidationReportFormatter(StandardValidationReportFormatter.GroupingPolicy.DISABLED);
    AFPValidationReportFormatter GROUP_BY_DESCRIPTION = new StandardValidationReportFormatter(StandardValidationReportFormatter.GroupingPolicy.SAME_DESCRIPTION);
    AFPValidationReportFormatter GROUP_BY_DESCRIPTION_IGNORE_VALUES = new StandardValidationReportFormatter(StandardValidationReportFormatter.GroupingPolicy.SAME_DESCRIPTION_IGNORE_VALUES);

    /**
     * With 21 or more messages, grouping ignores values; with 20 or fewer, messages group by exact
     * description.
     */
    AFPValidationReportFormatter ADAPTIVE_GROUPING = (report, minSeverity) -> {
        AFPValidationReportFormatter formatter = report.getMessages().size() > 20 ?
                GROUP_BY_DESCRIPTION_IGNORE_VALUES : GROUP_BY_DESCRIPTION;
        return formatter.buildReport(report, minSeverity);
    };

    /**
     * Must stay below GROUP_BY_DESCRIPTION, because interface fields initialise in textual order
     * and a qualified forward reference would read null.
     */
    AFPValidationReportFormatter DEFAULT = AFPValidationReportFormatter.GROUP_BY_DESCRIPTION;

    static AFPValidationReportFormatter withEndMessage(AFPValidationReportFormatter formatter) {
        return (report, minSeverity) -> {
          String out = formatter.buildReport(report, minSeverity);
          String endMessage = out.isEmpty() ? "" : "\n";
          endMessage += "Validation finished with: ";

          // Warnings are counted only at INFO or WARNING level, and both counts cover every report
          // message whatever the level; at ERROR with 3 errors the summary is ERRORS: 3.
          if (minSeverity.getNumber() <= AFPValidationMessage.Severity.WARNING.getNumber()) {
              long warnings = report.getMessages().stream().filter(m -> m.getSeverity() == AFPValidationMessage.Severity.WARNING).count();
              endMessage += "WARNINGS: " + warnings + ", ";
          }
          long errors = report.getMessages().stream().filter(m -> m.getSeverity() == AFPValidationMessage.Severity.ERROR).count();
          endMessage += "ERRORS: " + errors + "\n";
          return out + endMessage;
        };
    }

    String buildReport(AFPValidationReport report, AFPValidationMessage.Severity minSeverity);
    
}
