/*
 * Extends the rotating file handler so that each record is first written to the file and then,
 * once initSysLog has set the server, facility, host name and message pattern, also sent as one
 * UDP syslog datagram. Before initSysLog runs, or after close, publish writes the file only.
 * publish, initSysLog and close are all synchronized on the handler, so the socket is never
 * replaced or closed during a send.
 */
package components.common.log;

import components.common.configuration.ISystemConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Rotating log file handler that can also send each record to a syslog server (UDP, RFC 3164),
 * formatted with the system config's syslog message format (a SimpleFormatter pattern).
 */
public class MultiTargetHandler extends FileHandler {

	/**
	 * The index in this array is the syslog facility code, so MAIL is 2. LOCAL0 to LOCAL7 are
	 * handled separately as 16 to 23.
	 */
	private static final String[] FACILITIES = { "KERN", "USER", "MAIL", "DAEMON", "AUTH", "SYSLOG", "LPR", "NEWS", "UUCP", "CRON",
			"AUTHPRIV", "FTP" };

	private DatagramSocket socket;
	private InetAddress server;
	private int port;
	private int facility;
	private String messageHost;
	private String messageFormat;

	public MultiTargetHandler(String pattern, int limit, int count, boolean append) throws IOException {
		super(pattern, limit, count, append);
	}

	public synchronized void initSysLog(ISystemConfig config, String facilityName) throws IOException {
		server = InetAddress.getByName(config.getSyslogServer());
		port = config.getSyslogServerPort();
		facility = facilityCode(facilityName);
		// A missing or empty configured host falls back to this machine's host name.
		messageHost = config.getSyslogMessageHost() == null || config.getSyslogMessageHost().isEmpty()
				? InetAddress.getLocalHost().getHostName() : config.getSyslogMessageHost();
		messageFormat = config.getSyslogMessageFormat();
		socket = new DatagramSocket();
	}

	@Override
	public synchronized void publish(LogRecord record) {
		super.publish(record);
		if (socket == null || !isLoggable(record)) {
			return;
		}
		try {
			String message = String.format(messageFormat, new Date(record.getMillis()), record.getSourceClassName(), record.getLoggerName(),
					record.getLevel().getLocalizedName(), getFormatter().formatMessage(record), record.getThrown() == null ? "" : record.getThrown());
			// PRI is facility times 8 plus severity: LOCAL3 (19) at WARNING (4) gives <156>. The
			// timestamp uses English month names, as syslog headers expect.
			String line = "<" + (facility * 8 + severity(record.getLevel())) + ">"
					+ new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH).format(new Date(record.getMillis())) + " " + messageHost + " "
					+ record.getLoggerName() + ": " + message.trim();
			byte[] data = line.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, server, port));
		} catch (Exception e) {
			// Send failures go to the handler's ErrorManager instead of being thrown to the
			// logging caller.
			reportError(e.getMessage(), e, 0);
		}
	}

	@Override
	public synchronized void close() {
		super.close();
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	// syslog facility code of a name such as "USER", "MAIL" or "LOCAL3"
	static int facilityCode(String name) {
		// A null or unknown name gives USER (1). Input is trimmed and upper-cased first, so "
		// local3 " gives 19.
		String n = name == null ? "" : name.trim().toUpperCase();
		if (n.matches("LOCAL[0-7]")) {
			return 16 + (n.charAt(5) - '0');
		}
		for (int i = 0; i < FACILITIES.length; i++) {
			if (FACILITIES[i].equals(n)) {
				return i;
			}
		}
		return 1;
	}

	/**
	 * Maps logging levels to syslog severities: SEVERE to error (3), WARNING to warning (4), INFO
	 * to informational (6), and CONFIG and finer to debug (7).
	 */
	private static int severity(Level level) {
		if (level.intValue() >= Level.SEVERE.intValue()) {
			return 3;
		}
		if (level.intValue() >= Level.WARNING.intValue()) {
			return 4;
		}
		if (level.intValue() >= Level.INFO.intValue()) {
			return 6;
		}
		return 7;
	}
}
