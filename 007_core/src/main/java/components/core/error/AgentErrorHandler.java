package components.core.error;

import components.base.error.ErrorHandler;
import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.manager.AgentManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dieser Error Handler erzeugt anhand des übergebenen Exceptions Objektes sowohl den Logging String als
 * auch das Objekt ErrorInfo als Container für Fehlerinformationen.
 */
public class AgentErrorHandler extends ErrorHandler {

	/**
	 * Hilfsmethode: Erzeugt ErrorInfo und erzeugt einen formatierten String für den Log. Im Server Modus enthält der
	 * String zusätzlich zur Ortsinformation die AgentId.
	 *
	 * Wenn eine Exception bereits vorher protokolliert wurde ist die Protokollierung dieser Exception nicht mehr
	 * erforderlich.
	 * 
	 * @param e Die aufgetretene Exception
	 * @param device Netzwerk Device
	 */
	public static void handleException(Exception e, NetworkDevice device) {
		handleException(logger.getLog(), e, device, true);
	}

	/**
	 * Hilfsmethode: Erzeugt ErrorInfo und erzeugt einen formatierten String für den Log. Im Server Modus enthält der
	 * String zusätzlich zur Ortsinformation die AgentId.
	 *
	 * Wenn eine Exception bereits vorher protokolliert wurde ist die Protokollierung dieser Exception nicht mehr
	 * erforderlich.
	 * 
	 * @param e Die aufgetretene Exception
	 * @param part SupplyPart
	 * @param agentId AgentId
	 */
	public static void handleException(Exception e, SupplyPart part, String agentId) {
		handleException(logger.getLog(), e, part, agentId, true);
	}

	/**
	 * Erzeugt einen formatierten String für den Log. Im Server Modus enthält der
	 * String zusätzlich zur Ortsinformation die AgentId.
	 * 
	 * @param message Die Nachricht
	 * @param device Netzwerk Device
	 */
	public static void logError(String message, NetworkDevice device) {
		String deviceMessage = "";
		
		if (device!=null) {
			if (AgentManager.getInstance().isServerSite())
				deviceMessage = String.format("Agent: %s, Device: %s --> ", device.agentId, device.getDeviceLogEntry());
			else
				deviceMessage = String.format("Device: %s --> ", device.getDeviceLogEntry());
		}
		
		lastMessage = deviceMessage + message;
		
		logger.getLog().severe(deviceMessage + message);
	}

	/**
	 * Erzeugt einen formatierten String für den Log. Im Server Modus enthält der
	 * String zusätzlich zur Ortsinformation die AgentId.
	 * 
	 * @param message Die Nachricht
	 * @param part SupplyPart
	 * @param agentId AgentId
	 */
	public static void logError(String message, SupplyPart part, String agentId) {
		String agentMessage = "";
		
		if (agentId!=null)
			if (AgentManager.getInstance().isServerSite())
				agentMessage = String.format("Agent: %s, PartKey: %s --> ", agentId, part.getUniqueKey());
		
		lastMessage = agentMessage + message;
		
		logger.getLog().severe(agentMessage + message);
	}

	/**
	 * Hilfsmethode: Erzeugt ErrorInfo und erzeugt einen formatierten String für den Log. Im Server Modus enthält der
	 * String zusätzlich zur Ortsinformation die AgentId.
	 * 
	 * @param log Referenz auf den Logger
	 * @param e Die aufgetretene Exception
	 * @param device Netzwerk Device
	 * @param doLog Wenn true, wird die Exception protokolliert
	 */
	public static void handleException(Logger log, Exception e, NetworkDevice device, boolean doLog) {
		ErrorInfo ei = new ErrorInfo(e);
		
		// Exception aufzeichnen
		if (collectErrors)
			errors.add(ei);
		
		String deviceMessage = "";
		
		if (device!=null) {
			if (AgentManager.getInstance().isServerSite())
				deviceMessage = String.format("Agent: %s, Device: %s --> ", device.agentId, device.getDeviceLogEntry());
			else
				deviceMessage = String.format("Device: %s --> ", device.getDeviceLogEntry());
		}

		lastMessage = ei.getMessage();
		
		if (doLog) {
			// Keine wiederholte Protokollierung derselben Exception
			if (lastException!=null && lastException.equals(e))
				return;
			
			lastException = e;
			
			if (!(e instanceof LoggedException))
				log.logp(Level.SEVERE, ei.classname, ei.methodname, deviceMessage + ei.getMessage(), e);
		}		
	}

	/**
	 * Hilfsmethode: Erzeugt ErrorInfo und erzeugt einen formatierten String für den Log. Im Server Modus enthält der
	 * String zusätzlich zur Ortsinformation die AgentId.
	 * 
	 * @param log Referenz auf den Logger
	 * @param e Die aufgetretene Exception
	 * @param part SupplyPart
	 * @param agentId AgentId
	 * @param doLog Wenn true, wird die Exception protokolliert
	 */
	public static void handleException(Logger log, Exception e, SupplyPart part, String agentId, boolean doLog) {
		ErrorInfo ei = new ErrorInfo(e);
		
		// Exception aufzeichnen
		if (collectErrors)
			errors.add(ei);
		
		String agentMessage = "";
		
		if (part!=null)
			if (AgentManager.getInstance().isServerSite())
				agentMessage = String.format("Agent: %s, PartKey: %s --> ", agentId, part.getUniqueKey());

		lastMessage = ei.getMessage();
		
		if (doLog) {
			// Keine wiederholte Protokollierung derselben Exception
			if (lastException!=null && lastException.equals(e))
				return;
			
			lastException = e;
			
			if (!(e instanceof LoggedException))
				log.logp(Level.SEVERE, ei.classname, ei.methodname, agentMessage + ei.getMessage(), e);
		}		
	}
}
