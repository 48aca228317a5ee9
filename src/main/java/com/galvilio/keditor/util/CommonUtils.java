/*
 * Static helpers for a servlet-based upload handler. They cover debug logging, choosing and
 * creating temp and destination folders, resolving file-name clashes, a reversible Base64
 * scrambling of strings, guessing a text file's encoding, and checking paths. Each file-system
 * step works on local disk through java.io.File, or over SMB through jcifs SmbFile when the
 * SettingVo's NTLM flag is on. getTempPath writes a derived temp path back into the SettingVo, so
 * later reads of getTempPath on that object see it. getFileLocationInfo chains getTempFolder,
 * createFolder and getRandomString to build the final path, and the check methods return "" on
 * success or "[FAIL]" plus a getEncryptString message.
 */
package com.galvilio.keditor.util;

import com.galvilio.util.RaonFileUtils;
import com.galvilio.util.RaonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Has no fields; every method is static and works only on its arguments, the SettingVo and
 * StaticVariables.
 */
public class CommonUtils {
	
	/**
	 * logExec: 디버그 모드일 때 로그 출력
	 * @param pSettingVo
	 * @param pLogMode
	 * @param pLogText
	 */
	protected static void logExec(SettingVo pSettingVo, String pLogMode, String pLogText) {
		boolean isDebugMode = pSettingVo.getIsDebugMode();
		String strLogType = pSettingVo.getLogType();
		
		// Nothing is written unless debug mode is on. Type "C" prints to standard out with a
		// timestamp and caller, type "L" goes to log4j, and any other type is dropped. getLogType
		// must be non-null in debug mode because equals is called on it.
		if(isDebugMode) {
			if(strLogType.equals("C")) {
				long curr = System.currentTimeMillis();
				// Pattern letter "kk" is the 1-24 hour, so five past midnight prints as 24:05
				// rather than 00:05.
				SimpleDateFormat sdf =new SimpleDateFormat("yyyy:MM:dd-kk:mm:ss");
				String datetime = sdf.format(new Date(curr));
				// Frame 0 is logExec itself and frame 1 is its caller, whose class, method and
				// line are printed; with two frames or fewer the caller part stays empty.
				StackTraceElement[] stackFrame = new Throwable().getStackTrace();
				String strPathInfo = "";
				if(stackFrame.length > 2) {
					strPathInfo = stackFrame[1].getClassName() + " " + stackFrame[1].getMethodName() + " line:" + stackFrame[1].getLineNumber();
				}
				System.out.println(datetime + " " + strPathInfo + " " + pLogMode + " : " + pLogText);
			} else if (strLogType.equals("L")) {
				Logger log = Logger.getLogger(CommonUtils.class);
				// Mode names are compared case-sensitively, so a mode such as "info" logs nothing
				// under type "L".
				if(pLogMode.equals("FATAL")) {
					log.fatal(pLogText);
				} else if (pLogMode.equals("ERROR")) {
					log.error(pLogText);
				} else if (pLogMode.equals("WARN")) {
					log.warn(pLogText);
				} else if (pLogMode.equals("INFO")) {
					log.info(pLogText);
				} else if (pLogMode.equals("DEBUG")) {
					log.debug(pLogText);
				}
			}
		}
	}
	
	/**
	 * getTempPath: temp 폴더 경로
	 * @param pSettingVo
	 * @param pRequest
	 * @return String
	 */
	protected static String getTempPath(SettingVo pSettingVo, HttpServletRequest pRequest) {
		String strTempPath = pSettingVo.getTempPath();
		
		// With no configured temp path, one is derived from the servlet's folder, e.g. servlet
		// path "/editor/upload.jsp" gives the real path of "/editor" plus separator plus "temp".
		// It is stored back into pSettingVo so later calls reuse it.
		if (RaonUtils.getNullOrEmpty(strTempPath)) {
			String strServletPath = pRequest.getServletPath();
			logExec(pSettingVo, "INFO", "servletPath - "+ strServletPath);
			String strRealPath = pRequest.getSession().getServletContext().getRealPath(strServletPath.substring(0, strServletPath.lastIndexOf("/")));
			logExec(pSettingVo, "INFO", "servletPath RealPath - "+ strRealPath);
			strTempPath = strRealPath  + StaticVariables.strPathChar + "temp";
			pSettingVo.setTempPath(strTempPath);
			logExec(pSettingVo, "INFO", "Previous Make Temp Path - " + strTempPath);
		}
		logExec(pSettingVo, "INFO", "Previous Temp Path - " + strTempPath);
		
		if (RaonUtils.getNullOrEmpty(strTempPath)) {
			String strRealPath = pRequest.getSession().getServletContext().getRealPath("/");
			logExec(pSettingVo, "INFO", "RealPath - "+ strRealPath);
			strTempPath = strRealPath  + StaticVariables.strPathChar + "temp";
			pSettingVo.setTempPath(strTempPath);
			logExec(pSettingVo, "INFO", "Previous Make Temp Path - " + strTempPath);
		}
		
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		
		// With NTLM the temp path is used as an SMB URL. Connection and creation failures are only
		// logged and the path is still returned, so callers cannot tell from the result whether
		// the folder exists.
		if(bNtlmUse) {
			SmbFile smbTempFile; //smb 파일 경로 생성
			try {
				smbTempFile = new SmbFile(strTempPath, ntlmAuth);
				if(!RaonFileUtils.getExist(smbTempFile)) {
					logExec(pSettingVo, "INFO", "Make Temp Path - " + strTempPath);
					RaonFileUtils.execMakeFolder(smbTempFile);
				} else {
					logExec(pSettingVo, "INFO", "Exist Previous Temp Path - " + strTempPath);
				}
			} catch (MalformedURLException e) {
				logExec(pSettingVo, "INFO", "ERROR : NAS Connection Fail");
			} catch (SmbException e) {
				logExec(pSettingVo, "INFO", "ERROR : Create Directory Fail");
			}
		} else {
			// The make-folder result is only logged; the path is returned either way.
			File tempFile = new File(strTempPath);
			if(!RaonFileUtils.getExist(tempFile)) {
				logExec(pSettingVo, "INFO", "Make Temp Path - " + strTempPath);
				boolean bMakeFolderCheck = RaonFileUtils.execMakeFolder(tempFile);
				if(bMakeFolderCheck) {
					logExec(pSettingVo, "INFO", "Make Temp Path => OK - " + strTempPath);
				} else {
					logExec(pSettingVo, "INFO", "Make Temp Path => FAIL - " + strTempPath);
				}
			} else {
				logExec(pSettingVo, "INFO", "Exist Previous Temp Path - " + strTempPath);
			}
		}
		
		// temp path 반환.
		return strTempPath;
	}
		
	/**
	 * getEncryptString: Base64 인코딩 후 문자 삽입
	 * @param pStr
	 * @return String
	 * @throws Exception
	 */
	protected static String getEncryptString(String pStr) throws Exception {
        // Encodes the UTF-8 bytes as Base64, then decodes those ASCII bytes back into a String so
        // characters can be inserted.
        StringBuilder strEncryptString = new StringBuilder(new String(new Base64().encode(pStr.getBytes("UTF-8")), "UTF-8"));
        
        // At ten or more Base64 characters, seven characters from aryEdsk2 are inserted at
        // positions from aryEdsk1: four, then three more at the first three positions again. Each
        // insert shifts later characters, so getDecryptString must delete in exactly the reverse
        // order.
        if(strEncryptString.length() >= 10){
            int[] aryEdsk1 = StaticVariables.aryEdsk1;
            char[] aryEdsk2 = StaticVariables.aryEdsk2;
             
            strEncryptString.insert(aryEdsk1[0], aryEdsk2[0]);
            strEncryptString.insert(aryEdsk1[1], aryEdsk2[1]);
            strEncryptString.insert(aryEdsk1[2], aryEdsk2[2]);
            strEncryptString.insert(aryEdsk1[3], aryEdsk2[3]);
            
            strEncryptString.insert(aryEdsk1[0], aryEdsk2[4]);
            strEncryptString.insert(aryEdsk1[1], aryEdsk2[5]);
            strEncryptString.insert(aryEdsk1[2], aryEdsk2[6]);
            
        }else{
        	// Short form: "$" goes before the last character and "#" at the front, e.g. "ab"
        	// becomes Base64 "YWI=", then "YWI$=", then "#YWI$=".
        	strEncryptString.insert(strEncryptString.length()-1, '$');
        	strEncryptString.insert(0, '#');
        }
         
        // Only "+" is escaped, as %2B, so the value survives a URL or form field where "+" would
        // turn into a space; "/" and "=" are left as they are.
        return strEncryptString.toString().replaceAll("\\+", "%2B");
	}
	
	/**
	 * getDecryptString: 삽입 문자 제거 후 Base64 디코딩
	 * @param pStr
	 * @return String
	 * @throws Exception
	 */
    protected static String getDecryptString(String pStr) throws Exception {
    	pStr = pStr.replaceAll(" ", "");
    	pStr = pStr.replaceAll("\\r", "");
    	pStr = pStr.replaceAll("\\n", "");
    	
    	// Undoes the %2B escaping from getEncryptString before the inserted characters are
    	// removed.
    	StringBuilder strDecryptString = new StringBuilder(pStr.replaceAll("\\%2B", "+"));
		// 15 separates the two encrypted forms. The long form is at least 10 + 7 = 17 characters,
		// and the short form is at most 9 + 2 = 11.
		if(strDecryptString.length() >= 15){
		    int[] aryEdsk1 = StaticVariables.aryEdsk1;
		     
		    // Deletes at positions 2,1,0 and then 3,2,1,0, the mirror of the insert order, so each
		    // delete hits the character an insert placed there and the original Base64 is
		    // restored.
		    strDecryptString.deleteCharAt(aryEdsk1[2]);
		    strDecryptString.deleteCharAt(aryEdsk1[1]);
		    strDecryptString.deleteCharAt(aryEdsk1[0]);
		    strDecryptString.deleteCharAt(aryEdsk1[3]);
		    strDecryptString.deleteCharAt(aryEdsk1[2]);
		    strDecryptString.deleteCharAt(aryEdsk1[1]);
		    strDecryptString.deleteCharAt(aryEdsk1[0]);
		    
		}else{
			// Base64 output never contains "#" or "$", so removing every occurrence strips only
			// the two markers.
			strDecryptString = new StringBuilder(strDecryptString.toString().replaceAll("\\#", ""));
			strDecryptString = new StringBuilder(strDecryptString.toString().replaceAll("\\$", ""));
		}
		
		return new String(new Base64().decode(strDecryptString.toString().getBytes("UTF-8")),"UTF-8");
	}
	/**
	 * isMultipartContent: 멀티파트 컨텐츠 체크
	 * @param pRequest
	 * @return boolean 멀티파트 형식인지 아닌지 판단
	 */
	 // http 리퀘스트 메서드 멀티파트 체크.
	protected final static boolean isMultipartContent(HttpServletRequest pRequest) {
        // Only POST qualifies, whatever the case of the method name; a request with another method
        // returns false before the content type is read.
        if (!"post".equals(pRequest.getMethod().toLowerCase())) {
            return false;
        }
        String contentType = pRequest.getContentType();
        if (contentType == null) {
            return false;
        }
        // Accepts any multipart subtype in any case, e.g. "multipart/form-data; boundary=x" gives
        // true and "application/json" gives false.
        if (contentType.toLowerCase().startsWith("multipart/")) {
            return true;
        }
        return false;
    }
	
	/**
	 * 폴더 생성
	 * @param pSettingVo
	 * @param pDirectoryPath
	 */
	protected static void createFolder(SettingVo pSettingVo, String pDirectoryPath) {
		// Creates the folder only if it is missing. SMB URL and creation errors are caught and
		// logged here, so the try/catch blocks around calls in getFileLocationInfo never see them;
		// that method re-checks existence afterwards instead.
		boolean bNtlmUse = pSettingVo.getNtlmUse();
		if(bNtlmUse) {
			try {
				SmbFile file = new SmbFile(pDirectoryPath, pSettingVo.getNtlmAuth()); //smb 파일 경로 생성
				if(!RaonFileUtils.getExist(file)) {
					RaonFileUtils.execMakeFolder(file);
				}
			} catch (MalformedURLException e) {
				logExec(pSettingVo, "ERROR", "ERROR - NAS Connection Fail");
			} catch (SmbException e) {
				logExec(pSettingVo, "ERROR", "ERROR - Create Directory Fail");
			}
		} else {
			File file = new File(pDirectoryPath);
			if(!RaonFileUtils.getExist(file)) {
				RaonFileUtils.execMakeFolder(file);
			}
		}
	}

	/**
	 * getFileLocationInfo: 저장할 파일의 실제 경로 결정
	 * @param pSettingVo
	 * @param pParameter
	 * @param pRequest
	 * @param pFileNameExec
	 * @return String 파일 경로
	 * @throws Exception
	 */
	protected static String getFileLocationInfo(SettingVo pSettingVo, HashMap<String, Object> pParameter, HttpServletRequest pRequest, boolean pFileNameExec) throws Exception {
		String strTempPath = pSettingVo.getTempPath();
		String strPhysicalPath = pSettingVo.getPhysicalPath();
		String strVirtualPath = pSettingVo.getVirtualPath();
		String strPathChar = StaticVariables.strPathChar;
		boolean bNtlmUse = pSettingVo.getNtlmUse(); //NTLM 서비스 사용여부
		NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
		
		// The file name under key "k14" is split into base name and extension; a missing value
		// becomes "" so both helpers get a string.
		String k14_strOriginalFileName = (String) pParameter.get("k14");
		if(k14_strOriginalFileName == null) {
			k14_strOriginalFileName = "";
		}
		String strFileNameOnly = RaonUtils.getFileNameOnly(k14_strOriginalFileName); // 파일 확장자를 제외한 이름
		String strExtensionEx = RaonUtils.getFileExtensionEx(k14_strOriginalFileName); // 파일 확장자

		// Default destination: the temp path plus a separator (an empty directory name), created
		// if missing. It is used when "k17" is absent or no base path is configured.
		String strPreNewFileLocation = getTempFolder(pSettingVo, strTempPath, ""); // 임시 폴더일 경우 처리.
		
		String k17_strFolderNameRule = (String) pParameter.get("k17");

		// Physical path, virtual path and the folder rule are consulted only when key "k17" is
		// present, even if it is empty. An empty rule means the base folder is used with no
		// subfolders.
		if (k17_strFolderNameRule != null) {
			if (!RaonUtils.getNullOrEmpty(strPhysicalPath)) {

				String strPhysicalPathFirstString = strPhysicalPath.substring(0, 1);

				// Rejects http/https URLs, and paths starting with "/" unless the separator itself
				// is "/". With separator "\" a physical path "/data" is refused; with "/" it is
				// accepted. Failures come back as "error|message" strings, not exceptions, so
				// callers must check the prefix.
				if (strPhysicalPath.indexOf("http://") == 0 || strPhysicalPath.indexOf("https://") == 0 || 
						(strPhysicalPathFirstString.equals("/") && !strPhysicalPathFirstString.equals(strPathChar))) {
					logExec(pSettingVo, "ERROR", "Invalid path value exists in physical path");
					return "error|Invalid path value exists in physical path";
				} else {
					if(bNtlmUse) {
						SmbFile file = new SmbFile(strPhysicalPath, ntlmAuth);
						if(!RaonFileUtils.getExist(file)) {
							try {
								createFolder(pSettingVo, strPhysicalPath);
							} catch(Exception ex) {
								logExec(pSettingVo, "ERROR", "Error occurred while creating the physical path - "+ ex.toString());
				    			return "error|Error occurred while creating the physical path";
							}
						}
						// a new SmbFile: jcifs keeps the first answer of exists() for a while
						if(!RaonFileUtils.getExist(new SmbFile(strPhysicalPath, ntlmAuth))) {
							logExec(pSettingVo, "ERROR", "Not found directory on server");
							return "error|Not found directory on server";
						} else {
							// The physical path wins; the virtual path is only tried when no
							// physical path is configured.
							strPreNewFileLocation = strPhysicalPath + strPathChar;
						}
						
					} else {
						File file = new File(strPhysicalPath);
						
						if (!RaonFileUtils.getExist(file)) {
							try {
								createFolder(pSettingVo, strPhysicalPath);
					        } catch(Exception ex) {
								logExec(pSettingVo, "ERROR", "Error occurred while creating the physical path");
					            return "error|Error occurred while creating the physical path";
					        }
						}
						
						// Reuses the same File object; java.io.File.exists queries the disk on
						// each call, so this sees a folder created just above.
						if (!RaonFileUtils.getExist(file)) {
							logExec(pSettingVo, "ERROR", "Not found directory on server");
							return "error|Not found directory on server";
						} else {
							strPreNewFileLocation = strPhysicalPath + strPathChar;
						}
					}
				}

			} else if (!RaonUtils.getNullOrEmpty(strVirtualPath)) {

				// The virtual path is mapped through the servlet context to a real file-system
				// path before use.
				String sRealVirtualPath = pRequest.getSession().getServletContext().getRealPath(strVirtualPath);

				if(bNtlmUse) {
					SmbFile file = new SmbFile(sRealVirtualPath, ntlmAuth);
					if(!RaonFileUtils.getExist(file)) {
						try {
							createFolder(pSettingVo, sRealVirtualPath);
						} catch (Exception ex) {
							logExec(pSettingVo, "ERROR", "Error occurred while creating the virtual path - "+ ex.toString());
				            return "error|Error occurred while creating the virtual path";
						}
					}
					// a new SmbFile: jcifs keeps the first answer of exists() for a while
					if(!RaonFileUtils.getExist(new SmbFile(sRealVirtualPath, ntlmAuth))) {
						logExec(pSettingVo, "ERROR", "Not found directory on server");
			            return "error|Not found directory on server";
					} else {
						strPreNewFileLocation = sRealVirtualPath + strPathChar;
					}
				} else {
					File file = new File(sRealVirtualPath);
					if (!RaonFileUtils.getExist(file)) {
						try {
							createFolder(pSettingVo, sRealVirtualPath);
				        } catch(Exception ex) {
				        	logExec(pSettingVo, "ERROR", "Error occurred while creating the virtual path");
				            return "error|Error occurred while creating the virtual path";
				        }
					}
					if (!RaonFileUtils.getExist(file)) {
						logExec(pSettingVo, "ERROR", "Not found directory on server");
			            return "error|Not found directory on server";
					} else {
						strPreNewFileLocation = sRealVirtualPath + strPathChar;
					}
				}
			}

			if (!RaonUtils.getNullOrEmpty(k17_strFolderNameRule)) {

				String strSubPath = "";
				// A rule containing any of : * ? " < > | or a parent ".." segment is ignored
				// without error. strSubPath stays "", so the file lands directly in the base
				// folder.
				if (k17_strFolderNameRule.indexOf(":") < 0 && k17_strFolderNameRule.indexOf("*") < 0 && k17_strFolderNameRule.indexOf("?") < 0 && k17_strFolderNameRule.indexOf("\"") < 0 &&
						k17_strFolderNameRule.indexOf("<") < 0 && k17_strFolderNameRule.indexOf(">") < 0 && k17_strFolderNameRule.indexOf("|") < 0 &&
						!hasParentSegment(k17_strFolderNameRule)) { //불가 문자 제외 대소문자 변환 없이 처리.
					String sCustomerule = "";

					// Splits on "/" only; empty segments from "//" or a leading "/" are skipped.
					String[] aTmp = k17_strFolderNameRule.split("/");
					int iTmpLen = aTmp.length;

					for(int i = 0; i < iTmpLen; i++) {

						if(!RaonUtils.getNullOrEmpty(aTmp[i])) {
							String sTmpLower = aTmp[i].toLowerCase();

							// Date tokens match case-insensitively and become the current date.
							// "docs/YYYY/MM" gives docs, four-digit year and two-digit month
							// folders, each followed by the separator; "MM" means month here, not
							// minutes.
							if ((sTmpLower.equals("yyyy") || sTmpLower.equals("mm") || sTmpLower.equals("dd") || sTmpLower.equals("yyyymm") || sTmpLower.equals("yyyymmdd"))) {
								Date currentDate = new Date();

								if(sTmpLower.equals("yyyy")) {
									sCustomerule += new SimpleDateFormat("yyyy", Locale.KOREA).format(currentDate) + strPathChar;
								} else if (sTmpLower.equals("mm")) {
									sCustomerule += new SimpleDateFormat("MM", Locale.KOREA).format(currentDate) + strPathChar;
								} else if (sTmpLower.equals("dd")) {
									sCustomerule += new SimpleDateFormat("dd", Locale.KOREA).format(currentDate) + strPathChar;
								} else if (sTmpLower.equals("yyyymm")) {
									sCustomerule += new SimpleDateFormat("yyyyMM", Locale.KOREA).format(currentDate) + strPathChar;
								} else if (sTmpLower.equals("yyyymmdd")) {
									sCustomerule += new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(currentDate) + strPathChar;
								}
							} else {
								// Other segments keep their case and are appended with a
								// separator, so the built sub-path always ends in one.
								sCustomerule += aTmp[i] + strPathChar;
							}
						}
					}
					strSubPath = sCustomerule; //allow charset
				}
				
				strPreNewFileLocation += strSubPath;
			
			}

		}

		// Creates the final folder, including any date subfolders; failures are only logged.
		createFolder(pSettingVo, strPreNewFileLocation);
		
		String strNewFileLocation = strPreNewFileLocation;
		// When pFileNameExec is false, the folder path with its trailing separator is returned
		// without any name.
		if(pFileNameExec) {
			
			/*
			 * 파일 이름 rule값 받기
			 */
			String k15_strFileNameRule = (String) pParameter.get("k15");
			
			/*
			 *  rule이 GUID이면 getRandomString() 값을 파일 이름으로 사용
			 */
			String strGuid = getRandomString();
			// getRandomString has already run above, so every call here pays its 1 ms sleep. Only
			// the exact, case-sensitive value "GUID" replaces the base name, and the original
			// extension is kept.
			if (!RaonUtils.getNullOrEmpty(k15_strFileNameRule) && k15_strFileNameRule.equals("GUID")) {
				strFileNameOnly = strGuid;
			}
			
			strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strExtensionEx;
			
			// 같은 이름의 파일이 이미 있을 때 처리
			if((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))) {
				// Key "k16" selects clash handling: missing or empty deletes the existing file,
				// "i" adds a numbered suffix, and any other value is appended repeatedly.
				String k16_strFileNameRuleEx = (String) pParameter.get("k16");
				
				if (!RaonUtils.getNullOrEmpty(k16_strFileNameRuleEx)) {
					
					//Rename
					String strTempSubFix = "";
					if(k16_strFileNameRuleEx.equals("i")) {
						strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strExtensionEx;
						
						// Counts up until a free name is found, e.g. with "report.pdf" and "report
						// (1).pdf" present the result is "report (2).pdf".
						int iTempSubFix = 0;
						while ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))) {
							iTempSubFix += 1;
							strTempSubFix = " (" + iTempSubFix + ")";
							strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strTempSubFix + strExtensionEx;
						}
					} else {
						strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strExtensionEx;
						// The suffix grows by one copy of k16 each round, e.g. with "_" the names
						// tried are "a_.txt", then "a__.txt".
						while ((bNtlmUse && RaonFileUtils.getExist(new SmbFile(strNewFileLocation, ntlmAuth))) || (!bNtlmUse && RaonFileUtils.getExist(new File(strNewFileLocation)))) {
							strTempSubFix += k16_strFileNameRuleEx;
							strNewFileLocation = strPreNewFileLocation + strFileNameOnly + strTempSubFix + strExtensionEx;
						}
					}


				} else {
					
					//Overwrite
					if(bNtlmUse) {
						// The existing file is deleted here, so the unchanged path returned below
						// is free for the new write.
						RaonFileUtils.execDelete(new SmbFile(strNewFileLocation, ntlmAuth));
					} else {
						RaonFileUtils.execDelete(new File(strNewFileLocation));
					}
				}

			}
		}

		// Either a full file path, a folder path ending in a separator, or an "error|message"
		// string.
		return strNewFileLocation;

	}

	/**
	 * Splits on "/" or "\" and reports a segment that contains ".." and holds nothing but dots and
	 * whitespace. "a/ .. /b" and "..." give true, while "v1..2" gives false because other
	 * characters remain.
	 */
	private static boolean hasParentSegment(String pRule) {
		String[] aSegments = pRule.split("[/\\\\]");
		for (String sSegment : aSegments) {
			if (sSegment.contains("..") && sSegment.replaceAll("[.\\s]", "").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * beforeUploadEventPathChange: 변경된 output path 처리
	 * @param pSettingVo
	 * @param pParameter
	 * @param pFilePath
	 * @param pFileNameExec
	 * @return String
	 * @throws Exception
	 */
	protected static String beforeUploadEventPathChange(SettingVo pSettingVo, HashMap<String, Object> pParameter, String pFilePath, boolean pFileNameExec) throws Exception {
		String strPathChar = StaticVariables.strPathChar;
		String strReturnPath = pFilePath;

		// pFilePath must contain the separator; otherwise lastIndexOf returns -1 and substring
		// throws.
		String strFileFolderPath = pFilePath.substring(0, pFilePath.lastIndexOf(strPathChar));
		String strFileNameOnly = RaonUtils.getFileNameOnly(pFilePath); // 파일 확장자를 제외한 이름
		String strExtensionEx = RaonUtils.getFileExtensionEx(pFilePath); // 파일 확장자
		
		// Works only on the local disk; the NTLM setting is not consulted anywhere in this method.
		File fRealFilePath = new File(strFileFolderPath);
		
		// 폴더 생성.		
		if (!RaonFileUtils.getExist(fRealFilePath)) {
			RaonFileUtils.execMakeFolder(fRealFilePath);
        }

		/*
		 * 전달받아 생성된 파일 이름 재적용 관련 처리 [이름 재지정 or 덮어씌우기]
		 */
		if (pFileNameExec && RaonFileUtils.getExist(new File(pFilePath))) {
			String k16_strFileNameRuleEx = (String) pParameter.get("k16");
			
			if (!RaonUtils.getNullOrEmpty(k16_strFileNameRuleEx)) {
				
				//Rename
				String strTempSubFix = "";
				if(k16_strFileNameRuleEx.equals("i")) {
					strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + strExtensionEx;
					
					int iTempSubFix = 0;
					while (RaonFileUtils.getExist(new File(strReturnPath))) {
						iTempSubFix += 1;
						strTempSubFix = " (" + iTempSubFix + ")";
						strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + strTempSubFix + strExtensionEx;
					}
				} else {
					strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + strExtensionEx;
					while (RaonFileUtils.getExist(new File(strReturnPath))) {
						strTempSubFix += k16_strFileNameRuleEx;
						strReturnPath = strFileFolderPath + strPathChar + strFileNameOnly + strTempSubFix + strExtensionEx;
					}
				}


			} else {
				//Overwrite
				RaonFileUtils.execDelete(new File(pFilePath));
			}
		}

		// Without a clash, or after an overwrite delete, this is pFilePath unchanged.
		return strReturnPath;
	}

	/**
	 * paddingLeft: 문자열을 지정 길이까지 sPad로 채움 (iMode가 -1이면 앞쪽, 그 외 뒤쪽)
	 * @param sSrc
	 * @param sPad
	 * @param iTotLen
	 * @param iMode
	 * @return String
	 */
	protected static String paddingLeft(String sSrc, String sPad, int iTotLen, int iMode) {
		  String sPaddedString = "";
		   
		  // Null input gives "", not null.
		  if (sSrc == null) return "";
		   
		  int srcLen = sSrc.length();
		   
		  // Adds one copy of sPad per missing character, e.g. ("7","0",3,-1) gives "007" and mode
		  // 1 gives "700". A multi-character pad overshoots: ("7","ab",3,-1) gives "abab7". A
		  // non-positive length or an already long source is returned unchanged.
		  if (iTotLen >= 1 && srcLen < iTotLen) {
		   for (int i = 0 ; i < (iTotLen - srcLen) ; i++) {
		    sPaddedString += sPad;
		   }
		   
		   if (iMode == -1) {
		    sPaddedString += sSrc;
		   } else {
		    sPaddedString = sSrc + sPaddedString;
		   }
		   
		   return sPaddedString;
		  } else {
		   return sSrc;
		  }
	}
	
	/**
	 * getParameterValue: 파라미터값 받을 때
	 * @param pParameter
	 * @param pKeyName
	 * @return 문자열 배열
	 */
	protected static String[] getParameterValue(HashMap<String, Object> pParameter, String pKeyName) {
        // A single String is wrapped in a one-element array. Any other non-null value is cast to
        // String[], so a value of another type throws ClassCastException. A null map or missing
        // key gives null.
        if( (pParameter != null) && (pParameter.get(pKeyName) != null) ) {
            if(pParameter.get(pKeyName) instanceof String) {
                String[] aryValue = { (String) pParameter.get(pKeyName) };
                return aryValue;
            } else {
                String[] aryValue = (String[]) pParameter.get(pKeyName);
                return aryValue;
            }
        }
        return null;
    }
	
	/**
     * getRandomString: 날짜시각 + 랜덤 숫자 문자열 생성
     * @return
     */
    protected static String getRandomString() {
    	try {
    		// The 1 ms sleep makes two calls in a row differ in the millisecond field; an
    		// interrupt is caught and ignored.
    		Thread.sleep(1);
    	} catch (InterruptedException ie) {
    	}
        Random rand = new Random();
        // nextInt(99999)+1 lies in 1..99999, zero-padded to five digits, e.g. 42 becomes "00042".
        String rnd = String.format("%05d", (rand.nextInt(99999)+1));
        
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS_");
        
        // The date prefix is 19 characters including both underscores, so every result is 24
        // characters long.
        rnd = sdf.format(dt) + rnd;
        return rnd;
    }
    
    /**
     * getTempFolder: temp 폴더 경로 체크
     * @param pSettingVo
     * @param pTempPath
     * @param pDirectoryName
     * @return String
     */
    protected static String getTempFolder(SettingVo pSettingVo, String pTempPath, String pDirectoryName) {
    	String strPathChar = StaticVariables.strPathChar;
    	
    	boolean bNtlmUse = pSettingVo.getNtlmUse(); //NTLM 서비스 사용여부
    	// An empty pDirectoryName yields the temp path with a trailing separator. The path is
    	// returned even if creation failed, since SMB errors are only logged.
    	String strMakePath = pTempPath + strPathChar + pDirectoryName;
    	
    	//temp 폴더 없으면 생성 .
    	if(bNtlmUse) {
			SmbFile file;
			try {
				file = new SmbFile(strMakePath, pSettingVo.getNtlmAuth());
				if(!RaonFileUtils.getExist(file)) {
					RaonFileUtils.execMakeFolder(file);
				}
			} catch (MalformedURLException e) {
				logExec(pSettingVo, "ERROR", "ERROR - NAS Connection Fail");
			} catch (SmbException e) {
				logExec(pSettingVo, "ERROR", "ERROR - Create Directory Fail");
			}
		} else {
			File file = new File(strMakePath);
			if (!RaonFileUtils.getExist(file)) {
				RaonFileUtils.execMakeFolder(file);
			}
		}
		return strMakePath;
    }
    
    /**
     * getEncodingType: BOM과 파일 내용으로 파일 인코딩 판별
     * @param pSettingVo
     * @param filePath
     * @return String
     * @throws Exception
     */
    protected static String getEncodingType(SettingVo pSettingVo, String filePath) throws Exception {
    	// EUC-KR is the fallback whenever no BOM matches and the content scan does not prove
    	// UTF-8.
    	String encoding_type = "EUC-KR";
    	
    	boolean bNtlmUse = pSettingVo.getNtlmUse(); //NTLM 서비스 사용여부
    	NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
    	
    	if(bNtlmUse) {
    		SmbFileInputStream fis = null;
            BufferedInputStream bin = null;
            try {
            	fis = new SmbFileInputStream(new SmbFile(filePath, ntlmAuth));

                byte[] BOM = new byte[4];
                // A file shorter than four bytes leaves the rest of BOM at zero. A two-byte file
                // FF FE therefore matches the UTF-32LE test, not UTF-16LE.
                fis.read(BOM, 0, 4);

                //EF BB BF : UTF-8
                if( ((BOM[0] & 0xFF) == 0xEF) && ((BOM[1] & 0xFF) == 0xBB) && ((BOM[2] & 0xFF) == 0xBF) ) {
                	encoding_type = "UTF-8";

                //FE FF : UTF-16, big-endian
                } else if( ((BOM[0] & 0xFF) == 0xFE) && ((BOM[1] & 0xFF) == 0xFF) ) {
                	encoding_type = "UTF-16BE";

                //FF FE : UTF-16, little-endian
                } else if( (((BOM[0] & 0xFF) == 0xFF) && ((BOM[1] & 0xFF) == 0xFE)) && !(((BOM[2] & 0xFF) == 0) && ((BOM[3] & 0xFF) == 0)) ) {
                	encoding_type = "UTF-16LE";

                //00 00 FE FF : UTF-32, big-endian
                } else if( (((BOM[0] & 0xFF) == 0) && ((BOM[1] & 0xFF) == 0) && ((BOM[2] & 0xFF) == 0xFE) && ((BOM[3] & 0xFF) == 0xFF) ) ) {
                	encoding_type = "UTF-32BE";

                //FF FE 00 00 : UTF-32, little-endian
                } else if( (((BOM[0] & 0xFF) == 0xFF)  && ((BOM[1] & 0xFF) == 0xFE) && ((BOM[2] & 0xFF) == 0) && ((BOM[3] & 0xFF) == 0) ) ) {
                	encoding_type = "UTF-32LE";

                //그 외: 파일 내용으로 UTF-8 여부 검사
                } else {
                	boolean bUtf8=true;
                	// Reopens the file because the four BOM bytes have already been consumed and
                	// the scan must see the file from its first byte.
                	fis.close();
                	fis = new SmbFileInputStream(new SmbFile(filePath, ntlmAuth));
                	bin = new BufferedInputStream(fis);
                	
                	// Files of 5,242,880 bytes or more are reported as EUC-KR without a scan,
                	// because getIsUtf8 loads the whole stream into memory.
                	if(new SmbFile(filePath, ntlmAuth).length() < 5242880) { //5mb(5x1024x1024) 이하 검사, 이상은 미검사
                		bUtf8 = getIsUtf8(bin);
                		if(!bUtf8) {
    	                	encoding_type = "EUC-KR";
    	                } else {
    	                	encoding_type = "UTF-8";
    	                }
                	} else {
                		encoding_type = "EUC-KR";
                	}
                }
            } finally {
                if(fis != null) {
                	fis.close();
                }
                
                if(bin != null) {
	                bin.close();
	             }
            }
    	} else {
	        // Same BOM checks, order and size-limited scan as the SMB branch, using java.io
	        // streams on the local file.
	        FileInputStream fis = null;
	        BufferedInputStream bin = null;
	        try
	        {
	            fis = new FileInputStream(filePath);
	
	            byte[] BOM = new byte[4];
	            fis.read(BOM, 0, 4);
	
	            //EF BB BF : UTF-8
	            if( ((BOM[0] & 0xFF) == 0xEF) && ((BOM[1] & 0xFF) == 0xBB) && ((BOM[2] & 0xFF) == 0xBF) ) {
	            	encoding_type = "UTF-8";
	
	            //FE FF : UTF-16, big-endian
	            } else if( ((BOM[0] & 0xFF) == 0xFE) && ((BOM[1] & 0xFF) == 0xFF) ) {
	            	encoding_type = "UTF-16BE";
	
	            //FF FE : UTF-16, little-endian
	            } else if( (((BOM[0] & 0xFF) == 0xFF) && ((BOM[1] & 0xFF) == 0xFE)) && !(((BOM[2] & 0xFF) == 0) && ((BOM[3] & 0xFF) == 0)) ) {
	            	encoding_type = "UTF-16LE";
	
	            //00 00 FE FF : UTF-32, big-endian
	            } else if( (((BOM[0] & 0xFF) == 0) && ((BOM[1] & 0xFF) == 0) && ((BOM[2] & 0xFF) == 0xFE) && ((BOM[3] & 0xFF) == 0xFF) ) ) {
	            	encoding_type = "UTF-32BE";
	
	            //FF FE 00 00 : UTF-32, little-endian
	            } else if( (((BOM[0] & 0xFF) == 0xFF) && ((BOM[1] & 0xFF) == 0xFE) && ((BOM[2] & 0xFF) == 0) && ((BOM[3] & 0xFF) == 0) ) ) {
	            	encoding_type = "UTF-32LE";
	
	            //그 외: 파일 내용으로 UTF-8 여부 검사
	            } else {
	            	boolean bUtf8=true;
	            	fis.close();
	            	fis = new FileInputStream(filePath);
	            	bin = new BufferedInputStream(fis);
	            	
	            	if(new File(filePath).length() < 5242880) { //5mb(5x1024x1024) 이하 검사, 이상은 미검사
	            		bUtf8 = getIsUtf8(bin);
		            	if(!bUtf8) {
		                	encoding_type = "EUC-KR";
		                } else {
		                	encoding_type = "UTF-8";
		                }
	            	} else {
	            		encoding_type = "EUC-KR";
	            	}
	            }
	        } finally	{
	            if(fis != null) {
	            	fis.close();
	            }
	
	            if(bin != null) {
	                bin.close();
	            }
	        }
    	}
        return encoding_type;
    }

    /**
     * getIsUtf8: utf8인지 체크 (ASCII만 있으면 false)
     * @param bin
     * @return boolean
     * @throws Exception
     */
    protected static boolean getIsUtf8(BufferedInputStream bin) throws Exception {
    	byte[] buffer = null;
    	
    	// Reads the entire stream into memory; callers limit the file size before calling.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	try {
    		int read = 0;
    		while( (read = bin.read()) != -1 ) {
    			baos.write(read);
    		}
    		buffer = baos.toByteArray();
        } catch (Exception e) {
        	throw e;
        } finally {
        	baos.close();
        }

    	boolean bUtf8 = true;

    	int c;
        int cOctets = 0;
        boolean bAllAscii = true;

        for (int i = 0; i < buffer.length; i++) {
            c = buffer[i] & 0xff;
            if ((c & 0x80) != 0) {
            	bAllAscii = false;
            }

            if (cOctets == 0) {

            	if (c >= 0x80) {
                    // Counts the lead byte's leading 1 bits. 0xE3 (11100011) shifts three times,
                    // leaving cOctets 2 after the decrement, so two continuation bytes are
                    // expected.
                    do {
                        c = ((c << 1) & 0xff);
                        cOctets++;
                    } while ((c & 0x80) != 0);

                    cOctets--;
                    // Must start 11xxxxxx
                    if (cOctets == 0) {
                    	bUtf8=false;
                        break;
                    }
                }
            } else {
                // Must match 10xxxxxx continuation marker
                if ((c & 0xC0) != 0x80) {
                	bUtf8 = false;
                    break;
                }
                // Each valid 10xxxxxx byte uses up one expected continuation byte; a run of
                // continuations completes when cOctets reaches zero.
                cOctets--;
            }
        }

        // 마지막 멀티바이트 문자가 끝나지 않음
        if (cOctets > 0) {
        	bUtf8 = false;
        }
        // Data with no byte of 0x80 or above is reported false, so getEncodingType returns
        // "EUC-KR" for plain ASCII files.
        if (bAllAscii) {
        	bUtf8 = false;
        }
        return bUtf8;
    }
    
    /**
     * Rejoins "/"-separated parts with "\", e.g. "a/b" gives "a\b". No separator is added while
     * the result is still empty, so "/a/b" gives "a\b". String.split drops trailing empty parts,
     * so "a/b/" also gives "a\b".
     */
    public static String getBackslashReplace(String pString) {
		String[] arrString = pString.split("/");
		String strReturnValue = "";
		
		int arrStringLen = arrString.length;
		for(int i = 0; i < arrStringLen; i++) {
			if(i != 0 && !strReturnValue.equals(""))  {
				strReturnValue += "\\";
			}
			strReturnValue += arrString[i];
		}
		
		return strReturnValue;
	}
    
    protected static String checkFilePath(SettingVo pSettingVo, String pFilePath) throws Exception {
		String strReturnValue = "";
		
		// Searches for the literal text "%00" or "%zz" anywhere in the path, case-sensitively. It
		// returns "" when neither occurs, otherwise "[FAIL]" plus an encrypted message.
		if (Pattern.compile("%00|%zz").matcher(pFilePath).find()) {
    		strReturnValue = "[FAIL]" + getEncryptString("File Save Error :: The file path contains a null byte attack string");
    		logExec(pSettingVo, "ERROR", "Error : The file path contains a null byte attack string");
		}
		return strReturnValue;
	}
    
    protected static String allowDirectoryPathCheck(SettingVo pSettingVo, String pFilePath) throws Exception {
    	String strReturnValue = "";
    	String[] arrAllowDirectoryPath = pSettingVo.getAllowDirectoryPath();
		// With no allow list configured the check passes with "". An empty array fails, because
		// the loop never finds a match.
		if(arrAllowDirectoryPath != null) {
			boolean bAllowDirectoryPath = false;
			
			boolean bNtlmUse = pSettingVo.getNtlmUse(); //NTLM 서비스 사용여부
			NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();
			
			int iAllowDirectoryPathLength = arrAllowDirectoryPath.length;
			for(int i = 0; i < iAllowDirectoryPathLength; i++) {
				String strAllowDirectoryPath  = "";
				String strFilePath = "";
				
				if(bNtlmUse) {
					// Both sides are canonicalized before comparing, so a path such as
					// "allowed/../other" is compared in its resolved form.
					strAllowDirectoryPath = (new SmbFile(arrAllowDirectoryPath[i], ntlmAuth)).getCanonicalPath();
					strFilePath = (new SmbFile(pFilePath, ntlmAuth)).getCanonicalPath();
				} else {
					strAllowDirectoryPath = new File(arrAllowDirectoryPath[i]).getCanonicalPath();
					strFilePath = new File(pFilePath).getCanonicalPath();
				}
				
				// SMB paths are URL-style and use "/"; local paths use the platform separator.
				if(getPathInFolder(strAllowDirectoryPath, strFilePath, bNtlmUse ? "/" : File.separator)) {
					bAllowDirectoryPath = true;
					break;
				}
			}
			if(!bAllowDirectoryPath) {
				strReturnValue = "[FAIL]" + getEncryptString("File Save Error :: This is not an uploadable path.");
				logExec(pSettingVo, "ERROR", "Error : This is not an uploadable path.");
			}
			
			return strReturnValue;
		}
		return strReturnValue;
    }
    
    /**
     * getPathInFolder: 정규화된 경로 pFilePath가 폴더 pFolderPath 자신이거나 그 안에 있는지 확인
     * (폴더 이름으로 시작하는 옆 폴더는 제외)
     */
    protected static boolean getPathInFolder(String pFolderPath, String pFilePath, String pSeparator) {
    	// Appending the separator stops a sibling with a shared prefix from matching, e.g. folder
    	// "/data/up" does not contain "/data/upload/x" but does contain "/data/up/x" and equals
    	// "/data/up".
    	String strFolderPath = pFolderPath.endsWith(pSeparator) ? pFolderPath : pFolderPath + pSeparator;
    	return pFilePath.equals(pFolderPath) || pFilePath.startsWith(strFolderPath);
    }
    
    protected static String getUrlEncoding(String pUrl) {
		String strResult = "";

		try {
			// Spaces become %20 first; URLEncoder then turns that % into %2520, which is restored
			// below, so spaces end as %20 rather than "+".
			strResult = pUrl.replaceAll(" ", "%20");
			strResult = URLEncoder.encode(strResult, "UTF-8");

			strResult = strResult.replaceAll("%2520", "%20");
			// Restores / ? : @ & = ~ so the URL keeps its structure, e.g. "a b/c?d=1" gives
			// "a%20b/c?d=1"; other reserved characters such as "+" stay encoded.
			strResult = strResult.replaceAll("%2f", "/").replaceAll("%2F", "/");
			strResult = strResult.replaceAll("%3f", "?").replaceAll("%3F", "?");
			strResult = strResult.replaceAll("%3a", ":").replaceAll("%3A", ":");
			strResult = strResult.replaceAll("%40", "@");
			strResult = strResult.replaceAll("%26", "&");
			strResult = strResult.replaceAll("%3d", "=").replaceAll("%3D", "=");
			strResult = strResult.replaceAll("%7e", "~").replaceAll("%7E", "~");

		} catch (Exception e) {
			
		}

		// A null pUrl throws inside the try, which is swallowed, so "" is returned.
		return strResult;
	}
}
