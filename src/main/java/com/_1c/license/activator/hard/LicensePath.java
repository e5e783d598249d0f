package com._1c.license.activator.hard;

import java.io.File;

/**
 * The default licence folder.
 */
public final class LicensePath {

    /**
     * @return the folder {@code licenses} in the user's home folder
     */
    public File getPath() {
        // If user.home is unset, this is the relative path licenses.
        return new File(System.getProperty("user.home"), "licenses");
    }
}
