/*
 * Builds ZIP archives from single files, whole directory trees or parts of them, and extracts ZIP
 * archives into a target directory. Each zip method opens a buffered file stream, layers a
 * ZipOutputStream over it (with an AES stream in between for the keyed variant), and writes one
 * entry per path collected by one of the recursive getFilesFromDir walkers. Entry names come from
 * PathUtils.getRelativePath, so the chosen base path decides the folder layout inside the archive.
 * The unzip methods read entries in sequence, pass each name through checkEntryPath before
 * anything is written, then create directories and copy the file bytes out. A GZIP stream factory
 * is also offered for single-file compression.
 */
package components.base.utils;

import components.base.cipher.AESFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// ====================================================================
//
// Gestion des fichiers ZIP via java.util.zip
//
// - ZipEntry        : Fichier dans un fichier zip
// - ZipOutputStream : Ecriture du fichier zip
// - ZipInputStream  : Lecture du fichier zip
//
// ====================================================================
public class ZipUtils {

	/**
	 * Writes each listed file as one entry, in list order; the archive file is created or
	 * overwritten before the first entry is written.
	 */
	public static void zipFileList(String archive, List<String> fileList) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			for(String filePath : fileList) {
				System.out.println("Zipping " + filePath);
				File file = new File(filePath);
				// The entry name is the path string exactly as File normalises it, so an absolute
				// path in the list stays absolute inside the archive.
				ZipEntry ze = new ZipEntry(file.getPath());
				// Copies the source file's modification time onto the entry, so extraction with
				// date restoring can reproduce it.
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				int len;
				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				fis.close();
			}			
		} finally {
			// Closing the ZipOutputStream writes the central directory and closes the buffered
			// stream beneath it; the second close then acts on an already closed stream.
			zos.close();
			fos.close();
		}
	}	

	/**
	 * Merges several directory trees into one archive, each tree walked separately and copied file
	 * by file.
	 */
	public static void zipDirList(String archive, List<String> dirList) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			for(String directory : dirList) {
				// A fresh list per directory keeps files from one tree from being written again
				// under the next tree's loop.
				List<String> fileList = new ArrayList<String>();
				getFilesFromDir(new File(directory), fileList);
				for(String filePath : fileList) {
					System.out.println("Zipping " + filePath);
					File file = new File(filePath);
					// Names are made relative to the parent of the listed directory rather than to
					// the directory itself, so with "/data/logs" the base becomes "/data" and
					// entries keep the "logs" folder level.
					ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(new File(directory).getParent(), filePath));
					ze.setTime(file.lastModified());
					zos.putNextEntry(ze);
					FileInputStream fis = new FileInputStream(filePath);
					byte[] buffer = new byte[1024];
					int len;
					while((len = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					zos.closeEntry();
					fis.close();
				}				
			}			
		} finally {
			zos.close();
			fos.close();
		}
	}	

	/**
	 * Zips every regular file under directory with names relative to that directory, so the
	 * directory's own name does not appear in the archive.
	 */
	public static void zipDir(String archive, String directory) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			List<String> fileList = new ArrayList<String>();
			getFilesFromDir(new File(directory), fileList);
			for(String filePath : fileList) {
				ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(directory, filePath));
				File file = new File(filePath);
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				int len;
				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				fis.close();
				ze = null;
			}			
		} finally {
			// The flushes run before the closes so that buffered entry data reaches the file even
			// though close would also flush.
			zos.flush(); fos.flush();
			zos.close(); fos.close();
			zos = null; fos = null;
		}		
	}

	/**
	 * Same as the plain directory zip, except that any file or folder whose bare name equals one
	 * of excludes is skipped at every depth.
	 */
	public static void zipDir(String archive, String directory, String excludes[]) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			List<String> fileList = new ArrayList<String>();
			getFilesFromDir(new File(directory), fileList, excludes);
			for(String filePath : fileList) {
				ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(directory, filePath));
				File file = new File(filePath);
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				int len;
				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				fis.close();
				ze = null;
			}			
		} finally {
			zos.flush(); fos.flush();
			zos.close(); fos.close();
			zos = null; fos = null;
		}		
	}

	/**
	 * Walks only baseDir joined with subDir but names entries relative to baseDir; for baseDir
	 * "/app", subDir "conf" and file "/app/conf/x.xml", the walk starts at "/app/conf" and the
	 * entry is named against "/app".
	 */
	public static void zipDir(String archive, String baseDir, String subDir, String excludes[]) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			List<String> fileList = new ArrayList<String>();
			getFilesFromDir(new File(Paths.get(baseDir, subDir).toString()), fileList, excludes);
			for(String filePath : fileList) {
				// Using baseDir here, not the joined path, is what keeps the subDir level at the
				// front of each entry name.
				ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(baseDir, filePath));
				File file = new File(filePath);
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				int len;
				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				fis.close();
				ze = null;
			}			
		} finally {
			zos.flush(); fos.flush();
			zos.close(); fos.close();
			zos = null; fos = null;
		}		
	}

	/**
	 * Same baseDir/subDir layout as the excludes variant, with no names filtered out.
	 */
	public static void zipDir(String archive, String baseDir, String subDir) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			List<String> fileList = new ArrayList<String>();
			getFilesFromDir(new File(Paths.get(baseDir, subDir).toString()), fileList);
			for(String filePath : fileList) {
				ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(baseDir, filePath));
				File file = new File(filePath);
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				int len;
				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				fis.close();
				ze = null;
			}			
		} finally {
			zos.flush(); fos.flush();
			zos.close(); fos.close();
			zos = null; fos = null;
		}		
	}

	/**
	 * When empty is true, folders are written as their own entries, so a folder with no files
	 * still appears after extraction.
	 */
	public static void zipDir(String archive, String directory, boolean empty) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			List<String> fileList = new ArrayList<String>();
			getFilesFromDir(new File(directory), fileList, empty);
			for(String filePath : fileList) {
                File file = new File(filePath);
                if(file.isDirectory()) {
                    // A trailing slash marks the entry as a directory for ZipEntry; no bytes
                    // follow, and the next putNextEntry closes this entry.
                    ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(directory, filePath) + "/");
                    ze.setTime(file.lastModified());
                    zos.putNextEntry(ze);
                    ze = null;
                } else {
                    ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(directory, filePath));
                    ze.setTime(file.lastModified());
                    zos.putNextEntry(ze);
                    FileInputStream fis = new FileInputStream(filePath);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                    fis.close();
                    ze = null;
                }
			}			
		} finally {
			zos.flush(); fos.flush();
			zos.close(); fos.close();
			zos = null; fos = null;
		}		
	}

	/**
	 * Produces the same layout as the plain directory zip, but the whole archive byte stream,
	 * central directory included, passes through an AES encrypting stream.
	 */
	public static void zipDir(String archive, String directory, Key key) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		// Layering is file, then buffer, then cipher, then zip; the keyed unzipArchive must read
		// through the matching decrypting stream with the same key to recover the ZIP bytes.
		OutputStream cos = AESFile.encryptOutputStream(fos, key);
		ZipOutputStream zos = new ZipOutputStream(cos);
		try {
			List<String> fileList = new ArrayList<String>();
			getFilesFromDir(new File(directory), fileList);
			for(String filePath : fileList) {
				ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(directory, filePath));
				File file = new File(filePath);
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				int len;
				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				fis.close();
				ze = null;
			}			
		} finally {
			// Outer streams are flushed and closed first, so the ZIP trailer passes through the
			// cipher before the cipher stream writes its final block to the file.
			zos.flush(); cos.flush();
			fos.flush();
			zos.close(); cos.close();
			fos.close();
			zos = null; fos = null; cos = null;
		}		
	}

	/**
	 * Zips a log directory but skips files whose extension PathUtils.getFileExtension reports as
	 * "lck".
	 */
	public static void zipLogDir(String archive, String directory) throws Exception {
		final int BUFFER = 16384;
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(archive), BUFFER);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			List<String> fileList = new ArrayList<String>();
			getFilesFromDir(new File(directory), fileList);
			for(String filePath : fileList) {
				// equalsIgnoreCase makes "LCK" and "lck" both skip, while "app.log" is kept.
				if (PathUtils.getFileExtension(filePath).equalsIgnoreCase("lck")) { continue; }
				ZipEntry ze = new ZipEntry(PathUtils.getRelativePath(directory, filePath));
				File file = new File(filePath);
				ze.setTime(file.lastModified());
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(filePath);
				byte[] buffer = new byte[1024];
				int len;
				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				fis.close();
				ze = null;
			}			
		} finally {
			zos.flush(); fos.flush();
			zos.close(); fos.close();
			zos = null; fos = null;
		}		
	}

    /**
     * Returns an open GZIP stream over a new or truncated file; the caller owns it and must close
     * it so the GZIP trailer is written.
     */
    public static OutputStream getGZipStream(String archive) throws Exception {
    	FileOutputStream fos = new FileOutputStream(archive);
    	GZIPOutputStream zos = new GZIPOutputStream(fos);
    	return zos;    	
    }

	/**
	 * Extracts every entry of the archive file under directory; when date is true, each extracted
	 * file gets the entry's stored time.
	 */
	public static void unzipArchive(String archive, String directory, boolean date) throws Exception {
		final int BUFFER = 4096;
		FileInputStream fis = new FileInputStream(archive);
		BufferedInputStream source = new BufferedInputStream(fis);
		BufferedOutputStream dest = null;
		ZipInputStream zin = new ZipInputStream(source);
		ZipEntry entry = null;
		while((entry = zin.getNextEntry()) != null) {
			byte data[] = new byte[BUFFER];
			String entryName = entry.getName();
			// Backslashes become forward slashes before the path check, so a name like "..\x" is
			// resolved as "../x" and checked the same way.
			if(!StringUtils.isNullOrEmpty(entryName)) { entryName = entryName.replace("\\", "/"); }
			// Runs before any directory or file is created, so a rejected entry stops extraction
			// with an IOException and leaves nothing for that entry.
			checkEntryPath(directory, entryName);
			// The directory returned by PathUtils.getPath for the target is created for every
			// entry, files included, before the file stream is opened.
			String path = PathUtils.getPath(directory + "/" + entryName);
			PathUtils.createDirectory(path);
			if(entry.isDirectory()) {
				PathUtils.createDirectory(PathUtils.getPath(directory + "/" + entryName));
			} else {
				FileOutputStream fos = new FileOutputStream(directory + "/" + entryName);
				dest = new BufferedOutputStream(fos, BUFFER);
				int count;
				while ((count = zin.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush(); dest.close();
				fos.flush(); fos.close();
				// Directory entries never get their time restored; only extracted files do.
				if(date) { new File(directory + "/" + entryName).setLastModified(entry.getTime()); }
				data = null;
			}
		}
		// Reached only when every entry succeeds; an exception from any entry leaves these streams
		// open.
		zin.close();
		fis.close(); source.close();
	}

	/**
	 * Extracts from a caller-supplied stream and returns the total uncompressed bytes written to
	 * files, always restoring file times.
	 */
	public static long unzipArchive(InputStream stream, String directory) throws Exception {
		final int BUFFER = 4096;
		BufferedInputStream source = new BufferedInputStream(stream);
		ZipInputStream zin = new ZipInputStream(source);
		BufferedOutputStream dest = null;
		ZipEntry entry = null;
		long byteCount = 0;
		while((entry = zin.getNextEntry()) != null) {
			byte data[] = new byte[BUFFER];
			String entryName = entry.getName();
			if(!StringUtils.isNullOrEmpty(entryName)) { entryName = entryName.replace("\\", "/"); }
			checkEntryPath(directory, entryName);
			String path = PathUtils.getPath(directory + "/" + entryName);
			PathUtils.createDirectory(path);
			if(entry.isDirectory()) {
				PathUtils.createDirectory(PathUtils.getPath(directory + "/" + entryName));
			} else {
				FileOutputStream fos = new FileOutputStream(directory + "/" + entryName);
				dest = new BufferedOutputStream(fos, BUFFER);
				int count;
				while ((count = zin.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
					// Only file data is counted; directory entries add nothing, so an archive
					// holding only folders returns 0.
					byteCount += count;
				}
				dest.flush(); dest.close();
				fos.flush(); fos.close();
				new File(directory + "/" + entryName).setLastModified(entry.getTime());
				data = null;
			}
		}
		zin.close();
		// Closing the buffered wrapper also closes the caller's stream.
		source.close();
		return byteCount;
	}

	/**
	 * Mirror of the keyed directory zip: decrypts the whole stream with key, then reads ZIP
	 * entries from the plaintext, returning the file byte total.
	 */
	public static long unzipArchive(InputStream stream, String directory, Key key) throws Exception {
		final int BUFFER = 4096;
		BufferedInputStream source = new BufferedInputStream(stream);
		// The cipher stream sits between the buffer and the ZIP reader, matching the order used
		// when the archive was written.
		InputStream cin = AESFile.decryptInputStream(source, key);		
		ZipInputStream zin = new ZipInputStream(cin);
		BufferedOutputStream dest = null;
		ZipEntry entry = null;
		long byteCount = 0;
		while((entry = zin.getNextEntry()) != null) {
			byte data[] = new byte[BUFFER];
			String entryName = entry.getName();
			if(!StringUtils.isNullOrEmpty(entryName)) { entryName = entryName.replace("\\", "/"); }
			checkEntryPath(directory, entryName);
			String path = PathUtils.getPath(directory + "/" + entryName);
			PathUtils.createDirectory(path);
			if(entry.isDirectory()) {
				PathUtils.createDirectory(PathUtils.getPath(directory + "/" + entryName));
			} else {
				FileOutputStream fos = new FileOutputStream(directory + "/" + entryName);
				dest = new BufferedOutputStream(fos, BUFFER);
				int count;
				while ((count = zin.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
					byteCount += count;
				}
				dest.flush(); dest.close();
				fos.flush(); fos.close();
				new File(directory + "/" + entryName).setLastModified(entry.getTime());
				data = null;
			}
		}
		zin.close(); cin.close();
		source.close();
		return byteCount;
	}

    /**
     * Rejects any entry whose canonical target does not lie inside the canonical target directory:
     * with directory "/out", "a/b.txt" resolves to "/out/a/b.txt" and passes, while "../x"
     * resolves to "/x" and throws.
     */
    private static void checkEntryPath(String directory, String entryName) throws IOException {
        String base = new File(directory + "/").getCanonicalPath();
        String target = new File(directory + "/" + entryName).getCanonicalPath();
        // The separator in the prefix stops a sibling such as "/out2/x" from matching "/out" by
        // plain string prefix.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if(!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
    }

    /**
     * Depth-first walk that appends the absolute path of every regular file under dir to fileList,
     * recursing into anything that is not a regular file.
     */
    private static List<String> getFilesFromDir(File dir, List<String> fileList) throws IOException {
        File[] files = dir.listFiles();
        for(File file : files){
            if(file.isFile()) {
            	fileList.add(file.getAbsolutePath());
    	    } else {
    	    	getFilesFromDir(file, fileList);
    	    }
        }
        return fileList;
    }

    /**
     * Exclusion compares only the bare name, so an excluded folder name also prunes its whole
     * subtree and matches at any depth.
     */
    private static List<String> getFilesFromDir(File dir, List<String> fileList, String[] excludes) throws IOException {
        File[] files = dir.listFiles();
        for(File file : files){
        	boolean ok = true;
        	for(String e : excludes) { if(e.equals(file.getName())) { ok = false; break; } }
        	if(ok) {
	            if(file.isFile()) {
	            	fileList.add(file.getAbsolutePath());
	    	    } else {
	    	    	getFilesFromDir(file, fileList, excludes);
	    	    }
        	}
        }
        return fileList;
    }

    /**
     * With empty true, each folder's path plus a trailing slash is added before its contents, so a
     * parent's entry always precedes its children.
     */
    private static List<String> getFilesFromDir(File dir, List<String> fileList, boolean empty) throws IOException {
        File[] files = dir.listFiles();
        for(File file : files){
            if(file.isFile()) {
            	fileList.add(file.getAbsolutePath());
    	    } else {
                if(empty) { fileList.add(file.getAbsolutePath() + "/"); }
    	    	getFilesFromDir(file, fileList, empty);
    	    }
        }
        return fileList;
    }
}
