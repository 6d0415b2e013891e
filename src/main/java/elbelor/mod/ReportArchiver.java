package elbelor.mod;

/**
 * The host's store of saved reports, handed to the dialogs that work on a report.
 */
public class ReportArchiver {
}
