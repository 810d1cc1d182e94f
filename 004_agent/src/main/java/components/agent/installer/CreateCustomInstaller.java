/*
 * Builds a per-agent installer executable. It fetches a product info file and the setup executable
 * from the download server into the agent's installer folder, and downloads the executable again
 * only when the build number, release date or file size shows the cached copy is stale. It then
 * exports the agent's configuration into a fresh temp folder and packs the setup and the config
 * into a 7z archive. Finally it puts an SFX module and its run config in front of that archive to
 * form a self-extracting executable. A static lock serializes the download phase across all
 * instances because they share the installer folder, while the build runs unlocked in a per-call
 * temp folder.
 */
package components.agent.installer;

import components.agent.handler.ConfigHandler;
import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

public class CreateCustomInstaller {

    /**
     * Optional: every log call checks for null, so the builder also runs without logging.
     */
    private Logger log;

    /**
     * Read buffer size for copying files into the archive, 131072 bytes per read.
     */
    private static final int CHUNK_SIZE = 0x20000;

    private static final String nfoName = Branding.agentShortName + "_ThinAgent_64Bit.nfo";
    private static final String exeName = Branding.agentShortName + "_ThinAgent_64Bit";

    private static final boolean useNFOPackage = false;
    private static final String downloadUrl = "download.vendor.example/";

    /**
     * Static, so one lock covers all instances and guards the shared installer folder while its
     * info and setup files are compared and rewritten.
     */
    private static ReentrantLock buildLock = new ReentrantLock();

    public CreateCustomInstaller(Logger log){
        this.log = log;
    }

    /**
     * creates a new customized installer for the specified agent
     * @param agentId
     * @return String (path to the customized executable)
     * @throws Exception
     */
    public String createCustomInstaller(String agentId) throws Exception{
        // Returns the absolute path of the new executable inside a fresh temp folder. Throws if
        // either the info file or the setup download does not answer HTTP 200.
        try {
            // Taken inside the try so that the finally block can release it on any exception
            // thrown before the explicit unlock below.
            buildLock.lock();
            String setupName = "";
            String setupNameDownload = "";
            boolean reDownload = false;

            Properties oldProperties = new Properties();
            Properties setupProperties = new Properties();
            // A new, uniquely named directory with the prefix "installer" under the agent's temp
            // path, so concurrent builds never share working files.
            String targetPath = Files.createTempDirectory(Paths.get(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTempPath()), "installer").toAbsolutePath().toString();
            PathUtils.createDirectory(targetPath + "/source");
            String sourcePath = targetPath + "/source";

            //search for setup
            HTTPSConnection http = getHTTPSConnection(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
            // The info file is fetched first because its version and file size decide the setup
            // name and whether the executable must be downloaded again.
            http.sendGet(downloadUrl + nfoName, agentId, "", "");
            if (http.getResponse() == HttpURLConnection.HTTP_OK) {
                //load old properties if exists
                if (new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath() + File.separator + nfoName).exists()) {
                    // The previous info file is read before it is overwritten, so its build number
                    // and release date can be compared with the new ones.
                    oldProperties.load(new FileReader(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath() + File.separator + nfoName));
                }

                //rewrite nfo file
                FileUtils.rewrite(http.getResponseStream(),AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath() + File.separator + nfoName);

                //load properties
                setupProperties.load(new FileReader(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath() + File.separator + nfoName));

                //compare properties
                if (oldProperties.get("product.buildno") != null){
                    // Without an old build number there is nothing to compare, so the else branch
                    // forces a download.
                    reDownload = compareProperties(oldProperties,setupProperties);
                }else{
                    reDownload = true;
                }

                //download default package
                setupNameDownload = exeName;
                //create setup name
                setupName = exeName + "-v" + setupProperties.getProperty("product.version");


                //check path & filesize
                if (new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath() + File.separator + setupName + ".exe").exists()) {
                    // A cached executable whose length differs from product.filesize, for example
                    // after a partial download, is fetched again even when the version data is
                    // unchanged.
                    if (Long.parseLong(setupProperties.getProperty("product.filesize").toString()) != new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath() + File.separator + setupName + ".exe").length()) {
                        reDownload = true;
                    }
                } else {
                    reDownload = true;
                }

                //download exe
                if (reDownload) {
                    if (log != null)
                        log.info(String.format("Downloading ThinAgent Setup: %s", setupName + ".exe"));
                    // The server file name carries no version, but the file is stored locally
                    // under the versioned setup name, so each product version gets its own cached
                    // file.
                    http.sendGet(downloadUrl + setupNameDownload + ".exe", agentId, "", "");
                 
                    if (http.getResponse() == HttpURLConnection.HTTP_OK) {
                        FileUtils.rewrite(http.getResponseStream(),AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath() + File.separator + setupName + ".exe");
                    } else {
                        throw new Exception("Failed to download ThinAgent Setup.");
                    }
                }
            } else {
                throw new Exception("Failed to download ThinAgent Setup.");
            }
            // Released early because the export and build below work in per-call temp files and
            // only read the cached setup, so other threads may start their download phase
            // meanwhile.
            buildLock.unlock();

            //create custom part
            ((ConfigHandler) AgentManager.getInstance().getConfigHandler(agentId)).createThinConfigExport(sourcePath, "configset.scp", true, true, true, true, false);

            //build custom setup
            return buildInstaller(
                    AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath(),
                    targetPath,
                    AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getInstallerPath() + File.separator + setupName + ".exe",
                    sourcePath + File.separator + "configset.scp",
                    setupName);
        }finally {
            // Unlocks only when an exception left the lock held. After the normal unlock above,
            // this thread no longer holds it, and a second unlock would throw
            // IllegalMonitorStateException.
            if (buildLock.isHeldByCurrentThread()) {
                buildLock.unlock();
            }
        }
    }

    /**
     * True when the new info is newer. A higher build number wins at once: old 7 and new 9 returns
     * true without looking at dates. With an equal or lower build number, it returns true only if
     * both release dates are present and the old one is earlier; a missing date on either side
     * gives false.
     */
    protected boolean compareProperties(Properties oldProperties, Properties newProperties) throws ParseException{
        if (Integer.valueOf(newProperties.get("product.buildno").toString()) > Integer.valueOf(oldProperties.get("product.buildno").toString()))
            return true;
        Date oldProductReleaseDate = null;
        Date newProductReleaseDate = null;

        // parse throws ParseException on text that does not match dd.MM.yyyy, and that exception
        // propagates out of createCustomInstaller.
        if (!StringUtils.isNullOrEmpty(oldProperties.getProperty("product.releasedate")))
            oldProductReleaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(oldProperties.getProperty("product.releasedate"));
        if (!StringUtils.isNullOrEmpty(newProperties.getProperty("product.releasedate")))
            newProductReleaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(newProperties.getProperty("product.releasedate"));

        if (oldProductReleaseDate != null && newProductReleaseDate != null && oldProductReleaseDate.before(newProductReleaseDate))
            return true;

        return false;
    }

    /**
     * Creates a new connection carrying the agent's proxy settings; createCustomInstaller reuses
     * this one instance for both the info request and the setup request.
     */
    protected HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig){
        HTTPSConnection http = new HTTPSConnection();
        http.setTimeout(10000);
        http.setReadTimeout(20000);
        http.setTrusted(null);
        http.setProxyServer(networkConfig.getProxyServer());
        http.setProxyPort(networkConfig.getProxyPort());
        http.setProxyUser(networkConfig.getProxyUser());
        http.setProxyPassword(networkConfig.getProxyPassword());
        http.setProxyUseDefault(networkConfig.isProxyUseDefault());

        return http;
    }

    /**
     * Returns the path of the self-extracting executable inside targetPath. The 7z archive,
     * config.txt and the source folder are deleted afterwards, leaving the executable as the
     * remaining build output there.
     */
    protected String buildInstaller(String installerPath, String targetPath, String setupFile, String configFile, String setupName) throws IOException {
        String installer = "";

        //create zip archiv with setup+config
        String zipFile = createInstallerArchive(setupName,setupFile,configFile,targetPath);

        installer = createSelfExtractingExecutable(setupName,zipFile,installerPath,targetPath);

        //delete temp files
        FileUtils.delete(targetPath + "/" + zipFile);
        FileUtils.delete(targetPath + "/config.txt");
        PathUtils.delete(targetPath + "/source",true);

        return installer;
    }

    protected String createInstallerArchive(String artifactName, String setupFile, String configFile, String workingDirectory) throws IOException {
        // The archive is named after the versioned setup, so SetupName-v3 gives SetupName-v3.7z.
        String fileName = String.format("%s.7z",artifactName);

        if (log != null)
            log.info(String.format("Creating 7z file: %s",fileName));
        // Try-with-resources closes the archive, which finishes writing the 7z file before it is
        // read back for the executable.
        try (SevenZOutputFile zipped = new SevenZOutputFile(new File(workingDirectory + "/" + fileName))) {
            File sFile = new File(setupFile);
            // Passing the parent directory as the prefix stores each file under its bare name at
            // the archive root.
            addEntry(sFile, zipped, sFile.getParent() + File.separator);

            sFile = new File(configFile);
            addEntry(sFile, zipped, sFile.getParent() + File.separator);
        }

        return fileName;
    }

    /**
     * Returns the full path of the resulting exe, built from the same versioned name that
     * RunProgram in the config points at.
     */
    protected String createSelfExtractingExecutable(String artifactName, String zipArchive, String installerPath, String workingDirectory) throws IOException {
        //create ext exe
        String fileName = String.format("%s.exe", artifactName);
        // The config must exist on disk before the concatenation below opens it.
        createInstallerConfig(workingDirectory + "/config.txt",fileName);

        if (log != null)
            log.info(String.format("Creating self extracting exe: %s",fileName));

        //concatenate sfx module, config and archive
        try (InputStream preamble = new FileInputStream(installerPath + "/7zsd.sfx");
             InputStream config = new FileInputStream(workingDirectory + "/config.txt");
             InputStream zip = new FileInputStream(workingDirectory + "/" + zipArchive);
             FileOutputStream output = new FileOutputStream(workingDirectory + "/" + fileName)) {
            // The order matters: SFX module first, then the marked config block, then the archive,
            // matching the concatenation the SFX module expects.
            org.apache.commons.io.IOUtils.copy(preamble, output);
            org.apache.commons.io.IOUtils.copy(config, output);
            org.apache.commons.io.IOUtils.copy(zip, output);
        }

        return workingDirectory + "/" + fileName;
    }

    /**
     * setupFile is substituted into the RunProgram line, so after extraction the module launches
     * the setup executable. Lines end in CRLF, and the file is written as UTF-8, as its first
     * marker declares.
     */
    protected void createInstallerConfig(String targetFile, String setupFile) throws FileNotFoundException, UnsupportedEncodingException {
        String config = ";!@Install@!UTF-8!\r\n" +
                "GUIMode=\"1\"\r\n" +
                "Title=\"Preparing ThinAgent Setup\"\r\n" +
                "ExtractTitle=\"Preparing ThinAgent Setup\"\r\n" +
                "RunProgram=\"%s\"\r\n" +
                ";!@InstallEnd@!";

        PrintWriter configFile = new PrintWriter(new File(targetFile), "UTF-8");
        configFile.print(String.format(config,setupFile));
        configFile.flush();
        configFile.close();
    }


    /**
     * The entry name is the canonical path with the prefix text removed; for example,
     * /tmp/i1/source/configset.scp with the prefix /tmp/i1/source/ becomes configset.scp.
     */
    protected void addEntry(File fileToAdd, SevenZOutputFile zipped, String workingDirectory) throws IOException {
        String entryName = fileToAdd.getCanonicalPath().replace(workingDirectory, "");
        if (log != null)
            log.info(String.format("\tAdding entry %s",entryName));
        SevenZArchiveEntry entry = zipped.createArchiveEntry(fileToAdd, entryName);
        zipped.putArchiveEntry(entry);

        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileToAdd))) {
            int len;
            byte[] buffer = new byte[CHUNK_SIZE];

            // read returns -1 at end of stream, which ends the loop, and each pass writes at most
            // CHUNK_SIZE bytes.
            while ((len = in.read(buffer)) > 0) {
                zipped.write(buffer, 0, len);
            }

            // Closing the entry completes its data before the next entry can be put into the
            // archive.
            zipped.closeArchiveEntry();
        }
    }
}
