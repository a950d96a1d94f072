package fenlevex.service.plugin;

import fenlevex.CoreApplication;
import fenlevex.util.StringUtil;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;

/**
 * The installed plugins: packages on the class path, named by the comma list of the framework
 * property "plugin.packages"; each keeps its resources below "/&lt;package&gt;/resource/".
 */
public class PluginManager {

    /** The plugin package names; an empty array when there are none. */
    public static String[] getPluginPackageNameArray() {
        // The attribute holds a comma list, such as "a, b".
        String names = CoreApplication.getInstance().getAttributeText("plugin.packages");
        if (!StringUtil.hasText(names)) {
            return new String[0];
        }
        String[] arr = StringUtil.split(names, ",");
        for (int i = 0; i < arr.length; i++) {
            // Trimmed, so "a, b" yields "b", not " b".
            arr[i] = arr[i].trim();
        }
        return arr;
    }

    /** The resource at path (e.g. "/pkg/resource/url-route.xml"), or null when absent. */
    public static URL getResource(String path) {
        // A path starting with "/" is resolved from the class path root, not from this class's
        // package.
        return PluginManager.class.getResource(path);
    }

    /** The modification time of the resource's file, or of the jar holding it; 0 when unknown. */
    public static long getLatestModifiedTime(URL u) {
        try {
            if ("file".equals(u.getProtocol())) {
                // toURI decodes escaped characters such as %20 in the file name; a missing file
                // gives 0.
                return new File(u.toURI()).lastModified();
            }
            if ("jar".equals(u.getProtocol())) {
                // The jar file's time, so a change to any entry in the jar changes the time of all
                // its resources.
                URL jar = ((JarURLConnection) u.openConnection()).getJarFileURL();
                return new File(jar.toURI()).lastModified();
            }
            // Other protocols use the connection's Last-Modified value, which is 0 when unknown.
            return u.openConnection().getLastModified();
        } catch (Exception e) {
            // Any failure gives 0, the same as an unknown time.
            return 0L;
        }
    }
}
