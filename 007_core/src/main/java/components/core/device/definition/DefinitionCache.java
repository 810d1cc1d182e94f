/*
 * Keeps in-memory caches of device definitions and counter definitions, keyed by resolved
 * definition file name. Each definition is loaded from disk on first use and loaded again when the
 * cached object reports through needsReload that it must be. For device definitions with automatic
 * model update enabled, it asks the update service for a model file when only a GENERIC or
 * defaults file matches, and asks for a newer version of a found definition. Both requests are
 * throttled per upper-cased "MANUFACTURER/MODEL" key by last-check timestamps. Per-key locks make
 * concurrent callers for the same model wait for the one thread doing the request. The inherited
 * read/write lock guards the two definition caches, and separate read/write locks guard the
 * timestamp maps and per-key lock maps.
 */
package components.core.device.definition;

import components.base.exceptions.LoggedException;
import components.base.locking.OReentrantLock;
import components.base.locking.OReentrantReadWriteLock;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.utils.DateUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.update.BaseSystemUpdater;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Caches DeviceDefinitions and TCountersDefinitions after loading from disk. Also requests definition files from
 * update service
 *
 */
public class DefinitionCache extends ReadWriteLockObject
{

    /**
     * Shared instance created by the first getInstance call, so that call's agentId and crypt
     * setting apply to every later caller.
     */
    private static DefinitionCache instance;
    /**
     * Device definitions keyed by resolved definition file name, not by manufacturer/model, so
     * several models that fall back to one file share one entry; guarded by the inherited
     * read/write lock.
     */
    private Map<String, DeviceDefinition> deviceDefCache = new HashMap<>();
    /**
     * Counter definitions keyed by file name; only read or written while getTCounterDefinition
     * holds the inherited write lock.
     */
    private Map<String, TCountersDefinition> tCounterDefCache = new HashMap<>();

    /**
     * Time of the last update-service request for a model with no specific definition, per
     * upper-cased "MANUFACTURER/MODEL" key; read under getLastCheckMapLock to allow one request
     * per checkGetEveryHours.
     */
    private Map<String, Date> mapGetVersionLastCheck = new HashMap<>();
    /**
     * One lock per manufacturer/model key, created on the first request for that key and kept
     * afterwards; lookup and insertion happen while getVersionMapLock's write lock is held.
     */
    private Map<String, OReentrantLock> mapGetVersionCheckLock = new HashMap<>();
    /**
     * Guards mapGetVersionLastCheck: read lock for the throttle test, write lock for put, remove
     * and clear.
     */
    private OReentrantReadWriteLock getLastCheckMapLock = new OReentrantReadWriteLock();
    /**
     * Makes the lookup-or-create of per-key locks atomic; updateFromUpdateService also takes this
     * lock for mapUpdateVersionLock.
     */
    private OReentrantReadWriteLock getVersionMapLock = new OReentrantReadWriteLock();

    /**
     * Time of the last check for a newer version of an existing definition, per upper-cased
     * manufacturer/model key, throttled by checkUpdateEveryHours.
     */
    private Map<String, Date> mapUpdateVersionLastCheck = new HashMap<>();
    /**
     * Per-key locks for version checks of existing definitions; accessed in
     * updateFromUpdateService under getVersionMapLock's write lock.
     */
    private Map<String, OReentrantLock> mapUpdateVersionLock = new HashMap<>();
    /**
     * Guards mapUpdateVersionLastCheck the same way getLastCheckMapLock guards
     * mapGetVersionLastCheck.
     */
    private OReentrantReadWriteLock updateLastCheckMapLock = new OReentrantReadWriteLock();
    private OReentrantReadWriteLock updateVersionMapLock = new OReentrantReadWriteLock();

    /**
     * Passed to DeviceDefinition.loadDefinition; overwritten in getInstance from the definition
     * handler's isEnableCrypt. Counter definitions are always loaded with false instead.
     */
    private boolean crypted = true;

    /**
     * Minimum hours between two requests for the same model, compared with
     * DateUtils.getHoursDifference of the stored time.
     */
    private int checkGetEveryHours = 12;
    /**
     * Minimum hours between two version checks of the same existing definition.
     */
    private int checkUpdateEveryHours = 24;

    /**
     * Agent whose license, config and definition handlers are looked up through AgentManager; set
     * once in getInstance.
     */
    protected String agentId;

    /**
     * Singleton get instance
     *
     * @param agentId
     * @return
     */
    public static DefinitionCache getInstance(String agentId)
    {
        // Only the first call creates the instance and reads the crypt setting from that agent's
        // definition handler. Later calls return the same object, and their agentId argument has
        // no effect.
        if (instance == null)
        {
            instance = new DefinitionCache();
            instance.agentId = agentId;
            instance.crypted = AgentManager.getInstance().getDefinitionHandler(agentId).isEnableCrypt();
        }
        return instance;
    }

    /**
     * Get or load a DeviceDefinition for a Manufacturer/Model
     *
     * @param manufacturer
     * @param model
     * @param device
     * @return
     */
    public DeviceDefinition getDeviceDefinition(String manufacturer, String model, NetworkDevice device) throws Exception
    {
        DeviceDefinition def = null;
        // A null file name lets cacheDeviceDefinition derive the file from manufacturer/model and,
        // if enabled, ask the update service.
        def = cacheDeviceDefinition(manufacturer, model, device, null);
        // The license handler decides from the definition's release date whether it may be used;
        // if not, the device falls back to the manufacturer's GENERIC definition.
        if (!AgentManager.getInstance().getLicenseHandler(agentId).checkReleaseDate(def.getReleaseDate()))
        {
            if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                LogHandler.getHandler(LogManager.logger).logSnmp.severe(String.format("No valid support license for this Definition File. Discarding DefinitionFile: %s for Device: %s/%s Model: %s-%s",
                def.definitionFile, device.name, device.ipAddress, manufacturer, model));
            // Passing this explicit file name skips the derived-name lookup and the update-service
            // request for missing models in cacheDeviceDefinition. The release date of the generic
            // definition is not checked again.
            String definitionFile = DeviceDefinition.getDefinitionFileName(manufacturer, "GENERIC", agentId);
            def = cacheDeviceDefinition(device.manufacturer, device.model, device, definitionFile);
        }
        return def;
    }
    
    /**
     * Returns true unless the key has a recorded request time younger than checkGetEveryHours.
     * With the default 12, a request 5 hours ago gives false, one 13 hours ago gives true, and no
     * entry gives true.
     */
    private boolean getFromUpdateServiceNeeded(String manufacturer, String model, NetworkDevice device, String agentId)
    {
        String key = manufacturer.toUpperCase() + "/" + model.toUpperCase();
        boolean needed = true;
        getLastCheckMapLock.readLock().lock();
        try
        {
            if (mapGetVersionLastCheck.containsKey(key))
            {
                Date last = mapGetVersionLastCheck.get(key);

                if (DateUtils.getHoursDifference(last) < this.checkGetEveryHours)
                {
                    needed = false;
                }
            }
        }
        finally
        {
            getLastCheckMapLock.readLock().unlock();
        }
        return needed;
    }
    
    /**
     * Check for updated printmodel and update if required. Can be called with
     * empty strings.
     *
     * @param manufacturer
     * @param model
     * @param device 
     * @param agentId 
     * @return DeviceDefinition file name, or an empty string if no check was made.
     */
    private String getFromUpdateService(String manufacturer, String model, NetworkDevice device, String agentId)
    {
        
        
        // A device already marked as checked is not checked again; the empty result tells
        // cacheDeviceDefinition to keep its current file name.
        if (device.updateOptions != null && device.updateOptions.updateCheckDone){
            // Update check was already performed for this device.
            return "";
        }
                
        // Without both names there is no key and nothing to request, so the caller keeps its
        // fallback file.
        if (StringUtils.isNullOrEmpty(manufacturer) || StringUtils.isNullOrEmpty(model))
            return "";

        // Upper-casing makes case variants of one model share a throttle entry and a lock, e.g.
        // "abc"/"m1" and "ABC"/"M1" both give "ABC/M1".
        String key = manufacturer.toUpperCase() + "/" + model.toUpperCase();
        OReentrantLock modelLock = null;
        // Held while the per-key lock is found or created, so two threads cannot both create a
        // lock for the same key.
        getVersionMapLock.writeLock().lock();

        if (mapGetVersionCheckLock.containsKey(key))
        {
            modelLock = mapGetVersionCheckLock.get(key);

            // A held model lock means a request for this model is running. The map lock is
            // released first so other keys are not blocked, then this thread waits for the model
            // lock and only marks the device as checked. The file name resolved at the end then
            // picks up whatever the other thread fetched.
            if (modelLock.isLocked())
            {
                try
                {
                    getVersionMapLock.writeLock().unlock();
                    modelLock.getOLock();
                    if (device.updateOptions != null){
                        device.updateOptions.updateCheckDone = true;
                    }
                    
                }
                finally
                {
                    modelLock.unlock();
                }
            }
            else
            {
                try
                {
                    // The model lock is taken before the map lock is released, so no other thread
                    // can find it free and start a second request between the two steps.
                    modelLock.getOLock();
                    getVersionMapLock.writeLock().unlock();
                    // Even with the model lock held, a request made within the throttle window is
                    // skipped and only the resolved file name is returned.
                    if (getFromUpdateServiceNeeded(manufacturer, model, device, agentId))
                    {

                        try
                        {
                            // The device is marked before the request, so a failing request is not
                            // repeated for this device.
                            if (device.updateOptions != null){
                                device.updateOptions.updateCheckDone = true;
                            }
                            if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                LogHandler.getHandler(LogManager.logger).logSnmp.fine("Requesting DefinitionFile round >= 2 for Device: " + device.deviceId);
                            if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Requesting DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.", device.name, device.ipAddress, manufacturer, model));
                            // getModelFile gets upper-cased names and the agent's temp path. Its
                            // boolean result is only logged; the file it may have stored is found
                            // by the name resolution at the end.
                            if (new BaseSystemUpdater().getModelFile(AgentManager.getInstance().getAgentHandlerHolder(agentId), manufacturer.toUpperCase(), model.toUpperCase(), true, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath()))
                            {
                                if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                    LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Found DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.", device.name, device.ipAddress, manufacturer, model));
                            }
                            // The request time is stored inside the try, so a request that throws
                            // records no time and is tried again on the next call for this model.
                            getLastCheckMapLock.writeLock().lock();
                            mapGetVersionLastCheck.put(key, new Date());
                            getLastCheckMapLock.writeLock().unlock();
                        }
                        catch (Exception ex)
                        {
                            if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Failed to request DefinitionFile for Device: %s/%s Model: %s-%s from Update Service -> %s", device.name, device.ipAddress, manufacturer, model, ex.getMessage()));
                        }
                    }
                }
                finally
                {
                    modelLock.unlock();
                }
            }
        }
        else
        {

            // For the first request on this key, a new lock is created and locked while the map
            // lock is still held, then published. Concurrent callers therefore find it locked and
            // take the waiting path.
            modelLock = new OReentrantLock();
            modelLock.getOLock();

            try
            {

                mapGetVersionCheckLock.put(key, modelLock);
                getVersionMapLock.writeLock().unlock();

                // Checked even on the first use of the key, because clearUpdateCache removes
                // timestamps but leaves the per-key locks in place.
                if (getFromUpdateServiceNeeded(manufacturer, model, device, agentId))
                {

                    try
                    {
                        if (device.updateOptions != null){
                            device.updateOptions.updateCheckDone = true;
                        }
                        if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                            LogHandler.getHandler(LogManager.logger).logSnmp.fine("Requesting DefinitionFile round 1 for Device: " + device.deviceId);   
                        if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                            LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Requesting DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.", device.name, device.ipAddress, manufacturer, model));
                        if (new BaseSystemUpdater().getModelFile(AgentManager.getInstance().getAgentHandlerHolder(agentId), manufacturer.toUpperCase(), model.toUpperCase(), true, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath()))
                        {
                            if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Found DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.", device.name, device.ipAddress, manufacturer, model));
                        }
                        getLastCheckMapLock.writeLock().lock();
                        mapGetVersionLastCheck.put(key, new Date());
                        getLastCheckMapLock.writeLock().unlock();
                    }
                    catch (Exception ex)
                    {
                        if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                            LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Failed to request DefinitionFile for Device: %s/%s Model: %s-%s from Update Service -> %s", device.name, device.ipAddress, manufacturer, model, ex.getMessage()));
                    }
                }
            }
            finally
            {
                modelLock.unlock();
            }
        }
        // The name is resolved again after any download, so a file the update service stored
        // replaces the GENERIC or defaults fallback when name resolution finds it. It is returned
        // even when the request was throttled.
        return DeviceDefinition.getDefinitionFileName(manufacturer, model, device, agentId);
    }

    /**
     * Same rule as getFromUpdateServiceNeeded but with checkUpdateEveryHours; e.g. with the
     * default 24, a check 20 hours ago gives false.
     */
    private boolean updateFromUpdateServiceNeeded(DeviceDefinition definition, NetworkDevice device, String agentId)
    {
        String key = definition.Manufacturer.toUpperCase() + "/" + definition.Model.toUpperCase();
        boolean needed = true;
        updateLastCheckMapLock.readLock().lock();
        try
        {
            if (mapUpdateVersionLastCheck.containsKey(key))
            {
                Date last = mapUpdateVersionLastCheck.get(key);

                if (DateUtils.getHoursDifference(last) < this.checkUpdateEveryHours)
                {
                    needed = false;
                }
            }
        }
        finally
        {
            updateLastCheckMapLock.readLock().unlock();
        }
        return needed;
    }
    
    /**
     * Check for updated printmodel and update if required.
     *
     * @param definition
     * @param device 
     * @param agentId 
     * @return DeviceDefinition file name, or an empty string if no check was made.
     */
    private String updateFromUpdateService(DeviceDefinition definition, NetworkDevice device, String agentId)
    {
        // As in getFromUpdateService, a device already checked gets an empty result, and the
        // caller keeps its file name.
        if (device.updateOptions != null && device.updateOptions.updateCheckDone)
            return "";

        // Definitions whose Model is "all", in any case, are never checked for a newer version.
        if (definition.Model.equalsIgnoreCase("all"))
            return "";

        // The key comes from the loaded definition's Manufacturer/Model fields, not from the names
        // the device reported.
        String key = definition.Manufacturer.toUpperCase() + "/" + definition.Model.toUpperCase();
        OReentrantLock modelLock = null;
        // The same map lock as the request path makes the lookup-or-create of the per-key
        // version-check lock atomic.
        getVersionMapLock.writeLock().lock();

        if (mapUpdateVersionLock.containsKey(key))
        {
            modelLock = mapUpdateVersionLock.get(key);

            // A held lock means a version check for this model is running: release the map lock,
            // wait for that check to finish, and only mark the device.
            if (modelLock.isLocked())
            {

                try
                {
                    getVersionMapLock.writeLock().unlock();
                    modelLock.getOLock();
                    if (device.updateOptions != null)
                        device.updateOptions.updateCheckDone = true;
                }
                finally
                {
                    modelLock.unlock();
                }
            }
            else
            {

                try
                {
                    // Taking the model lock before dropping the map lock keeps another thread from
                    // starting a parallel check for this key.
                    modelLock.getOLock();
                    getVersionMapLock.writeLock().unlock();

                    if (updateFromUpdateServiceNeeded(definition, device, agentId))
                    {

                        try
                        {
                            if (device.updateOptions != null)
                                device.updateOptions.updateCheckDone = true;
                            if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                LogHandler.getHandler(LogManager.logger).logSnmp.fine("Checking Definition round >= 2 for Device: " + device.deviceId);
                            // getModelFileUpdate returns an int; only a value above 1 is logged as
                            // an updated file, and lower values are not told apart here.
                            int res = new BaseSystemUpdater().getModelFileUpdate(AgentManager.getInstance().getAgentHandlerHolder(agentId), definition, true, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath());
                            if (res > 1)
                            {
                                if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                    LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Found updated DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.", device.name, device.ipAddress, definition.Manufacturer, definition.Model));
                            }
                        }
                        catch (Exception ex)
                        {
                            if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Failed to check for updated definition for Device: %s/%s Model: %s-%s -> %s", device.name, device.ipAddress, definition.Manufacturer, definition.Model, ex.getMessage()));
                        }
                        // Unlike the request path, the check time is recorded after the try/catch,
                        // so a check that throws is also not repeated until checkUpdateEveryHours
                        // have passed.
                        updateLastCheckMapLock.writeLock().lock();
                        mapUpdateVersionLastCheck.put(key, new Date());
                        updateLastCheckMapLock.writeLock().unlock();
                    }
                }
                finally
                {
                    modelLock.unlock();
                }
            }
        }
        else
        {

            // First check for this key: create and lock the per-key lock before publishing it, so
            // concurrent callers wait on it.
            modelLock = new OReentrantLock();
            modelLock.getOLock();

            try
            {
                mapUpdateVersionLock.put(key, modelLock);
                getVersionMapLock.writeLock().unlock();

                if (updateFromUpdateServiceNeeded(definition, device, agentId))
                {

                    try
                    {
                        if (device.updateOptions != null)
                            device.updateOptions.updateCheckDone = true;
                        if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                            LogHandler.getHandler(LogManager.logger).logSnmp.fine("Checking Definition round 1 for Device: " + device.deviceId);
                        int res = new BaseSystemUpdater().getModelFileUpdate(AgentManager.getInstance().getAgentHandlerHolder(agentId), definition, true, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath());
                        if (res > 1)
                        {
                            if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                                LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Found updated DefinitionFile for Device: %s/%s Model: %s-%s from Update Service.", device.name, device.ipAddress, definition.Manufacturer, definition.Model));
                        }
                    }
                    catch (Exception ex)
                    {
                        if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                            LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format("Failed to check for updated definition for Device: %s/%s Model: %s-%s -> %s", device.name, device.ipAddress, definition.Manufacturer, definition.Model, ex.getMessage()));
                    }
                    updateLastCheckMapLock.writeLock().lock();
                    mapUpdateVersionLastCheck.put(key, new Date());
                    updateLastCheckMapLock.writeLock().unlock();
                }
            }
            finally
            {
                modelLock.unlock();
            }
        }
        // The re-resolved name lets the caller test with needsReload whether the cached definition
        // must be replaced by a downloaded version.
        return DeviceDefinition.getDefinitionFileName(definition.Manufacturer, definition.Model, device, agentId);
    }

    /**
     * Clear all checks.
     */
    public void clearUpdateCache()
    {
        // Only the timestamps are cleared; per-key locks and loaded definitions stay, so the next
        // call for any model may request again, unless the device is already marked as checked.
        getLastCheckMapLock.writeLock().lock();            
        mapGetVersionLastCheck.clear();
        getLastCheckMapLock.writeLock().unlock();
            
        updateLastCheckMapLock.writeLock().lock();
        mapUpdateVersionLastCheck.clear();
        updateLastCheckMapLock.writeLock().unlock();
    }
    

    /**
     * Removes the last check times of the device's manufacturer/model so that a check for update is forced.
     * @param device NetworkDevice
     */
    public void clearUpdateCache(NetworkDevice device)
    {
        // Only devices with a printDevice have their entries removed; for others this call does
        // nothing.
        if (device.printDevice != null){
            // Upper-casing the joined string gives the same key as upper-casing the parts, e.g.
            // "abc"/"m1" becomes "ABC/M1".
            String key = (device.manufacturer + "/" + device.model).toUpperCase();

            getLastCheckMapLock.writeLock().lock();
            mapGetVersionLastCheck.remove(key);
            getLastCheckMapLock.writeLock().unlock();
            
            updateLastCheckMapLock.writeLock().lock();
            mapUpdateVersionLastCheck.remove(key);
            updateLastCheckMapLock.writeLock().unlock();
        }
    }

    /**
     * Helper that loads the device definition or updated version into cache
     *
     * @param manufacturer
     * @param model
     * @param device
     * @param definitionFile
     * @return
     * @throws Exception
     */
    private DeviceDefinition cacheDeviceDefinition(String manufacturer, String model, NetworkDevice device, String definitionFile) throws Exception
    {
        DeviceDefinition def = null;
        try
        {
            String definitionFileUpdate = "";
            String updatedDefFile = "";

            // An explicit file name, such as the license fallback, is used as given and skips the
            // lookup for a more specific file.
            if (StringUtils.isNullOrEmpty(definitionFile))
            {
                // Check detected Model.
                definitionFile = DeviceDefinition.getDefinitionFileName(manufacturer, model, device, agentId);
                
                if (AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig().isAutoModelUpdate())
                {
                    // A request is made only when the derived name is a GENERIC or defaults
                    // fallback, the model is non-empty, and the model is not itself generic. E.g.
                    // model "M1" resolving to a GENERIC file triggers one, while model "GENERIC"
                    // does not.
                    if ((definitionFile.contains("GENERIC") || definitionFile.contains("defaults")) && !StringUtils.isNullOrEmpty(model) && !model.toUpperCase().contains("GENERIC"))
                    {
                        definitionFileUpdate = getFromUpdateService(manufacturer, model, device, agentId);
                        // An empty result keeps the fallback name, e.g. when the device was
                        // already checked.
                        if (!StringUtils.isNullOrEmpty(definitionFileUpdate))
                            definitionFile = definitionFileUpdate;
                    }
                }
            }

            // The warning flag is set or cleared from the final file name, so a device that later
            // gets a specific file loses the GenericDefinition flag.
            if (definitionFile.contains("GENERIC") || definitionFile.contains("defaults"))
            {
                device.trackingWarningFlags |= TrackingWarningFlags.GenericDefinition.getValue();
            }
            else
            {
                device.trackingWarningFlags &= ~TrackingWarningFlags.GenericDefinition.getValue();
            }

            // The read lock covers only the lookup and is released before needsReload and any disk
            // load, so file I/O never runs while the cache lock is held.
            getReadLock();
            if (deviceDefCache.containsKey(definitionFile))
            {
                def = deviceDefCache.get(definitionFile);
                releaseReadLock();
                // A cached definition whose file changed is loaded again and replaces the entry
                // under the write lock.
                if (def.needsReload(definitionFile, agentId))
                {

                    if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                        LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Re cached changed DefinitionFile: %s for Device: %s/%s Model: %s-%s",
                        def.definitionFile, device.name, device.ipAddress, manufacturer, model));
                    def = DeviceDefinition.loadDefinition(definitionFile, crypted, agentId);
                    getWriteLock();
                    deviceDefCache.put(definitionFile, def);
                    releaseWriteLock();
                }
                else
                {
                    if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                        LogHandler.getHandler(LogManager.logger).logSnmp.finer(String.format("Used cached DefinitionFile: %s for Device: %s/%s Model: %s-%s",
                        def.definitionFile, device.name, device.ipAddress, manufacturer, model));
                }
                
                // Check for updated definition
                if (AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig().isAutoModelUpdate())
                {
                    // Cached definitions are also checked for newer versions. The returned name
                    // may differ from the cache key, and the reloaded definition is then stored
                    // under that new name.
                    updatedDefFile = updateFromUpdateService(def, device, agentId);
                    if (!StringUtils.isNullOrEmpty(updatedDefFile))
                        definitionFile = updatedDefFile;

                    if (def.needsReload(definitionFile, agentId))
                    {
                        if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                            LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Re cached updated DefinitionFile: %s for Device: %s/%s Model: %s-%s",
                            def.definitionFile, device.name, device.ipAddress, manufacturer, model));
                        def = DeviceDefinition.loadDefinition(definitionFile, crypted, agentId);
                        getWriteLock();
                        deviceDefCache.put(definitionFile, def);
                        releaseWriteLock();
                    }
                }
            }
            else
            {
                // On a miss the read lock is dropped before loading, so the load runs without any
                // cache lock.
                releaseReadLock();
                def = DeviceDefinition.loadDefinition(definitionFile, crypted, agentId);

                if (AgentManager.getInstance().getConfigHandler(agentId).getUpdateConfig().isAutoModelUpdate())
                {
                    updatedDefFile = updateFromUpdateService(def, device, agentId);
                    if (!StringUtils.isNullOrEmpty(updatedDefFile))
                        definitionFile = updatedDefFile;
                    // When the version check brought a newer file, the first loaded definition is
                    // discarded, and only the updated one is cached.
                    if (def.needsReload(definitionFile, agentId))
                    {
                        //Get updated definition
                        def = DeviceDefinition.loadDefinition(definitionFile, crypted, agentId);
                        if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                            LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Got updated DefinitionFile: %s for Device: %s/%s Model: %s-%s",
                            def.definitionFile, device.name, device.ipAddress, manufacturer, model));
                    }
                }
                getReadLock();
                // Checked again because another thread may have cached the same file while this
                // one was loading. In that case the stored entry is kept, but this call still
                // returns the definition it loaded.
                if (!deviceDefCache.containsKey(definitionFile))
                {
                    releaseReadLock();
                    getWriteLock();
                    deviceDefCache.put(definitionFile, def);
                    releaseWriteLock();
                    // The read lock is taken again so the single release that follows is balanced
                    // in both branches.
                    getReadLock();
                    if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                        LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Cached DefinitionFile: %s for Device: %s/%s Model: %s-%s",
                        def.definitionFile, device.name, device.ipAddress, manufacturer, model));
                }
                releaseReadLock();
            }
            // Records on the print device which file the returned definition came from.
            if (def != null && device.printDevice != null){
                device.printDevice.detectedDefinitionFile = def.definitionFile;
            }
            
        }
        catch (XMLStreamException | IOException e)
        {
            // Log
            AgentErrorHandler.handleException(e);
            // XML and I/O failures go to the agent error handler and are rethrown wrapped in
            // LoggedException; other exceptions propagate unchanged.
            throw new LoggedException(e);
        }
        return def;
    }

    /**
     * Get or load DeviceDefinition for device
     *
     * @param device
     * @return
     */
    public DeviceDefinition getDeviceDefinition(NetworkDevice device) throws Exception
    {
        // Uses the device's own manufacturer and model, so the license check and generic fallback
        // also apply.
        return getDeviceDefinition(device.manufacturer, device.model, device);
    }
    
    /**
     * Get or load a TCountersDefinition for a Manufacturer/Model
     *
     * @param manufacturer
     * @param model
     * @param device
     * @return
     * @throws java.lang.Exception
     */
    public TCountersDefinition getTCounterDefinition(String manufacturer, String model, NetworkDevice device) throws Exception
    {
        TCountersDefinition def = null;
        try
        {
            // Counter definitions come from their own file-name resolution and get no
            // update-service request.
            String definitionFile = TCountersDefinition.getDefinitionFileName(manufacturer, model, device, agentId);
            // An empty name means no counter definition applies, and callers get null.
            if (StringUtils.isNullOrEmpty(definitionFile))
            {
                return null;
            }

            // Unlike the device path, the lookup and any load both run under the write lock, so
            // concurrent callers are serialized, disk reads included.
            getWriteLock();
            if (tCounterDefCache.containsKey(definitionFile))
            {
                def = tCounterDefCache.get(definitionFile);
                // A changed file is loaded again and replaces the cached entry, just as for device
                // definitions.
                if (def.needsReload(definitionFile, agentId))
                {
                    if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                        LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Re cached changed TCountersDefinitionFile: %s for Device: %s/%s Model: %s-%s",
                        def.definitionFile, device.name, device.ipAddress, manufacturer, model));
                    // Counter definitions are always loaded with the crypt flag false, whatever
                    // the crypted field holds.
                    def = TCountersDefinition.loadDefinition(definitionFile, false, agentId);
                    tCounterDefCache.put(definitionFile, def);
                }
                else
                {
                    if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                        LogHandler.getHandler(LogManager.logger).logSnmp.fine(String.format("Used cached TCountersDefinitionFile: %s for Device: %s/%s Model: %s-%s",
                        def.definitionFile, device.name, device.ipAddress, manufacturer, model));
                }
            }
            else
            {
                // On a miss the definition is loaded and cached in one step, still under the write
                // lock, so no second load of the same file can race with it.
                def = TCountersDefinition.loadDefinition(definitionFile, false, agentId);
                tCounterDefCache.put(definitionFile, def);
                if (LogHandler.getHandler(LogManager.logger).logSnmp != null)
                    LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Cached TCountersDefinitionFile: %s for Device: %s/%s Model: %s-%s",
                    def.definitionFile, device.name, device.ipAddress, manufacturer, model));
            }
        }
        catch (XMLStreamException | IOException e)
        {
            // Log
            AgentErrorHandler.handleException(e);
            // Same wrapping as for device definitions; the finally block below releases the write
            // lock on both normal and exceptional exit.
            throw new LoggedException(e);
        }
        finally
        {
            releaseWriteLock();
        }
        return def;
    }

    /**
     * Get or load a TCountersDefinition for a Device
     *
     * @param device
     * @return
     * @throws java.lang.Exception
     */
    public TCountersDefinition getTCounterDefinition(NetworkDevice device) throws Exception
    {
        // Delegates using the manufacturer and model the device reported.
        return getTCounterDefinition(device.manufacturer, device.model, device);
    }
}
