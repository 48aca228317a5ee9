/*
 * Static helpers for empty checks, splitting a file path into base name and extension, and random
 * keys. The three path helpers share a first step: they drop everything up to the later of the
 * last slash or backslash, then split what remains at its last dot.
 */
package com.galvilio.util;

import java.util.UUID;

public class RaonUtils {

    public RaonUtils() {}

    public static boolean getNullOrEmpty(Object pObj) {
        // True only for null, the empty string or a zero-length String[]. A blank string such as "
        // " or any other empty type returns false.
        return (pObj == null || (pObj instanceof String) && pObj.equals("")) || (pObj instanceof String[]) && ((String[])pObj).length == 0;
    }

    public static String getFileExtension(String pFilePathOrName) {
        // Cutting off the directory part first keeps a dot in a folder name from being read as the
        // extension, so dir.v2/readme gives "".
        if(pFilePathOrName.indexOf("/") > -1 || pFilePathOrName.indexOf("\\") > -1) {
            int iIdxTemp1 = pFilePathOrName.lastIndexOf("/");
            int iIdxTemp2 = pFilePathOrName.lastIndexOf("\\");
            if(iIdxTemp1 > iIdxTemp2) pFilePathOrName = pFilePathOrName.substring(iIdxTemp1 + 1);
            else pFilePathOrName = pFilePathOrName.substring(iIdxTemp2 + 1);
        }

        String strFileExtension = "";
        int iExtensionGubun = pFilePathOrName.lastIndexOf(".");
        // For a/b.tar.gz this yields gz; getFileExtensionEx yields .gz because it keeps the dot.
        if(iExtensionGubun > -1) strFileExtension = pFilePathOrName.substring(iExtensionGubun + 1);

        return strFileExtension;
    }

    public static String getFileExtensionEx(String pFilePathOrName) {
        if(pFilePathOrName.indexOf("/") > -1 || pFilePathOrName.indexOf("\\") > -1) {
            int iIdxTemp1 = pFilePathOrName.lastIndexOf("/");
            int iIdxTemp2 = pFilePathOrName.lastIndexOf("\\");
            if(iIdxTemp1 > iIdxTemp2) pFilePathOrName = pFilePathOrName.substring(iIdxTemp1 + 1);
            else pFilePathOrName = pFilePathOrName.substring(iIdxTemp2 + 1);
        }

        String strFileExtension = "";
        int iExtensionGubun = pFilePathOrName.lastIndexOf(".");
        if(iExtensionGubun > -1) strFileExtension = pFilePathOrName.substring(iExtensionGubun);

        return strFileExtension;
    }

    public static String getFileNameOnly(String pFileName) {
        if(pFileName.indexOf("/") > -1 || pFileName.indexOf("\\") > -1) {
            int iIdxTemp1 = pFileName.lastIndexOf("/");
            int iIdxTemp2 = pFileName.lastIndexOf("\\");
            if(iIdxTemp1 > iIdxTemp2) pFileName = pFileName.substring(iIdxTemp1 + 1);
            else pFileName = pFileName.substring(iIdxTemp2 + 1);
        }

        String strFileName = "";
        int iExtensionGubun = pFileName.lastIndexOf(".");
        // C:\x\report.final.pdf gives report.final. A name whose only dot comes first, such as
        // .env, gives an empty string.
        if(iExtensionGubun > -1) strFileName = pFileName.substring(0, iExtensionGubun);
        else strFileName = pFileName;

        return strFileName;
    }

    public static String generateUniqueKey(boolean pLower, boolean pRemoveDash) {
        // A random UUID has 36 characters including four dashes. Removing the dashes leaves 32 hex
        // digits, and the result is uppercased unless pLower is true.
        String strGuid = UUID.randomUUID().toString();
        if(pRemoveDash == true) strGuid = strGuid.replaceAll("\\-", "");
        if(pLower == false) strGuid = strGuid.toUpperCase();
        return strGuid;
    }
}
