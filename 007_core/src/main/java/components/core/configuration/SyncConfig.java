/*
 * Holds the agent's synchronization settings: the sync mode, the server address and credentials,
 * timeouts and retries, proxy settings, mail addresses, and the mail store and scheduling
 * sub-configurations. Every getter and setter is synchronized on the instance. load and save wrap
 * the base class file handling, so secrets are stored encoded on disk but held in plain form in
 * memory. The check methods validate the settings needed by the active sync mode, and the
 * change-list methods compare this instance with an original copy section by section. getSyncClone
 * and buildGuiClone produce copies, and the GUI copy has its secrets masked.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.branding.Branding;
import components.base.utils.StringUtils;
import components.common.mail.store.MailStoreProperties;
import components.common.mail.store.MailStoreTypes;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.manager.AgentManager;
import components.core.sync.SyncModes;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

///////////////////////////////////////////////////////////////////////////////
//
// <SyncConfig.java>
//
// Configuration data for synchronization settings
//
///////////////////////////////////////////////////////////////////////////////
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncConfig extends LockedConfig
{
    // Dedicated queue config for mail sending 
    private TaskIntervalConfig mailQueueIntervalConfig;
    
    //-------------------------------------------------------------------------
    protected int currentVersion() { return 6; }

    /**
     * Synchronization mode
     */
    @ObjectPropertyChange
    private int syncMode = SyncModes.disabled.getValue();

    /**
     * Sync Server URL
     */
    @ObjectPropertyChange
    private String syncServerURL = "";
    
    /**
     * Sync Server Port
     */
    @ObjectPropertyChange
    private int syncServerPort = 443;
    
    /**
     * Sync Server Login Name
     */
    @ObjectPropertyChange
    private String syncServerLoginName;
    
    /**
     * Sync Server Password
     */
    @ObjectPropertyChange
    private String syncServerLoginPasswd;

    /**
     * Sync Server socket timeout used for connecting to the sync server
     */
    @ObjectPropertyChange
    private int syncServerTimeout = 10000;

    /**
     * Sync Server socket timeout used to read actual sync data from the 
     * sync server
     */
    @ObjectPropertyChange
    private int syncServerReadTimeout = 115;

    /**
     * specific sync read timeout for the status pull calls 
     */
    @ObjectPropertyChange
    private int syncPullReadTimeout = 10;
    
    /**
     * Support update setting indicating to the server whether
     * the Agent accepts updates.
     */
    @ObjectPropertyChange
    private boolean supportUpdates;
    
    /**
     * Recipient of the sync mail 
     */
    @ObjectPropertyChange
    private String syncMailAddress = "";

    /**
     * Receive mailbox address for the sync process.  
     */
    @ObjectPropertyChange
    private String syncReceiveMailAddress = "";

    /**
     * Subject of the sync mail
     */
    @ObjectPropertyChange
    private String syncMailSubject = Branding.agentShortName + " AgentData";

    /**
     * Mail store access configuration for the configured receive mailbox. 
     */
    private MailStoreProperties mailStoreConfig;
    
    /**
     * Sync interval
     */
    private TaskIntervalConfig syncIntervalConfig;
    
    /**
     * Synchronization status change flag.
     * Trigger sync on status changes 
     */
    @ObjectPropertyChange
    private boolean syncAfterStatusUpdate = false;

    /**
     * Synchronization VBM counter update flag.
     * Trigger sync after a counter update is performed. 
     */
    @ObjectPropertyChange
    private boolean syncAfterVBMCounterUpdate = true;    

    /**
     * Synchronization on Ticket change flag.
     * Trigger sync on a ticket status change or node change.
     */
    @ObjectPropertyChange
    private boolean syncOnTicket = true;
    
    /**
     * Synchronization enabled flag.
     * This flag triggers the scheduled sync request.    
     */
    @ObjectPropertyChange
    private boolean syncIntervalEnabled = true;
    
    /**
     * bi-directional mail checks enabled flag
     */
    @ObjectPropertyChange
    private boolean syncBidiEnabled = true;
    
    /**
     * Checks the ssl certificates when polling or sending
     * data to the sync server
     */
    @ObjectPropertyChange
    private boolean checkServerCert = true;

    /**
     * Proxy Server used to connect to the sync server.
     */
    @ObjectPropertyChange
    private String proxyServer;
    
    /**
     * Proxy Port used to connect to the sync server
     */
    @ObjectPropertyChange
    private int proxyPort = 8080;
    
    /**
     * User name used for authentication of the proxy
     */
    @ObjectPropertyChange
    private String proxyUser;
    
    /**
     * Proxy password for authentication of the proxy user
     */
    @ObjectPropertyChange
    private String proxyPassword;
    
    /**
     * Proxy Mode used to connect to the sync server
     *  - headers for transparent proxies (default)
     *  - https tunneling for proxy servers requiring a CONNECT request
     */
    @ObjectPropertyChange
    private boolean proxyUseSSLTunnel = false;
    
    /**
     * Max attachement size for email synchronisation.
     */
    @ObjectPropertyChange
    private int syncMailMaxAttachementSize = 0;

    /**
     * Number of sync connect tries.
     */
    @ObjectPropertyChange
    private int syncConnectTries = 4;

    /**
     * Sync wait time between connect tries in millis
     */
    @ObjectPropertyChange
    private int syncReconnectWait = 90000;
 
    /**
     * Sync post speed limit to use during message upload in bytes/sec
     * (values <= 0 fall back to the default)
     */
    @ObjectPropertyChange
    private int syncPostSpeedLimit = 8192;
    
    /**
     * Set to true if processed sync emails should be kept and not deleted
     * from the receive mailbox.
     */
    @ObjectPropertyChange
    private boolean keepSyncMails = false;
    
    /**
     * Defines if the sync server is handling the parsing and analyzation
     * of the received mail ticket requests.
     */
    @ObjectPropertyChange
    private boolean serverSideMailHandling = false;

    /**
     * Defines if agent licensing of ticket based agents is handled by the sync 
     * server.
     */
    @ObjectPropertyChange
    private boolean serverAgentLicensing = true;
    
    /**
     * Defines if brand data is downloaded via the sync server.
     */
    @ObjectPropertyChange
    private boolean serverBrandDownload = true;

    /**
     * sync version indicates the highest version of the sync protocol 
     * supported by the agent 
     */
    @ObjectPropertyChange
    private int syncVersion = 2;

    /**
     * flag to enable agent status pull from the sync server instead of always
     * pushing the status 
     */
    @ObjectPropertyChange
    private boolean usePullSync = true;

    /**
     * Amq sync configuration entries
     */
    private AmqSyncConfig amqSyncConfig = null;
    
    /**
     * flag disabling encryption of the sync data.
     */
    private boolean disableEncrypt = false;

    /**
     * ultra privacy flag reducing/avoiding synchronization of privacy related 
     * object fields
     */
    private boolean ultraPrivacy = false;
    
    //-------------------------------------------------------------------------
    /**
     * Constructs a new configuration instance.
     */
    public SyncConfig()
    {
        // Builds the default sync schedule as an interval of 1 in days, then sets its day and hour
        // flags and its hour value on TaskIntervalConfig, which decides what those settings mean
        // for the scheduler.
        syncIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        syncIntervalConfig.setDays(true);
        syncIntervalConfig.setHours(false);
        syncIntervalConfig.setHour(1, true);
        
        // Created here so that load, save, checkStoreConfig and buildGuiClone can call
        // mailStoreConfig without a null check; if setMailStoreConfig later stores null, each of
        // those methods throws a NullPointerException.
        mailStoreConfig = new MailStoreProperties();

        // The mail sending queue has its own schedule, an interval of 10 minutes, which is kept
        // apart from the sync schedule built above.
        mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 10, true);
        mailQueueIntervalConfig.setHours(true);
        mailQueueIntervalConfig.setDays(true);
    }

    //-------------------------------------------------------------------------
    public synchronized TaskIntervalConfig getSyncIntervalConfig()
    {
        // Returns the live object rather than a copy, so a caller that changes it changes this
        // configuration and also any clone made by getSyncClone, which shares the same instance.
        return syncIntervalConfig;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncIntervalConfig
    (
        TaskIntervalConfig syncIntervalConfig
    )
    {
        // No null check is made; whatever is stored here is passed on by buildChangesList and
        // syncPropertyChanges, which read it through the getter.
        this.syncIntervalConfig = syncIntervalConfig;
    }

    //-------------------------------------------------------------------------
    public synchronized String getSyncServerURL()
    {
        if (!StringUtils.isNullOrEmpty(syncServerURL))
        {
            if (syncServerURL.toLowerCase().startsWith("http://"))
            {
                return syncServerURL.replaceFirst("http://", "");
            }
            if (syncServerURL.toLowerCase().startsWith("https://"))
            {
                return syncServerURL.replaceFirst("https://", "");
            }
        }
        // Null, empty and prefix-free values come back unchanged; the stored field itself is never
        // altered, so checkServerConfig and getSyncClone see the raw value with any scheme still
        // in place.
        return syncServerURL;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncServerURL(String syncServerURL)
    {
        this.syncServerURL = syncServerURL;
    }

    //-------------------------------------------------------------------------
    public synchronized String getSyncServerLoginName()
    {
        return syncServerLoginName;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncServerLoginName
    (
        String syncServerLoginName
    )
    {
        this.syncServerLoginName = syncServerLoginName;
    }

    //-------------------------------------------------------------------------
    public synchronized String getSyncServerLoginPasswd()
    {
        // Between load and save this holds the decoded value, because load decodes it after
        // reading and save restores the plain value after writing.
        return syncServerLoginPasswd;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncServerLoginPasswd(String syncServerLoginPDW)
    {
        // Expects the plain password; save encodes it only for the time of the write.
        this.syncServerLoginPasswd = syncServerLoginPDW;
    }

    //-------------------------------------------------------------------------
    public synchronized int getSyncServerTimeout()
    {
        return syncServerTimeout;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncServerTimeout(int syncServerTimeout)
    {
        this.syncServerTimeout = syncServerTimeout;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isSupportUpdates()
    {
        return supportUpdates;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSupportUpdates(boolean supportUpdates)
    {
        this.supportUpdates = supportUpdates;
    }

    //-------------------------------------------------------------------------
    public synchronized String getSyncMailAddress()
    {
        return syncMailAddress;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncMailAddress(String syncMailAddress)
    {
        this.syncMailAddress = syncMailAddress;
    }

    //-------------------------------------------------------------------------
    public synchronized String getSyncReceiveMailAddress()
    {
        // checkStoreConfig requires this to be non-empty whenever the store settings are
        // validated.
        return syncReceiveMailAddress;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncReceiveMailAddress
    (
        String syncReceiveMailAddress
    )
    {
        this.syncReceiveMailAddress = syncReceiveMailAddress;
    }
    
    //-------------------------------------------------------------------------
    public synchronized MailStoreProperties getMailStoreConfig()
    {
        // Live object shared with callers; the constructor guarantees it is non-null until a
        // setter replaces it.
        return mailStoreConfig;
    }

    //-------------------------------------------------------------------------
    public synchronized void setMailStoreConfig
    (
        MailStoreProperties mailStoreConfig
    )
    {
        this.mailStoreConfig = mailStoreConfig;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isSyncAfterStatusUpdate()
    {
        return syncAfterStatusUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncAfterStatusUpdate
    (
        boolean syncAfterStatusUpdate
    )
    {
        // load forces this flag back to false after every successful load, so a true value set
        // here lasts only until the next load, even though save writes it to the file.
        this.syncAfterStatusUpdate = syncAfterStatusUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isSyncAfterVBMCounterUpdate()
    {
        return syncAfterVBMCounterUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncAfterVBMCounterUpdate
    (
        boolean syncAfterVBMCounterUpdate
    )
    {
        this.syncAfterVBMCounterUpdate = syncAfterVBMCounterUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isSyncIntervalEnabled()
    {
        return syncIntervalEnabled;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncIntervalEnabled
    (
        boolean syncIntervalEnabled
    )
    {
        this.syncIntervalEnabled = syncIntervalEnabled;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isSyncBidiEnabled()
    {
        // In eMail mode checkConfig validates the receive mailbox settings through
        // checkStoreConfig only when this flag is true.
        return syncBidiEnabled;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncBidiEnabled(boolean syncBidiEnabled)
    {
        this.syncBidiEnabled = syncBidiEnabled;
    }

    //-------------------------------------------------------------------------
    public synchronized String getSyncMailSubject()
    {
        return syncMailSubject;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncMailSubject(String syncMailSubject)
    {
        this.syncMailSubject = syncMailSubject;
    }
    
    //-------------------------------------------------------------------------
    public synchronized int getSyncMode()
    {
        // Raw integer mode; the check methods turn it into a SyncModes value through SyncModes.get
        // before switching on it.
        return syncMode;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncMode(int syncMode)
    {
        this.syncMode = syncMode;
    }
    
    //-------------------------------------------------------------------------
    public synchronized int getSyncServerPort()
    {
        return syncServerPort;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncServerPort(int syncServerPort)
    {
        this.syncServerPort = syncServerPort;
    }
    
    //-------------------------------------------------------------------------
    public synchronized boolean isSyncEnabled()
    {
        // Any positive mode value counts as enabled, whichever SyncModes entry it maps to.
        return (syncMode > 0);
    }

    //-------------------------------------------------------------------------
    public synchronized TaskIntervalConfig getMailQueueIntervalConfig()
    {
        // Returns the shared instance; getSyncClone copies only the reference.
        return mailQueueIntervalConfig;
    }

    //-------------------------------------------------------------------------
    public synchronized void setMailQueueIntervalConfig
    (
        TaskIntervalConfig mailQueueIntervalConfig
    )
    {
        this.mailQueueIntervalConfig = mailQueueIntervalConfig;
    }
    
    //-------------------------------------------------------------------------
    public synchronized boolean isCheckServerCert()
    {
        return checkServerCert;
    }

    //-------------------------------------------------------------------------
    public synchronized void setCheckServerCert(boolean checkServerCert)
    {
        this.checkServerCert = checkServerCert;
    }

    //-------------------------------------------------------------------------
    public synchronized String getProxyServer()
    {
        return proxyServer;
    }

    //-------------------------------------------------------------------------
    public synchronized void setProxyServer(String proxyServer)
    {
        this.proxyServer = proxyServer;
    }

    //-------------------------------------------------------------------------
    public synchronized int getProxyPort()
    {
        return proxyPort;
    }

    //-------------------------------------------------------------------------
    public synchronized void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    //-------------------------------------------------------------------------
    public synchronized String getProxyUser()
    {
        return proxyUser;
    }

    //-------------------------------------------------------------------------
    public synchronized void setProxyUser(String proxyUser)
    {
        this.proxyUser = proxyUser;
    }

    //-------------------------------------------------------------------------
    public synchronized String getProxyPassword()
    {
        return proxyPassword;
    }

    //-------------------------------------------------------------------------
    public synchronized void setProxyPassword(String proxyPassword)
    {
        this.proxyPassword = proxyPassword;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isProxyUseSSLTunnel()
    {
        return proxyUseSSLTunnel;
    }

    //-------------------------------------------------------------------------
    public synchronized void setProxyUseSSLTunnel(boolean proxyUseSSLTunnel)
    {
        this.proxyUseSSLTunnel = proxyUseSSLTunnel;
    }

    //-------------------------------------------------------------------------
    public synchronized int getSyncMailMaxAttachementSize()
    {
        // The default of 0 is kept as is; the getter applies no fallback, unlike
        // getSyncPostSpeedLimit.
        return syncMailMaxAttachementSize;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncMailMaxAttachementSize
    (
        int maxAttachementSize
    )
    {
        this.syncMailMaxAttachementSize = maxAttachementSize;
    }

    //-------------------------------------------------------------------------
    public synchronized int getSyncConnectTries()
    {
        return syncConnectTries;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncConnectTries(int syncConnectTries)
    {
        this.syncConnectTries = syncConnectTries;
    }

    //-------------------------------------------------------------------------
    public synchronized int getSyncReconnectWait()
    {
        // Wait time in milliseconds between the connect tries counted by syncConnectTries; the
        // default is 90000.
        return syncReconnectWait;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncReconnectWait(int syncReconnectWait)
    {
        this.syncReconnectWait = syncReconnectWait;
    }

    //-------------------------------------------------------------------------
    public synchronized int getSyncPostSpeedLimit()
    {
        // A value of zero or below is replaced by the default and written back to the field, so
        // this getter can change state. For example, after setSyncPostSpeedLimit(-1) the first
        // call stores and returns 8192.
        if (syncPostSpeedLimit <= 0)
        {
            syncPostSpeedLimit = 8192;
        }
        return syncPostSpeedLimit;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncPostSpeedLimit(int syncPostSpeedLimit)
    {
        // Any value is accepted here, zero and negative values included; the correction happens
        // only in the getter.
        this.syncPostSpeedLimit = syncPostSpeedLimit;
    }
    
    //-------------------------------------------------------------------------
    public synchronized boolean isKeepSyncMails()
    {
        return keepSyncMails;
    }

    //-------------------------------------------------------------------------
    public synchronized void setKeepSyncMails(boolean keepSyncMails)
    {
        this.keepSyncMails = keepSyncMails;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isServerSideMailHandling()
    {
        // checkManagerMailConfig returns true only when this is set and the server settings pass
        // checkServerConfig.
        return serverSideMailHandling;
    }

    //-------------------------------------------------------------------------
    public synchronized void setServerSideMailHandling
    (
        boolean serverSideMailHandling
    )
    {
        this.serverSideMailHandling = serverSideMailHandling;
    }
    
    //-------------------------------------------------------------------------
    public synchronized boolean isServerAgentLicensing()
    {
        return serverAgentLicensing;
    }

    //-------------------------------------------------------------------------
    public synchronized void setServerAgentLicensing
    (
        boolean serverAgentLicensing
    )
    {
        this.serverAgentLicensing = serverAgentLicensing;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isSyncOnTicket()
    {
        return syncOnTicket;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncOnTicket(boolean syncOnTicket)
    {
        this.syncOnTicket = syncOnTicket;
    }
    
    //-------------------------------------------------------------------------
    public synchronized boolean isServerBrandDownload()
    {
        return serverBrandDownload;
    }

    //-------------------------------------------------------------------------
    public synchronized void setServerBrandDownload
    (
        boolean serverBrandDownload
    )
    {
        this.serverBrandDownload = serverBrandDownload;
    }

    //-------------------------------------------------------------------------
    public synchronized int getSyncVersion()
    {
        return syncVersion;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncVersion(int syncVersion)
    {
        this.syncVersion = syncVersion;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isUsePullSync()
    {
        // The class defines no setter for this flag, so only the default or a value read into the
        // field changes it.
        return usePullSync;
    }

    //-------------------------------------------------------------------------
    public synchronized int getSyncServerReadTimeout()
    {
        return syncServerReadTimeout;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncServerReadTimeout(int syncServerReadTimeout)
    {
        this.syncServerReadTimeout = syncServerReadTimeout;
    }

    //-------------------------------------------------------------------------
    public synchronized int getSyncPullReadTimeout()
    {
        return syncPullReadTimeout;
    }

    //-------------------------------------------------------------------------
    public synchronized void setSyncPullReadTimeout(int syncPullReadTimeout)
    {
        this.syncPullReadTimeout = syncPullReadTimeout;
    }
    
    //-------------------------------------------------------------------------
    public synchronized boolean isDisableEncrypt()
    {
        return disableEncrypt;
    }

    //-------------------------------------------------------------------------
    public synchronized void setDisableEncrypt(boolean disableEncrypt)
    {
        this.disableEncrypt = disableEncrypt;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isUltraPrivacy()
    {
        return ultraPrivacy ;
    }

    //-------------------------------------------------------------------------
    public synchronized void setUltraPrivacy(boolean ultraPrivacy)
    {
        this.ultraPrivacy = ultraPrivacy;
    }

    //-------------------------------------------------------------------------
    public synchronized AmqSyncConfig getAmqSyncConfig()
    {
        // Defaults to null, and no method shown here creates it, so callers must handle a null
        // result.
        return amqSyncConfig;
    }

    //-------------------------------------------------------------------------
    public synchronized void setAmqSyncConfig(AmqSyncConfig amqSyncConfig)
    {
        this.amqSyncConfig = amqSyncConfig;
    }

    //-------------------------------------------------------------------------
    @Override
    public synchronized boolean load(String path) throws Exception
    {
        // Secrets are handled only when the base class reports a successful load; on failure the
        // result is returned untouched.
        boolean result = super.load(path);
        if (result)
        {
            // Reset on each load, so the status-change trigger starts off after every restart
            // whatever the file holds.
            syncAfterStatusUpdate = false;

            // The server login password is decoded for every file version, before the version
            // check below.
            syncServerLoginPasswd = decodePassword(syncServerLoginPasswd);

            // The version field comes from the base class; for files with a version above zero the
            // mail store password and client secret are also decoded, restoring the plain form
            // that save encoded.
            if (version > 0)
            {
                // handle passwords here
                mailStoreConfig.setMailStorePasswd(
                    decodePassword(mailStoreConfig.getMailStorePasswd()));
                
                mailStoreConfig.setClientSecret(
                    decodePassword(mailStoreConfig.getClientSecret()));
            }
            else
            {
                // For a version-zero file the mail store secrets are not decoded; the file is
                // rewritten at once with a timestamp update and a backup, and save then encodes
                // the secrets as held in memory.
                save(path, true, true);
            }
        }
        // Reports the base class load result, whether or not the rewrite above happened.
        return result;
    }

    //-------------------------------------------------------------------------
    @Override
    public synchronized void save
    (
        String path, 
        boolean updateTimestamp, 
        boolean writeBak
    )
    throws Exception
    {
        // Keep the plain value so it can be put back after writing.
        String syncServerLoginPasswdOld = syncServerLoginPasswd;
        // Only a non-empty password is encoded; null and empty values are written as they are.
        if (!StringUtils.isNullOrEmpty(syncServerLoginPasswd))
        {
            syncServerLoginPasswd = encodePassword(syncServerLoginPasswd);
        }
        else
        {
            // A null or empty password is restored as the empty string, so a null value becomes ""
            // after any save.
            syncServerLoginPasswdOld = "";
        }
        
        // Same save-and-encode step for the mail store password; the value is read through the
        // getter of the shared MailStoreProperties.
        String mailStorePasswdOld = mailStoreConfig.getMailStorePasswd();
        if (!StringUtils.isNullOrEmpty(mailStorePasswdOld))
        {
            mailStoreConfig.setMailStorePasswd(
                encodePassword(mailStoreConfig.getMailStorePasswd()));
        }
        else
        {
            // As with the login password, null becomes "" when restored.
            mailStorePasswdOld = "";
        }
        
        // The client secret goes through the same encode-and-restore sequence as the two passwords
        // above.
        String clientSecretOld = mailStoreConfig.getClientSecret();
        if (!StringUtils.isNullOrEmpty(clientSecretOld))
        {
            mailStoreConfig.setClientSecret(
                encodePassword(mailStoreConfig.getClientSecret()));
        }
        else
        {
            clientSecretOld = "";
        }
        
        // The finally block restores the plain values even if the base save throws; without it,
        // memory would keep the encoded form and the next save would encode it a second time.
        try
        {
            super.save(path, updateTimestamp, writeBak);
        }
        finally
        {
            // Restore all three secrets, so callers keep reading decoded values after saving.
            syncServerLoginPasswd = syncServerLoginPasswdOld;
            mailStoreConfig.setMailStorePasswd(mailStorePasswdOld);
            mailStoreConfig.setClientSecret(clientSecretOld);
        }
    }

    //-------------------------------------------------------------------------
    public boolean checkStoreConfig()
    {
        // Unlike the accessors, this method is not synchronized and reads syncMailSubject directly
        // from the field, while the mail store values are read through the shared
        // MailStoreProperties.
        boolean result = true;
        // The result is built with &=, which does not short-circuit, so every check runs; a single
        // empty subject, folder, server or receive address makes the result false.
        result &= !StringUtils.isNullOrEmpty(syncMailSubject);
        result &= !StringUtils.isNullOrEmpty(
            mailStoreConfig.getMailStoreFolder());
        result &= !StringUtils.isNullOrEmpty(
            mailStoreConfig.getMailStoreServer());
        result &= !StringUtils.isNullOrEmpty(getSyncReceiveMailAddress());
        
        // The stored type value is mapped to a MailStoreTypes entry, which decides whether the
        // extra fields below are required.
        MailStoreTypes type = MailStoreTypes.get(
            mailStoreConfig.getMailStoreType());
        // Both O365 store types also require a client id, a client secret and a tenant id; other
        // types need only the four common fields.
        if ((type == MailStoreTypes.O365_IMAP) ||
            (type == MailStoreTypes.O365_POP))
        {
            result &= !StringUtils.isNullOrEmpty(mailStoreConfig.getClientId());
            result &= !StringUtils.isNullOrEmpty(
                mailStoreConfig.getClientSecret());
            result &= !StringUtils.isNullOrEmpty(mailStoreConfig.getTenantId());
        }
        
        return result;
    }

    //-------------------------------------------------------------------------
    public boolean checkServerConfig()
    {
        // Checks the raw field, scheme included, and requires a positive port. For example, an
        // empty URL or a port of 0 gives false.
        boolean result = true;
        result &= !StringUtils.isNullOrEmpty(syncServerURL);
        result &= (syncServerPort > 0);
        return result;
    }
    
    //-------------------------------------------------------------------------
    public boolean isDirectSync()
    {
        // Only the HTTP and HTTPS modes can give true, and only when the server settings are
        // complete; every other mode gives false.
        boolean result = false;

        switch (SyncModes.get(syncMode))
        {
            case HTTPS:
            case HTTP:
                result = checkServerConfig();
                break;
            default:
        }
        
        return result;
    }
    
    //-------------------------------------------------------------------------
    public boolean checkConfig
    (
        String agentId
    )
    {
        // Validation depends on the mode, and modes not listed in the switch stay false.
        boolean result = false;

        switch (SyncModes.get(syncMode))
        {
            case HTTPS:
            case HTTP:
                result = checkServerConfig();
                break;
            case eMail:
                // eMail mode asks AgentManager for the SMTP configuration of the given agent, so
                // agentId must be known to the manager's config handler.
                result = AgentManager.getInstance().
                    getConfigHandler(agentId).getSmtpConfig().checkConfig();
                // A recipient address for outgoing sync mail is required in eMail mode.
                result &= !StringUtils.isNullOrEmpty(getSyncMailAddress());

                // The receive-side mailbox is validated only when bi-directional mail checks are
                // enabled.
                if (isSyncBidiEnabled())
                {
                    result &= checkStoreConfig();
                }
                break;
            default:
        }
        
        return result;
    }
    
    //-------------------------------------------------------------------------
    public boolean checkManagerMailConfig()
    {
        // True only in HTTP or HTTPS mode, with valid server settings and server-side mail
        // handling enabled.
        boolean result = false;
        
        switch (SyncModes.get(syncMode))
        {
            case HTTPS:
            case HTTP:
                result = checkServerConfig();
                result &= isServerSideMailHandling();
                break;
            default:
        }
        
        return result;
    }

    //-------------------------------------------------------------------------
    public ObjectChangesList buildChangesList
    (
        SyncConfig origConfig,
        String userId
    )
    throws NoSuchFieldException, SecurityException, IllegalAccessException
    {
        // Compares only fields marked @ObjectPropertyChange; the three nested configurations carry
        // no such mark and are compared below, each under its own name.
        ObjectChangesList changes = 
            ObjectChangesList.buildChangesList(null, origConfig, this, userId);

        // Each nested configuration is compared with its counterpart in origConfig, and its
        // changes are added to the same list under the given name.
        ObjectChangesList.buildChangesList(changes, 
            "mailQueueIntervalConfig", null, 
            origConfig.getMailQueueIntervalConfig(), 
            getMailQueueIntervalConfig(), 
            userId);

        ObjectChangesList.buildChangesList(changes, 
            "syncIntervalConfig", null, 
            origConfig.getSyncIntervalConfig(), 
            getSyncIntervalConfig(), 
            userId);

        ObjectChangesList.buildChangesList(changes, 
            "mailStoreConfig", null, 
            origConfig.getMailStoreConfig(), 
            getMailStoreConfig(), 
            userId);
        
        // The combined list covers the top-level fields and all three nested configurations.
        return changes;
    }

    //-------------------------------------------------------------------------
    public SyncConfig syncPropertyChanges
    (
        SyncConfig origConfig,
        ObjectChangesList origChangeList,
        ObjectChangesList changedChangeList
    )
    throws 
        IllegalArgumentException, 
        IllegalAccessException, 
        NoSuchFieldException, 
        InterruptedException
    {
        // Applies the change entries for the "SyncConfig" key from both lists to this instance,
        // against origConfig; the key strings used here and below must match the names under which
        // the changes were recorded.
        ObjectChangesList.syncPropertyChanges(
            origConfig, 
            origChangeList.getMaxChanges(null, "SyncConfig"), 
            this, 
            changedChangeList.getMaxChanges(null, "SyncConfig"));

        // The three nested configurations are handled one by one in the same way, each pair of
        // objects matched with the entries under that configuration's name.
        ObjectChangesList.syncPropertyChanges(
            origConfig.getMailQueueIntervalConfig(),
            origChangeList.getMaxChanges(null, "mailQueueIntervalConfig"),
            getMailQueueIntervalConfig(), 
            changedChangeList.getMaxChanges(null, "mailQueueIntervalConfig"));

        ObjectChangesList.syncPropertyChanges(
            origConfig.getSyncIntervalConfig(),
            origChangeList.getMaxChanges(null, "syncIntervalConfig"),
            getSyncIntervalConfig(), 
            changedChangeList.getMaxChanges(null, "syncIntervalConfig"));

        ObjectChangesList.syncPropertyChanges(
            origConfig.getMailStoreConfig(),
            origChangeList.getMaxChanges(null, "mailStoreConfig"),
            getMailStoreConfig(), 
            changedChangeList.getMaxChanges(null, "mailStoreConfig"));

        // This instance is changed in place and returned, so the call can be chained.
        return this;
    }

    //-------------------------------------------------------------------------
    @XmlTransient
    public SyncConfig getSyncClone()
    {
        // The new instance runs the constructor, so it starts with its own default interval
        // configs and a fresh MailStoreProperties before the fields below are assigned.
        SyncConfig s = new SyncConfig();
        
        // Only the reference is copied, so the clone and this instance share one mail queue
        // schedule object.
        s.mailQueueIntervalConfig = mailQueueIntervalConfig;
        s.syncMode = syncMode;
        s.syncServerURL = syncServerURL;
        s.syncServerPort = syncServerPort;
        s.syncServerLoginName = syncServerLoginName;
        // The password is copied in its current in-memory form, which is the decoded value between
        // load and save.
        s.syncServerLoginPasswd = syncServerLoginPasswd;
        s.syncServerTimeout = syncServerTimeout;
        s.syncServerReadTimeout = syncServerReadTimeout;
        s.syncPullReadTimeout = syncPullReadTimeout;
        s.supportUpdates = supportUpdates;
        s.syncMailAddress = syncMailAddress;
        s.syncReceiveMailAddress = syncReceiveMailAddress;
        // Also a shared reference; a change made through either object's getter is seen by both.
        s.syncIntervalConfig = syncIntervalConfig;
        s.syncMailSubject = syncMailSubject;
        s.syncAfterStatusUpdate = syncAfterStatusUpdate;
        s.syncAfterVBMCounterUpdate = syncAfterVBMCounterUpdate;
        s.syncOnTicket = syncOnTicket;
        s.syncIntervalEnabled = syncIntervalEnabled;
        s.syncBidiEnabled = syncBidiEnabled;
        s.checkServerCert = checkServerCert;
        s.proxyServer = proxyServer;
        s.proxyPort = proxyPort;
        s.proxyUser = proxyUser;
        s.proxyPassword = proxyPassword;
        s.proxyUseSSLTunnel = proxyUseSSLTunnel;
        s.syncMailMaxAttachementSize = syncMailMaxAttachementSize;
        s.syncConnectTries = syncConnectTries;
        s.syncReconnectWait = syncReconnectWait;
        s.syncPostSpeedLimit = syncPostSpeedLimit;
        s.keepSyncMails = keepSyncMails;
        s.serverSideMailHandling = serverSideMailHandling;
        s.serverAgentLicensing = serverAgentLicensing;
        s.serverBrandDownload = serverBrandDownload;
        s.syncVersion = syncVersion;
        s.usePullSync = usePullSync;
        s.disableEncrypt = disableEncrypt;
        s.ultraPrivacy = ultraPrivacy;
        s.serverBrandDownload = serverBrandDownload;
            
        // The remaining fields are plain values or strings, so the clone's own settings cannot be
        // altered through this instance.
        return s;
    }

    //-------------------------------------------------------------------------
    public SyncConfig buildGuiClone()
    throws JSONStreamException, IOException
    {
        // Serializing to JSON and reading back gives a copy that shares no objects with this
        // instance, as far as the JSON mapping covers its fields.
        String json = JSONMapper.toJSON(this);
        SyncConfig obj = JSONMapper.fromJSON(
            json, SyncConfig.class);
        // Each non-empty secret is replaced by a fixed placeholder, while null and empty ones are
        // left alone, so the copy still shows whether a secret was set without showing its value.
        if (!StringUtils.isNullOrEmpty(obj.mailStoreConfig.getMailStorePasswd()))
        {
            obj.mailStoreConfig.setMailStorePasswd("############");
        }
        if (!StringUtils.isNullOrEmpty(obj.mailStoreConfig.getClientSecret()))
        {
            obj.mailStoreConfig.setClientSecret("############");
        }
        if (!StringUtils.isNullOrEmpty(obj.syncServerLoginPasswd))
        {
            obj.syncServerLoginPasswd = "############";
        }
        if (!StringUtils.isNullOrEmpty(obj.proxyPassword))
        {
            obj.proxyPassword = "############";
        }
        
        // Only the copy is masked; this instance keeps its real secrets.
        return obj;
    }
}
