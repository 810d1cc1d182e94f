/*
 * Static helpers that copy stream contents into strings, writers, streams or files, derive file
 * names, copy files and directory trees (optionally only when newer than a date), delete files,
 * and list files by pattern. Every stream overload of rewrite uses the same chunk loop: read into
 * a buffer until read returns -1, then write only the bytes just read. Tree copying alternates
 * between copyNew and copyDirectory for each child, and nioCopyFile does the actual copy at each
 * leaf. Streams passed in by the caller are left open; streams opened here from a file name are
 * closed after the loop.
 */
package components.base.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FileUtils {
	/**
	 * Default chunk size of 256 KiB, shared by every rewrite overload except those that take their
	 * own bufferSize parameter, which hides this field.
	 */
	private static int bufferSize = 262144;
	
	/**
	 * Reads one byte at a time; the BufferedInputStream keeps that from turning into one call per
	 * byte on the underlying stream. The input is not closed.
	 */
	public static String toString(InputStream input) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(input);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result = bis.read();
		while(result != -1) {
			byte b = (byte)result;
			buf.write(b);
			result = bis.read();
		}      
		// ByteArrayOutputStream.toString() decodes with the platform default charset, not a fixed
		// one.
		return buf.toString();
		
	}
	/**
	 * Opens the named file as input and closes it once end of file is reached; the caller's output
	 * stays open.
	 */
	public static void rewrite(String inputName,OutputStream output) throws IOException{
		InputStream input =new FileInputStream(inputName);
		byte[] buffer = new byte[bufferSize];
        int bytesRead = 0;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            // Only bytesRead bytes are written because the last read may fill the buffer partly.
            // For example, a 300000-byte file arrives as 262144 bytes and then 37856 bytes.
            output.write(buffer, 0, bytesRead);
        }
        input.close();
		}
	public static void rewrite(InputStream input,OutputStream output) throws IOException{
		byte[] buffer = new byte[bufferSize];
        int bytesRead = 0;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
		}
	public static void rewrite(InputStream input, StringWriter output) throws IOException{
		// Bytes are decoded as UTF-8, so bytesRead in this loop counts chars rather than bytes.
		InputStreamReader reader = new InputStreamReader(input, "UTF-8");
		char[] buffer = new char[bufferSize];
		int bytesRead = 0;
		while ((bytesRead = reader.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	
	public static void rewrite(InputStream input,OutputStream output, int bufferSize) throws IOException{
		byte[] buffer = new byte[bufferSize];
        int bytesRead = 0;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
		}
	/**
	 * Rewrites an input stream to an outputstream at a limited speed
	 * @param input The input stream
	 * @param output The outputstream
	 * @param bufferSize The size of the buffer to use for writing to the output stream
	 * @param limit The number of bytes to transfer in 1 second.
	 * @throws Exception
	 */
	public static void rewrite(InputStream input,OutputStream output, int bufferSize, int limit) throws Exception{
		// Throttles by counting bytes written since the last pause: once the count reaches limit,
		// it sleeps one second and resets. With bufferSize 1000 and limit 2500, the pause comes
		// after 3000 bytes, so a burst can exceed limit by up to one buffer, and the write time is
		// not taken off the pause.
		byte[] buffer = new byte[bufferSize];
        int bytesRead = 0;
        int speedWrite = 0;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
            speedWrite += bytesRead;
            if(speedWrite >= limit) {
            	Thread.sleep(1000);
            	speedWrite = 0;
            }
        }
	}
	public static void rewrite(InputStream input,String outputName) throws IOException{
	// FileOutputStream creates the named file or truncates an existing one; the caller's input
	// stream is not closed.
	OutputStream output = new FileOutputStream(outputName);
	byte[] buffer = new byte[bufferSize];
    int bytesRead = 0;
    while ((bytesRead = input.read(buffer)) != -1)
    {
        output.write(buffer, 0, bytesRead);
    }
    output.flush();
    output.close();
	}
	public static String getFileName(String path) {
		File f = new File(path);
		return f.getName();
	}
	/**
	 * The variable ext holds the base name, cut at the last dot. For example, "/a/report.tar.gz"
	 * gives "report.tar", ".bashrc" gives "" because the dot is at index 0, and "README" is
	 * returned unchanged.
	 */
	public static String getFileNameWithoutExtension(String path){
        String ext = "";
        int i;
        String file = getFileName(path);
        i = file.lastIndexOf('.');
        if (i >= 0) {
            ext = file.substring(0, i);
        } else {
            ext = file;
        }
        return ext;
	}
	public static void copy(File sourceLocation , File targetLocation, boolean keepTimestamp) throws IOException {
        if (sourceLocation.isDirectory()) {
            copyDirectory(sourceLocation, targetLocation, null, keepTimestamp, null);
        } else {
            nioCopyFile(sourceLocation, targetLocation, null, keepTimestamp);
        }	
	}
	public static void copy(String sourceLocation , String targetLocation, boolean keepTimestamp) throws IOException {
		copy(new File(sourceLocation), new File(targetLocation), keepTimestamp);
	}
	/**
	 * Although named copy, this routes through copyNew with a null date, so the filter is applied
	 * while no date check is made.
	 */
	public static void copy(String sourceLocation , String targetLocation, boolean keepTimestamp, FilenameFilter filter) throws IOException {
		copyNew(new File(sourceLocation), new File(targetLocation), null, keepTimestamp, filter);
	}
	public static void copyNew(String sourceLocation , String targetLocation, Date newerThan, boolean keepTimestamp, FilenameFilter filter) throws IOException {
		copyNew(new File(sourceLocation), new File(targetLocation), newerThan, keepTimestamp, filter);
	}
	public static void copyNew(File sourceLocation , File targetLocation, Date newerThan, boolean keepTimestamp) throws IOException {
		copyNew(sourceLocation, targetLocation, newerThan, keepTimestamp, null);
	}
	/**
	 * Central dispatch for both copy and copyNew. Directories recurse through copyDirectory, which
	 * calls back here for each child.
	 */
	public static void copyNew(File sourceLocation , File targetLocation, Date newerThan, boolean keepTimestamp, FilenameFilter filter) throws IOException {
        if (sourceLocation.isDirectory()) {
            copyDirectory(sourceLocation, targetLocation, newerThan, keepTimestamp, filter);
        } else {
            nioCopyFile(sourceLocation, targetLocation, newerThan, keepTimestamp);
        }	
	}
	public static void copyNew(String sourceLocation , String targetLocation, Date newerThan, boolean keepTimestamp) throws IOException {
		copyNew(new File(sourceLocation), new File(targetLocation), newerThan, keepTimestamp);
	}
	/**
	 * With a date set, the whole directory is skipped unless some file at any depth is newer.
	 * mkdir creates only the last level, so the target's parent must already exist. The filter is
	 * applied to subdirectory names as well as file names.
	 */
	private static void copyDirectory(File source, File target, Date newerThan, boolean keepTimestamp, FilenameFilter filter) throws IOException {
		boolean copy = true;
        if (newerThan != null) {
        	copy = hasNewerFile(source, newerThan);
        }
        if(copy) {
        	if (!target.exists()) {
                target.mkdir();
            }
            for (String f : source.list(filter)) {
                copyNew(new File(source, f), new File(target, f), newerThan, keepTimestamp, filter);
            }
        }
	}
	/**
	 * Compares strictly later than newerThan and ignores the name filter, so a newer file that the
	 * filter rejects still makes copyDirectory create the target folder.
	 */
	private static boolean hasNewerFile(File source, Date newerThan) {
		boolean hasNewer = false;
        for (String f : source.list()) {
        	File file = new File(source, f);
        	if(file.isDirectory()) {
        		hasNewer |= hasNewerFile(file, newerThan);
        	} else {
        		Date fileDate = new Date(file.lastModified());
        		if(fileDate.compareTo(newerThan) > 0) {
        			hasNewer |= true;
        		}
        	}
        }
        return hasNewer;
	}
	private static void nioCopyFile(File source, File target, Date newerThan, boolean keepTimestamp) throws IOException{
		boolean copy = true;
		if (newerThan != null) {
			// A file is copied only if its modification time is strictly after newerThan; an equal
			// time skips it.
			copy = false;
            Date fileDate = new Date(source.lastModified());
            if(fileDate.compareTo(newerThan) > 0) {
            	copy = true;
            }
        }
		if(copy) {
			CopyOption[] options = null;
			if(keepTimestamp) {
				// REPLACE_EXISTING lets the copy overwrite the target; COPY_ATTRIBUTES carries
				// over the last-modified time and other attributes when keepTimestamp is set.
				options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES};
			} else {
				options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING};
			}
			// Retry up to three times when access is denied, rethrowing on the last failure
	        int retryCount = 3;
	        // Attempts follow each other with no delay. Any IOException other than
	        // AccessDeniedException propagates at once, and setting retryCount to 0 ends the loop
	        // after a success.
	        while(retryCount > 0) {
	        	try {
	        		Files.copy(source.toPath(),target.toPath(), options);
	        		retryCount = 0;
	        	} catch(AccessDeniedException ae) {
	        		if(--retryCount == 0) {
	        			throw ae;
	        		}
	        	}
	        }
		}
	}
    public static boolean delete(String filename) throws IOException {
    	// Returns false instead of throwing when the file cannot be removed; File.delete also
    	// fails on a non-empty directory.
    	return new File(filename).delete();
    }
    public static boolean delete(File file) throws IOException {
    	return file.delete();
    }
    public static boolean exists(String filename) throws IOException {
    	return new File(filename).exists();
    }
	public static String getUniqueName(String extension) {
		// The extension is given without a dot and is trimmed, so " txt " yields a random UUID
		// followed by ".txt".
		return MessageFormat.format("{0}.{1}", UUID.randomUUID(), extension.trim());
	}
	public static void deletWildcard(String path, String wildcard) {
		File folder = new File(path);
		// Only the direct entries of path are matched, with no recursion. A failed deletion is
		// reported on standard error and the loop goes on.
		File[] files = folder.listFiles(new WildcardFilter(wildcard));
		for(File file : files) {
			if(!file.delete()) {
				System.err.println("Can't remove " + file.getAbsolutePath());
			}
		}
	}
	public static File[] getFiles(String path, String pattern) {
		File[] files = new File(path).listFiles(new WildcardFilter(pattern));
		// listFiles returns null when path is not a readable directory; an empty array is returned
		// instead so that callers can loop over the result directly.
		return files == null ? new File[0] : files;
	}
	// all files below path (recursively); include/exclude are name patterns, null for none
	public static List<String> getFiles(String path, String include, String exclude) {
		List<String> result = new ArrayList<String>();
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					result.addAll(getFiles(file.getPath(), include, exclude));
				} else if ((include == null || file.getName().matches(include)) && (exclude == null || !file.getName().matches(exclude))) {
					result.add(file.getPath());
				}
			}
		}
		return result;
	}
}
