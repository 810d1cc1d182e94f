/*
 * Holds the agent's network, scan, web-server, TLS and proxy settings and keeps them in step with
 * the host. fillIpRanges and fillIpSettings read values from NetworkManager and from OS commands:
 * ipconfig, a dhclient lease file, or on a Raspberry Pi either nmcli or route, resolv.conf and
 * dhcpcd. setRPi writes new addressing back to the Pi and reboots it. buildChangesList and
 * syncPropertyChanges compare and merge two configs, including deleted IP ranges. The save and
 * load overrides refuse saving during shutdown, store the proxy password encoded and apply the
 * keep-alive setting.
 */
package components.core.configuration;

import components.base.branding.Branding;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.net.Network;
import components.common.net.NetworkTypeEnum;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.IpRange;
import components.core.device.list.IpRangeList;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serializable config root extending ProxyConfig, so proxy fields such as proxyPassword and the
 * save/load/version machinery come from the parent. Most accessors are synchronized on the
 * instance, and so are fillIpRanges, fillIpSettings, save, load, buildGuiClone and
 * rebuildDesktopUrlFile. Readers therefore see whole updates made by those methods.
 */
@XmlRootElement
public class NetworkConfig extends ProxyConfig
{
    /**
     * Reported format version of this config; load decodes the proxy password only when the loaded
     * version is above zero and re-saves when it is zero.
     */
    @Override
    protected int currentVersion()
    {
        return 3;
    }

    /**
     * Defaults to the IPv4 enum value; stored as its int code, not as the enum.
     */
    private int                  networkType             = NetworkTypeEnum.IPV4.getValue();
    /**
     * Scan tuning defaults; the setters store values unchecked, so range limits are up to the
     * callers.
     */
    private int                  numberOfICMPThreads     = 254;
    private int                  icmpTimeout             = 5000;
    private int                  ipScannerWaitTime       = 5000;
    private boolean              allowSnmpNameReplace    = true;
    private boolean              allowHostnameReplace    = true;
    private boolean              hostnameFirst           = false;
    private boolean              forceIp                 = false;
    /**
     * Both scan schedules are created in the constructor, so they are non-null unless a setter or
     * loaded data replaces them with null.
     */
    private TaskIntervalConfig   groupScanIntervalConfig;
    private TaskIntervalConfig   systemScanIntervalConfig;
    /**
     * Ranges filled by fillIpRanges or by the user. Deletions are tracked by rangeId or by from/to
     * pair in buildChangesList and syncPropertyChanges.
     */
    private IpRangeList          ipRanges                = new IpRangeList();
    @ObjectPropertyChange
    private boolean              ipRangesDetected        = false;
    @ObjectPropertyChange
    private boolean              assignNewToGroup        = false;
    @ObjectPropertyChange
    private boolean              includeGroupRanges      = true;
    @ObjectPropertyChange
    private String               newDevicesGroup         = "0";
    @ObjectPropertyChange
    private boolean              autoScan                = false;
    @ObjectPropertyChange
    private boolean              autoScanLocalAgent      = true;
    @ObjectPropertyChange
    private boolean              notifyNewDevices        = false;
    @ObjectPropertyChange
    private int                  scanGroupHandling       = 0;
    @ObjectPropertyChange
    private boolean              portDetected            = false;
    @ObjectPropertyChange
    private boolean              hostapdEnabled          = true;
    @ObjectPropertyChange
    private int                  hostapdPort             = 25100;
    @ObjectPropertyChange
    private int                  serverPort              = 80;
    @ObjectPropertyChange
    private int                  secureServerPort        = 443;
    @ObjectPropertyChange
    private boolean              serverPortEnabled       = true;
    @ObjectPropertyChange
    private boolean              secureServerPortEnabled = false;
    @ObjectPropertyChange
    private boolean              secureRedirectEnabled   = true;
    @ObjectPropertyChange
    private boolean              useDHCP                 = true;
    /**
     * Interface and addressing fields start empty; fillIpSettings treats an empty ipAddress as
     * "not yet detected" and fills them.
     */
    @ObjectPropertyChange
    private String               interfaceName           = "";
    @ObjectPropertyChange
    private String               interfaceDisplayName    = "";
    @ObjectPropertyChange
    private String               ipAddress               = "";
    @ObjectPropertyChange
    private String               hostName                = "";
    @ObjectPropertyChange
    private String               netMask                 = "";
    @ObjectPropertyChange
    private String               gateway                 = "";
    @ObjectPropertyChange
    private String               dnsServer               = "";
    @ObjectPropertyChange
    private String               dnsSearch               = "";
    @ObjectPropertyChange
    private String               dhcpServer              = "";
    @ObjectPropertyChange
    private String               macAddress              = "";
    @ObjectPropertyChange
    private String               agentName               = Branding.agentName;
    @ObjectPropertyChange
    private boolean              httpOnlyCookies         = true;
    @ObjectPropertyChange
    private boolean              httpKeepAlive           = true;
    /**
     * Comma-separated protocol names, held as one string and not split anywhere in this class.
     */
    @ObjectPropertyChange
    private String               allowedSSLProtocols     = "TLSv1.2,TLSv1.3";
    /**
     * Comma-separated cipher suite names in one string; excludedSSLCiphers uses the same
     * comma-separated form and is empty by default.
     */
    @ObjectPropertyChange
    private String               allowedSSLCiphers       = "TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,TLS_CHACHA20_POLY1305_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_RSA_WITH_AES_128_GCM_SHA256,TLS_RSA_WITH_AES_256_GCM_SHA384,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA";
    @ObjectPropertyChange
    private String               excludedSSLCiphers      = "";

    public synchronized boolean isAllowSnmpNameReplace()
    {
        return allowSnmpNameReplace;
    }

    public synchronized void setAllowSnmpNameReplace(boolean allowSnmpNameReplace)
    {
        this.allowSnmpNameReplace = allowSnmpNameReplace;
    }

    public synchronized boolean isHostapdEnabled()
    {
        return hostapdEnabled;
    }

    public synchronized void setHostapdEnabled(boolean hostapdEnabled)
    {
        this.hostapdEnabled = hostapdEnabled;
    }

    public synchronized int getServerPort()
    {
        return serverPort;
    }

    public synchronized void setServerPort(int serverPort)
    {
        this.serverPort = serverPort;
    }

    public synchronized int getSecureServerPort()
    {
        return secureServerPort;
    }

    public synchronized void setSecureServerPort(int secureServerPort)
    {
        this.secureServerPort = secureServerPort;
    }

    public synchronized boolean isServerPortEnabled()
    {
        return serverPortEnabled;
    }

    public synchronized void setServerPortEnabled(boolean serverPortEnabled)
    {
        this.serverPortEnabled = serverPortEnabled;
    }

    public synchronized boolean isSecureServerPortEnabled()
    {
        return secureServerPortEnabled;
    }

    public synchronized void setSecureServerPortEnabled(boolean secureServerPortEnabled)
    {
        this.secureServerPortEnabled = secureServerPortEnabled;
    }

    public synchronized boolean isSecureRedirectEnabled()
    {
        return secureRedirectEnabled;
    }

    public synchronized void setSecureRedirectEnabled(boolean secureRedirectEnabled)
    {
        this.secureRedirectEnabled = secureRedirectEnabled;
    }

    /**
     * Both scan schedules start at an interval of one Day; the third constructor argument is
     * passed as true.
     */
    public NetworkConfig()
    {
        groupScanIntervalConfig  = new TaskIntervalConfig(IntervalUnitEnum.Day,1,true);
        systemScanIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day,1,true);
    }

    /**
     * Unlike most accessors here this getter is not synchronized, and neither are a few others
     * such as getNetworkType and isUseDHCP.
     */
    public boolean isHostnameFirst()
    {
        return hostnameFirst;
    }

    public synchronized void setHostnameFirst(boolean hostnameFirst)
    {
        this.hostnameFirst = hostnameFirst;
    }

    public synchronized TaskIntervalConfig getGroupScanIntervalConfig()
    {
        return groupScanIntervalConfig;
    }

    public synchronized void setGroupScanIntervalConfig(TaskIntervalConfig groupScanIntervalConfig)
    {
        this.groupScanIntervalConfig = groupScanIntervalConfig;
    }

    public synchronized TaskIntervalConfig getSystemScanIntervalConfig()
    {
        return systemScanIntervalConfig;
    }

    public synchronized void setSystemScanIntervalConfig(TaskIntervalConfig systemScanIntervalConfig)
    {
        this.systemScanIntervalConfig = systemScanIntervalConfig;
    }

    public int getNetworkType()
    {
        return networkType;
    }

    public synchronized void setNetworkType(int networkType)
    {
        this.networkType = networkType;
    }

    public int getNumberOfICMPThreads()
    {
        return numberOfICMPThreads;
    }

    public synchronized void setNumberOfICMPThreads(int numberOfICMPThreads)
    {
        this.numberOfICMPThreads = numberOfICMPThreads;
    }

    public int getIcmpTimeout()
    {
        return icmpTimeout;
    }

    public synchronized void setIcmpTimeout(int icmpTimeout)
    {
        this.icmpTimeout = icmpTimeout;
    }

    public int getIpScannerWaitTime()
    {
        return ipScannerWaitTime;
    }

    public synchronized void setIpScannerWaitTime(int ipScannerWaitTime)
    {
        this.ipScannerWaitTime = ipScannerWaitTime;
    }

    public boolean isUseDHCP()
    {
        return useDHCP;
    }

    public synchronized void setUseDHCP(boolean useDHCP)
    {
        this.useDHCP = useDHCP;
    }

    public synchronized boolean isIpRangesDetected()
    {
        return ipRangesDetected;
    }

    public synchronized void setIpRangesDetected(boolean ipRangesDetected)
    {
        this.ipRangesDetected = ipRangesDetected;
    }

    public synchronized int getHostapdPort()
    {
        return hostapdPort;
    }

    public synchronized void setHostapdPort(int hostapdPort)
    {
        this.hostapdPort = hostapdPort;
    }

    public synchronized String getDhcpServer()
    {
        return dhcpServer;
    }

    public synchronized void setDhcpServer(String dhcpserver)
    {
        this.dhcpServer = dhcpserver;
    }

    public synchronized String getIpAddress()
    {
        return ipAddress;
    }

    public synchronized void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public synchronized String getHostName()
    {
        return hostName;
    }

    public synchronized void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public synchronized String getNetMask()
    {
        return netMask;
    }

    public synchronized void setNetMask(String netMask)
    {
        this.netMask = netMask;
    }

    public synchronized String getGateway()
    {
        return gateway;
    }

    public synchronized void setGateway(String gateway)
    {
        this.gateway = gateway;
    }

    public synchronized String getDnsServer()
    {
        return dnsServer;
    }

    public synchronized void setDnsServer(String dnsserver)
    {
        this.dnsServer = dnsserver;
    }

    public synchronized String getMacAddress()
    {
        return macAddress;
    }

    public synchronized void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public synchronized IpRangeList getIpRanges()
    {
        // Returns the list through sortByIpAsc, so callers get ranges ordered by ascending IP;
        // buildChangesList calls this on every lookup.
        return ipRanges.sortByIpAsc();
    }

    public synchronized void setIpRanges(IpRangeList ipRanges)
    {
        this.ipRanges = ipRanges;
    }

    public synchronized boolean isAutoScan()
    {
        return autoScan;
    }

    public synchronized boolean isAssignNewToGroup()
    {
        return assignNewToGroup;
    }

    public synchronized void setAssignNewToGroup(boolean assignNewToGroup)
    {
        this.assignNewToGroup = assignNewToGroup;
    }

    public synchronized boolean isIncludeGroupRanges()
    {
        return includeGroupRanges;
    }

    public synchronized void setIncludeGroupRanges(boolean includeGroupRanges)
    {
        this.includeGroupRanges = includeGroupRanges;
    }

    public synchronized String getNewDevicesGroup()
    {
        return newDevicesGroup;
    }

    public synchronized void setNewDevicesGroup(String newDevicesGroup)
    {
        this.newDevicesGroup = newDevicesGroup;
    }

    public synchronized void setAutoScan(boolean autoScan)
    {
        this.autoScan = autoScan;
    }

    public synchronized boolean isAutoScanLocalAgent()
    {
        return autoScanLocalAgent;
    }

    public synchronized void setAutoScanLocalAgent(boolean autoScanLocalAgent)
    {
        this.autoScanLocalAgent = autoScanLocalAgent;
    }

    public boolean isAllowHostnameReplace()
    {
        return allowHostnameReplace;
    }

    public synchronized boolean isNotifyNewDevices()
    {
        return notifyNewDevices;
    }

    public synchronized int getScanGroupHandling()
    {
        return scanGroupHandling;
    }

    public synchronized void setScanGroupHandling(int scanGroupHandling)
    {
        this.scanGroupHandling = scanGroupHandling;
    }

    public synchronized void setNotifyNewDevices(boolean notifyNewDevices)
    {
        this.notifyNewDevices = notifyNewDevices;
    }

    public synchronized void setAllowHostnameReplace(boolean allowHostnameReplace)
    {
        this.allowHostnameReplace = allowHostnameReplace;
    }

    public synchronized String getInterfaceName() {
        return interfaceName;
    }

    public synchronized void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public synchronized String getAgentName()
    {
        return agentName;
    }

    public synchronized void setAgentName(String agentName)
    {
        this.agentName = agentName;
    }

    public synchronized String getInterfaceDisplayName()
    {
        return interfaceDisplayName;
    }

    public synchronized void setInterfaceDisplayName(String interfaceDisplayName)
    {
        this.interfaceDisplayName = interfaceDisplayName;
    }

    public synchronized boolean isForceIp() {
        return forceIp;
    }

    public synchronized void setForceIp(boolean forceIp) {
        this.forceIp = forceIp;
    }

    public synchronized boolean isPortDetected() {
        return portDetected;
    }

    public synchronized void setPortDetected(boolean portDetected) {
        this.portDetected = portDetected;
    }

    public synchronized boolean isHttpOnlyCookies()
    {
        return httpOnlyCookies;
    }

    public synchronized void setHttpOnlyCookies(boolean httpOnlyCookies)
    {
        this.httpOnlyCookies = httpOnlyCookies;
    }

    public synchronized boolean isHttpKeepAlive()
    {
        return httpKeepAlive;
    }

    public synchronized void setHttpKeepAlive(boolean httpKeepAlive)
    {
        this.httpKeepAlive = httpKeepAlive;
    }

    public synchronized String getDnsSearch()
    {
        return dnsSearch;
    }

    public synchronized void setDnsSearch(String dnsSearch)
    {
        this.dnsSearch = dnsSearch;
    }

    public synchronized String getAllowedSSLProtocols()
    {
        return allowedSSLProtocols;
    }

    public synchronized void setAllowedSSLProtocols(String allowedSSLProtocols)
    {
        this.allowedSSLProtocols = allowedSSLProtocols;
    }

    public synchronized String getAllowedSSLCiphers()
    {
        return allowedSSLCiphers;
    }

    public synchronized void setAllowedSSLCiphers(String allowedSSLCiphers)
    {
        this.allowedSSLCiphers = allowedSSLCiphers;
    }

    public synchronized String getExcludedSSLCiphers()
    {
        return excludedSSLCiphers;
    }

    public synchronized void setExcludedSSLCiphers(String excludedSSLCiphers)
    {
        this.excludedSSLCiphers = excludedSSLCiphers;
    }

    /**
     * Rebuilds ipRanges from the host's IPv4 networks when no detection has happened yet or force
     * is true; otherwise it does nothing.
     */
    public synchronized void fillIpRanges(boolean force) throws SocketException, InterruptedException
    {
        if (!ipRangesDetected || force)
        {
            // Clearing first means a forced call drops any user-entered ranges and keeps only
            // detected ones.
            ipRanges.clear();
            for (Network n : NetworkManager.getInstance().getIPV4Networks())
            {
                // Interfaces that are down contribute no range; each interface that is up adds one
                // range from its network's low to high address.
                if (!n.netInterface.isUp()) continue;

                IpRange range = new IpRange();
                range.fromIp = n.network.getLowAddress();
                range.toIp   = n.network.getHighAddress();
                ipRanges.add(range);
            }
            // Ids are assigned only after all ranges are added, so each new range gets its id in
            // one pass.
            ipRanges.updateRangeIds();
            // Marks detection done; later non-forced calls keep the list, including user edits
            // made after this point.
            ipRangesDetected = true;
            LogManager.logger.getLog().info("NetworkConfig: IpRanges have been updated.");
        }
    }

    /**
     * Fills the ip settings from the first non point-to-point IPv4 network and reads the
     * DHCP, gateway and DNS settings from the operating system (ipconfig on windows,
     * the lease file or the Raspberry Pi network configuration on linux).
     */
    public synchronized void fillIpSettings(boolean force)
    {
        // Runs only while ipAddress is null or empty, or when forced, so a stored or manually set
        // address is not overwritten on normal startup.
        if (StringUtils.isNullOrEmpty(ipAddress) || force)
        {
            for (Network n : NetworkManager.getInstance().getIPV4Networks())
            {
                try
                {
                    // Point-to-point links (for example VPN tunnels) are skipped; the first other
                    // IPv4 network supplies all values, and the break stops the loop after it.
                    if (!n.netInterface.isPointToPoint())
                    {
                        // hostName starts as the IP so it still has a value when the local host
                        // name lookup below fails and the exception is swallowed.
                        hostName  = ipAddress = n.network.getAddress();
                        try
                        {
                            hostName = InetAddress.getLocalHost().getHostName();
                        }
                        catch (Exception e)
                        {
                        }
                        netMask = n.network.getNetmask();
                        macAddress = n.getHardwareAddress();
                        interfaceName = n.netInterface.getName();
                        interfaceDisplayName = n.netInterface.getDisplayName();
                        RuntimeUtils rtl = RuntimeUtils.getInstance();
                        // The Raspberry check is evaluated separately from Windows, and on a Pi it
                        // takes precedence over the generic Unix reader because of the else.
                        if (rtl.isWindows())  getWindows();
                        if (rtl.isRaspberry())  getRPi();
                        else if (rtl.isUnix()) getUnix();
                        break;
                    }
                }
                catch (SocketException e)
                {
                    // A SocketException from one interface is reported and the loop moves on to
                    // the next network.
                    AgentErrorHandler.handleException(e);
                }
            }
        }
    }

    /**
     * Parses "ipconfig /all" for the adapter whose display name was just stored. Lines before the
     * first match are skipped, then the reader walks the following lines, lowercased, until the
     * DNS line or end of output. Each value is taken as the text after the first colon, so values
     * come out lowercased.
     */
    private void getWindows()
    {
        try
        {
            Process result = Runtime.getRuntime().exec("ipconfig /all");
            BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            String line = output.readLine();
            while (line != null && !line.contains(interfaceDisplayName)) line = output.readLine();
            line = output.readLine();
            while (line != null)
            {
                line = line.toLowerCase();
                if (line.contains("dhcp "))
                {
                    // The DHCP flag line is accepted as enabled for both " ja" and " yes",
                    // covering German and English ipconfig output; any other answer turns DHCP
                    // off.
                    if (line.contains(" ja") || line.contains(" yes"))
                    {
                        useDHCP = true;
                    }
                    else
                    {
                        useDHCP = false;
                    }
                }
                // "dhcp-" lines carry the DHCP server, checked separately from the "dhcp " flag
                // line, whose text has a space after the word.
                if (line.contains("dhcp-"))
                {
                    dhcpServer = line.split(":")[1].trim();
                }
                if (line.contains("gateway"))
                {
                    gateway = line.split(":")[1].trim();
                }
                // The first DNS line ends parsing, so only one DNS server is taken and later
                // adapters in the output are never read.
                if (line.contains("dns-"))
                {
                    dnsServer = line.split(":")[1].trim();
                    break;
                }
                line = output.readLine();
            }
        }
        catch (IOException e)
        {
            AgentErrorHandler.handleException(e);
        }
    }

    private void getUnix()
    {
        try
        {
            useDHCP = false;
            Process result = Runtime.getRuntime().exec("cat /var/lib/dhcp/dhclient." + interfaceName + ".leases");
            BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            String line = output.readLine();
            while (line != null && !line.contains(interfaceDisplayName) && !line.contains(interfaceName)) line = output.readLine();
            line = output.readLine();
            while (line != null)
            {
                line = line.toLowerCase();
                if (line.contains("dhcp-server"))
                {
                    useDHCP    = true;
                    StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    st.nextToken();
                    dhcpServer = st.nextToken().replace(";", "");
                    // Parsing stops at the DHCP server line, so routers or domain-name-servers
                    // lines that come after it in the lease are not read.
                    break;
                }
                if (line.contains("routers"))
                {
                    StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    st.nextToken();
                    gateway    = st.nextToken().replace(";", "");
                }
                if (line.contains("domain-name-servers"))
                {
                    StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    st.nextToken();
                    // Only the third token is kept; if the servers are listed as one comma-joined
                    // token, that whole token becomes dnsServer.
                    dnsServer  = st.nextToken().replace(";", "");
                }
                line = output.readLine();
            }
        }
        catch (IOException e)
        {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Picks the reader by the Pi's OS codename: "bookworm" uses nmcli, any other codename,
     * including empty, uses the dhcpcd-based reader. Any exception is passed to the error handler
     * and the fields keep whatever was set before it.
     */
    private void getRPi()
    {
        try
        {
            linuxOs rpiOs = getLinuxOsRelease();

            // Based on the OS there are different commands to read the network settings.
            if (rpiOs.version_codename.equalsIgnoreCase("bookworm"))
            {
                getRPIBookworm();
            }
            else
            {
                // For buster and below
                getRPIBuster();
            }
        }
        catch (Exception e)
        {
            AgentErrorHandler.handleException(e);
        }
    }

    /**
     * Buster-style reader. Fields are cleared first because getBuster_staticConfig appends
     * nameservers to dnsServer. DHCP counts as on only when dhcpcd is running and /etc/dhcpcd.conf
     * has no static ip_address line.
     */
    private void getRPIBuster() throws Exception
    {
        // value defaults
        this.dhcpServer = "";
        this.gateway = "";
        this.dnsServer = "";
        this.dnsSearch = "";

        // Runs before the DHCP check so gateway, DNS and search domain are filled for both static
        // and DHCP setups.
        getBuster_staticConfig();

        this.useDHCP = checkBuster_DHCPRunning() && !checkBuster_staticIP();

        // We only need to get the server if it is using DHCP
        if(this.useDHCP)
        {
            Process result = Runtime.getRuntime().exec("dhcpcd -U eth0");
            BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            String line = output.readLine();
            while (line != null)
            {
                line = line.toLowerCase();
                if (line.contains("dhcp_server"))
                {
                    this.useDHCP = true;
                    StringTokenizer st = new StringTokenizer(line,"=");
                    st.nextToken();
                    this.dhcpServer = st.nextToken().replace("'", "");
                    break;
                }
                line = output.readLine();
            }
        }
    }

    /**
     * Bookworm reader built on the lowercased nmcli key/value map; fields are cleared first so
     * keys missing from the output leave them empty.
     */
    private void getRPIBookworm() throws Exception
    {
        // value defaults
        this.dhcpServer = "";
        this.gateway = "";
        this.dnsServer = "";
        this.dnsSearch = "";

        Map<String, String> config = getRPiBookwormNetworkConfig();
        // "auto" is nmcli's DHCP method; any other method, such as "manual", means static
        // addressing.
        this.useDHCP = config.get("ipv4.method").equalsIgnoreCase("auto");
        if(this.useDHCP && config.containsKey("dhcp_server_identifier")) this.dhcpServer = config.get("dhcp_server_identifier");
        if(config.containsKey("ip4.gateway")) this.gateway = config.get("ip4.gateway");
        // nmcli numbers list entries from 1, so "[1]" picks the first DNS server and first domain
        // only.
        if(config.containsKey("ip4.dns[1]")) this.dnsServer = config.get("ip4.dns[1]");

        // A DHCP-provided domain wins over a configured search domain when both are present.
        if(config.containsKey("ip4.domain[1]"))
        {
            this.dnsSearch = config.get("ip4.domain[1]");
        }
        else if(config.containsKey("ip4.searches[1]"))
        {
            this.dnsSearch = config.get("ip4.searches[1]");
        }
    }

    /**
     * Reads the IPv4 settings of the connection "Ethernet-Connection" from nmcli.
     * @return map of setting name to setting value
     */
    private Map<String, String> getRPiBookwormNetworkConfig() throws Exception
    {

        // Keys and values are lowercased with the line. Each value is the text between the first
        // and second colon, trimmed. A key seen twice keeps its last value.
        HashMap<String,String> res = new HashMap<String,String>();
        // Targets the NetworkManager connection named "Ethernet-Connection"; setRPi modifies the
        // same connection name.
        Process result = Runtime.getRuntime().exec("nmcli con show Ethernet-Connection");
        BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
        String line = output.readLine();
        while (line != null)
        {
            line = line.toLowerCase();
            if(line.startsWith("ipv4.") || line.startsWith("ip4."))
            {
                String[] lineSplit = line.split(":");
                res.put(lineSplit[0].trim(), lineSplit[1].trim());
            }

            // "dhcp_server_identifier" is part of the value instead of the name so we need to treat it special
            if(line.startsWith("dhcp4.option"))
            {
                String[] lineSplit = line.split(":");
                if(lineSplit[1].trim().startsWith("dhcp_server_identifier"))
                {
                    String[] lineSplit2 = lineSplit[1].split("=");
                    res.put(lineSplit2[0].trim(), lineSplit2[1].trim());
                }
            }
            line = output.readLine();
        }

        return res;

    }

    /**
     * Holder for the /etc/os-release fields used here. name, id, id_like and version_codename
     * default to empty strings; version_id stays null if the file has no such line.
     */
    public class linuxOs 
    {
        String name = "";
        String id = "";
        String id_like = "";
        String version_codename = "";
        String version_id;
    }

    /**
     * Parses /etc/os-release with each line lowercased. A value is the text after the first "=".
     * Quotes are stripped only from name and version_id, so the other fields keep any surrounding
     * quotes.
     */
    private linuxOs getLinuxOsRelease() throws Exception
    {
        linuxOs os = new NetworkConfig.linuxOs();


        Process result = Runtime.getRuntime().exec("cat /etc/os-release");
        BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
        String line = output.readLine();
        while (line != null)
        {
            line = line.toLowerCase();

            if(line.startsWith("name="))
            {
                String[] lineSplit = line.split("=");
                os.name = lineSplit[1];
                os.name = os.name.replaceAll("\"", "");
            }

            // "id=" does not match "id_like=" or "version_id=", since startsWith checks the exact
            // prefix with the "=".
            if(line.startsWith("id="))
            {
                String[] lineSplit = line.split("=");
                os.id = lineSplit[1];
            }

            if(line.startsWith("id_like="))
            {
                String[] lineSplit = line.split("=");
                os.id_like = lineSplit[1];
            }

            if(line.startsWith("version_codename="))
            {
                String[] lineSplit = line.split("=");
                os.version_codename = lineSplit[1];
            }

            if(line.startsWith("version_id="))
            {
                String[] lineSplit = line.split("=");
                os.version_id = lineSplit[1];
                os.version_id = os.version_id.replaceAll("\"", "");
            }

            line = output.readLine();
        }

        return os;
    }

    /**
     * Looks for "/sbin/dhcpcd" in the output of ps -ax
     * @return true if found, else false
     */
    private boolean checkBuster_DHCPRunning() throws IOException
    {
        // Returns true as soon as any process line contains "/sbin/dhcpcd"; comparison is on the
        // lowercased line.
        boolean dhcp = false;

        Process result = Runtime.getRuntime().exec("ps -ax");
        BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
        String line = output.readLine();
        //loop through ps until we find the line with dhcpcd
        while(line != null)
        {
            line = line.toLowerCase(); // lowercase the line
            if(line.contains("/sbin/dhcpcd"))
            {
                // /sbin/dhcpcd is in this line, set var and break loop
                dhcp = true;
                break;
            }
            // Get next line
            line = output.readLine();
        }
        
        return dhcp;
    }

    /**
     * This checks for 'static ip_address' in /etc/dhcpcd.conf
     * Return true if entry is found or false if not
     * @return boolean
     */
    private boolean checkBuster_staticIP()
    {
        boolean staticIp = false;
        try
        {
            // grep pre-filters candidate lines. A match then counts only if the lowercased line
            // starts exactly with "static ip_address=", so lines starting with "#" or with leading
            // spaces do not mark the address as static.
            String[] cmd = {"/bin/sh", "-c", "grep -E \"[[:space:]]*static[[:space:]]+ip_address\" /etc/dhcpcd.conf"};

            Process result = Runtime.getRuntime().exec(cmd);
            BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            String line = output.readLine();
            while(line != null)
            {
                line = line.toLowerCase();
                System.out.println(line);
                if(line.startsWith("static ip_address="))
                {
                    staticIp = true;
                    break;
                }
                line = output.readLine();
            }
        }
        catch(IOException e)
        {

            AgentErrorHandler.handleException(e);
        }
        // On an IOException the handler is called and the method reports no static address, which
        // lets DHCP be considered on.
        return staticIp;
    }

    private void getBuster_staticConfig()
    {
        try
        {
            // default route gateway from the routing table
            String[] cmd = { "/bin/sh", "-c", "route -n | grep -Po \"^0.0.0.0[[:space:]]+\\K([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\"" };
            Process result = Runtime.getRuntime().exec(cmd);
            BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            String line = output.readLine();
            if(line !=null)
            {
                gateway = line;
            }
            output.close();

            // To grep info out of resolv.conf 
            result = Runtime.getRuntime().exec("cat /etc/resolv.conf");
            output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            line = output.readLine();
            while (line != null)
            {
                line = line.toLowerCase();
                // Any line containing "domain" sets dnsSearch from its second token; with several
                // such lines the last one wins.
                if (line.contains("domain"))
                {
                    StringTokenizer st = new StringTokenizer(line," ");
                    st.nextToken();
                    dnsSearch  = st.nextToken().replace("'", "");
                }
                if (line.contains("nameserver"))
                {
                    // There is a possibility of multiple nameservers being listed.
                    StringTokenizer st = new StringTokenizer(line," ");
                    st.nextToken();
                    dnsServer = dnsServer + " " + st.nextToken().replace("'", "");
                    dnsServer = dnsServer.trim();
                }
                line = output.readLine();
            }
        }
        catch(IOException e)
        {

            AgentErrorHandler.handleException(e);
        }
    }

    private static int convertNetmaskToCIDR(InetAddress netmask) {

        // count the number of 1-bits
        byte[] netmaskBytes = netmask.getAddress();
        int cidr = 0;
        boolean zero = false;
        for(byte b : netmaskBytes) {
            int mask = 0x80;

            for(int i = 0; i < 8; i++) {
                // mask runs from 0x80 down to 0x01 and so only tests the byte's low 8 bits, which
                // keeps the sign extension of b out of the result.
                int result = b & mask;
                if(result == 0) {
                    zero = true;
                } else if(zero) {
                    throw new IllegalArgumentException("Invalid netmask.");
                } else {
                    cidr++;
                }

                mask >>>= 1;
            }
        }
        return cidr;
    }

    private static String convertCidrAddrToNetmask(String addr) throws UnknownHostException
    {

        String[] parts = addr.split("/");
        String ip = parts[0];
        int prefix;

        if (parts.length < 2) {
            prefix = 0;
        } else {
            prefix = Integer.parseInt(parts[1]);
        }

        int mask = 0xffffffff << (32 - prefix);

        int value = mask;
        byte[] bytes = new byte[]{
            (byte) (value >>> 24), (byte) (value >> 16 & 0xff), (byte) (value >> 8 & 0xff), (byte) (value & 0xff)};

        InetAddress netAddr = InetAddress.getByAddress(bytes);

        return netAddr.getHostAddress();
    }

    /**
     *
     * This takes in the values from the app and insert them into the config files
     *
     * Current supported Raspberry OS:
     * Buster and lower
     * Bookworm
     */
    public void setRPi(boolean dhcp, String ip, String mask, String router , String dnsServer, String dnsSearch) throws Exception
    {

        try
        {
            Process result = null;

            //check if changed
            boolean changed = false;
            if (dhcp != useDHCP) changed = true;
            if (!ip.equals(ipAddress)) changed = true;
            if (!mask.equals(netMask)) changed = true;
            if (!router.equals(gateway)) changed = true;
            if (!dnsServer.equals(this.dnsServer)) changed = true;
            if (!dnsSearch.equals(this.dnsSearch)) changed = true;
                
            if (!changed) return;

            linuxOs rpiOs = getLinuxOsRelease();

            // On Bookworm the settings go to the "Ethernet-Connection" profile through nmcli;
            // other codenames use the dhcpcd path and the eth0config script.
            if(rpiOs.version_codename.equalsIgnoreCase("bookworm"))
            {
                if (dhcp)
                {
                    // DHCP mode switches the method to auto and clears any static addresses,
                    // gateway, DNS and search entries so they do not linger alongside the lease.
                    String[] cmd = { "/bin/sh", "-c", String.format("nmcli con modify Ethernet-Connection ipv4.method "
                        + "auto ipv4.addresses \"\" ipv4.gateway \"\" ipv4.dns \"\" ipv4.dns-search \"\"")};
                    result = Runtime.getRuntime().exec(cmd);
                }
                else
                {
                    // values are passed as separate arguments so they are not interpreted by a shell
                    if (StringUtils.isNullOrEmpty(dnsSearch))
                    {
                        String[] cmd = { "nmcli", "con", "modify", "Ethernet-Connection", "ipv4.method", "manual", "ipv4.addresses", String.format("%s/%s", ip , convertNetmaskToCIDR(InetAddress.getByName(mask))), "ipv4.gateway", router , "ipv4.dns", dnsServer};
                        result = Runtime.getRuntime().exec(cmd);
                    }
                    else
                    {
                        // Same as the branch above, plus ipv4.dns-search, which is added only when
                        // a search domain was given.
                        String[] cmd = { "nmcli", "con", "modify", "Ethernet-Connection", "ipv4.method", "manual", "ipv4.addresses", String.format("%s/%s", ip , convertNetmaskToCIDR(InetAddress.getByName(mask))), "ipv4.gateway", router , "ipv4.dns", dnsServer, "ipv4.dns-search", dnsSearch};
                        result = Runtime.getRuntime().exec(cmd);
                    }
                }


                if (result != null)
                {
                    result.waitFor();
                    // A non-zero exit aborts with an exception before reboot, so the device is
                    // only restarted after nmcli accepted the change.
                    if (result.exitValue() != 0)  throw new Exception("Got Script result: " + result.exitValue());
                    String[] cmd = { "/bin/sh", "-c", "reboot"};
                    result = Runtime.getRuntime().exec(cmd);
                }

            }
            else
            {

                // The eth0config path expects dhcpcd, so the service is enabled first when no
                // dhcpcd process is found; the result of that command is not checked.
                if(!checkBuster_DHCPRunning())
                {
                    String[] cmd = { "/bin/sh", "-c", "systemctl enable dhcpcd"};
                    result = Runtime.getRuntime().exec(cmd);
                    if (result != null) result.waitFor();
                    result = null;
                }

                //First make sure the script is executable
                String[] cmd = { "chmod", "+x", "./ifacescripts/pi/eth0config"};
                result = Runtime.getRuntime().exec(cmd);
                result.waitFor();
                result = null;

                //then execute it to change properties
                if (dhcp)
                {
                    // Passing "true" selects DHCP; the script receives no other arguments in that
                    // case.
                    String[] cmd2 = { "/bin/sh", "-c", "./ifacescripts/pi/eth0config true" };
                    result = Runtime.getRuntime().exec(cmd2);
                }
                else
                {
                    // values are passed as positional parameters so the shell does not parse them as commands
                    String[] cmd2 = { "/bin/sh", "-c", "./ifacescripts/pi/eth0config false \"$1\" \"$2\" \"$3\" \"$4\" $5", "sh", ip , mask, router , dnsServer, dnsSearch};
                    result = Runtime.getRuntime().exec(cmd2);
                }

                if (result != null)
                {
                    result.waitFor();
                    // As in the Bookworm branch, a non-zero script exit throws and skips the
                    // reboot.
                    if (result.exitValue() != 0)  throw new Exception("Got Script result: " + result.exitValue());
                    String[] cmd2 = { "/bin/sh", "-c", "reboot"};
                    result = Runtime.getRuntime().exec(cmd2);
                }
            }
        }
        catch (Exception e)
        {
            AgentErrorHandler.handleException(e);
            throw e;
        }
    }

    @Override
    public String toString()
    {
        // Null strings and null nested configs are left out of the text rather than printed as
        // "null"; the proxy settings and the TLS and cookie fields are not included.
        return "NetworkConfig [networkType=" + networkType + ", numberOfICMPThreads=" + numberOfICMPThreads + ", icmpTimeout=" + icmpTimeout + ", ipScannerWaitTime=" + ipScannerWaitTime + ", " + (groupScanIntervalConfig != null ? "groupScanIntervalConfig=" + groupScanIntervalConfig + ", " : "") + (systemScanIntervalConfig != null ? "systemScanIntervalConfig=" + systemScanIntervalConfig + ", " : "") + (ipRanges != null ? "ipRanges=" + ipRanges + ", " : "") + "autoScan=" + autoScan + ", hostapdEnabled=" + hostapdEnabled + ", serverPort=" + serverPort + ", secureServerPort=" + secureServerPort + ", serverPortEnabled=" + serverPortEnabled + ", secureServerPortEnabled=" + secureServerPortEnabled + ", useDHCP=" + useDHCP + ", " + (interfaceName != null ? "interfaceName=" + interfaceName + ", " : "") + (interfaceDisplayName != null ? "interfaceDisplayName=" + interfaceDisplayName + ", " : "") + (ipAddress != null ? "ipAddress=" + ipAddress + ", " : "") + (netMask != null ? "netMask=" + netMask + ", " : "") + (gateway != null ? "gateway=" + gateway + ", " : "") + (dnsServer != null ? "dnsserver=" + dnsServer + ", " : "") + (dhcpServer != null ? "dhcpserver=" + dhcpServer + ", " : "") + (macAddress != null ? "macAddress=" + macAddress : "") + "]";
    }

    /**
     * Builds the change list from origConfig to this one. The top-level properties are handled
     * first, then the two scan interval configs under their own names. Last come IP ranges present
     * in origConfig whose rangeId is no longer found here. Each of those becomes a "delete" change
     * whose value is "fromIp,toIp", which syncPropertyChanges parses back.
     */
    public ObjectChangesList buildChangesList(NetworkConfig origConfig, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException, InterruptedException
    {
        ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, userId);

        ObjectChangesList.buildChangesList(changes, "groupScanIntervalConfig", null, origConfig.getGroupScanIntervalConfig(), getGroupScanIntervalConfig(), userId);
        ObjectChangesList.buildChangesList(changes, "systemScanIntervalConfig", null, origConfig.getSystemScanIntervalConfig(), getSystemScanIntervalConfig(), userId);

        //look for every range of config, that has been deleted
        for (IpRange range : origConfig.getIpRanges().toArray(new IpRange[origConfig.getIpRanges().size()]))
        {
            if (getIpRanges().getById(range.rangeId) == null)
            {
                //not contained, so it has been deleted
                ObjectChange objectChange = new ObjectChange(null, range.rangeId, "IpRange", "delete", range.fromIp + "," + range.toIp, null);
                changes.add(objectChange);
            }
        }

        return changes;
    }

    /**
     * Merges two concurrent edits: the property changes of each list are synchronized through
     * ObjectChangesList for the top-level config and both interval configs. Then deletions from
     * each side are replayed on the other. Returns this, the merged config.
     */
    public NetworkConfig syncPropertyChanges(NetworkConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException
    {
        ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "NetworkConfig"), this, changedChangeList.getMaxChanges(null, "NetworkConfig"));
        ObjectChangesList.syncPropertyChanges(origConfig.getGroupScanIntervalConfig(), origChangeList.getMaxChanges(null, "groupScanIntervalConfig"), getGroupScanIntervalConfig(), changedChangeList.getMaxChanges(null, "groupScanIntervalConfig"));
        ObjectChangesList.syncPropertyChanges(origConfig.getSystemScanIntervalConfig(), origChangeList.getMaxChanges(null, "systemScanIntervalConfig"), getSystemScanIntervalConfig(), changedChangeList.getMaxChanges(null, "systemScanIntervalConfig"));

        // A range deleted on the original side is removed here only if origConfig no longer holds
        // that from/to pair and this config still does. It is removed by rangeId when one is set,
        // else by the object itself.
        for (ObjectChange item : origChangeList.getDeletions(null, "IpRange"))
        {
            try
            {
                IpRange deletedRange = new IpRange();
                // The change value is "fromIp,toIp" as written by buildChangesList; a value
                // without a comma throws and the entry is skipped.
                String[] ipSplit     = item.property.split(",");
                deletedRange.fromIp  = ipSplit[0];
                deletedRange.toIp    = ipSplit[1];

                boolean delete = origConfig.ipRanges.getByRange(deletedRange) == null;

                deletedRange = ipRanges.getByRange(deletedRange);
                if ((deletedRange != null) && delete)
                {
                    if (StringUtils.isNullOrEmpty(deletedRange.rangeId)) ipRanges.remove(deletedRange);
                    else ipRanges.removeById(deletedRange.rangeId);
                }
            }
            catch (Exception e)
            {
            }
        }

        // Mirror of the loop above: deletions made in this config are applied to origConfig when
        // this config no longer has the range and origConfig still does.
        for (ObjectChange item : changedChangeList.getDeletions(null, "IpRange"))
        {
            try
            {
                IpRange deletedRange = new IpRange();
                String[] ipSplit = item.property.split(",");
                deletedRange.fromIp = ipSplit[0];
                deletedRange.toIp = ipSplit[1];

                boolean delete = ipRanges.getByRange(deletedRange) == null;

                deletedRange = origConfig.ipRanges.getByRange(deletedRange);
                if ((deletedRange != null) && delete)
                {
                    if (StringUtils.isNullOrEmpty(deletedRange.rangeId)) origConfig.ipRanges.remove(deletedRange);
                    else origConfig.ipRanges.removeById(deletedRange.rangeId);
                }
            }
            catch (Exception e)
            {
            }
        }
        return this;
    }

    /**
     * Save configuration
     * @param path Configuration location, including the filename
     * @param crypted True if it should be saved as crypted string, else false
     * @param updateTimestamp = true will update the timestamp, else false
     * @param writeBak = true writes a backup, else false
     * @throws Exception
     */
    @Override
    public synchronized void save(String path, boolean crypted, boolean updateTimestamp, boolean writeBak) throws Exception
    {
        // Refuses to write while the shutdown lock is held, so no config file is written once
        // shutdown has begun.
        if (LockManager.getInstance().isShutDownLock())
        {
            throw new Exception("System is shutting down. Config saving is locked");
        }

        super.save(path,crypted, updateTimestamp, writeBak);
    }

    /**
     * Save configuration with the proxy password written encoded
     * @param path the path to write the config to
     * @param updateTimestamp = true will update the timestamp, else false
     * @param writeBak = true writes a backup, else false
     * @throws Exception
     */
    @Override
    public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception
    {
        // Same shutdown guard as the other save, checked before the password is touched.
        if (LockManager.getInstance().isShutDownLock())
        {
            throw new Exception("System is shutting down. Config saving is locked");
        }

        // The password is encoded only for the write and restored in finally, so the in-memory
        // value stays decoded even if the parent save throws.
        String proxyPasswordOld = proxyPassword;
        
        if (!StringUtils.isNullOrEmpty(proxyPassword))
        {
            proxyPassword = encodePassword(proxyPassword);
        }
        else
        {
            // An empty or null password is restored as "", so a null password becomes an empty
            // string after saving.
            proxyPasswordOld = "";
        }

        try
        {
            super.save(path, updateTimestamp, writeBak);
        }
        finally
        {
            proxyPassword = proxyPasswordOld;
        }
    }

    @Override
    public synchronized boolean load(String path) throws Exception
    {
        boolean result = super.load(path);

        if (result)
        {
            // Files with version above zero hold an encoded password and are decoded. Version 0
            // marks the old format, which is re-saved at once through the encoding save, still
            // holding the password as read.
            if (version > 0)
            {
                proxyPassword = decodePassword(proxyPassword);
            }
            else //old config, needs resaving
            {
                //so we do resave with new config format
                save(path, true, true);
            }
        }
        
        // Applied after every load, even a failed one, so the JVM's http.keepAlive system property
        // always follows the current httpKeepAlive value.
        System.setProperty("http.keepAlive", Boolean.toString(isHttpKeepAlive()));
        
        return result;
    }

    /**
     * Deep-copies the config by round-tripping it through JSON. The copy's non-empty proxy
     * password is replaced with a fixed mask before it is shown in a UI. The original object keeps
     * the real password.
     */
    public synchronized NetworkConfig buildGuiClone() throws JSONStreamException, IOException
    {
        String json       = JSONMapper.toJSON(this);
        NetworkConfig obj = JSONMapper.fromJSON(json, NetworkConfig.class);

        if (!StringUtils.isNullOrEmpty(obj.proxyPassword))
        {
            obj.proxyPassword = "############";
        }
        
        return obj;
    }
    
    public synchronized void rebuildDesktopUrlFile()
    {
        // The shortcut is named after the brand, lowercased with a ".url" suffix, and written to
        // the process's current working directory.
        String fileName = Paths.get("").toAbsolutePath().toString() + "/" + Branding.brand.toLowerCase() + ".url";
        
        File f = new File(fileName);
        if (f.exists())
        {
            // Any existing shortcut is deleted first, so it is fully rewritten.
            f.delete();
        }
        
        int port = serverPort;
        
        if (secureServerPortEnabled)
        {
            port = secureServerPort;
        }
        
        try
        {
            OutputStream urlStream = new FileOutputStream(fileName);
            OutputStreamWriter writer = new OutputStreamWriter(urlStream);
            // Internet Shortcut format with CRLF line endings: a section header, the url line,
            // then empty IDList and HotKey=0 entries.
            writer.write("[InternetShortcut]\r\n");
            if (secureServerPortEnabled)
            {
                writer.write("url=https://localhost:" + port + "/\r\n");
            }
            else
            {
                writer.write("url=http://localhost:" + port + "/\r\n");
            }
            writer.write("IDList=\r\n");
            writer.write("HotKey=0\r\n");
            writer.flush();
            writer.close();
            urlStream.close();
        }
        catch (Exception e)
        {
            // Write failures are reported to the error handler and not rethrown, so callers are
            // not told whether the shortcut was written.
            AgentErrorHandler.handleException(e);
        }        
    }
}
