/*
 * Talks to an update server over HTTPS to check for and download device model definition files and
 * JRE update packages, checks and unpacks a downloaded JRE package, and starts external updater
 * jars. Each network method builds a fresh connection from the network settings, most first reset
 * the update URLs through switchToNormalUpdateURL, then send one request with a fallback path on
 * failure, branch on the HTTP status and the "Success" header, and close the connection in a
 * finally block. The static updateTest field is state shared by all instances and decides which
 * URLs that reset writes into the shared UpdateConfig. checkForJREUpdate and checkForModelUpdate
 * return an UpdateRequest whose data getJREUpdate and getModelUpdate send back. A JRE download
 * then passes through checkUpdate and checkJREUpdate before a delayed stopServer call on a
 * separate thread.
 */
package components.core.update;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.JavaProcess;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.common.backend.IBackendService;
import components.common.configuration.UpdateTestMode;
import components.core.configuration.NetworkConfig;
import components.core.configuration.UpdateConfig;
import components.core.device.definition.DeviceDefinition;
import components.core.handler.LogHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class BaseSystemUpdater {
    /**
     * Static, so one value holds for every instance; when non-null, each switchToNormalUpdateURL
     * call copies its five URLs into the update config instead of the built-in defaults.
     */
    public static UpdateTestMode updateTest = null;

    /**
     * Chooses a package check by updateType; only "jre" is handled, any other value returns null,
     * and a null updateType throws NullPointerException from the string switch.
     */
    public UpdateInfo checkUpdate(String tempPath, String archive, Date supportUntil, String updateType) throws Exception {
        switch (updateType){
            case "jre":
                return checkJREUpdate(tempPath, archive);
        }

        return null;
    }

    /**
     * In this class it always returns false, so every caller's catch block rethrows the original
     * send exception instead of retrying; an override that returns true gets one retry, which
     * reads the URLs again from the same config getters, so it must change those URLs for the
     * retry to reach a different server.
     */
    public boolean switchToSyncServerUpdateURL(IAgentHandlers agentData) throws Exception {
        return false;
    }

    /**
     * Overwrites all five update URLs on the shared UpdateConfig object, so any URL set earlier is
     * lost; the values come from updateTest when set, otherwise from a newly built UpdateConfig
     * used only as a source of defaults. It always returns true.
     */
    public boolean switchToNormalUpdateURL(IAgentHandlers agentData) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();

        if(updateTest != null){
            uConfig.setThinAgentUpdateUrl(updateTest.getThinAgentUpdateUrl());
            uConfig.setAgentUpdateUrl(updateTest.getAgentUpdateUrl());
            uConfig.setModelUpdateUrl(updateTest.getModelUpdateUrl());
            uConfig.setKeyUpdateUrl(updateTest.getKeyUpdateUrl());
            uConfig.setJREUpdateUrl(updateTest.getJREUpdateUrl());
        }else {
            UpdateConfig defaults = new UpdateConfig();
            uConfig.setThinAgentUpdateUrl(defaults.getThinAgentUpdateUrl());
            uConfig.setAgentUpdateUrl(defaults.getAgentUpdateUrl());
            uConfig.setModelUpdateUrl(defaults.getModelUpdateUrl());
            uConfig.setKeyUpdateUrl(defaults.getKeyUpdateUrl());
            uConfig.setJREUpdateUrl(defaults.getJREUpdateUrl());
        }
        return true;
    }

    /**
     * Fetches the definition file for one manufacturer and model pair from the model server,
     * imports it through the definition handler and removes the downloaded copy; returns true
     * after import, false on HTTP 404, and throws for every other outcome.
     */
    public boolean getModelFile(IAgentHandlers agentData, String manufacturer, String model, boolean auto, String tempDir) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
        UpdateRequest uRequest = agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.modelFileUpdate.getValue());
        uRequest.manufacturer = manufacturer;
        uRequest.model = model;
        // A fixed "0" is sent as the main version, unlike getModelFileUpdate, which sends the
        // installed definition's Version.
        uRequest.productMainVersion = "0";
        uRequest.autoRequest = auto;
        // Must run before the send, because uConfig is the same object whose URL getters build the
        // request address below.
        switchToNormalUpdateURL(agentData);
        try {
            try {
                http.sendUpdateRequest(uConfig.getModelUpdateUrl() + "/getModelFile", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest, 2000);
            }catch(Exception e){
                try {
                    // Closes the failed connection before a possible retry; errors from close are
                    // ignored so that e is the exception rethrown.
                    http.close();
                }catch (Exception x){}
                if(!switchToSyncServerUpdateURL(agentData))
                    throw e;

                // The retry reuses the same connection object after close and rebuilds the address
                // from the config, so it only differs from the first try if
                // switchToSyncServerUpdateURL changed the URLs.
                http.sendUpdateRequest(uConfig.getModelUpdateUrl() + "/getModelFile", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest, 2000);
            }

            // An HTTP 200 alone is not success: the "Success" header decides whether the body is
            // the model file or a Base64 UpdateRequest that carries an error message.
            if(http.getResponse() == HttpURLConnection.HTTP_OK){
                String success = http.getHeaderField("Success");

                if(success.equals("true")){
                    // The response carries no file name here, so a unique name with the definition
                    // extension is made for the temporary copy.
                    uRequest.updateFileName = FileUtils.getUniqueName(DeviceDefinition.defaultDefinitionExt);

                    FileUtils.rewrite(http.getResponseStream(),tempDir + "/" + uRequest.updateFileName);

                    // The name and the directory are passed separately; the temp file is deleted
                    // only after a successful import, so an import exception leaves it in tempDir.
                    agentData.getDefinitionHandler().importModelFile(uRequest.updateFileName, tempDir, false);
                    FileUtils.delete(tempDir + "/" + uRequest.updateFileName);

                    return true;
                }else{
                    // The body is read fully into a string and decoded as a Base64 UpdateRequest;
                    // its resultMessage is inserted into the localized server-error text.
                    StringWriter base64_string = new StringWriter();
                    FileUtils.rewrite(http.getResponseStream(), base64_string);

                    UpdateRequest uResponse = UpdateRequest.fromBase64(base64_string.toString());

                    throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
                }
            }else{
                // 404 is reported as false rather than an error; any other status becomes an
                // exception whose text holds the status code.
                if(http.getResponse() == HttpURLConnection.HTTP_NOT_FOUND){
                    return false;
                }else throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().updateServerError,http.getResponse()));
            }
        }finally{
            // Runs on every path, including after a return, and swallows close errors so they
            // cannot replace the method's result or its thrown exception.
            try {
                http.close();
            }catch (Exception e){}
        }
    }

    // Returns 2 when a model update was imported, 1 on HTTP 405, 0 on HTTP 404
    public int getModelFileUpdate(IAgentHandlers agentData, DeviceDefinition definition, boolean auto, String tempDir) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
        UpdateRequest uRequest = agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.modelFileUpdate.getValue());
        uRequest.manufacturer = definition.Manufacturer;
        uRequest.model = definition.Model;
        // Sends the installed definition's manufacturer, model and version; the rest of the flow
        // matches getModelFile except for the missing 2000 argument and the extra 405 case.
        uRequest.productMainVersion = definition.Version;
        uRequest.autoRequest = auto;
        switchToNormalUpdateURL(agentData);
        try {
            try {
                http.sendUpdateRequest(uConfig.getModelUpdateUrl() + "/getModelFileUpdate", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }catch(Exception e){
                try {
                    http.close();
                }catch (Exception x){}
                if(!switchToSyncServerUpdateURL(agentData))
                    throw e;

                http.sendUpdateRequest(uConfig.getModelUpdateUrl() + "/getModelFileUpdate", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }

            if(http.getResponse() == HttpURLConnection.HTTP_OK){
                String success = http.getHeaderField("Success");

                if(success.equals("true")){
                    uRequest.updateFileName = FileUtils.getUniqueName(DeviceDefinition.defaultDefinitionExt);

                    FileUtils.rewrite(http.getResponseStream(),tempDir + "/" + uRequest.updateFileName);

                    agentData.getDefinitionHandler().importModelFile(uRequest.updateFileName, tempDir, false);
                    FileUtils.delete(tempDir + "/" + uRequest.updateFileName);

                    return 2;
                }else{
                    StringWriter base64_string = new StringWriter();
                    FileUtils.rewrite(http.getResponseStream(), base64_string);

                    UpdateRequest uResponse = UpdateRequest.fromBase64(base64_string.toString());

                    throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
                }
            }else{
                if(http.getResponse() == HttpURLConnection.HTTP_NOT_FOUND){
                    return 0;
                }else if(http.getResponse() == HttpURLConnection.HTTP_BAD_METHOD){
                        return 1;
                } else throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().updateServerError,http.getResponse()));
            }
        }finally{
            try {
                http.close();
            }catch (Exception e){}
        }
    }

    /**
     * Asks the JRE endpoint's /checkVersion whether an update exists; on HTTP 200 the body is
     * always a Base64 UpdateRequest, which is returned with a localized resultMessage when success
     * is set, or turned into an exception when it is not.
     */
    public UpdateRequest checkForJREUpdate(IAgentHandlers agentData, boolean auto) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
        UpdateRequest uRequest = agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.jreUpdate.getValue());
        uRequest.autoRequest = auto;
        // Resets the URLs before sending; getJREUpdate does not, so it uses whatever URLs the
        // config holds at that time.
        switchToNormalUpdateURL(agentData);
        try {
            try {
                http.sendUpdateRequest(uConfig.getJREUpdateUrl() + "/checkVersion", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }catch(Exception e){
                try {
                    http.close();
                }catch (Exception x){}
                if(!switchToSyncServerUpdateURL(agentData))
                    throw e;

                http.sendUpdateRequest(uConfig.getJREUpdateUrl() + "/checkVersion", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }

            if(http.getResponse() == HttpURLConnection.HTTP_OK){
                StringWriter base64_string = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64_string);

                UpdateRequest uResponse = UpdateRequest.fromBase64(base64_string.toString());

                if(uResponse.success){
                    if(uResponse.updateAvailable){
                        // The release date is formatted as day, month and four-digit year
                        // separated by dots, and fills the second argument of the localized text
                        // after the version.
                        uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().jreUpdateAvailable, uResponse.updateVersion,
                                new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate));
                        LogHandler.getHandler(LogManager.logger).getLog().info(String.format("A new JRE Update to Version: %s is available.",uResponse.updateVersion));

                        return uResponse;
                    }else{
                        uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().noJREUpdateAvailable,"");

                        // The log line uses the "EN" localizer, so it stays in English whatever
                        // the thread's locale, while resultMessage uses the thread's localizer.
                        LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").noJREUpdateAvailable,""));

                        return uResponse;
                    }
                }else{
                    throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500,uResponse.resultMessage));
                }
            }else{
                // Only a 500 response is decoded as a Base64 UpdateRequest to show the server's
                // resultMessage; any other non-200 status reports just the code.
                if(http.getResponse() == HttpURLConnection.HTTP_INTERNAL_ERROR){
                    StringWriter base64_string = new StringWriter();
                    FileUtils.rewrite(http.getResponseStream(), base64_string);

                    UpdateRequest errorResponse = UpdateRequest.fromBase64(base64_string.toString());

                    throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().updateServerError500,errorResponse.resultMessage));
                }else throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().updateServerError,http.getResponse()));
            }
        }finally{
            try {
                http.close();
            }catch (Exception e){}
        }
    }

    /**
     * Downloads the JRE package named by uRequest.updateFileName, checks and unpacks it through
     * checkUpdate, and then stops the server on a background thread so the unpacked update can be
     * applied; uRequest must carry the productId and updateFileName used in the request and the
     * file name.
     */
    public void getJREUpdate(IAgentHandlers agentData, UpdateRequest uRequest, IBackendService backendService) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
        try {
            try {
                http.sendUpdateRequest(uConfig.getJREUpdateUrl() + "/getVersion", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }catch(Exception e){
                try {
                    http.close();
                }catch (Exception x){}
                if(!switchToSyncServerUpdateURL(agentData))
                    throw e;

                http.sendUpdateRequest(uConfig.getJREUpdateUrl() + "/getVersion", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }

            if(http.getResponse() == HttpURLConnection.HTTP_OK){
                String success = http.getHeaderField("Success");

                if(success.equals("true")){
                    // The download goes to the system temp path from the config, not a
                    // caller-given directory as in getModelUpdate.
                    String temp = agentData.getConfigHandler().getSystemConfig().getTempPath();
                    FileUtils.rewrite(http.getResponseStream(),temp + "/" + uRequest.updateFileName);

                    // checkUpdate deletes the downloaded archive after unzipping it and throws if
                    // the package is rejected, in which case no shutdown thread is started.
                    final UpdateInfo update = checkUpdate(temp,temp + "/" + uRequest.updateFileName, agentData.getLicenseHandler().getSupportUntil(), "jre");

                    if(update != null) {
                        // The stop runs on its own thread after a 1000 ms sleep, giving this
                        // method time to return and its finally block time to close the connection
                        // before stopServer starts.
                        Thread thread = new Thread("Shutdown") {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);

                                    // Passes the unpacked directory, the package version, an empty
                                    // string and the type "jre"; errors are sent to ErrorHandler
                                    // because nothing waits on this thread.
                                    backendService.stopServer(update.updatePath, update.updateVersion, "", "jre");
                                } catch (Exception e) {
                                    ErrorHandler.handleException(e);
                                }
                            }
                        };

                        thread.start();
                    }
                }else{
                    StringWriter base64_string = new StringWriter();
                    FileUtils.rewrite(http.getResponseStream(), base64_string);

                    UpdateRequest uResponse = UpdateRequest.fromBase64(base64_string.toString());

                    throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500,uResponse.resultMessage));
                }
            }else{
                throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().updateServerError,http.getResponse()));
            }
        }finally{
            try {
                http.close();
            }catch (Exception e){}
        }
    }

    /**
     * Unzips the archive into a new temp directory, deletes the archive, then requires
     * version.nfo, jreupdater.jar, product type "98", a version not older than the running JRE,
     * and an OS and architecture matching this platform; on Unix it also extracts jre.tar.gz into
     * a jre folder. Returns an UpdateInfo whose updatePath is the kept directory.
     */
    public UpdateInfo checkJREUpdate(String tempPath, String archive) throws Exception {
        boolean failed = false;

        // createTempDirectory appends a generated suffix to the "jreUpdate" prefix, so repeated
        // calls under the same tempPath get separate directories.
        String exportDir = Files.createTempDirectory(Paths.get(tempPath), "jreUpdate").toAbsolutePath().toString();

        ZipUtils.unzipArchive(archive,exportDir, false);

        // The archive is removed before any check runs, so a rejected package leaves neither the
        // archive nor, through the finally block, its unpacked directory.
        PathUtils.delete(archive,false);

        try {
            Properties version = null;
            if(FileUtils.exists(exportDir + "/version.nfo")){
                version = new Properties();
                version.load(new FileInputStream(exportDir + "/version.nfo"));
            }else {
                // failed is set before each throw so the finally block removes exportDir;
                // throwInvalidUpdatePackage always throws, so version is non-null from here on.
                failed = true;
                throwInvalidUpdatePackage();
            }

            if(!FileUtils.exists(exportDir + "/jreupdater.jar")){
                failed = true;
                throwInvalidUpdatePackage();
            }

            if(!version.getProperty("product.type").equals("98")) { //JRE Update Package
                failed = true;
                throwInvalidUpdatePackage();
            }

            // A negative comparison of the running JRE's version and major version against the
            // package's product.version and product.buildno is rejected as a downgrade; zero and
            // positive results pass.
            if(RuntimeUtils.getInstance().compareJREVersion(RuntimeUtils.getInstance().javaVersion,
                    RuntimeUtils.getInstance().javaMajorVersion,
                    version.getProperty("product.version"),
                    version.getProperty("product.buildno")) < 0){
                failed = true;
                throw new Exception(ThreadLocalizer.getRestLocalizer().downgradeNotAllowed);
            }

            String arch = version.getProperty("product.osarch");
            String os = version.getProperty("product.osname");
            // The Raspberry branch is tested first and requires "arm" and "linux" without looking
            // at osArch, so it takes precedence if a device also reports Unix.
            if(RuntimeUtils.getInstance().isRaspberry()){
                if(!arch.equalsIgnoreCase("arm") ||
                        !os.equalsIgnoreCase("linux")){
                    failed = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                }
                }else if(RuntimeUtils.getInstance().isWindows()) {
                if (!arch.equalsIgnoreCase(RuntimeUtils.getInstance().osArch) ||
                        !os.equalsIgnoreCase("windows")) {
                    failed = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                }
            }else if(RuntimeUtils.getInstance().isUnix()) {
                if (!arch.equalsIgnoreCase(RuntimeUtils.getInstance().osArch) ||
                        !os.equalsIgnoreCase("linux")) {
                    failed = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                }
            }else if(RuntimeUtils.getInstance().isMac()){
                failed = true;
                throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
            }

            // Only on Unix is the inner jre.tar.gz extracted and then deleted; on other platforms
            // exportDir is returned as unzipped.
            if(RuntimeUtils.getInstance().isUnix()){
                PathUtils.createDirectory(exportDir + "/jre");
                if(RuntimeUtils.getInstance().isRaspberry()){
                    unpackTar(exportDir + "/jre.tar.gz", exportDir + "/jre", "*/jre/");

                    if(!FileUtils.exists(exportDir + "/jre/bin/java"))
                        unpackTar(exportDir + "/jre.tar.gz", exportDir + "/jre");
                }else {
                    unpackTar(exportDir + "/jre.tar.gz", exportDir + "/jre");
                }

                FileUtils.delete(exportDir + "/jre.tar.gz");
            }

            UpdateInfo info = new UpdateInfo();
            info.updatePath = exportDir;
            // Only product.version is carried into the result; product.buildno is used only for
            // the downgrade check.
            info.updateVersion = version.getProperty("product.version");
            info.updateType = "jre";

            return info;
        }finally{
            // The unpacked directory is deleted recursively only when a check set failed; after
            // success it is kept for stopServer and runJREUpdate.
            if(failed)
                PathUtils.delete(exportDir,true);
        }
    }

    /**
     * Gives every invalid-package case the same localized message; it always throws and never
     * returns.
     */
    protected void throwInvalidUpdatePackage() throws Exception {
        throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);
    }

    protected boolean unpackTar(String archive, String destination) throws Exception {
        // Runs the system tar: extract (x), list each file (v), gunzip (z), keep permissions (p)
        // from archive file (f), into destination (-C), dropping the first path part of each
        // entry; GNU tar takes --strip as --strip-components. Returns true only when tar exits
        // with 0.
        Process process = new ProcessBuilder(new String[]{"tar", "xvzpf", archive, "-C", destination, "--strip", "1"}).redirectErrorStream(true).start();

        int exitCode = waitForProcess(process);
        return exitCode == 0;
    }

    /**
     * Reads the child's merged output to end of stream so verbose tar output cannot fill the pipe
     * and stall the child, closes its stdin first so it gets no input, and only then waits for the
     * exit code.
     */
    private static int waitForProcess(Process process) throws Exception {
        try (InputStream in = process.getInputStream()) {
            process.getOutputStream().close();
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) { }
        } finally {
            process.getErrorStream().close();
        }
        return process.waitFor();
    }

    protected boolean unpackTar(String archive, String destination, String subPath) throws Exception {
        // --wildcards makes subPath a shell-style pattern, so only matching entries are extracted,
        // and two leading path parts are dropped from each of them.
        Process process = new ProcessBuilder(new String[]{"tar", "xvzpf", archive, "-C", destination, "--wildcards", subPath, "--strip", "2"}).redirectErrorStream(true).start();

        int exitCode = waitForProcess(process);
        return exitCode == 0;
    }

    /**
     * Asks the model endpoint's /checkVersion for an agent model update; returns the decoded
     * response with one of three localized messages, and throws for success false or any non-200
     * status, with no special 500 handling here.
     */
    public UpdateRequest checkForModelUpdate(IAgentHandlers agentData, boolean auto) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
        UpdateRequest uRequest = agentData.getLicenseHandler().buildUpdateRequest(UpdateProductTypes.agentModelUpdate.getValue());
        uRequest.autoRequest = auto;
        switchToNormalUpdateURL(agentData);
        try {
            try {
                http.sendUpdateRequest(uConfig.getModelUpdateUrl() + "/checkVersion", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }catch(Exception e){
                try {
                    http.close();
                }catch (Exception x){}
                if(!switchToSyncServerUpdateURL(agentData))
                    throw e;

                http.sendUpdateRequest(uConfig.getModelUpdateUrl() + "/checkVersion", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }

            if(http.getResponse() == HttpURLConnection.HTTP_OK){
                StringWriter base64_string = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64_string);

                UpdateRequest uResponse = UpdateRequest.fromBase64(base64_string.toString());

                if(uResponse.success){
                    if(uResponse.updateAvailable){
                        // When an update exists but updateUseable is false, the response is still
                        // returned, with a message that carries only the version; the caller
                        // decides what to do with it.
                        if(uResponse.updateUseable) {
                            uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().modelUpdateAvailable, uResponse.updateVersion,
                                    new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate));
                            LogHandler.getHandler(LogManager.logger).getLog().info(String.format("A new Model Update to Version: %s from %s is available.", uResponse.updateVersion,
                                    new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate)));
                        }else {
                            uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().modelUpdateAvailableNoSupport, uResponse.updateVersion);
                            LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").modelUpdateAvailableNoSupport, uResponse.updateVersion));
                        }

                        return uResponse;
                    }else{
                        uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().noModelUpdateAvailable,"");

                        LogHandler.getHandler(LogManager.logger).getLog().info(String.format(ThreadLocalizer.getRestLocalizer("EN").noModelUpdateAvailable,""));

                        return uResponse;
                    }
                }else{
                    throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500,uResponse.resultMessage));
                }
            }else{
                throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().updateServerError,http.getResponse()));
            }
        }finally{
            try {
                http.close();
            }catch (Exception e){}
        }
    }

    /**
     * Downloads the file named uRequest.updateFileName into tempDir, imports it, deletes the copy,
     * and writes the success message into the caller's uRequest, since the method returns nothing;
     * it does not reset the URLs first.
     */
    public void getModelUpdate(IAgentHandlers agentData, UpdateRequest uRequest, String tempDir) throws Exception {
        UpdateConfig uConfig = agentData.getConfigHandler().getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(agentData.getConfigHandler().getNetworkConfig());
        try {
            try {
                http.sendUpdateRequest(uConfig.getModelUpdateUrl() + "/getVersion", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }catch(Exception e){
                try {
                    http.close();
                }catch (Exception x){}
                if(!switchToSyncServerUpdateURL(agentData))
                    throw e;

                http.sendUpdateRequest(uConfig.getModelUpdateUrl() + "/getVersion", uRequest.productId, uConfig.getUpdateLogin(),
                        uConfig.getUpdatePasswd(), uRequest);
            }

            if(http.getResponse() == HttpURLConnection.HTTP_OK){
                String success = http.getHeaderField("Success");

                if(success.equals("true")){
                    FileUtils.rewrite(http.getResponseStream(),tempDir + "/" + uRequest.updateFileName);

                    agentData.getDefinitionHandler().importModelFile(uRequest.updateFileName, tempDir, false);
                    FileUtils.delete(tempDir + "/" + uRequest.updateFileName);

                    // Formats uRequest's own updateVersion and updateReleaseDate, so the caller
                    // must have filled them, as a checkForModelUpdate response does.
                    uRequest.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().modelUpdateSuccess, uRequest.updateVersion,
                            new SimpleDateFormat("dd.MM.yyyy").format(uRequest.updateReleaseDate));
                }else{
                    StringWriter base64_string = new StringWriter();
                    FileUtils.rewrite(http.getResponseStream(), base64_string);

                    UpdateRequest uResponse = UpdateRequest.fromBase64(base64_string.toString());

                    throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500,uResponse.resultMessage));
                }
            }else{
                throw new Exception(String.format( ThreadLocalizer.getRestLocalizer().updateServerError,http.getResponse()));
            }
        }finally{
            try {
                http.close();
            }catch (Exception e){}
        }
    }

    /**
     * Starts updater.jar from the update directory with the update path, the lower-cased
     * specification title of the "agent.service" package (or "thinagent.service" for a sub-agent),
     * the system path and the service name for the platform; Unix is tested first, and when no
     * platform matches nothing is started.
     */
    public void runUpdate(String systemPath, String updatePath) throws Exception {
        if(!AgentManager.getInstance().isSubAgent()) {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentNixServiceName);
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentWinServiceName);
            else if (RuntimeUtils.getInstance().isMac())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentMacServiceName);
        }else{
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentNixServiceName);
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentWinServiceName);
            else if (RuntimeUtils.getInstance().isMac())
                JavaProcess.execJar(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentMacServiceName);
        }
    }

    /**
     * Passes updatePath + "/jre", the folder checkJREUpdate fills on Unix, before jreupdater.jar,
     * and adds the current javaHome and an "agent" or "thinagent" role after the service name.
     */
    public void runJREUpdate(String systemPath, String updatePath) throws Exception {
        if(!AgentManager.getInstance().isSubAgent()) {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentNixServiceName, RuntimeUtils.getInstance().javaHome, "agent");
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentWinServiceName, RuntimeUtils.getInstance().javaHome, "agent");
            else if (RuntimeUtils.getInstance().isMac())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentMacServiceName, RuntimeUtils.getInstance().javaHome, "agent");
        }else{
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentNixServiceName, RuntimeUtils.getInstance().javaHome, "thinagent");
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentWinServiceName, RuntimeUtils.getInstance().javaHome, "thinagent");
            else if (RuntimeUtils.getInstance().isMac())
                JavaProcess.execJar(updatePath + "/jre", updatePath + "/jreupdater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentMacServiceName, RuntimeUtils.getInstance().javaHome, "thinagent");
        }
    }

    /**
     * Same arguments as runUpdate, except that updater.jar is taken from the installed systemPath
     * instead of the update directory.
     */
    public void runRestart(String systemPath, String updatePath) throws Exception {
        if(!AgentManager.getInstance().isSubAgent()) {
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(systemPath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentNixServiceName);
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(systemPath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentWinServiceName);
            else if (RuntimeUtils.getInstance().isMac())
                JavaProcess.execJar(systemPath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("agent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentMacServiceName);
        }else{
            if (RuntimeUtils.getInstance().isUnix())
                JavaProcess.execJar(systemPath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentNixServiceName);
            else if (RuntimeUtils.getInstance().isWindows())
                JavaProcess.execJar(systemPath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentWinServiceName);
            else if (RuntimeUtils.getInstance().isMac())
                JavaProcess.execJar(systemPath + "/updater.jar", updatePath, RuntimeUtils.getInstance().getPackage("thinagent.service").specificationTitle.toLowerCase(), systemPath, Branding.agentMacServiceName);
        }
    }

    /**
     * Each call returns a new connection with a 10000 connect timeout, a read timeout of 1 and the
     * proxy settings copied from the network config; callers close it in their finally blocks.
     */
    protected static HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig){
        HTTPSConnection http = new HTTPSConnection();
        http.setTimeout(10000);
        http.setReadTimeout(1);
        http.setTrusted(null);
        http.setProxyServer(networkConfig.getProxyServer());
        http.setProxyPort(networkConfig.getProxyPort());
        http.setProxyUser(networkConfig.getProxyUser());
        http.setProxyPassword(networkConfig.getProxyPassword());
        http.setProxyUseDefault(networkConfig.isProxyUseDefault());

        return http;
    }
}
