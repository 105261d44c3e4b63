/*
 * Helpers for file-system work: copying single files or whole trees, deleting trees, joining two
 * path strings with one separator, and building a File whose path must contain a required
 * substring. copyDirectory recurses through child names and hands each plain file to copyFile.
 * Copy failures are logged through Logger.e with the MY_LOG tag rather than thrown.
 */
package com.dallenia.p2m.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static final String MY_LOG = "P2M_FileUtils";

    /**
     * Copies in 4096-byte chunks and overwrites any existing destination. Returns true only when
     * the loop reaches end of stream; any exception is logged and gives false. Both streams are
     * closed in finally, and errors while closing are ignored.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean bRet = false;

        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[4096];
            int bytesRead = 0;

            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            bRet = true;
        }
        catch (Exception ex) {
            Logger.e(MY_LOG, ex);
        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception e) {}
        }
        return bRet;
    }

    public static boolean copyFile(String srcFileName, String destFileName) {
        return copyFile(new File(srcFileName), new File(destFileName));
    }

    // creates a File object for the path given by strFilePath; tests for additional security concerns
    // if mustContain is not null, verify the file path contains the specified string
    public static File createFile(final String strFilePath, String mustContain) {
        File fileRet = new File(strFilePath);

        // if there is a mustContain string
        if (mustContain != null && mustContain.length() != 0) {
            // The raw path is tested first, then the canonical path. For example,
            // "/data/app/../other/f" contains "app", but its canonical form "/data/other/f" does
            // not, so the result is null. A path that does not exist also gives null, and so does
            // an IOException while resolving it.
            if (!strFilePath.contains(mustContain))
                fileRet = null;
            else {
                // verify that the file exists and that the canonical pathname (that resolves .. and .) still contains the required string
                boolean cond = false;
                try {
                    final String canonical = fileRet.getCanonicalPath();
                    cond = fileRet.exists() ? canonical.contains(mustContain) : false;
                    fileRet = cond ? fileRet : null;
                } catch (IOException e) {
                    fileRet = null;
                }
            }
        }

        return fileRet;
    }

    /**
     * A non-directory source is copied as a file. Missing destination directories are created
     * before their children are copied. Results of mkdirs and copyFile are ignored.
     */
    public static void copyDirectory(File srcDir, File dstDir) {
        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                dstDir.mkdirs();
            }

            String[] children = srcDir.list();
            for (String child : children) {
                copyDirectory(new File(srcDir, child), new File(dstDir, child));
            }
        } else {
            copyFile(srcDir, dstDir);
        }
    }

    /**
     * Children are deleted before the directory itself, because File.delete fails on a non-empty
     * directory. If dir is not a directory, nothing happens.
     */
    public static void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                File file = new File(dir, child);
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
            dir.delete();
        }
    }

    public static String join(String path1, String path2)
    {
        String ret = "";

        // With '/' as the separator, join("a/", "b") and join("a", "/b") both give "a/b", and
        // join("a", "b") inserts one separator to give "a/b". When path1 already ends with a
        // separator, path2's leading character is not checked.
        boolean path1HasSlash = (path1.length() > 0) && (path1.charAt(path1.length()-1) == File.separatorChar );
        boolean path2HasSlash = (!path1HasSlash) ? (path2.length() > 0) && (path2.charAt(0) == File.separatorChar ) : path1HasSlash;

        ret = path2HasSlash ? (path1 + path2) : (path1 + File.separatorChar + path2);

        return ret;

    }
}
