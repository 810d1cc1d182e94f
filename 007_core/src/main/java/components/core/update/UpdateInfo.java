/*
 * Holds an update's path, version, build and type, each starting as an empty string.
 */
package components.core.update;

public class UpdateInfo {
	public String updatePath = "";
	public String updateVersion = "";
	public String updateBuild = "";
	public String updateType = "";
}
