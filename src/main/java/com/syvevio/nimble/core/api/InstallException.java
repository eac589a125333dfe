package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checked failure of a resolution, install or uninstall. It always carries at least one
 * failure report: the single-failure constructors record their message as one report, so a
 * builder's failure survives when BuildProcess collects reports.
 */
public class InstallException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<InstallFailureReport> failureReports;

    public InstallException(Requirement req, String message) {
        this(req, message, null);
    }

    /**
     * Installer passes the resolution history as the message, with the resolver's failure as the
     * cause.
     */
    public InstallException(Requirement req, String history, Throwable cause) {
        super(history, cause);
        this.failureReports = Collections.singletonList(new InstallFailureReport(null, req + ": " + history, cause));
    }

    public InstallException(Part part, String message) {
        super(message);
        this.failureReports = Collections.singletonList(new InstallFailureReport(part, message, null));
    }

    /**
     * The message lists the reports, one a line.
     */
    public InstallException(List<InstallFailureReport> reports) {
        super(describe(reports));
        this.failureReports = Collections.unmodifiableList(new ArrayList<>(reports));
    }

    private static String describe(List<InstallFailureReport> reports) {
        StringBuilder buf = new StringBuilder("install failed:");
        for (InstallFailureReport report : reports) {
            buf.append(System.lineSeparator()).append(report);
        }
        return buf.toString();
    }

    public List<InstallFailureReport> getFailureReports() {
        return failureReports;
    }

    /**
     * Adds the cause's message, if there is a cause.
     */
    @Override
    public String getMessage() {
        Throwable cause = getCause();
        if (cause == null) {
            return super.getMessage();
        }
        return super.getMessage() + System.lineSeparator() + "caused by: " + cause.getMessage();
    }
}
