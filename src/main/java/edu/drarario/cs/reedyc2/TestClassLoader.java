package edu.drarario.cs.reedyc2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class for making class loaders for testing student projects.
 */
public abstract class TestClassLoader extends ClassLoader {
    static final String JAR_FILE = ".jar";              /** JAR extension */
    static final String ZIP_FILE = ".zip";              /** ZIP extenssion */
    static final String CLASS_EXT = ".class";           /** .class extenssion */

    /** Classloader for loading from a directory */
    private static class DirectoryLoader extends ClassLoader {
        private final File dirPath;         /** Path for finding classes */

        /**
         * Constructor
         * @param parent    parent for this loader
         * @param dirPath   directory to find classes in
         */
        DirectoryLoader(ClassLoader parent, File dirPath) {
            super(parent);
            this.dirPath = dirPath;
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            File curPath = dirPath;
            String pkgs[] = name.split("\\.");
            // Every dotted part but the last is a package directory; a name with no dots yields an
            // empty sublist and searches dirPath itself.
            for ( String pkg : Arrays.asList(pkgs).subList(0, pkgs.length-1) ) {
                File newPath = new File(curPath, pkg);
                if ( !newPath.isDirectory() ) {
                    throw new ClassNotFoundException(newPath.toString()
                            + " is not a directory");
                }
                curPath = newPath;
            }
            File filePath = new File(curPath, pkgs[pkgs.length-1] + CLASS_EXT);
            if ( !filePath.canRead() ) {
                throw new ClassNotFoundException(filePath.toString()
                            + " is not readable");
            }
            // The whole file is read in one call, so its length is cast to int; class files are
            // assumed far below 2 GB.
            int classLen = (int) filePath.length();
            byte[] bytes = new byte[classLen];
            try {
                FileInputStream inFile = new FileInputStream(filePath);
                // A single read is not guaranteed to fill the array; the assert only catches a
                // short read when assertions are enabled.
                int read = inFile.read(bytes);
                assert read == classLen;
                inFile.close();
            } catch (IOException exc) {
                throw new ClassNotFoundException(
                            "Problem reading file " + filePath.toString(), exc);
            }

            // Bytes come from this loader's own directory, so defineClass ties the class to this
            // loader rather than the parent.
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** Classloader for loading from a zip or jar file */
    private static class ZipFileLoader extends ClassLoader {
        /** Path to zip or jar file for finding classes */
        private final File filePath;

        /** The zip / jar file being use */
        private final ZipFile zipFile;

        /**
         * Constructor
         * @param parent    parent for this loader
         * @param filePath  path to zip or jar file
         * @throws IOException  If unable to open the zip file
         */
        ZipFileLoader(ClassLoader parent, File filePath) throws IOException {
            super(parent);
            this.filePath = filePath;
            zipFile = new ZipFile(filePath, ZipFile.OPEN_READ);
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            // Zip entries always use forward slashes, whatever the host separator, e.g. a.b.C
            // becomes a/b/C.class.
            String classFilePath = name.replace('.', '/') + CLASS_EXT;
            ZipEntry zipEntry = zipFile.getEntry(classFilePath);
            if (zipEntry == null) {
                throw new ClassNotFoundException(classFilePath
                        + " not found in " + filePath);
            }

            // getSize returns -1 when the entry size is unknown, which would make the array
            // allocation fail.
            int classLen = (int) zipEntry.getSize();
            byte[] bytes = new byte[classLen];
            try {
                InputStream inFile = zipFile.getInputStream(zipEntry);
                int totalRead = 0;
                // Loop until the declared size is filled, since a zip stream may return fewer
                // bytes per read than asked.
                while (totalRead < classLen) {
                    int read = inFile.read(bytes, totalRead,
                                                  bytes.length - totalRead);
                    if (read >= 0) {
                        totalRead += read;
                    }
                    // End of stream before classLen bytes means the entry is shorter than its
                    // header claimed.
                    if (read == -1) {
                        throw new AssertionError(String.format(
                                "Only read %d of %d bytes for %s.",
                                                read, classLen, classFilePath));
                    }
                }
                inFile.close();
            } catch (IOException exc) {
                throw new ClassNotFoundException(
                            "Problem reading file " + filePath.toString(), exc);
            }

            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /**
     * Get an instance of a class loader for a path.
     * @param parent the parent for the class loader
     * @param classPath the classpath to search, files and/or directories
     * @return  a new ClassLoader given all the information
     */
    public static ClassLoader getLoader(ClassLoader parent, String classPath) {
        // Entries are split on the platform separator, ':' on Unix and ';' on Windows, matching
        // the usual -cp form.
        String paths[] = classPath.split(
                                        System.getProperty("path.separator"));
        URL urlPaths[] = new URL[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                // toURI marks an existing directory with a trailing slash, which URLClassLoader
                // needs to treat it as a directory rather than a jar.
                urlPaths[i] = new File(paths[i]).toURI().toURL();
            }
        } catch (MalformedURLException ex) {
            throw new AssertionError("Unexpected MalformedURLException", ex);
        }

        // The private directory and zip loaders above are not used here; URLClassLoader handles
        // both kinds of entry.
        return new URLClassLoader(urlPaths, parent);
    }

    /**
     * Private constructor, instances are not made.
     * Use the static getLoader method to get a instance of a ClassLoader.
     */
    private TestClassLoader() {
    }
}
