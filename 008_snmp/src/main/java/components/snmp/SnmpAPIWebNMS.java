/*
 * Carries out SNMP get, get-next, walk and set requests on top of the AdventNet SNMP library. Each
 * entry in a request's PDU list becomes a library PDU, which is sent synchronously over the
 * request's session. Each reply goes to SnmpCommonWebNMS.generateResultFromPDU, which fills one
 * shared SnmpResult. Every public request method first checks that the session exists, then
 * handles each PDU in a retry loop that sleeps between attempts, and pauses for the configured
 * SNMP pause before the next PDU. prepareSingleRequestPDU builds the PDUs; for SNMPv3 it also
 * discovers the agent's engine ID and registers a USM user in the library tables, using the
 * library API that the constructor starts and discard closes.
 */
package components.snmp;

import com.adventnet.snmp.snmp2.SecurityProvider;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.adventnet.snmp.snmp2.usm.USMUtils;

import java.util.concurrent.TimeoutException;

/**
 * Adapts the SnmpAPI abstraction to the library; every request method casts its argument to
 * SnmpRequestWebNMS, so requests are expected to come from getNewRequestInstance.
 */
class SnmpAPIWebNMS extends SnmpAPI  {

	/**
	 * Retry time for snmpget when walking a table
	 */	
	protected int getWalkRetrySleep = 2000;
	
	/**
	 * Retry time for snmpget when requesting one pdu
	 */	
	protected int getRetrySleep = 1000;
	
	/**
	 * Retry time for snmpset
	 */	
	protected int setRetrySleep = 1000;
	
	/**
	 *  Reference to the com.adventnet.snmp.snmp2.SnmpAPI
	 */
		
	protected com.adventnet.snmp.snmp2.SnmpAPI api = null;
	
	/**
	 * Constructor of the WebNMS based SnmpAPI implementation.
	 * @param mibTranslator Reference to MibTranslator instance (SNMP related MIB handling);
	 */
	public SnmpAPIWebNMS(MibTranslator mibTranslator) {
		this.mibTranslator = mibTranslator;
		// The library API is started here, so it is already running before any request instance
		// can be created from this object.
		this.initSnmpApi();
	}

	/**
	 * Creates the library API, names it and starts it; it is stopped only through discard.
	 */
	private void initSnmpApi() {
		this.api = new com.adventnet.snmp.snmp2.SnmpAPI();
		this.api.setName("SnmpApi");
		this.api.start();
	}

	@Override
	public SnmpResult snmpGet(SnmpRequest request)
			throws SnmpException, Exception {
		// The cast assumes the request came from getNewRequestInstance; any other SnmpRequest
		// subtype fails here with a ClassCastException.
		SnmpRequestWebNMS req = (SnmpRequestWebNMS)request;
		this.checkSession(req);
		SnmpResult result = new SnmpResult(request);
		com.adventnet.snmp.snmp2.SnmpPDU res_pdu = null;
		com.adventnet.snmp.snmp2.SnmpPDU req_pdu = null;
		// retryCount and retry are reset for each PDU, so every OID gets the full retry budget;
		// e.g. with getMaxRetries() of 2, an OID is sent at most three times on timeouts.
		int retryCount = 0;
		boolean retry = false;
		for (SnmpPDU pdu : request.getPduList()) {
			retry = true;
			retryCount = 0;

			while (retry) {
				retry = false;
				
				if (this.log!=null && request.isEnableDebug())
	                this.log
	                    .info("Preparing Request PDU for OID: " + pdu.getOidName() +" from: " + request.getTargetIP());
				// A fresh request PDU is built on every attempt, so a retry picks up a USM reset
				// requested through setClearUSM.
				req_pdu = this.prepareSingleRequestPDU(req,pdu,(byte) -96);  //GET_REQ_MSG
				try {
					if (this.log!=null)
		                this.log
		                    .finest("Requesting: " + pdu.getOidName() +" from: " + request.getTargetIP()+" try: "+(retryCount+1));
					if (this.log!=null && request.isEnableDebug())
		                this.log
		                    .info("Requesting (get): " + pdu.getOidName() +" from: " + request.getTargetIP()+" try: "+(retryCount+1));
					// syncSend blocks up to the PDU timeout; a null reply is handled as a timeout
					// below, whereas library or other exceptions abort the whole request at once
					// without retry.
					res_pdu = (com.adventnet.snmp.snmp2.SnmpPDU) req.session.syncSend(req_pdu);
				} catch (com.adventnet.snmp.snmp2.SnmpException e) {
					throw new SnmpException("Unable to send get request",e);
				} catch (Exception ex) {
					throw new SnmpException("Unable to send get request",ex);
				}
				if (res_pdu == null) {
					if (this.log!=null)
		                this.log
		                    .finest("Request "+pdu.getOidName() +" from: " + request.getTargetIP()+" Timeout.");
					if (this.log!=null && request.isEnableDebug())
		                this.log
		                    .info("Request "+pdu.getOidName() +" from: " + request.getTargetIP()+" Timeout.");
					
					// Pre-increment makes the first timeout set retryCount to 1, so a retry
					// happens only while retryCount stays at or below the maximum; with a maximum
					// of 0 the first timeout throws.
					if (++retryCount <= request.getMaxRetries()) {
						retry = true;
						try {
							// An interrupt during the sleep is reported as a timeout instead of
							// being rethrown as InterruptedException.
							Thread.sleep(this.getRetrySleep);
						}catch (Exception e) {
							throw new SnmpException("Request timed out",new TimeoutException());
						}
						continue;
					}
					throw new SnmpException("Request timed out", new TimeoutException());
				} else {
					if (this.log!=null && request.isEnableDebug())
		                this.log
		                    .info("Parsing Result for OID: "+pdu.getOidName() +" from: " + request.getTargetIP());

					try {
						// Parsing adds this OID's values to the shared result; if it fails, the
						// result's error code decides between retrying and rethrowing.
						SnmpCommonWebNMS.generateResultFromPDU(res_pdu,result,this.mibTranslator);
					} catch (SnmpException ex) {
						// Only error code 17 is retried; it draws on the same retryCount as
						// timeouts, and the retry also makes the next PDU build drop the cached
						// engine entry and rediscover it.
						if (result.getErrorCode() == 17) {
							if (this.log!=null)
								this.log.warning(ex.getMessage());
	
							if (++retryCount <= request.getMaxRetries()){
								retry = true;
								try {
									Thread.sleep(this.getRetrySleep);
								}catch (Exception e) {
									throw new SnmpException("got interrupted",new TimeoutException());
								}
								// Force a clean again..
								req.setClearUSM(true);
								continue;
							}
						} else {
							throw ex;
						}
					}
				}
			}

			res_pdu = null;
			try{
				// The debug lookup is keyed by OID number and may find nothing, so any failure
				// while logging is swallowed instead of failing the request.
				if (this.log!=null && request.isEnableDebug())
	                this.log
	                    .info("Result for OID: "+pdu.getOidName() +" from: " + request.getTargetIP()+" -> "+result.getResultList().get(pdu.getOidNumber()).getValue());
			}catch (Exception e) {
				
			}

			req_pdu = null;

			// This pause between PDUs lies outside the retry handling, so an interrupt here
			// propagates as InterruptedException.
			Thread.sleep(request.getConfig().getSnmpPause());
		}

		return result;
	}
	
	@Override
	public SnmpResult snmpGetNext(SnmpRequest request)
			throws SnmpException, Exception {
		SnmpRequestWebNMS req = (SnmpRequestWebNMS)request;
		this.checkSession(req);
		SnmpResult result = new SnmpResult(request);
		com.adventnet.snmp.snmp2.SnmpPDU res_pdu = null;
		com.adventnet.snmp.snmp2.SnmpPDU req_pdu = null;
		int retryCount = 0;
		boolean retry = false;
		
		// Same per-PDU loop as snmpGet but with a get-next command, so each reply carries the
		// object that follows the given OID rather than the OID itself.
		for (SnmpPDU pdu : request.getPduList()) {
			retry = true;
			retryCount = 0;

			while (retry) {
				retry = false;

				if (this.log!=null && request.isEnableDebug())
	                this.log
	                    .info("Preparing Request PDU for OID: " + pdu.getOidName() +" from: " + request.getTargetIP());
				req_pdu = this.prepareSingleRequestPDU(req,pdu,(byte) -95);  //GET_NEXT_REQ_MSG
				try {
					if (this.log!=null)
		                this.log
		                    .finest("Requesting: " + pdu.getOidName() +" from: " + request.getTargetIP()+" try: "+(retryCount+1));
					if (this.log!=null && request.isEnableDebug())
		                this.log
		                    .info("Requesting (getNext): " + pdu.getOidName() +" from: " + request.getTargetIP()+" try: "+(retryCount+1));
					res_pdu = (com.adventnet.snmp.snmp2.SnmpPDU) req.session.syncSend(req_pdu);
				} catch (com.adventnet.snmp.snmp2.SnmpException e) {
					throw new SnmpException("Unable to send get next request",e);
				} catch (Exception ex) {
					throw new SnmpException("Unable to send get next request",ex);
				}
				if (res_pdu == null) {
					if (this.log!=null)
		                this.log
		                    .finest("Request "+pdu.getOidName() +" from: " + request.getTargetIP()+" Timeout.");
					if (this.log!=null && request.isEnableDebug())
						this.log
		                    .info("Request "+pdu.getOidName() +" from: " + request.getTargetIP()+" Timeout.");
					
					if (++retryCount <= request.getMaxRetries()) {
						retry = true;
						try {
							Thread.sleep(this.getRetrySleep);
						}catch (Exception e) {
							throw new SnmpException("Request timed out",new TimeoutException());
						}
						continue;
					}
					throw new SnmpException("Request timed out", new TimeoutException());
				} else {
					if (this.log!=null && request.isEnableDebug())
		                this.log
		                    .info("Parsing Result for OID: "+pdu.getOidName() +" from: " + request.getTargetIP());

					try {
						SnmpCommonWebNMS.generateResultFromPDU(res_pdu,result,this.mibTranslator);
					} catch (SnmpException ex) {
						// Error code 17 is retried as in snmpGet; any other parse failure
						// propagates.
						if (result.getErrorCode() == 17) {
							if (this.log!=null)
								this.log.warning(ex.getMessage());
	
							if (++retryCount <= request.getMaxRetries()) {
								retry = true;
								try {
									Thread.sleep(this.getRetrySleep);
								}catch (Exception e) {
									throw new SnmpException("Request got interrupted",new TimeoutException());
								}
	
								// Force a clean again..
								req.setClearUSM(true);
								continue;
							}
						} else {
							throw ex;
						}
					}
				}
			}

			try{
				if (this.log!=null && request.isEnableDebug())
	                this.log
	                    .info("Result for OID: "+pdu.getOidName() +" from: " + request.getTargetIP()+" -> "+result.getResultList().get(pdu.getOidNumber()).getValue());
			}catch (Exception e) {
				
			}

			Thread.sleep(request.getConfig().getSnmpPause());
		}

		return result;
	}

	/**
	 * Walks each PDU by repeated get-next starting from its OID, adding every reply to one result
	 * until a reply leaves the subtree of the PDU's root OID or repeats the OID just asked for.
	 */
	@Override
	public SnmpResult snmpWalk(SnmpRequest request) throws SnmpException, Exception {
		SnmpRequestWebNMS req = (SnmpRequestWebNMS)request;
		this.checkSession(req);
		SnmpResult result = new SnmpResult(request);
		com.adventnet.snmp.snmp2.SnmpPDU req_pdu = null;
		for (SnmpPDU pdu : request.getPduList()) {
			SnmpOID snmpOid = new SnmpOID(pdu.getOidNumber());
			SnmpOID snmpOidRoot = new SnmpOID(pdu.getRootOidNumber());
			// Both the start OID and the root must parse; the root is kept as an int array for the
			// subtree test on every reply.
			if (snmpOid.toValue()==null) {
				throw new SnmpException("Invalid or unknown OID: "+pdu.getOidNumber());
			}
			int[] rootoid = (int[])snmpOidRoot.toValue();
			if (rootoid==null) {
				throw new SnmpException("Invalid or unknown OID: "+pdu.getRootOidNumber());
			}
			if (this.log!=null)
                this.log
                    .finer("Start walk: Root PDU"+pdu.getRootOidNumber() +" for: " + request.getTargetIP()+".");
			if (this.log!=null && request.isEnableDebug())
                this.log
                    .info("Start walk: Root PDU"+pdu.getRootOidNumber() +" for: " + request.getTargetIP()+".");
			
			// walk_pdu is a separate cursor, so the caller's PDU keeps its start OID; only the
			// cursor's OID number advances.
			SnmpPDU walk_pdu = new SnmpPDU();
			walk_pdu.setOidNumber(pdu.getOidNumber());
			com.adventnet.snmp.snmp2.SnmpPDU	res_pdu;
			int retryCount = 0;
			boolean retry = false;

			while (true) {
				res_pdu = null;
				// The request PDU is rebuilt and retryCount reset only after a successful step;
				// while retry is set the previous PDU is resent, so the retry budget covers
				// consecutive failures of one step, not the whole walk.
				if (!retry) {
					req_pdu = this.prepareSingleRequestPDU(req,walk_pdu,(byte) -95);  //GET_NEXT_REQ_MSG
					retryCount = 0;
				}
				try {
					if (this.log!=null)
		                this.log.finest("Requesting (getNext): " + walk_pdu.getOidNumber() +" from: " + request.getTargetIP()+" try: "+(retryCount+1));
					if (this.log!=null && request.isEnableDebug())
						this.log.info("Requesting: " + walk_pdu.getOidNumber()+" from: " + request.getTargetIP()+" try: "+(retryCount+1));
					res_pdu = (com.adventnet.snmp.snmp2.SnmpPDU) req.session.syncSend(req_pdu);
				} catch (com.adventnet.snmp.snmp2.SnmpException e) {
					throw new SnmpException("Unable to send walk request",e);
				} catch (Exception ex) {
					throw new SnmpException("Unable to send walk request",ex);
				}
				if (res_pdu == null) {
					if (this.log!=null)
		                this.log
		                    .finest("Request "+walk_pdu.getOidNumber() +" from: " + request.getTargetIP()+" Timeout.");
					if (this.log!=null && request.isEnableDebug())
						this.log
		                    .info("Request "+walk_pdu.getOidNumber() +" from: " + request.getTargetIP()+" Timeout.");
					
					if (++retryCount <= request.getMaxRetries()) {
						retry = true;
						try {
							// Walk timeouts wait getWalkRetrySleep, which defaults to 2000 ms
							// against 1000 ms for single gets.
							Thread.sleep(this.getWalkRetrySleep);
						}catch (Exception e) {
							throw new SnmpException("Request timed out",new TimeoutException());
						}
						continue;
					}
					throw new SnmpException("Request timed out", new TimeoutException());
				}
				// Cleared here so the next pass builds a new PDU for the next OID.
				retry = false;
				if (this.log!=null)
	                this.log.finer("Received PDU"+walk_pdu.getOidNumber() +" --> Next PDU"+res_pdu.getObjectID(0).toString()+" for: " + request.getTargetIP()+".");
				if (this.log!=null && request.isEnableDebug())
                    this.log.info("Received PDU"+walk_pdu.getOidNumber() +" --> Next PDU"+res_pdu.getObjectID(0).toString()+" for: " + request.getTargetIP()+".");

				// Example: with root 1.3.6.1.2.1.2, a reply of 1.3.6.1.2.1.2.2.1.1 continues the
				// walk, while 1.3.6.1.2.1.3.1 ends it because the seventh arc differs.
				if (!isInSubTree(rootoid,res_pdu.getVariableBinding(0).getObjectID())) {
					if (this.log!=null)
		                this.log
		                    .finer("Stop walk: Next PDU"+res_pdu.getObjectID(0).toString() +" not in walk root "+pdu.getRootOidNumber()+" for: " + request.getTargetIP()+".");
					if (this.log!=null && request.isEnableDebug())
	                    this.log.info("Stop walk: Next PDU"+res_pdu.getObjectID(0).toString() +" not in walk root "+pdu.getRootOidNumber()+" for: " + request.getTargetIP()+".");
					break;
				}
				// A reply equal to the requested OID would make the loop ask for the same OID
				// again and again, so it also ends the walk.
				if (res_pdu.getObjectID(0).toString().equals(walk_pdu.getOidNumber())) {
					if (this.log!=null)
		                this.log.finer("Stop walk: Next PDU"+res_pdu.getObjectID(0).toString() +" equals current for: " + request.getTargetIP()+".");
					if (this.log!=null && request.isEnableDebug())
	                    this.log.info("Stop walk: Next PDU"+res_pdu.getObjectID(0).toString() +" equals current for: " + request.getTargetIP()+".");
					break;
				}

				if (this.log!=null && request.isEnableDebug())
	                this.log
	                    .info("Parsing Result for OID: "+pdu.getOidName() +" from: " + request.getTargetIP());

				try {
					SnmpCommonWebNMS.generateResultFromPDU(res_pdu,result,this.mibTranslator);
				} catch (SnmpException ex) {
					// On error 17 the PDU is rebuilt here because retry=true skips the rebuild at
					// the loop top; since clearUSM is set first, this rebuild drops and
					// rediscovers the engine entry.
					if (result.getErrorCode() == 17) {
						if (this.log!=null)
							this.log.warning(ex.getMessage());

						if (++retryCount <= request.getMaxRetries()) {
							retry = true;
							try {
								Thread.sleep(this.getRetrySleep);
							}catch (Exception e) {
								throw new SnmpException("got interrupted",new TimeoutException());
							}
							// Force a clean again..
							req.setClearUSM(true);
							req_pdu = this.prepareSingleRequestPDU(req,walk_pdu,(byte) -95);  //GET_NEXT_REQ_MSG
							continue;
						}
					} else {
						throw ex;
					}
				}

				try{
					if (this.log!=null && request.isEnableDebug())
		                this.log
		                    .info("Result for OID: "+pdu.getOidName() +" from: " + request.getTargetIP()+" -> "+result.getResultList().get(pdu.getOidNumber()).getValue());
				}catch (Exception e) {
					
				}

				// Moves the cursor to the OID just returned; the next pass builds the get-next for
				// it.
				walk_pdu.setOidNumber(res_pdu.getObjectID(0).toString());
				Thread.sleep(request.getConfig().getSnmpPause());
			}
		}
		return result;
	}

	/**
	 * Like snmpWalk, but it also reads a test OID with a plain get before each PDU's walk and
	 * again after every step, and ends that PDU's walk as soon as the test value differs, ignoring
	 * case, from the value read first.
	 */
	@Override
	public SnmpResult snmpWalk(SnmpRequest request, String testPDU) throws SnmpException, Exception{
		SnmpRequestWebNMS req = (SnmpRequestWebNMS)request;
		this.checkSession(req);
		SnmpResult result = new SnmpResult(request);
		com.adventnet.snmp.snmp2.SnmpPDU req_pdu = null;
		for (SnmpPDU pdu : request.getPduList()) {
			SnmpOID snmpOid = new SnmpOID(pdu.getOidNumber());
			SnmpOID snmpOidRoot = new SnmpOID(pdu.getRootOidNumber());
			SnmpOID snmpOidTest = new SnmpOID(testPDU);
			if (snmpOid.toValue()==null) {
				throw new SnmpException("Invalid or unknown OID: "+pdu.getOidNumber());
			}
			if (snmpOidTest.toValue()==null ) {
				throw new SnmpException("Invalid or unknown OID: "+testPDU);
			}
			int[] rootoid = (int[])snmpOidRoot.toValue();
			if (rootoid==null) {
				throw new SnmpException("Invalid or unknown OID: "+pdu.getRootOidNumber());
			}
			if (this.log!=null)
                this.log
                    .finer("Start walk: Root PDU"+pdu.getRootOidNumber() +" for: " + request.getTargetIP()+".");
			if (this.log!=null && request.isEnableDebug())
                this.log
                    .info("Start walk: Root PDU"+pdu.getRootOidNumber() +" for: " + request.getTargetIP()+".");
			
			SnmpPDU walk_pdu = new SnmpPDU();
			walk_pdu.setOidNumber(pdu.getOidNumber());
			
			SnmpPDU test_pdu = new SnmpPDU();
			test_pdu.setOidNumber(testPDU);
			
			com.adventnet.snmp.snmp2.SnmpPDU	res_pdu;
			int retryCount = 0;
			boolean retry = false;
			
			// The test PDU is built once per walked PDU and resent unchanged after every step;
			// these sends have no retry or exception wrapping, so a library exception propagates
			// unchanged.
			com.adventnet.snmp.snmp2.SnmpPDU req_pduTest = this.prepareSingleRequestPDU(req,test_pdu,(byte) -96);  //GET_REQ_MSG
	        com.adventnet.snmp.snmp2.SnmpPDU res_pduTest = null;
			res_pduTest = (com.adventnet.snmp.snmp2.SnmpPDU) req.session.syncSend(req_pduTest);
	        String lastTestValue = "";
			// A timed-out test get leaves the baseline as an empty string, which a later timed-out
			// test get also yields, so two timeouts count as no change.
			if (res_pduTest != null) {
	        	lastTestValue = res_pduTest.getVariableBinding(0).getVariable().getVarObject().toString();
	        }
	
			if (this.log!=null)
	            this.log.info("PDU Testvalue: "+lastTestValue);

			while (true) {
				res_pdu = null;
				if (!retry) {
					req_pdu = this.prepareSingleRequestPDU(req,walk_pdu,(byte) -95);  //GET_NEXT_REQ_MSG
					retryCount = 0;
				}
				try {
					if (this.log!=null)
		                this.log.finest("Requesting (getNext): " + walk_pdu.getOidNumber() +" from: " + request.getTargetIP()+" try: "+(retryCount+1));
					if (this.log!=null && request.isEnableDebug())
						this.log.info("Requesting: " + walk_pdu.getOidNumber()+" from: " + request.getTargetIP()+" try: "+(retryCount+1));
					res_pdu = (com.adventnet.snmp.snmp2.SnmpPDU) req.session.syncSend(req_pdu);
				} catch (com.adventnet.snmp.snmp2.SnmpException e) {
					throw new SnmpException("Unable to send walk request",e);
				} catch (Exception ex) {
					throw new SnmpException("Unable to send walk request",ex);
				}
				if (res_pdu == null) {
					if (this.log!=null)
		                this.log
		                    .finest("Request "+walk_pdu.getOidNumber() +" from: " + request.getTargetIP()+" Timeout.");
					if (this.log!=null && request.isEnableDebug())
						this.log
		                    .info("Request "+walk_pdu.getOidNumber() +" from: " + request.getTargetIP()+" Timeout.");
					
					if (++retryCount <= request.getMaxRetries()) {
						retry = true;
						try {
							Thread.sleep(this.getWalkRetrySleep);
						}catch (Exception e) {
							throw new SnmpException("Request timed out",new TimeoutException());
						}
						continue;
					}
					throw new SnmpException("Request timed out", new TimeoutException());
				}
				retry = false;
				if (this.log!=null)
	                this.log.finer("Received PDU"+walk_pdu.getOidNumber() +" --> Next PDU"+res_pdu.getObjectID(0).toString()+" for: " + request.getTargetIP()+".");
				if (this.log!=null && request.isEnableDebug())
                    this.log.info("Received PDU"+walk_pdu.getOidNumber() +" --> Next PDU"+res_pdu.getObjectID(0).toString()+" for: " + request.getTargetIP()+".");

				if (!isInSubTree(rootoid,res_pdu.getVariableBinding(0).getObjectID())) {
					if (this.log!=null)
		                this.log
		                    .finer("Stop walk: Next PDU"+res_pdu.getObjectID(0).toString() +" not in walk root "+pdu.getRootOidNumber()+" for: " + request.getTargetIP()+".");
					if (this.log!=null && request.isEnableDebug())
	                    this.log.info("Stop walk: Next PDU"+res_pdu.getObjectID(0).toString() +" not in walk root "+pdu.getRootOidNumber()+" for: " + request.getTargetIP()+".");
					break;
				}
				if (res_pdu.getObjectID(0).toString().equals(walk_pdu.getOidNumber())) {
					if (this.log!=null)
		                this.log.finer("Stop walk: Next PDU"+res_pdu.getObjectID(0).toString() +" equals current for: " + request.getTargetIP()+".");
					if (this.log!=null && request.isEnableDebug())
	                    this.log.info("Stop walk: Next PDU"+res_pdu.getObjectID(0).toString() +" equals current for: " + request.getTargetIP()+".");
					break;
				}

				if (this.log!=null && request.isEnableDebug())
	                this.log
	                    .info("Parsing Result for OID: "+pdu.getOidName() +" from: " + request.getTargetIP());

				try {
					SnmpCommonWebNMS.generateResultFromPDU(res_pdu,result,this.mibTranslator);
				} catch (SnmpException ex) {
					if (result.getErrorCode() == 17) {
						if (this.log!=null)
							this.log.warning(ex.getMessage());

						if (++retryCount <= request.getMaxRetries()) {
							retry = true;
							try {
								Thread.sleep(this.getRetrySleep);
							}catch (Exception e) {
								throw new SnmpException("got interrupted",new TimeoutException());
							}
							// Force a clean again..
							req.setClearUSM(true);
							// Rebuilt here for the same reason as in snmpWalk: retry=true skips
							// the rebuild at the loop top, and the cleared USM state must be
							// applied.
							req_pdu = this.prepareSingleRequestPDU(req,walk_pdu,(byte) -95);  //GET_NEXT_REQ_MSG
							continue;
						}
					} else {
						throw ex;
					}
				}

				try{
					if (this.log!=null && request.isEnableDebug())
		                this.log
		                    .info("Result for OID: "+pdu.getOidName() +" from: " + request.getTargetIP()+" -> "+result.getResultList().get(pdu.getOidNumber()).getValue());
				}catch (Exception e) {
				}

				walk_pdu.setOidNumber(res_pdu.getObjectID(0).toString());
		        // The step's reply is already in the result when the test value is compared, so
		        // the step during which the value changed is kept.
		        res_pduTest = (com.adventnet.snmp.snmp2.SnmpPDU) req.session.syncSend(req_pduTest);
		        String curTestValue = "";
				if (res_pduTest != null) {
		        	  curTestValue = res_pduTest.getVariableBinding(0).getVariable().getVarObject().toString();
		        }
	
				if (!curTestValue.equalsIgnoreCase(lastTestValue)) {
					if (this.log!=null)
	                    this.log.info("Stop walk: PDU"+res_pdu.getObjectID(0).toString() +" has changed Testvalue to: "+curTestValue);
					break;
				}

				Thread.sleep(request.getConfig().getSnmpPause());
			}
		}
		return result;
	}

	/**
	 * Sends each PDU as a set request and retries timeouts; unlike the get paths, parse failures
	 * are not retried and propagate from generateResultFromPDU.
	 */
	@Override
	public SnmpResult snmpSet(SnmpRequest request) throws SnmpException, Exception {
		SnmpRequestWebNMS req = (SnmpRequestWebNMS)request;
		this.checkSession(req);
		SnmpResult result = new SnmpResult(request);
		com.adventnet.snmp.snmp2.SnmpPDU res_pdu = null;
		com.adventnet.snmp.snmp2.SnmpPDU req_pdu = null;
		int retryCount = 0;
		boolean retry = false;
		for (SnmpPDU pdu : request.getPduList()) {
			retry = true;
			retryCount = 0;
	
			while (retry) {
				retry = false;
	
				req.session.setCommunity(request.config.getWriteCommunity());
				req_pdu = this.prepareSingleRequestPDU(req,pdu,(byte) -93);  //SET_REQ_MSG
				try {
					if (this.log!=null)
		                this.log.finest("Setting: " + pdu.getOidName() +" to: " + request.getTargetIP()+" try: "+(retryCount+1));
					if (this.log!=null && request.isEnableDebug())
		                this.log.info("Setting: " + pdu.getOidName() +" to: " + request.getTargetIP()+" try: "+(retryCount+1));
					res_pdu = (com.adventnet.snmp.snmp2.SnmpPDU) req.session.syncSend(req_pdu);
				} catch (com.adventnet.snmp.snmp2.SnmpException e) {
					throw new SnmpException("Unable to send set request",e);
				} catch (Exception ex) {
					throw new SnmpException("Unable to send set request",ex);
				}
				if (res_pdu == null) {
					if (this.log!=null)
		                this.log.finest("Setting "+pdu.getOidName() +" to: " + request.getTargetIP()+" Timeout.");
					if (this.log!=null && request.isEnableDebug())
		                this.log.info("Setting "+pdu.getOidName() +" to: " + request.getTargetIP()+" Timeout.");
					
					// The retry limit here is a fixed three instead of getMaxRetries(), so a set
					// is sent at most four times per PDU.
					if (++retryCount <= 3) {
						retry = true;
						if (retryCount == 2) {
							// Fall back to the read community
							req.session.setCommunity(request.config.getCommunity());
						}
						try {
							Thread.sleep(this.setRetrySleep);
						}catch (Exception e) {
							throw new SnmpException("Request timed out",new TimeoutException());
						}
						continue;
					}
					throw new SnmpException("Request timed out", new TimeoutException());
				}
			}

			// Reached only with a non-null reply, since every timeout path either continues the
			// loop or throws.
			SnmpCommonWebNMS.generateResultFromPDU(res_pdu,result,this.mibTranslator);
			Thread.sleep(request.getConfig().getSnmpPause());
		}

		return result;
	}

	/**
	 * Combines all PDUs of the request into one library PDU: the first is prepared in full
	 * (target, timeout, command, SNMPv3 settings) and each later OID is checked and added as a
	 * null binding. An empty PDU list returns null, and values of later PDUs are not added.
	 */
	@SuppressWarnings("unused")
	private com.adventnet.snmp.snmp2.SnmpPDU prepareBatchRequestPDU(SnmpRequestWebNMS request, byte reqtype) throws SnmpException,Exception {
		com.adventnet.snmp.snmp2.SnmpPDU req_pdu = null;
		for (SnmpPDU pdu : request.getPduList()) {
			if (req_pdu==null) {
				req_pdu = prepareSingleRequestPDU(request,pdu,reqtype);
			} else {
				SnmpOID snmpOid = new SnmpOID(pdu.getOidNumber());
				if (snmpOid.toValue()==null) {
					throw new SnmpException("Invalid or unknown OID: "+pdu.getOidNumber());
				}
				req_pdu.addNull(snmpOid);
			}
		}
		return req_pdu;
	}
	
	/**
	 * Builds the PDU and, if the failure message reports a wrong engine ID (matched
	 * case-insensitively), builds it once more with forced engine rediscovery; any other failure,
	 * or a second failure, is rethrown.
	 */
	private com.adventnet.snmp.snmp2.SnmpPDU prepareSingleRequestPDU(SnmpRequestWebNMS request, SnmpPDU pdu, byte reqtype) throws SnmpException{
		try {
			return prepareSingleRequestPDU(request, pdu, reqtype,false);
		} catch(Exception e) {
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("engineid is wrong")) {
				return prepareSingleRequestPDU(request, pdu, reqtype,true);
			}
			throw e;
		}
	}

	/**
	 * Builds one library PDU with a single binding for the OID: a typed value for sets, a null
	 * value otherwise. For SNMPv3 sessions it also makes sure the engine table holds an entry for
	 * the target, creating and time-synchronising a USM user on first use or after a reset, and
	 * copies the engine ID into the PDU.
	 */
	private com.adventnet.snmp.snmp2.SnmpPDU prepareSingleRequestPDU(SnmpRequestWebNMS request, SnmpPDU pdu, byte reqtype, boolean regetEngineId) throws SnmpException {
			SnmpOID snmpOid = new SnmpOID(pdu.getOidNumber());
			if (snmpOid.toValue()==null) {
				throw new SnmpException("Invalid or unknown OID: "+pdu.getOidNumber());
			}
		    UDPProtocolOptions pOption;
			pOption = new UDPProtocolOptions(request.getTarget(),request.config.getSnmpPort());

		    com.adventnet.snmp.snmp2.SnmpPDU req_pdu = new com.adventnet.snmp.snmp2.SnmpPDU();					
			req_pdu.setProtocolOptions(pOption);
	        // A request timeout of 0 means unset and falls back to the configuration's SNMP
	        // timeout.
	        if (request.getTimeout()==0) 
	        	req_pdu.setTimeout(request.config.getSnmpTimeout());
	        else
	        	req_pdu.setTimeout(request.getTimeout());
	        req_pdu.setCommand(reqtype);
			
	        if (reqtype==-93) {  //SET_REQ_MSG
				addvarbind(req_pdu,snmpOid,pdu.getValueType(),pdu.getValue(),pdu.getByteValue());
	        } else {
	        	req_pdu.addNull(snmpOid);
	        }
			req_pdu.setBroadCastEnable(request.isBroadcast());
			if (request.session.getVersion() == 3) {
				req_pdu.setUserName(request.getConfig().getUserName().getBytes());

				// For SNMP3 EngineID is always needed, get it !!
	        	req_pdu.setContextName(request.getConfig().getContext().getBytes());
	        	req_pdu.setContextID(request.getConfig().getContextId().getBytes());
				// Engine entries are keyed by target IP and port; a cached entry is reused by
				// later requests to the same agent until it is removed.
				SnmpEngineTable usm = request.session.getSnmpAPI().getSnmpEngine();
				SnmpEngineEntry usentry = usm.getEntry(request.getTargetIP(), pOption.getRemotePort());
	        	String step = "";
	        	try {
					// regetEngineId comes from the wrapper's engine-ID retry and clearUSM from the
					// error-17 retry paths; either one drops the cached entry, and the flag is
					// cleared so each setClearUSM call causes only one rebuild.
					if (regetEngineId || request.isClearUSM()) {
						usm.removeEntry(request.getTargetIP(), request.config.getSnmpPort());
						request.setClearUSM(false);
						usentry=null;
					}
					if (usentry == null) {
						int authProto = SnmpCommonWebNMS.translateAuthProtocol(AuthenticationProtocolEnum.get(request.getConfig().getAuthProtocol()));
						int privProto = SnmpCommonWebNMS.translatePrivProtocol(PrivacyProtocolEnum.get(request.getConfig().getPrivProtocol()));
	
						// step names the phase for the error message; after discovery it stays
						// 'timeSynchronize: ' for all remaining work, including user and key
						// setup.
						step = "discoverSnmpEngineID: ";
						// The engine entry is added to the table before discovery, so if discovery
						// fails the catch below removes it again and the next call starts over.
						SnmpEngineEntry engineEntry = new SnmpEngineEntry(request.getTargetIP(), request.config.getSnmpPort());
		        	    usm.addEntry(engineEntry);
		        	    engineEntry.discoverSnmpEngineID(request.session, 1000, 3);
		        	    step = "timeSynchronize: ";
		        	    
		        	    USMUserEntry entry = new USMUserEntry(request.getConfig().getUserName().getBytes(), engineEntry.getEngineID());
		        	    entry.setAuthProtocol(authProto);
		        	    entry.setAuthPassword(request.getConfig().getAuthPassword().getBytes());
		        	    entry.setPrivProtocol(privProto);
		        	    entry.setPrivPassword(request.getConfig().getPrivPassword().getBytes());
	
		        	    // Keys depend on the passwords and the discovered engine ID, so they can
		        	    // only be computed after discovery and are computed again whenever the
		        	    // engine entry is rebuilt.
		        	    byte authKey[] = USMUtils.password_to_key(entry.getAuthProtocol(), request.getConfig().getAuthPassword().getBytes(), request.getConfig().getAuthPassword().getBytes().length, engineEntry.getEngineID(), 51);
		        	    entry.setAuthKey(authKey);
	
		        	    byte privKey[] = USMUtils.password_to_key(entry.getAuthProtocol(), request.getConfig().getPrivPassword().getBytes(), request.getConfig().getPrivPassword().getBytes().length, engineEntry.getEngineID(), privProto);
		        	    entry.setPrivKey(privKey);
		        	    entry.setEngineEntry(engineEntry);
	
		        	    // 20: no authentication, 51: no privacy
		        	    if ((authProto == 20) && (privProto == 51))
		        		    entry.setSecurityLevel ( (byte) 0);
		        	    else if ((authProto != 20) && privProto != 51)
	        		        entry.setSecurityLevel ( (byte) 3);
		        	    else if ((authProto != 20) && privProto == 51)
		        		    entry.setSecurityLevel ((byte) 1);
	
		        	    SecurityProvider provider = this.api.getSecurityProvider();
		        	    USMUserTable userTable = (USMUserTable) provider.getTable(3);
	
		        	    userTable.addEntry(entry);
		        	    entry.timeSynchronize(request.session,pOption);
	
			    	    // The entry is read back from the table so its engine ID can be set on the
			    	    // PDU below.
			    	    usentry = usm.getEntry(request.getTargetIP(), pOption.getRemotePort());
					}
	        	} catch (Exception e) {
		        	// Removes the partly set-up engine entry so a later call rediscovers it
		        	// instead of reusing it; the cause's message is folded into the new
		        	// exception's text.
		        	usm.removeEntry(request.getTargetIP(), request.config.getSnmpPort());
	        		throw new SnmpException("SNMPv3 protocol error Error: 10 - "+step+e.getMessage(),request.getTargetIP());
	        	}
	        	req_pdu.setContextName(request.getConfig().getContext().getBytes());
	        	req_pdu.setContextID(request.getConfig().getContextId().getBytes());
	        	// If no entry was found, the PDU is sent without an engine ID.
	        	if (usentry != null)
	        		req_pdu.setEngineID(usentry.getEngineID());
			}

			return req_pdu;
	}
	
	/**
	 * Maps the type name to the library's data type and appends one binding with the value; an
	 * unknown type is only reported on standard error, and the PDU is left without a binding. BITS
	 * uses the same data type as STRING, but only STRING takes the raw byteValue path.
	 */
	private void addvarbind(com.adventnet.snmp.snmp2.SnmpPDU pdu, SnmpOID oid, String type, String value, byte[] byteValue) throws SnmpException {
		byte dataType;
		
		if(type.equals("INTEGER")){
			dataType = 2;
		}else if(type.equals("STRING")){
			dataType = 4;
		}else if(type.equals("GAUGE")){
			dataType = 66;
		}else if(type.equals("TIMETICKS")){
			dataType = 67;
		}else if(type.equals("OPAQUE")){
			dataType = 68;
		}else if(type.equals("IPADDRESS")){
			dataType = 64;
		}else if(type.equals("COUNTER")){
			dataType = 65;
		}else if(type.equals("OID")){
			dataType = 6;
		}else if(type.equals("BITS")){
			dataType = 4;
		}else{
			System.err.println("Invalid variable type: " + type);
			return;
		}
		
		SnmpVar var;

		try {
			// For STRING, raw bytes take precedence over the text value whenever they are present.
			if (type.equals("STRING") && (byteValue != null))
				var = new SnmpString(byteValue);
			else	
				var = SnmpVar.createVariable(value, dataType);
		} catch (com.adventnet.snmp.snmp2.SnmpException e) {
			// Library exceptions are rewrapped in this package's SnmpException with the same
			// message.
			throw new SnmpException(e.getMessage(),e);
		}
		SnmpVarBind varbind = new SnmpVarBind(oid, var);
		
		pdu.addVariableBinding(varbind);
	}
	
	/**
	 * Each request method calls this first, so a request whose session was never opened fails
	 * before any PDU is built.
	 */
	private void checkSession(SnmpRequestWebNMS request) throws SnmpException {
		if (request.session == null) {
			throw new SnmpException("SNMP Session not opened");
		}
	}
	
	@Override
	public SnmpRequest getNewRequestInstance(SnmpConfiguration config) {
		// Passes this API to the new request; every request method here casts back to this
		// concrete request type.
		return new SnmpRequestWebNMS(this,config);
	}
	
	@Override
	public void discard() {
		if (this.api!=null) {
			this.api.close();
			this.api = null;
		}
	}

	@Override
	public void finalize() {
		this.discard();
	}

	/**
	 * True when objID starts with every arc of rootoid; an OID equal to the root counts as inside,
	 * and one that is shorter than the root or does not parse counts as outside.
	 */
	private static boolean isInSubTree(int[] rootoid, SnmpOID objID) {
		if (objID.toValue()==null) {
			return false;
		}
		int[] oid = (int[])objID.toValue();
		if (oid==null) {
			return false;
		}

		if (oid.length < rootoid.length) {
			return false;
		}
		
		for(int i = 0; i < rootoid.length; i++) {
			if (oid[i] != rootoid[i]) 
				return false;
		}
		
		return true;
	}

}
