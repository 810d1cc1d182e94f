package components.common.backup;

import components.base.cipher.AESFile;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Builds backup archives in a local archive folder, copies them to the backup target of the config
 * and keeps only the newest archives of each kind there.
 */
public class BackupUtil {

	private final BackupTargetConfig targetConfig;
	private final String archivePath;
	private final List<String> archives = new ArrayList<>();

	public BackupUtil(BackupTargetConfig targetConfig, String archivePath) {
		this.targetConfig = targetConfig;
		this.archivePath = archivePath;
	}

	public BackupTargetConfig getTargetConfig() {
		return targetConfig;
	}

	public String getArchivePath() {
		return archivePath;
	}

	// an archive (file name in the archive folder) to upload
	public void addArchive(String archive) {
		archives.add(archive);
	}

	// zips the folder into prefix + time stamp + ".zip", encrypted with the backup password if there is one
	public String buildArchive(String prefix, String sourcePath) throws Exception {
		String archive = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
		String password = targetConfig.getBackupPassword();
		if (password == null || password.isEmpty()) {
			ZipUtils.zipDir(archivePath + "/" + archive, sourcePath);
		} else {
			ZipUtils.zipDir(archivePath + "/" + archive, sourcePath, AESFile.generateKeyFromPassword(password.toCharArray()));
		}
		addArchive(archive);
		return archive;
	}

	// copies the archives to the backup target
	public void uploadArchives() throws IOException {
		File target = getTargetDir();
		if (!target.isDirectory() && !PathUtils.createDirectory(target.getPath())) {
			throw new IOException("Backup target not available: " + targetConfig.getBackupUncPath());
		}
		for (String archive : archives) {
			Files.copy(new File(archivePath, archive).toPath(), new File(target, archive).toPath(), StandardCopyOption.REPLACE_EXISTING);
			LogManager.logger.getLog().info("Backup archive " + archive + " copied to " + target.getPath());
		}
	}

	// deletes the local archives
	public void cleanArchiveSources() {
		for (String archive : archives) {
			new File(archivePath, archive).delete();
		}
		archives.clear();
	}

	// keeps the newest backupVersions archives of each prefix at the target and deletes the older ones
	public void cleanArchives(List<String> prefixes) {
		File[] files = getTargetDir().listFiles(File::isFile);
		if (files == null) {
			return;
		}
		for (String prefix : prefixes) {
			List<File> kind = new ArrayList<>();
			for (File f : files) {
				if (f.getName().startsWith(prefix)) {
					kind.add(f);
				}
			}
			kind.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
			for (int i = Math.max(1, targetConfig.getBackupVersions()); i < kind.size(); i++) {
				kind.get(i).delete();
			}
		}
	}

	// the target folder: "FILE:///c:/backup" or a plain (UNC) path
	private File getTargetDir() {
		String path = targetConfig.getBackupUncPath() == null ? "" : targetConfig.getBackupUncPath().trim();
		if (path.toLowerCase().startsWith("file:")) {
			path = path.substring(5).replaceFirst("^/+(?=[A-Za-z]:)", "").replaceFirst("^//+", "/");
		}
		return new File(path);
	}
}
