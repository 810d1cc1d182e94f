/*
 * Checks an update server for agent, JRE and license key updates, downloads and validates agent
 * update archives, and hands a validated package to the backend service for installation. Each
 * network method builds an UpdateRequest through the license handler and calls
 * switchToNormalUpdateURL before sending it over HTTPS. If the send fails, it closes the
 * connection and retries once, but only when switchToSyncServerUpdateURL has rewritten the URLs in
 * the shared UpdateConfig. Server replies are Base64-encoded UpdateRequest objects. The usual
 * agent flow is checkForAgentUpdate, then getAgentUpdate, which validates the archive through
 * checkUpdate and stops the backend with the extracted path; keys go through checkForKeyUpdate and
 * then getKeyUpdate.
 */
package components.agent.update;

import components.agent.backend.AgentBackendService;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.core.configuration.SyncConfig;
import components.core.configuration.UpdateConfig;
import components.core.handler.LogHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.locale.ThreadLocalizer;
import components.core.update.BaseSystemUpdater;
import components.core.update.UpdateInfo;
import components.core.update.UpdateProductTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Extends the base updater: "agent" update types are handled here, and every other type is passed
 * to the base class.
 */
public class SystemUpdater extends BaseSystemUpdater {
  
  /**
   * Returns false, and leaves every URL unchanged, when direct sync is off or the agent URL
   * already points at the sync server's host and port. Otherwise it rewrites the agent, model, key
   * and JRE URLs in place and returns true. The rewrite forces the https scheme, takes the host
   * and port from the sync config, and keeps the path and query from url.getFile(). Because
   * UpdateConfig is modified, later reads of these URLs see the sync server.
   */
  public boolean switchToSyncServerUpdateURL(IAgentHandlers agentData) throws Exception {
    UpdateConfig uConfig=agentData.getConfigHandler().getUpdateConfig();
    // Casts to the agent-specific handler interface, because SyncConfig is only reachable through
    // it; agentData must be that type or the cast throws ClassCastException.
    SyncConfig sConfig=((components.agent.interfaces.IAgentHandlers)agentData).getConfigHandler().getSyncConfig();
    
    if (!sConfig.isDirectSync())
      return false;
    
    URL url=new URL(uConfig.getAgentUpdateUrl());
    String host=url.getHost();
    // Only the agent URL is compared. When it already targets the sync server, returning false
    // makes the callers rethrow their original error, so the same server is never retried.
    if (host.equalsIgnoreCase(sConfig.getSyncServerURL()) && (url.getPort()==sConfig.getSyncServerPort()) )
      return false;
      
    URL target=new URL("https", sConfig.getSyncServerURL(), sConfig.getSyncServerPort(), url.getFile());
    uConfig.setAgentUpdateUrl(target.toExternalForm());
    
    url=new URL(uConfig.getModelUpdateUrl());
    target=new URL("https", sConfig.getSyncServerURL(), sConfig.getSyncServerPort(), url.getFile());
    uConfig.setModelUpdateUrl(target.toExternalForm());
    
    url=new URL(uConfig.getKeyUpdateUrl());
    target=new URL("https", sConfig.getSyncServerURL(), sConfig.getSyncServerPort(), url.getFile());
    uConfig.setKeyUpdateUrl(target.toExternalForm());

    url=new URL(uConfig.getJREUpdateUrl());
    target=new URL("https", sConfig.getSyncServerURL(), sConfig.getSyncServerPort(), url.getFile());
    uConfig.setJREUpdateUrl(target.toExternalForm());

    
    return true;
  }
  
  @Override
  public UpdateInfo checkUpdate(String tempPath, String archive, Date supportUntil, String updateType) throws Exception {
    UpdateInfo ret;
    switch (updateType) {
      case "agent": 
        ret=checkAgentUpdate(tempPath, archive, supportUntil);
        break;
      default: ret=super.checkUpdate(tempPath, archive, supportUntil, updateType);
    }
    return ret;
  }
  
  public UpdateInfo checkAgentUpdate(String tempPath, String archive, Date supportUntil) throws Exception {
    boolean failed=false;
    // Unpacks into a fresh temp directory with the prefix "agentUpdate" under tempPath. The
    // archive is deleted right after extraction whatever the outcome, so the extracted directory
    // is the only copy left.
    String exportDir=Files.createTempDirectory(Paths.get(tempPath), "agentUpdate").toAbsolutePath().toString();
    ZipUtils.unzipArchive(archive, exportDir, false);
    PathUtils.delete(archive, false);
    
    try {
      Properties version=null;
      Properties brand=null;
      
      
      // A valid package needs lib/version.nfo, lib/brand.nfo with non-empty agent.name and
      // agent.shortname, and updater.jar at its root. Each failed check sets failed before
      // throwing, so the finally block removes the extraction.
      if (FileUtils.exists(exportDir+"/lib/version.nfo")) {
        version=new Properties();
        version.load(new FileInputStream(exportDir+"/lib/version.nfo"));
      } else {
        failed=true;
        throwInvalidUpdatePackage();
      }
      
      if (FileUtils.exists(exportDir+"/lib/brand.nfo")) {
        brand=new Properties();
        brand.load(new FileInputStream(exportDir+"/lib/brand.nfo"));
        if ( StringUtils.isNullOrEmpty(brand.getProperty("agent.name"))  ||                   
             StringUtils.isNullOrEmpty(brand.getProperty("agent.shortname"))
           ) {
          failed=true;
          throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);
        }
      } else {
        failed=true;
        throwInvalidUpdatePackage();
      }
        

      if (!FileUtils.exists(exportDir+"/updater.jar")) {
        failed=true;
        throwInvalidUpdatePackage();
      }
          


      // The package must declare product "agent", and its brand must match the specification title
      // of the running "agent.service" package, ignoring case.
      if (!version.getProperty("version.product").equalsIgnoreCase("agent")) {
        failed=true;
        throw new Exception(ThreadLocalizer.getRestLocalizer().updateWrongProduct);
      }
      
      if (!brand.getProperty("brand").equalsIgnoreCase(RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle)) {
        failed=true;
        throw new Exception(ThreadLocalizer.getRestLocalizer().updateWrongBrand);
      }
      
      
      // This release date comes from the installed agent.service specificationVersion in
      // dd.MM.yyyy form, not from the package. A missing or unparsable value leaves it null, which
      // silently skips the support check below.
      Date releaseDate=null;
      try {
        if (!StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().getPackage("agent.service").specificationVersion))
          releaseDate=new SimpleDateFormat("dd.MM.yyyy").parse(RuntimeUtils.getInstance().getPackage("agent.service").specificationVersion);
      } catch (Exception err) {
        
      }

      // Rejects the update when the release date lies after the supportUntil date. For example, a
      // release on 15.03 of a year with support ending 01.03 of the same year throws
      // noUpdateSupport. Equal dates pass, because after() is strict.
      if ((supportUntil!=null) && (releaseDate!=null)) {
        if (releaseDate.after(supportUntil)) {
          failed=true;
          throw new Exception(ThreadLocalizer.getRestLocalizer().noUpdateSupport);
        }
      }
      
      // Compares the versions numerically, component by component, for as many components as the
      // installed version has. With 3.2.1 installed, 3.3.0 stops at index 1 because 3 > 2 and is
      // accepted, while 3.1.9 throws downgradeNotAllowed because 1 < 2. An identical version
      // passes. Non-numeric parts throw NumberFormatException, and an update version with fewer
      // components throws ArrayIndexOutOfBoundsException.
      String[] uversions=version.getProperty("version.agent").split("\\.");
      String[] aversions=RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion.split("\\.");
      for (int i=0; i < aversions.length; i++) {
        if (Integer.parseInt(uversions[i]) < Integer.parseInt(aversions[i])) {
          failed=true;
          throw new Exception(ThreadLocalizer.getRestLocalizer().downgradeNotAllowed);
        } else if (Integer.parseInt(uversions[i]) > Integer.parseInt(aversions[i]))
          break;
      }
      
      // updatePath points at the extracted directory, which is kept on success so that the
      // installer or stopServer can use it.
      UpdateInfo info=new UpdateInfo();
      info.updatePath=exportDir;
      info.updateVersion=version.getProperty("version.agent");
      info.updateBuild=version.getProperty("version.agentbuildno");
      info.updateType="agent";
      
      return info;
    } finally {
      // Cleanup runs only for the explicit validation failures, so a successful check leaves
      // exportDir in place for the caller.
      if (failed==true)
        PathUtils.delete(exportDir, true);
    }
  }  
  
  /**
   * The JRE check goes first, and any exception from it counts as "no JRE update". The agent is
   * checked only when there is no usable JRE response or the JRE response says nothing is
   * available, so a pending JRE update takes priority and only one response is returned.
   */
  public UpdateRequest checkForUpdatePackage(components.agent.interfaces.IAgentHandlers agentData, boolean auto) throws Exception {
    UpdateRequest uResponse=null;
    
    try {
      uResponse=checkForJREUpdate(agentData, auto);
    } catch (Exception err) {
      uResponse=null;
    }
    
    if (uResponse!=null) {
      if (!uResponse.updateAvailable)
        uResponse=checkForAgentUpdate(agentData, auto);
    } else
      uResponse=checkForAgentUpdate(agentData, auto);
    
    
    return uResponse; 
  }
  
  public UpdateRequest checkForAgentUpdate(components.agent.interfaces.IAgentHandlers agentData, boolean auto) throws Exception {
    UpdateConfig uConfig=agentData.getConfigHandler().getUpdateConfig();
    
    HTTPSConnection http=getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
    UpdateRequest uRequest=agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.agentUpdate.getValue());
    uRequest.autoRequest=auto;
    
    // Called before every send, so that the first attempt uses whatever the inherited method sets
    // up, not a sync-server URL left over from an earlier retry.
    switchToNormalUpdateURL(agentData);
    
    try {
      http.sendUpdateRequest(uConfig.getAgentUpdateUrl()+"/checkVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
    } catch (Exception err) {
      try {
        // The failed connection is closed before the retry; close errors are swallowed so they
        // cannot hide the original exception.
        http.close();
      } catch (Exception err2) {}
      // retry once against the sync server if one is configured
      if (!switchToSyncServerUpdateURL(agentData))
        throw err;
      
      // This second attempt has no catch, so a failure here reaches the caller instead of the
      // first error.
      http.sendUpdateRequest(uConfig.getAgentUpdateUrl()+"/checkVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
    }
    
    try {
      // For a 500 response, the body is still decoded so the server's own resultMessage appears in
      // the exception. Any other non-200 code is reported by its number only.
      if (http.getResponse()!=HttpURLConnection.HTTP_OK) {
        if (http.getResponse()==HttpURLConnection.HTTP_INTERNAL_ERROR) {
          StringWriter base64String=new StringWriter();
          FileUtils.rewrite(http.getResponseStream(), base64String);
          UpdateRequest uResponse=UpdateRequest.fromBase64(base64String.toString());
          throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        } else
          throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
      }
      
      StringWriter base64String=new StringWriter();
      FileUtils.rewrite(http.getResponseStream(), base64String);
      UpdateRequest uResponse=UpdateRequest.fromBase64(base64String.toString());
      
      // A 200 reply can still carry success=false, which is turned into the same server-error
      // message as a 500.
      if (!uResponse.success)
        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
      
      // There are three outcomes: available and usable, available but outside support
      // (updateUseable false), and none. The user-facing message is localized, while the log uses
      // a fixed English string or the "EN" localizer.
      if (uResponse.updateAvailable) {
        if (uResponse.updateUseable) {
          uResponse.resultMessage=String.format(ThreadLocalizer.getRestLocalizer().agentUpdateAvailable, uResponse.updateVersion+" Build: "+uResponse.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate));
          LogHandler.getHandler(LogManager.logger).getLog().info(String.format("A new Agent Update to Version: %s from %s is available.", uResponse.updateVersion+" Build: "+uResponse.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate)));
        } else {
          uResponse.resultMessage=String.format(ThreadLocalizer.getRestLocalizer().agentUpdateAvailableNoSupport, uResponse.updateVersion+" Build: "+uResponse.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate));
          LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").agentUpdateAvailableNoSupport, uResponse.updateVersion+" Build: "+uResponse.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate)));
        }
      } else {
        uResponse.resultMessage=String.format(ThreadLocalizer.getRestLocalizer().noAgentUpdateAvailable,""); 
        LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").noAgentUpdateAvailable,""));
      }
      
      return uResponse;
    } finally {
      // Closing happens in finally, so the connection is released on every exit after a successful
      // send, including the thrown server errors.
      try {
        http.close();
      } catch (Exception err) {}
    }

  }
  
  /**
   * Uses the key URL's /getKeyUpdate endpoint, with the same single sync-server retry as the agent
   * check. The flags are set from the returned key lists, not from the server's updateAvailable.
   */
  public UpdateRequest checkForKeyUpdate(components.agent.interfaces.IAgentHandlers agentData, boolean auto) throws Exception {
    UpdateConfig uConfig=(UpdateConfig)agentData.getConfigHandler().getUpdateConfig();
    
    HTTPSConnection http=getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
    UpdateRequest uRequest=agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.agentKeyUpdate.getValue());
    uRequest.autoRequest=auto;
    
    switchToNormalUpdateURL(agentData);
    
    try {
      http.sendUpdateRequest(uConfig.getKeyUpdateUrl()+"/getKeyUpdate", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
    } catch (Exception err) {
      try {
        http.close();
      } catch (Exception err2) {}
      if (!switchToSyncServerUpdateURL(agentData))
        throw err;
      
      http.sendUpdateRequest(uConfig.getKeyUpdateUrl()+"/getKeyUpdate", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
    }
    
    try {
      if (http.getResponse()!=200) {
        if (http.getResponse()==500) {
          StringWriter base64String=new StringWriter();
          FileUtils.rewrite(http.getResponseStream(), base64String);
          UpdateRequest uResponse=UpdateRequest.fromBase64(base64String.toString());
          throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        } else
          throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
      }

      StringWriter base64String=new StringWriter();
      FileUtils.rewrite(http.getResponseStream(), base64String);
      UpdateRequest uResponse=UpdateRequest.fromBase64(base64String.toString());

      
      if (!uResponse.success)
        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));

      // Cleared first because the server's message is replaced by one line per key found, followed
      // by the importKeys suffix. With two extension keys and one support key, the message has
      // three key lines and then the suffix.
      uResponse.resultMessage="";
      // Both lists are read without null checks, so the decoded response must always contain them,
      // even when they are empty.
      if ((uResponse.newProductExtKeys.size()>0) || (uResponse.newSupportKeys.size()>0)) {
        uResponse.updateUseable=true;
        uResponse.updateAvailable=true;
        
        for (String key : uResponse.newProductExtKeys) {
          uResponse.resultMessage+=String.format(ThreadLocalizer.getRestLocalizer().extensionKeysFound, key);
          LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").extensionKeysFound, key));
        }
        
        for (String key : uResponse.newSupportKeys) {
          uResponse.resultMessage+=String.format(ThreadLocalizer.getRestLocalizer().supportKeysFound, key);
          LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").supportKeysFound, key));
        }
        
        uResponse.resultMessage+=ThreadLocalizer.getRestLocalizer().importKeys;
      } else {
        uResponse.resultMessage=ThreadLocalizer.getRestLocalizer().noKeysAvailable;
        LogHandler.getHandler(LogManager.logger).getLog().info(ThreadLocalizer.getRestLocalizer("EN").noKeysAvailable);
      }
      return uResponse;
    } finally {
      try {
        http.close();
      } catch (Exception err) {}
    }
  }

  /**
   * Queries /getKeyState and maps the HTTP status to a lock state: 200 means unlocked, and any
   * other code apart from the lock code throws updateServerError. There is no body to decode.
   */
  public void checkKeyState(components.agent.interfaces.IAgentHandlers agentData) throws Exception {
    LogHandler.getHandler(LogManager.logger).getLog().info("Checking License state");
    
    UpdateConfig uConfig=(UpdateConfig)agentData.getConfigHandler().getUpdateConfig();
    
    HTTPSConnection http=getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
    UpdateRequest uRequest=agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.agentKeyUpdate.getValue());
    uRequest.autoRequest=true;
    
    switchToNormalUpdateURL(agentData);
    
    try {
      http.sendUpdateRequest(uConfig.getKeyUpdateUrl()+"/getKeyState", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
    } catch (Exception err) {
      try {
        http.close();
      } catch (Exception err2) {}
      if (!switchToSyncServerUpdateURL(agentData))
        throw err;
      
      http.sendUpdateRequest(uConfig.getKeyUpdateUrl()+"/getKeyState", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
    }
    
    try {
      int response=http.getResponse();
      // the server answers 9000 when the license is locked
      if (response==9000) {
        LogHandler.getHandler(LogManager.logger).getLog().warning("License is locked!!!. Disabling all active licenses");
        // Save and reprocess run only when the stored flag actually changes, so repeated checks in
        // the same state leave the license file untouched.
        if (!agentData.getLicenseHandler().getAgentLicenses().isLicenseLocked()) {
          agentData.getLicenseHandler().getAgentLicenses().setLicenseLocked(true);
          agentData.getLicenseHandler().getAgentLicenses().save(agentData.getConfigHandler().getConfigPath(), true, true, false);
          agentData.getLicenseHandler().processLicenses();
        }
      } else if (response==200) {
        // Unlocking mirrors locking: the flag is cleared, persisted to the config path, and the
        // licenses are reprocessed so that they become active again.
        if (agentData.getLicenseHandler().getAgentLicenses().isLicenseLocked()) {
          LogHandler.getHandler(LogManager.logger).getLog().info("License is unlocked!!!. Enabling all active licenses");
          agentData.getLicenseHandler().getAgentLicenses().setLicenseLocked(false);
          agentData.getLicenseHandler().getAgentLicenses().save(agentData.getConfigHandler().getConfigPath(), true, true, false);
          agentData.getLicenseHandler().processLicenses();
        }
      } else throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse())); 

    } finally {
      try {
        http.close();
      } catch (Exception err) {}
    }
  }

  /**
   * Expects uRequest to be a response from checkForAgentUpdate, since it uses its productId,
   * version, build, release date and updateFileName. updateReleaseDate must be non-null, because
   * it is formatted for the log before sending.
   */
  public void getAgentUpdate(components.agent.interfaces.IAgentHandlers agentData, UpdateRequest uRequest) throws Exception {
    UpdateConfig uConfig=agentData.getConfigHandler().getUpdateConfig();
    
    HTTPSConnection http=getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
    
    try {
      LogHandler.getHandler(LogManager.logger).getLog().info(String.format("Downloading Agent Update Version: %s dated %s from %s.", uRequest.updateVersion+" Build: "+uRequest.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(uRequest.updateReleaseDate), uConfig.getAgentUpdateUrl()));
      http.sendUpdateRequest(uConfig.getAgentUpdateUrl()+"/getVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
    } catch (Exception err) {
      try {
        http.close();
      } catch (Exception err2) {}
      // Unlike the check methods, the download logs the failing URL before trying the sync server.
      // The repeated log line below shows the rewritten URL.
      LogHandler.getHandler(LogManager.logger).getLog().warning(String.format("Download failed from %s.", uConfig.getAgentUpdateUrl()));
      if (!switchToSyncServerUpdateURL(agentData))
        throw err;
      
      LogHandler.getHandler(LogManager.logger).getLog().info(String.format("Downloading Agent Update Version: %s dated %s from %s.", uRequest.updateVersion+" Build: "+uRequest.updateBuildno, new SimpleDateFormat("dd.MM.yyyy").format(uRequest.updateReleaseDate), uConfig.getAgentUpdateUrl()));
      http.sendUpdateRequest(uConfig.getAgentUpdateUrl()+"/getVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);
    }
    
    try {
      if (http.getResponse()!=HttpURLConnection.HTTP_OK)
        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
    
      // A 200 status alone is not enough: unless the Success header equals "true", the body holds
      // an encoded UpdateRequest with an error message instead of the archive.
      String success=http.getHeaderField("Success");
      if (!success.equals("true")) {
        StringWriter base64String=new StringWriter();
        FileUtils.rewrite(http.getResponseStream(), base64String);
        UpdateRequest uResponse=UpdateRequest.fromBase64(base64String.toString());
        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
      }

      String temp=agentData.getConfigHandler().getSystemConfig().getTempPath();
      // The body is streamed to the temp directory under the server-supplied file name and then
      // validated through the "agent" branch of checkUpdate, which deletes that file after
      // extracting it.
      FileUtils.rewrite(http.getResponseStream(), temp+"/"+uRequest.updateFileName);
      UpdateInfo update=checkUpdate(temp, temp+"/"+uRequest.updateFileName, agentData.getLicenseHandler().getSupportUntil(), "agent");
      if (update!=null) {        
        // The stop runs on a separate thread named "Shutdown" that waits about one second first,
        // so this method returns without waiting for the server to stop.
        Thread thread=new Thread("Shutdown") {
          @Override
          public void run() {
            try {
              Thread.sleep(1000);
              // Passes the extracted directory, version and build to the backend, which performs
              // the stop with these package details. Errors there go to ErrorHandler, because
              // nothing can catch them on this thread.
              AgentBackendService.getInstance().stopServer(update.updatePath, update.updateVersion, update.updateBuild, "agent");
            } catch (Exception err) {
              ErrorHandler.handleException(err);
            }
          }
        };
        thread.start();
      }
    } finally {
      try {
        http.close();
      } catch (Exception err) {}
    }
  }
  
  /**
   * Looks in path for files matching updatePattern and uses only the first match. Directories and
   * the license handler are initialized first, because validation needs the temp path and the
   * supportUntil date. A validation failure in checkUpdate propagates to the caller. After
   * runUpdate succeeds, the service is stopped and the JVM exits with status 0; failures in that
   * block are only passed to ErrorHandler.
   */
  public void runHomeAgentUpdate(components.agent.interfaces.IAgentHandlers agentData, String path, String updatePattern) throws Exception {
    File[] files = FileUtils.getFiles(path, updatePattern);
    if (files.length>0) {
      LogManager.logger.getLog().info(Branding.agentShortName +" Agent installing found home update");
      agentData.getConfigHandler().getSystemConfig().initDirectories();
      String temp=agentData.getConfigHandler().getSystemConfig().getTempPath();
      agentData.initLicenseHandler();
      UpdateInfo update=checkUpdate(temp, files[0].getAbsolutePath(), agentData.getLicenseHandler().getSupportUntil(), "agent");
      try {
        LogManager.logger.getLog().info(Branding.agentShortName +" Agent update to Version: "+update.updateVersion+" Build: "+update.updateBuild+" requested.");
        runUpdate(Paths.get("").toAbsolutePath().toString(), update.updatePath);
        
        PlatformUtils.stopService(Paths.get("").toAbsolutePath().toString(), Branding.agentNixServiceName);
        System.out.println(Branding.agentShortName +" Agent has finally stopped.");
        System.exit(0);
      } catch (Exception err) {
        ErrorHandler.handleException(err);
      }
    }
  }
  
  /**
   * Adds every extension key and then every support key to the license handler. resultMessage is
   * set to keyUpdateSuccess and logged only when at least one key exists; otherwise uRequest is
   * left unchanged.
   */
  public void getKeyUpdate(components.agent.interfaces.IAgentHandlers agentData, UpdateRequest uRequest) throws Exception {
    if ((uRequest.newProductExtKeys.size()>0) || (uRequest.newSupportKeys.size()>0)) {
      for (String key : uRequest.newProductExtKeys) 
        agentData.getLicenseHandler().addLicenseKey(key);
      
      for (String key : uRequest.newSupportKeys)
        agentData.getLicenseHandler().addLicenseKey(key);
      
      uRequest.resultMessage=ThreadLocalizer.getRestLocalizer().keyUpdateSuccess;
      LogHandler.getHandler(LogManager.logger).getLog().info(uRequest.resultMessage);
    }
  }  
  
}
