/*
 * Installs native libraries by copying a .so file into the app's files directory and storing its
 * absolute path in a system property keyed by the library name; load then loads the library from
 * that path. A file shorter than MIN_SO_FILE_LENGTH bytes counts as missing or damaged. In that
 * case install copies the file again, and load falls back to System.loadLibrary by name.
 */
package com.elnovex.utils.latest;

import android.content.Context;
import android.content.res.Resources;

import com.elnovex.resource.Res;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Library {
    private static final int MIN_SO_FILE_LENGTH = 64;
    
    public static boolean is64bits() {
        return false;
    }
    
    /**
     * Names the copy libname + version + ".so", so "foo" with version 3 gives "foo3.so", published
     * under "com.elnovex.library.foo". If the copy throws, the property is not set.
     */
    public static void install(Context context, int rawId, String libname, int version) {
        Resources res = context.getResources();
        InputStream input = res.openRawResource(rawId);
        File file = new File(context.getFilesDir(), libname + version + ".so");
        
        try {
            // An existing copy of 64 bytes or more is kept as it is, so a changed library needs a
            // new version number to produce a new file name and be copied.
            if (file.length() < MIN_SO_FILE_LENGTH) {
                IOUtils.copy(file, input);
            }
            
            System.setProperty(getPropertyName(libname), file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    public static void install(Context context, String path, String libname, int version) {
        File file = new File(context.getFilesDir(), libname + version + ".so");
        if (file.length() < MIN_SO_FILE_LENGTH) {
            InputStream input = Res.getInputStream(path, libname);

            if (input != null) {
                try {
                    IOUtils.copy(file, input);
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                } finally {
                    if (input != null) {
                        IOUtils.closeQuietly(input);
                    }
                }
            }
        }
        
        // This is set even when the copy failed or no stream was found; load then sees a short or
        // absent file and uses loadLibrary.
        System.setProperty(getPropertyName(libname), file.getAbsolutePath());
    }
    
    public static void load(String libname) {
        String path = System.getProperty(getPropertyName(libname));
        if (path != null && new File(path).length() >= MIN_SO_FILE_LENGTH) {
            System.load(path);
            return;
        }
        System.loadLibrary(libname);
    }
    
    /**
     * Both install overloads and load must build the same key for a given library name.
     */
    private static String getPropertyName(String libname) {
        return "com.elnovex.library." + libname;
    }
}
