package components.base.utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

// Path and directory helpers: create, delete, rename, name parts
public class PathUtils {

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	// deletes a file, or a directory with everything below it when recursive
	public static boolean delete(String path, boolean recursive) {
		return delete(path, recursive, false);
	}

	// contentOnly keeps the directory itself and deletes what is in it
	public static boolean delete(String path, boolean recursive, boolean contentOnly) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		boolean result = true;
		if (recursive && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					result &= delete(f.getPath(), true, false);
				}
			}
		}
		if (!contentOnly) {
			result &= file.delete();
		}
		return result;
	}

	// renames a file or directory; overwrite removes an existing target first
	public static boolean rename(String source, String target, boolean overwrite) {
		File dest = new File(target);
		if (dest.exists() && overwrite) {
			delete(target, true);
		}
		return new File(source).renameTo(dest);
	}

	// the directory part of a path
	public static String getPath(String path) {
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return i < 0 ? "" : path.substring(0, i);
	}

	public static String getRelativePath(String base, String path) {
		Path b = Paths.get(base).toAbsolutePath().normalize();
		Path p = Paths.get(path).toAbsolutePath().normalize();
		return b.relativize(p).toString().replace('\\', '/');
	}

	public static String getFileExtension(String path) {
		String name = new File(path).getName();
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1);
	}

	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	public static String getFileWithoutExtension(File file) {
		return getFileWithoutExtension(file.getName());
	}

	public static String getFileWithoutExtension(String path) {
		String name = new File(path).getName();
		int i = name.lastIndexOf('.');
		return i < 0 ? name : name.substring(0, i);
	}
}
