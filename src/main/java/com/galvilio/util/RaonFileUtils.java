/*
 * Static helpers that use the same method names for local java.io.File objects and jcifs SmbFile
 * network files, so a caller picks local or SMB storage by overload alone. Each File overload
 * calls the matching File method directly. Each SmbFile overload that can fail declares
 * SmbException and rethrows it unchanged.
 */
package com.galvilio.util;

import java.io.File;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class RaonFileUtils {

    public RaonFileUtils() {}

    public static long getSize(File pFileObj) {
        return pFileObj.length();
    }

    public static long getSize(SmbFile pFileObj) throws SmbException {
        long lSize = 0L;
        try {
            lSize = pFileObj.length();
        } catch(SmbException ex) {
            throw ex;
        }
        return lSize;
    }

    public static boolean getExist(File pFileObj) {
        return pFileObj.exists();
    }

    public static boolean getExist(SmbFile pFileObj) throws SmbException {
        boolean bExist = false;
        try {
            bExist = pFileObj.exists();
        } catch(SmbException ex) {
            throw ex;
        }
        return bExist;
    }

    /**
     * Returns the boolean from File.delete, which is false when nothing was deleted. The SmbFile
     * overload returns nothing and reports failure only by throwing.
     */
    public static boolean execDelete(File pFileObj) {
        return pFileObj.delete();
    }

    public static void execDelete(SmbFile pFileObj) throws SmbException {
        try {
            pFileObj.delete();
        } catch(SmbException ex) {
            throw ex;
        }
    }

    /**
     * File.mkdirs returns false when the folder already exists as well as when creation fails, so
     * false alone does not mean an error.
     */
    public static boolean execMakeFolder(File pFileObj) {
        return pFileObj.mkdirs();
    }

    public static void execMakeFolder(SmbFile pFileObj) throws SmbException {
        try {
            pFileObj.mkdirs();
        } catch(SmbException ex) {
            throw ex;
        }
    }

    public static boolean isFile(File pFileObj) {
        return pFileObj.isFile();
    }

    public static boolean isFile(SmbFile pFileObj) throws SmbException {
        boolean bExist = false;
        try {
            bExist = pFileObj.isFile();
        } catch(SmbException ex) {
            throw ex;
        }
        return bExist;
    }

    public static String getName(File pFileObj) {
        return pFileObj.getName();
    }

    public static String getName(SmbFile pFileObj) {
        return pFileObj.getName();
    }

    public static String getAbsolutePath(File pFileObj) {
        return pFileObj.getAbsolutePath();
    }

    public static String getPath(SmbFile pFileObj) {
        return pFileObj.getPath();
    }

    /**
     * File.listFiles returns null when the path is not a directory or cannot be read, so callers
     * must check for null.
     */
    public static File[] getListFiles(File pFileObj) {
        return pFileObj.listFiles();
    }

    public static SmbFile[] getListFiles(SmbFile pFileObj) throws SmbException {
        SmbFile[] aryFile = null;
        try {
            aryFile = pFileObj.listFiles();
        } catch(SmbException ex) {
            throw ex;
        }
        return aryFile;
    }
}
