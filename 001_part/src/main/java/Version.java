/**
 * Holds the program's version string and returns it from a static getter.
 */
public class Version {
    private static final String version = "1.4.5";

    public static final String getVersion() {
        return version;
    }
}
