package fr.brarivan.dsl.viewpoint.collab.importer.internal.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Plugin's log helper. It will record the job and tasks log and error report.
 *
 */
public class ImporterLogHelper implements ILogListener {

	private static final String PROJECT_PREFIX = "Project"; //$NON-NLS-1$
	private static final String COMMON_PREFIX = "Common"; //$NON-NLS-1$

	/**
	 * Single shared listener. All mutable state is guarded by lock because platform log events can
	 * arrive on any thread.
	 */
	public static final ImporterLogHelper INSTANCE = new ImporterLogHelper();

	private ImporterLogHelper() {
		// Make constructor private
	}

	private Object lock = new Object();

	private long timeStamp;

	private File commonLogFile;

	private File projectLogFile;

	/**
	 * Project log files that also receive entries logged while no project is active.
	 */
	private List<File> projectLogFiles = new ArrayList<File>();

	/**
	 * Common entries kept in memory so each project log started later begins with them.
	 */
	private List<LogEntry> commonEntries = new ArrayList<LogEntry>();

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.ILogListener#logging(org.eclipse.core.runtime.IStatus, java.lang.String)
	 */
	@Override
	public void logging(IStatus status, String plugin) {
		synchronized (lock) {
			LogEntry logEntry = new LogEntry(status);
			// With no active project, the entry goes to the common log, any registered project
			// logs and the replay list. With a project active, it goes to the common and project
			// logs only and is not replayed.
			if (projectLogFile == null) {
				writeLogEntry(commonLogFile, logEntry, COMMON_PREFIX);
				for (File file : projectLogFiles) {
					writeLogEntry(file, logEntry, COMMON_PREFIX);
				}
				commonEntries.add(logEntry);
			} else {
				writeLogEntry(commonLogFile, logEntry, PROJECT_PREFIX);
				writeLogEntry(projectLogFile, logEntry, PROJECT_PREFIX);
			}
		}
	}

	/**
	 * Start the log for each common import step.
	 */
	public void startLogging(File commonLogFile) {
		synchronized (lock) {
			this.commonLogFile = commonLogFile;
			// Reset the start time
			timeStamp = System.currentTimeMillis();
			// Registered last so the first received entry already has a file and a base time.
			Platform.addLogListener(this);
		}
	}

	/**
	 * Start the log for each project.
	 */
	public void startProjectLogging(File projectLogFile) {
		synchronized (lock) {
			this.projectLogFile = projectLogFile;
			projectLogFiles.add(projectLogFile);
			// Replayed entries keep their original times relative to the logging start.
			for (LogEntry logEntry : commonEntries) {
				writeLogEntry(projectLogFile, logEntry, COMMON_PREFIX);
			}
		}
	}

	/**
	 * Stop the project specific log : all log will be written in the common log.
	 */
	public void stopProjectLogging() {
		synchronized (lock) {
			// Only the current project file is removed. A file left by an earlier start with no
			// stop keeps receiving common entries.
			projectLogFiles.remove(projectLogFile);
			projectLogFile = null;
		}
	}

	/**
	 * Stop the log.
	 */
	public void stopLogging() {
		synchronized (lock) {
			Platform.removeLogListener(this);
			commonEntries.clear();
		}
	}

	private void writeLogEntry(File file, LogEntry entry, String prefix) {
		// The file is reopened in append mode for every entry, so each entry is on disk once this
		// returns. Failures are dropped so they never propagate into the platform log.
		try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));) {
			// Elapsed time since startLogging, e.g. 3725000 ms is 3725 s, written as "01h 02m
			// 05s".
			long time = (entry.getTimeStamp() - timeStamp) / 1000;
			String seconds = constantNumberString(time % 60);
			String minutes = constantNumberString((time % 3600) / 60);
			String hours = constantNumberString(time / 3600);
			writer.print(hours);
			writer.print("h "); //$NON-NLS-1$
			writer.print(minutes);
			writer.print("m "); //$NON-NLS-1$
			writer.print(seconds);
			writer.print("s"); //$NON-NLS-1$
			writer.print(" - "); //$NON-NLS-1$
			writer.print(prefix);
			writer.print(" : "); //$NON-NLS-1$
			writer.println(entry.getStatus().getMessage());
			if (entry.getStatus().getException() != null) {
				entry.getStatus().getException().printStackTrace(writer);
			}
			writer.flush();
		} catch (Exception e) {
  		}
	}

	/**
	 * Pads 0 to 9 to two digits. Larger values are printed in full, e.g. 100 hours as "100".
	 */
	private String constantNumberString(long number) {
		int num = (int) number;
		if (num > 9) {
			return Integer.toString(num);
		} else {
			return "0" + num; //$NON-NLS-1$
		}
	}

	/**
	 * Element of a log.
	 *
	 *
	 */
	private static class LogEntry {
		// The error status
		private IStatus status;

		// The timestamp
		private long timeStamp;

		/**
		 * Constructor.
		 *
		 * @param status
		 */
		public LogEntry(IStatus status) {
			super();
			this.status = status;
			// Stamped when the listener receives the status, not when the status was created.
			this.timeStamp = System.currentTimeMillis();
		}

		/**
		 * @return the status
		 */
		public IStatus getStatus() {
			return status;
		}

		/**
		 * @return the timeStamp
		 */
		public long getTimeStamp() {
			return timeStamp;
		}
	}

}
