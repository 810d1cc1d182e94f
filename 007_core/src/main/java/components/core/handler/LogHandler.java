/*
 * Sets up java.util.logging output for several named subsystem loggers, each paired with a
 * FileHandler kept in a field. The constructor attaches the locking logger's file at once; the
 * other loggers are created on demand by their init methods and shut down by the matching close
 * methods. Each close method detaches the handler, flushes and closes it, and then nulls the
 * logger field, so a second close returns early. closeAllLogs runs the parent's cleanup, then
 * every close method, then the locking handler. Failures to create a file handler are passed to
 * ErrorHandler instead of being thrown.
 */
package components.core.handler;

import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.utils.StringUtils;
import components.common.configuration.ISystemConfig;
import components.core.configuration.SystemConfig;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Diese Klasse erzeugt mehrere Log Handler.
 *
 */
public class LogHandler extends components.common.log.LogHandler {
	// Referenz auf die Konfiguration
	protected SystemConfig config;

	// Handler
	protected Handler snmpHandler;

	protected Handler localAgentHandler;

	protected Handler thinAgentHandler;

	protected Handler scanHandler;

	protected Handler trapHandler;

	protected Handler trayLevelHandler;

	protected Handler lockingHandler;

	// Logger
	public Logger logSnmp;
	
	public Logger logLocalAgent;
	
	public Logger logThinAgent;
	
	public Logger logScan;
	
	public Logger logScanSnmp;

	public Logger logTrap;

	public Logger logTrayLevels;

	public Logger logLocking;

	public LogHandler(ISystemConfig config) {
		super(config);
		// The cast requires the passed config to be a SystemConfig, or construction fails with
		// ClassCastException; the parent receives the interface reference.
		this.config = (SystemConfig)config;
		
		this.logLocking = Logger.getLogger("locking");
		this.logLocking.setLevel(Level.INFO);
		
		try {
			// This uses a size limit per file and a number of rotating files, with append set to
			// true so restarts continue the existing files. The pattern has no %g, so with more
			// than one file the handler appends the generation number after a dot.
			this.lockingHandler = new FileHandler(config.getLogFilesPath() + "/lockinglog",	config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			this.lockingHandler.setFormatter(new SimpleFormatter());
			this.logLocking.addHandler(this.lockingHandler);
		} catch (IOException | SecurityException e) {
			// The exception is reported, not rethrown, so construction still succeeds; the locking
			// logger then keeps its INFO level but has no file.
			ErrorHandler.handleException(e);
		} 
	}
	
	/**
	 * Liefert eine Referenz auf die Klasse.
	 * 
	 * @param handler Objekt der abgeleiteten Klasse
	 */
	public static LogHandler getHandler(ILogHandler handler) {
		// This is an unchecked downcast: any ILogHandler that is not this class causes a
		// ClassCastException.
		return (LogHandler)handler;
	}

	/**
	 * Erzeugt die Network Scan Logger.
	 */
	public void initLogScan() {
		// Logger
		logScan = Logger.getLogger("netscan");
		// Level.parse accepts level names such as INFO or numeric strings, and an unknown value
		// throws IllegalArgumentException before any file is opened. Both scan loggers use the
		// SNMP level setting.
		logScan.setLevel(Level.parse(config.getLogLevelSNMP()));
		logScanSnmp = Logger.getLogger("netscanSnmp");
		logScanSnmp.setLevel(Level.parse(config.getLogLevelSNMP()));

		try {
			// Der Dateiname enthält Datum und Uhrzeit der Erzeugung
			scanHandler = new FileHandler(config.getLogFilesPath() + "/scanlog_" + StringUtils.FormatDateTimeLong(new Date()), true);
			scanHandler.setFormatter(new SimpleFormatter());
			logScan.addHandler(scanHandler);
		} catch (IOException | SecurityException e) {
			ErrorHandler.handleException(e);
		}		

		// Both scan loggers write through the same handler, so general scan entries and SNMP
		// entries from the scan are interleaved in one file.
		logScanSnmp.addHandler(scanHandler);
	}

	/**
	 * Deaktiviert und schließt den Network Scan Log.
	 */
	public void closeLogScan() {
		// This returns early when init was never called or the log was already closed.
		if (logScan==null)
			return;

		logScan.removeHandler(scanHandler);
		logScanSnmp.removeHandler(scanHandler);
		// The handler can be null when its creation failed during init.
		if (scanHandler != null) {
			scanHandler.flush();
			scanHandler.close();
		}

		// With both fields nulled, a later initLogScan can start a fresh timestamped file.
		logScan = null;
		logScanSnmp = null;
	}

	/**
	 * Erzeugt Netzwerk Snmp Logger.
	 */
	public void initLogSnmp() {
		// Logger
		logSnmp = Logger.getLogger("snmp");
		logSnmp.setLevel(Level.parse(config.getLogLevelSNMP()));

		try {
			snmpHandler = new FileHandler(config.getLogFilesPath() + "/snmplog",
					config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			snmpHandler.setFormatter(new SimpleFormatter());
			// Logger.getLogger returns the same registered instance that logSnmp holds, so the
			// handler ends up on logSnmp.
			Logger.getLogger("snmp").addHandler(snmpHandler);
		} catch (IOException | SecurityException e) {
			ErrorHandler.handleException(e);
		}		
	}

	/**
	 * Deaktiviert und schließt den Snmp Log.
	 */
	public void closeLogSnmp() {
		if (logSnmp==null)
			return;

		logSnmp.removeHandler(snmpHandler);
		if (snmpHandler != null) {
			snmpHandler.flush();
			snmpHandler.close();
		}

		// Clearing the field marks the log as closed for the null check above.
		logSnmp = null;
	}

	/**
	 * Erzeugt den Local Agent Logger.
	 */
	public void initLogLocalAgent() {
		// Logger
		logLocalAgent = Logger.getLogger("localAgent");
		logLocalAgent.setLevel(Level.parse(config.getLogLevelSNMP()));

		try {
			localAgentHandler = new FileHandler(config.getLogFilesPath() + "/localAgentlog",
					config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			localAgentHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("localAgent").addHandler(localAgentHandler);
		} catch (IOException | SecurityException e) {
			ErrorHandler.handleException(e);
		}		
	}

	/**
	 * Deaktiviert und schließt den Local Agent Log.
	 */
	public void closeLogLocalAgent() {
		if (logLocalAgent==null)
			return;

		logLocalAgent.removeHandler(localAgentHandler);
		if (localAgentHandler != null) {
			localAgentHandler.flush();
			localAgentHandler.close();
		}

		logLocalAgent = null;
	}

	/**
	 * Erzeugt den Thin Agent Logger.
	 */
	public void initLogThinAgent() {
		// Logger
		logThinAgent = Logger.getLogger("thinAgent");
		logThinAgent.setLevel(Level.parse(config.getLogLevelSNMP()));

		try {
			thinAgentHandler = new FileHandler(config.getLogFilesPath() + "/thinAgentlog",
					config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			thinAgentHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("thinAgent").addHandler(thinAgentHandler);
		} catch (IOException | SecurityException e) {
			ErrorHandler.handleException(e);
		}		
	}

	/**
	 * Deaktiviert und schließt den Thin Agent Log.
	 */
	public void closeLogThinAgent() {
		if (logThinAgent==null)
			return;

		logThinAgent.removeHandler(thinAgentHandler);
		if (thinAgentHandler != null) {
			thinAgentHandler.flush();
			thinAgentHandler.close();
		}

		logThinAgent = null;
	}

	/**
	 * Erzeugt den TrapReceiver Logger.
	 */
	public void initLogTrap() {
		// Logger
		logTrap = Logger.getLogger("trapReceiver");
		logTrap.setLevel(Level.parse(config.getLogLevelSNMP()));

		try {
			trapHandler = new FileHandler(config.getLogFilesPath() + "/trapReceiverlog",
					config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			trapHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("trapReceiver").addHandler(trapHandler);
		} catch (IOException | SecurityException e) {
			ErrorHandler.handleException(e);
		}		
	}

	/**
	 * Deaktiviert und schließt den TrapReceiver Log.
	 */
	public void closeLogTrap() {
		if (logTrap==null)
			return;

		logTrap.removeHandler(trapHandler);
		if (trapHandler != null) {
			trapHandler.flush();
			trapHandler.close();
		}

		logTrap = null;
	}

	/**
	 * Erzeugt den Tray Levels Logger.
	 */
	public void initLogTrayLevels() {
		// Logger
		logTrayLevels = Logger.getLogger("traylevels");
		// This logger takes the scheduler log level, whereas the other on-demand loggers use the
		// SNMP level.
		logTrayLevels.setLevel(Level.parse(config.getLogLevelScheduler()));

		try {
			trayLevelHandler = new FileHandler(config.getLogFilesPath() + "/traylevelslog",
					config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
			trayLevelHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("traylevels").addHandler(trayLevelHandler);
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}		
	}

	/**
	 * Deaktiviert und schließt den Tray Levels Log.
	 */
	public void closeLogTrayLevels() {
		if (logTrayLevels==null)
			return;
		
		logTrayLevels.removeHandler(trayLevelHandler);
		if (trayLevelHandler != null) {
			trayLevelHandler.flush();
			trayLevelHandler.close();
		}
		
		logTrayLevels = null;
	}

	/**
	 * Schliesst alle Log Dateien
	 */
	@Override
	public void closeAllLogs() {
		// Parent logs are closed first, then every subsystem log in turn.
		super.closeAllLogs();

		closeLogScan();

		closeLogSnmp();

		closeLogLocalAgent();
		
		closeLogThinAgent();

		closeLogTrap();

		closeLogTrayLevels();
		
		// The locking handler has no close method of its own; it is detached and closed here, and
		// the logger field stays set.
		if (logLocking!=null && lockingHandler!=null) {
			logLocking.removeHandler(lockingHandler);
			lockingHandler.flush();
			lockingHandler.close();
		}
	}

	/**
	 * Destruktor: Schliesst alle Log-Dateien.
	 */
	@Override
	protected void finalize() {
		// The parent's cleanup runs before this class closes its own logs.
		super.finalize();
		closeAllLogs();
	}
}
