/*
 * Talks to a local agent over a line-based TCP text protocol. openSession connects using the
 * configured port and timeout, reads the greeting to pick protocol version 1 or 2, and rejects any
 * other peer. Each request writes a CRLF-terminated command, then gathers reply lines until the
 * end marker appears or a retry budget derived from the timeout runs out. The socket, streams and
 * version are shared state, so openSession must run before any request and closeSession ends the
 * session.
 */
package components.core.localagent;

import components.base.cipher.AESFile;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.Base64;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;
import components.core.configuration.SnmpConfig;
import components.core.device.NetworkDevice;
import components.core.handler.LogHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeoutException;

import javax.crypto.NoSuchPaddingException;
import javax.xml.stream.XMLStreamException;

public class LocalAgentRequest {

	private Socket socket;
	private String targetIp;
	private SnmpConfig config;
	private BufferedReader inStream;
	private BufferedWriter outStream;

	private static String hello = "#HELLO FROM SCLocalAgent";
	private static String hellov2 = "#HELLO FROM SCLocalAgent V2";
	private static String transmission_end = "#eot#";
	/**
	 * As a replaceAll replacement the doubled backslash yields one literal backslash, so "Laser
	 * Jet" becomes "Laser&\sJet", keeping the command's space-separated fields intact.
	 */
	private static String spaceCode = "&\\\\s";

	/**
	 * Stays 1 until openSession sees the V2 greeting; pushModelInfo only sends its command when
	 * this is 2.
	 */
	private int protocolVersion = 1;

	public LocalAgentRequest(SnmpConfig config) {
		this.config = config;
	}

	public void setTarget(String targetIp) {
		this.targetIp = targetIp;
	}

	public String getTarget() {
		return this.targetIp;
	}

	public void openSession() throws UnknownHostException, IOException, LocalAgentConnectException {
		InetSocketAddress s = new InetSocketAddress(targetIp, config.getLocalAgentPort());
		socket = new Socket();
		// The read timeout makes readLine throw when the agent goes quiet, which readSocket relies
		// on to stop when no blank line arrives.
		socket.setSoTimeout(config.getLocalAgentTimeout());
		socket.connect(s, config.getLocalAgentTimeout());
		inStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		outStream = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

		String buffer = readSocket();
		// The V2 greeting contains the plain greeting as a prefix, so it must be tested first or
		// every agent would be taken as version 1.
		if (buffer.contains(hellov2)) {
			protocolVersion = 2;
		} else if (buffer.contains(hello)) {
			protocolVersion = 1;
		} else {
			throw new LocalAgentConnectException("Not connected to a local agent");
		}
	}

	public void closeSession() throws IOException {
		// A null socket means no open session, so repeated calls do nothing.
		if (socket == null) {
			return;
		}
		try {
			writeSocket("exit\r\n");
			inStream.close();
			outStream.close();
			socket.close();
		} finally {
			// Cleared even when sending exit or closing fails, so a later closeSession does not
			// try again on a broken socket.
			socket = null;
		}
	}

	/**
	 * Joins lines with their separators dropped, until an empty line or end of stream. A read
	 * error, such as a timeout, is rethrown only if nothing was read yet; otherwise the partial
	 * text is returned.
	 */
	private String readSocket() throws IOException {
		String buffer = "";
		// Non-empty seed so the loop runs at least once.
		String inBuffer = "1";
		while (!StringUtils.isNullOrEmpty(inBuffer)) {
			try {
				inBuffer = inStream.readLine();
				if (!StringUtils.isNullOrEmpty(inBuffer)) {
					buffer += inBuffer;
				}
			} catch (Exception ex) {
				if (StringUtils.isNullOrEmpty(buffer)) {
					// consider this as error.
					throw ex;
				} else {
					// at least one part got, return what was read so far
					break;
				}
			}
		}
		return buffer;
	}

	/**
	 * Adds no line terminator; callers append CRLF themselves.
	 */
	public void writeSocket(String buffer) throws IOException {
		outStream.write(buffer);
		outStream.flush();
	}

	public AgentInfo getAgentInfo() throws IOException, XMLStreamException, TimeoutException {
		AgentInfo info = null;
		writeSocket("get agentinfo\r\n");
		try {
			Thread.sleep(50);
		} catch (Exception ex) {
			// An interrupted sleep is reported as a timeout.
			throw new TimeoutException();
		}
		String result = readSocket();
		int count = 0;
		// With a 5000 ms timeout this is 50, and since the break needs count above 50, up to 51
		// extra reads happen, each after a 50 ms pause.
		int maxCount = (config.getLocalAgentTimeout() / 100);
		while (!result.contains(transmission_end)) {
			if (count > maxCount) {
				break;
			}
			count++;
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
				throw new TimeoutException();
			}
			result += readSocket();
		}
		// Without the end marker the reply is treated as incomplete and null is returned instead
		// of parsing partial XML.
		if (result.contains(transmission_end)) {
			result = result.replace(transmission_end, "");
			info = XMLMapper.fromXML(result, AgentInfo.class);
		}
		return info;
	}

	public boolean pushModelInfo(NetworkDevice device)
			throws IOException, XMLStreamException, TimeoutException {
		// Version 1 agents get no command at all, and false is returned.
		if (this.protocolVersion < 2) {
			return false;
		}
		if (StringUtils.isNullOrEmpty(device.printDevice.localDeviceId)) {
			LogHandler
					.getHandler(LogManager.logger).logLocalAgent.warning(
							String.format("Missing localDeviceId in Device: %s/%s",
									device.name, device.ipAddress));
			return false;
		}
		String manufacturer = device.manufacturer;
		String model = device.model;
		// Non-empty cmanufacturer and cmodel values take precedence over manufacturer and model.
		if (!StringUtils.isNullOrEmpty(device.cmanufacturer)) {
			manufacturer = device.cmanufacturer;
		}
		if (!StringUtils.isNullOrEmpty(device.cmodel)) {
			model = device.cmodel;
		}
		manufacturer = manufacturer.replaceAll(" ", LocalAgentRequest.spaceCode);
		model = model.replaceAll(" ", LocalAgentRequest.spaceCode);
		this.writeSocket("set modelinfo " + device.printDevice.localDeviceId
				+ " " + manufacturer + " " + model + "\r\n");
		try {
			Thread.sleep(50);
		} catch (Exception ex) {
			throw new TimeoutException();
		}
		String result = readSocket();
		int count = 0;
		int maxCount = (config.getLocalAgentTimeout() / 100);
		while (!result.contains(transmission_end)) {
			if (count > maxCount) {
				break;
			}
			count++;
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
				throw new TimeoutException();
			}
			result += readSocket();
		}
		// Success means only that the end marker arrived; the reply text itself is not checked.
		if (result.contains(transmission_end)) {
			return true;
		}
		return false;
	}

	public PrinterDetailInfo getPrinterDetails(NetworkDevice device)
			throws IOException, XMLStreamException, TimeoutException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeySpecException {
		PrinterDetailInfo info = null;
		if (StringUtils.isNullOrEmpty(device.printDevice.localDeviceId)) {
			LogHandler
					.getHandler(LogManager.logger).logLocalAgent.warning(
							String.format("Missing localDeviceId in Device: %s/%s",
									device.name, device.ipAddress));
			return null;
		}
		writeSocket("get printerdata " + device.printDevice.localDeviceId + "\r\n");
		try {
			Thread.sleep(50);
		} catch (Exception ex) {
			throw new TimeoutException();
		}
		String result = readSocket();
		int count = 0;
		int maxCount = (config.getLocalAgentTimeout() / 100);
		while (!result.contains(transmission_end)) {
			if (count > maxCount) {
				break;
			}
			count++;
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
				throw new TimeoutException();
			}
			result += readSocket();
		}
		// A reply starting with "#" is an agent error message. Otherwise the text without the
		// marker is Base64 data that is decrypted with the local agent key and then parsed as XML.
		if (result.contains(transmission_end) && !result.startsWith("#")) {
			result = result.replace(transmission_end, "");
			InputStream is = new ByteArrayInputStream(Base64.decode(result));
			InputStream xmlStream = AESFile.decryptInputStream(is, KeyHolder.getLocalAgentKey());
			info = XMLMapper.fromXMLStream(xmlStream, PrinterDetailInfo.class);
		} else if (result.startsWith("#")) {
			LogHandler
					.getHandler(LogManager.logger).logLocalAgent
					.warning(String.format("LocalAgent Error: %s for Device: %s/%s",
							result.replace(transmission_end, ""),
							device.name, device.ipAddress));
		}
		return info;
	}
}
