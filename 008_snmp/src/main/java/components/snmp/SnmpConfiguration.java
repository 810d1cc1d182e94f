/*
 * Holds the connection settings for one SNMP target (version, read and write community, port,
 * timeout, pause, retry count, and the SNMPv3 user, authentication, privacy and context values) as
 * a JAXB root element. Every field carries @ObjectPropertyChange and starts from the default shown
 * in its initializer. Accessors synchronize on the instance, so a reader never sees a field
 * half-set by another thread. The copy constructor builds an independent configuration from
 * another one through that one's getters.
 */
package components.snmp;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SnmpConfiguration {

	/**
	 * JAXB needs a no-argument constructor to unmarshal this class; the object starts with the
	 * field defaults.
	 */
	public SnmpConfiguration()
	{
		
	}
	
	/**
	 * Field initializers run before this body, so a field added to the class but not copied here
	 * keeps its default instead of baseConfig's value. Each getter takes baseConfig's lock on its
	 * own, so the fields are read one at a time rather than under one lock. Strings are shared by
	 * reference, which is harmless because they are immutable.
	 */
	public SnmpConfiguration(SnmpConfiguration baseConfig)
	{
		this.version = baseConfig.getVersion();
		this.community = baseConfig.getCommunity();
		this.writeCommunity = baseConfig.getWriteCommunity();
		this.snmpPort = baseConfig.getSnmpPort();
		this.snmpTimeout = baseConfig.getSnmpTimeout();
		this.snmpPause = baseConfig.getSnmpPause();
		this.userName = baseConfig.getUserName();
		this.authProtocol = baseConfig.getAuthProtocol();
		
		this.authPassword = baseConfig.getAuthPassword();
		this.privProtocol = baseConfig.getPrivProtocol();
		this.privPassword = baseConfig.getPrivPassword();
		this.context = baseConfig.getContext(); 
		this.contextId = baseConfig.getContextId();
		
		this.maxRetries = baseConfig.getMaxRetries();
	}
	
	/**
	 * Stored as the int value of a SnmpVersionEnum constant rather than the enum itself; the
	 * default is SnmpVersionEnum.V2c_V1.
	 */
	@ObjectPropertyChange
	private int version = SnmpVersionEnum.V2c_V1.getValue();

	@ObjectPropertyChange
	private String community = "public";

	@ObjectPropertyChange
	private String writeCommunity = "private";

	/**
	 * 161 is the standard SNMP agent port.
	 */
	@ObjectPropertyChange
	private int snmpPort = 161;

	@ObjectPropertyChange
	protected int snmpTimeout = 5000;
	
	@ObjectPropertyChange
	private int snmpPause = 0;
	
	//SNMP v3 params
	@ObjectPropertyChange
	private String userName;
	
	/**
	 * Authentication and privacy are both stored as int values of their enums and default to the
	 * NO_AUTH and NO_PRIV constants.
	 */
	@ObjectPropertyChange
	private int authProtocol = AuthenticationProtocolEnum.NO_AUTH.getValue();
	
	@ObjectPropertyChange
	private String authPassword;
	
	@ObjectPropertyChange
	private int privProtocol = PrivacyProtocolEnum.NO_PRIV.getValue();
	
	@ObjectPropertyChange
	private String privPassword;
	
	@ObjectPropertyChange
	private String context;
	
	@ObjectPropertyChange
	private String contextId;

	@ObjectPropertyChange
	private int maxRetries = 2;

	public synchronized String getAuthPassword() {
		return authPassword;
	}

	public synchronized void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
	
	public synchronized int getPrivProtocol() {
		return privProtocol;
	}

	public synchronized void setPrivProtocol(int privProtocol) {
		this.privProtocol = privProtocol;
	}

	public synchronized int getVersion() {
		return version;
	}

	public synchronized void setVersion(int version) {
		this.version = version;
	}

	public synchronized String getWriteCommunity() {
		return writeCommunity;
	}

	public synchronized void setWriteCommunity(String writeCommunity) {
		this.writeCommunity = writeCommunity;
	}

	public synchronized String getCommunity() {
		return community;
	}

	public synchronized void setCommunity(String community) {
		this.community = community;
	}

	public synchronized String getUserName() {
		return userName;
	}

	public synchronized void setUserName(String userName) {
		this.userName = userName;
	}

	public synchronized String getPrivPassword() {
		return privPassword;
	}

	public synchronized void setPrivPassword(String privPassword) {
		this.privPassword = privPassword;
	}

	public synchronized int getAuthProtocol() {
		return authProtocol;
	}

	public synchronized void setAuthProtocol(int authProtocol) {
		this.authProtocol = authProtocol;
	}

	public synchronized String getContext() {
		return context;
	}

	public synchronized void setContext(String context) {
		this.context = context;
	}

	public synchronized String getContextId() {
		return contextId;
	}

	public synchronized void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public synchronized int getSnmpPort() {
		return snmpPort;
	}

	public synchronized void setSnmpPort(int snmpPort) {
		this.snmpPort = snmpPort;
	}

	public synchronized int getSnmpTimeout() {
		return snmpTimeout;
	}

	public synchronized void setSnmpTimeout(int snmpTimeout) {
		this.snmpTimeout = snmpTimeout;
	}

	public synchronized int getMaxRetries() {
		return maxRetries;
	}

	public synchronized void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public synchronized int getSnmpPause() {
		return snmpPause;
	}

	public synchronized void setSnmpPause(int snmpPause) {
		this.snmpPause = snmpPause;
	}

}
