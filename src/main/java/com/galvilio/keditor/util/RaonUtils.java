/*
 * Static string helpers: a null-or-empty check, getting a file's extension or base name from a
 * path with either / or \ separators, and a random UUID key.
 */
package com.galvilio.keditor.util;

import java.util.UUID;

public class RaonUtils 
{
	/**
	 * True only for null, the empty String or a String array of length zero; a blank " " or an
	 * empty collection gives false.
	 */
	public static boolean getNullOrEmpty(Object pObj) 
	{
		if( pObj == null
		   || ((pObj instanceof String) && pObj.equals(""))
		   || ((pObj instanceof String[]) && (((String[])pObj).length == 0)) ) 
		{
			return true;
		}

		return false;
	}
	
	/**
	 * The folder part is cut off at whichever separator comes last, then the text after the last
	 * dot is returned: a/b\c.tar.gz gives gz, and a name without a dot gives an empty string.
	 */
	public static String getFileExtension(String pFilePathOrName)
	{
		//파일네임예외처리
		if(pFilePathOrName.indexOf("/") > -1 || pFilePathOrName.indexOf("\\") > -1)
		{
			int iIdxTemp1 = pFilePathOrName.lastIndexOf("/");
			int iIdxTemp2 = pFilePathOrName.lastIndexOf("\\");
			
			if(iIdxTemp1 > iIdxTemp2)
			{
				pFilePathOrName = pFilePathOrName.substring(iIdxTemp1 + 1);
			}
			else
			{
				pFilePathOrName = pFilePathOrName.substring(iIdxTemp2 + 1);
			}
		}
		
		String strFileExtension = "";
		int iExtensionGubun = pFilePathOrName.lastIndexOf(".");
		
		if(iExtensionGubun > -1)
		{
			strFileExtension = pFilePathOrName.substring(iExtensionGubun + 1);
		}

		return strFileExtension;
	}
	
	/**
	 * Same steps as getFileExtension but keeps the dot, so c.tar.gz gives .gz.
	 */
	public static String getFileExtensionEx(String pFilePathOrName)
	{
		//파일네임예외처리
		if(pFilePathOrName.indexOf("/") > -1 || pFilePathOrName.indexOf("\\") > -1)
		{
			int iIdxTemp1 = pFilePathOrName.lastIndexOf("/");
			int iIdxTemp2 = pFilePathOrName.lastIndexOf("\\");
			
			if(iIdxTemp1 > iIdxTemp2)
			{
				pFilePathOrName = pFilePathOrName.substring(iIdxTemp1 + 1);
			}
			else
			{
				pFilePathOrName = pFilePathOrName.substring(iIdxTemp2 + 1);
			}
		}
		
		String strFileExtension = "";
		int iExtensionGubun = pFilePathOrName.lastIndexOf(".");
		
		if(iExtensionGubun > -1)
		{
			strFileExtension = pFilePathOrName.substring(iExtensionGubun);
		}

		return strFileExtension;
	}
	
	/**
	 * Returns the name after the last separator without its last extension: C:\x\report.final.pdf
	 * gives report.final, and a name without a dot is returned whole.
	 */
	public static String getFileNameOnly(String pFileName)
	{
		//파일네임예외처리
		if(pFileName.indexOf("/") > -1 || pFileName.indexOf("\\") > -1)
		{
			int iIdxTemp1 = pFileName.lastIndexOf("/");
			int iIdxTemp2 = pFileName.lastIndexOf("\\");
			
			if(iIdxTemp1 > iIdxTemp2)
			{
				pFileName = pFileName.substring(iIdxTemp1 + 1);
			}
			else
			{
				pFileName = pFileName.substring(iIdxTemp2 + 1);
			}
		}

		String strFileName = "";
		int iExtensionGubun = pFileName.lastIndexOf(".");
		
		if(iExtensionGubun > -1)
		{
			strFileName = pFileName.substring(0, iExtensionGubun);
		}
		else
		{
			strFileName = pFileName;
		}
		
		return strFileName;
	}
	
	/**
	 * A random UUID in its 36-character lower-case form; pRemoveDash drops the four dashes and
	 * leaves 32 hex digits, and pLower false upper-cases the result.
	 */
	public static String generateUniqueKey(boolean pLower, boolean pRemoveDash)
	{
		String strGuid = UUID.randomUUID().toString();
		
		if(pRemoveDash)
		{
			strGuid = strGuid.replaceAll("\\-", "");			
		}
		
		if(!pLower)
		{
			strGuid = strGuid.toUpperCase();
		}
		
		return strGuid;
	}
}
