package com.elnovex.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resources by path: the file name under the directory path, else the class path resource
 * path/name. Null if neither exists.
 */
public final class Res {
    public static InputStream getInputStream(String path, String name) {
        File file = new File(path, name);
        if (file.isFile()) {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                return null;
            }
        }
        return Res.class.getClassLoader().getResourceAsStream(path + "/" + name);
    }

    private Res() {
    }
}
