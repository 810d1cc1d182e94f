/*
 * Holds the update settings as a config whose accessors, load and save are all synchronized on the
 * instance, so no read or write interleaves with a load or save. The password is kept in plain
 * form in memory: save swaps in the encodePassword result only for the write and restores the
 * plain value in a finally block, and load runs the value read through decodePassword.
 * buildChangesList and syncPropertyChanges hand this config and another one to ObjectChangesList
 * to record or merge property changes.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

///////////////////////////////////////////////////////////////////////////////
//
// <UpdateConfig.java>
//
// Configuration data of the automatic updates: which updates are fetched
// automatically and the update server (agent, thin agent, model, key and
// JRE update URLs with their login).
// A new UpdateConfig holds the default URLs; the updaters switch back to
// them before each request (or to the update test mode URLs).
//
///////////////////////////////////////////////////////////////////////////////
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateConfig extends LockedConfig
{
    //-------------------------------------------------------------------------
    @Override
    protected int currentVersion() { return 0; }

    /**
     * Default update server
     */
    public static final String defaultUpdateServer = "https://127.0.0.1:8443/update";

    /**
     * Automatic update checks enabled flag.
     * This flag triggers the scheduled update check.
     */
    @ObjectPropertyChange
    private boolean autoUpdateEnabled = true;

    /**
     * Fetch license key updates automatically
     */
    @ObjectPropertyChange
    private boolean autoKeyUpdate = true;

    /**
     * Fetch model (definition) updates automatically
     */
    @ObjectPropertyChange
    private boolean autoModelUpdate = true;

    /**
     * Fetch agent updates automatically
     */
    @ObjectPropertyChange
    private boolean autoAgentUpdate = false;

    /**
     * Update test mode; when set, the updaters keep the configured URLs
     */
    private String testMode = "";

    /**
     * Agent update URL
     */
    private String agentUpdateUrl = defaultUpdateServer + "/agent";

    /**
     * Thin agent update URL
     */
    private String thinAgentUpdateUrl = defaultUpdateServer + "/thinagent";

    /**
     * Model update URL
     */
    private String modelUpdateUrl = defaultUpdateServer + "/model";

    /**
     * License key update URL
     */
    private String keyUpdateUrl = defaultUpdateServer + "/key";

    /**
     * JRE update URL
     */
    private String jreUpdateUrl = defaultUpdateServer + "/jre";

    /**
     * Update server login name
     */
    @ObjectPropertyChange
    private String updateLogin = "";

    /**
     * Update server password
     */
    @ObjectPropertyChange
    private String updatePasswd = "";

    //-------------------------------------------------------------------------
    public UpdateConfig()
    {
        // Field initializers run after this call returns, so the flags and default URLs are set by
        // the time the constructor ends.
        super();
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isAutoUpdateEnabled()
    {
        // Synchronized like every accessor here, sharing the monitor with load and save.
        return autoUpdateEnabled;
    }

    //-------------------------------------------------------------------------
    public synchronized void setAutoUpdateEnabled(boolean autoUpdateEnabled)
    {
        // Like the other three flags and the login fields, this one carries @ObjectPropertyChange,
        // while testMode and the URLs do not.
        this.autoUpdateEnabled = autoUpdateEnabled;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isAutoKeyUpdate()
    {
        return autoKeyUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized void setAutoKeyUpdate(boolean autoKeyUpdate)
    {
        this.autoKeyUpdate = autoKeyUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isAutoModelUpdate()
    {
        return autoModelUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized void setAutoModelUpdate(boolean autoModelUpdate)
    {
        this.autoModelUpdate = autoModelUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized boolean isAutoAgentUpdate()
    {
        // Defaults to false, unlike the other three auto flags, which default to true.
        return autoAgentUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized void setAutoAgentUpdate(boolean autoAgentUpdate)
    {
        this.autoAgentUpdate = autoAgentUpdate;
    }

    //-------------------------------------------------------------------------
    public synchronized String getTestMode()
    {
        // Empty by default; the setter takes any string, null included, without checks.
        return testMode;
    }

    //-------------------------------------------------------------------------
    public synchronized void setTestMode(String testMode)
    {
        this.testMode = testMode;
    }

    //-------------------------------------------------------------------------
    public synchronized String getAgentUpdateUrl()
    {
        // Starts as the default server with /agent appended; the thin agent, model, key and JRE
        // URLs follow the same pattern.
        return agentUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized void setAgentUpdateUrl(String agentUpdateUrl)
    {
        // Stored as given, with no check of the URL form.
        this.agentUpdateUrl = agentUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized String getThinAgentUpdateUrl()
    {
        return thinAgentUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized void setThinAgentUpdateUrl(String thinAgentUpdateUrl)
    {
        this.thinAgentUpdateUrl = thinAgentUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized String getModelUpdateUrl()
    {
        return modelUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized void setModelUpdateUrl(String modelUpdateUrl)
    {
        this.modelUpdateUrl = modelUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized String getKeyUpdateUrl()
    {
        return keyUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized void setKeyUpdateUrl(String keyUpdateUrl)
    {
        this.keyUpdateUrl = keyUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized String getJREUpdateUrl()
    {
        return jreUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized void setJREUpdateUrl(String jreUpdateUrl)
    {
        this.jreUpdateUrl = jreUpdateUrl;
    }

    //-------------------------------------------------------------------------
    public synchronized String getUpdateLogin()
    {
        return updateLogin;
    }

    //-------------------------------------------------------------------------
    public synchronized void setUpdateLogin(String updateLogin)
    {
        this.updateLogin = updateLogin;
    }

    //-------------------------------------------------------------------------
    public synchronized String getUpdatePasswd()
    {
        // Because save holds this monitor while the field briefly holds the encoded password, a
        // caller here always gets the plain value.
        return updatePasswd;
    }

    //-------------------------------------------------------------------------
    public synchronized void setUpdatePasswd(String updatePasswd)
    {
        // Takes the plain password; it is encoded only inside save.
        this.updatePasswd = updatePasswd;
    }

    //-------------------------------------------------------------------------
    @Override
    public synchronized boolean load(String path) throws Exception
    {
        // super.load fills the fields from path, including the password in the form that save
        // wrote.
        boolean result = super.load(path);
        // Decoding only on success leaves the password untouched by this method when the load
        // fails.
        if (result)
        {
            // Every value read goes through decodePassword, an empty one included.
            updatePasswd = decodePassword(updatePasswd);
        }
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
        // The plain value is kept so that the in-memory password can be restored after the write.
        String updatePasswdOld = updatePasswd;
        // A null or empty password is saved as it is, without encoding.
        if (!StringUtils.isNullOrEmpty(updatePasswd))
        {
            // Replaces the field only for the duration of super.save, which writes the current
            // field values.
            updatePasswd = encodePassword(updatePasswd);
        }

        try
        {
            super.save(path, updateTimestamp, writeBak);
        }
        finally
        {
            // Runs even when super.save throws, so the object never keeps the encoded form.
            updatePasswd = updatePasswdOld;
        }
    }

    //-------------------------------------------------------------------------
    public ObjectChangesList buildChangesList
    (
        UpdateConfig origConfig,
        String userId
    )
    throws NoSuchFieldException, SecurityException, IllegalAccessException
    {
        // Passes origConfig and then this config, with userId, to ObjectChangesList; the first
        // argument is given as null.
        return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
    }

    //-------------------------------------------------------------------------
    public UpdateConfig syncPropertyChanges
    (
        UpdateConfig origConfig,
        ObjectChangesList origChangeList,
        ObjectChangesList changedChangeList
    )
    throws
        IllegalArgumentException,
        IllegalAccessException,
        NoSuchFieldException,
        InterruptedException
    {
        // Each list's latest changes are looked up under a null id and the type name UpdateConfig,
        // and ObjectChangesList applies them between origConfig and this config.
        ObjectChangesList.syncPropertyChanges(
            origConfig,
            origChangeList.getMaxChanges(null, "UpdateConfig"),
            this,
            changedChangeList.getMaxChanges(null, "UpdateConfig"));
        // Returns this config whatever syncPropertyChanges reports.
        return this;
    }
}
