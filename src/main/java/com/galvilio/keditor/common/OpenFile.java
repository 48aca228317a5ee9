/*
 * Stores an uploaded text or HTML file in the temp folder, reads it back as text and returns its
 * content as Base64. Run acts only on the c02 command: it checks the extension taken from k14 and
 * the name in k12, copies the objPart stream into the temp file, then reads the file line by line
 * in the encoding that getEncodingType reports. SMB with ntlmAuth or java.io.File is used for
 * every step, as the settings choose. The result is a bare Base64 string when the Referer host
 * matches this server, and otherwise an HTML page whose script posts the Base64 body back to any
 * window that messages it. The temp file is deleted after reading, and an empty upload yields an
 * [OK] result with no content.
 */
package com.galvilio.keditor.common;

import com.galvilio.keditor.upload.multipartrequest.FilePart;
import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.SettingVo;
import com.galvilio.keditor.util.StaticVariables;
import com.galvilio.util.RaonFileUtils;
import com.galvilio.util.RaonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.codec.binary.Base64;

//문자열을 바이너리로 파일을 생성 열때의 처리
public class OpenFile extends CommonUtils {

    private HttpServletRequest hsRequest = null;
    private HttpServletResponse hsResponse = null;
    private SettingVo settingVo = null;
    /**
     * Parameter map holding kc, k12, k14 and the objPart FilePart; Run only reads these keys and
     * never changes the map.
     */
    private HashMap < String, Object > hmParameter = null;

    public OpenFile(HttpServletRequest pRequest, HttpServletResponse pResponse, SettingVo pSettingVo, HashMap < String, Object > pParameter) {
        this.hsRequest = pRequest;
        this.hsResponse = pResponse;
        this.settingVo = pSettingVo;
        this.hmParameter = pParameter;

    }

    /**
     * Validation and write failures return "[FAIL]" followed by getEncryptString of the message,
     * and are logged as ERROR first.
     */
    public String Run() throws Exception {

        String strPathChar = StaticVariables.strPathChar;
        boolean bNtlmUse = settingVo.getNtlmUse();
        NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();

        String kc_strCommand = (String) hmParameter.get("kc");
        String strTempPath = settingVo.getTempPath();

        // strReturnValue starts empty and is only filled after a successful read, so it is also
        // what any kc other than c02 gets back.
        String strTempFilePath = "";
        String strReturnValue = "";

        if (kc_strCommand.equals("c02")) {

            String k12_strGuid = (String) hmParameter.get("k12");
            String k14_strOriginalFileName = (String) hmParameter.get("k14");

            String strExtension = RaonUtils.getFileExtension(k14_strOriginalFileName);
            String strExtensionLower = strExtension.toLowerCase();

            // Only htm, html and txt pass, compared in lower case, so "Note.HTML" is accepted
            // while the temp name keeps the extension's original case.
            if (!strExtensionLower.equals("htm") && !strExtensionLower.equals("html") && !strExtensionLower.equals("txt")) {

                logExec(settingVo, "ERROR", "Error : File extension does not exist");

                return "[FAIL]" + getEncryptString("File Save Error :: File extension does not exist");

            }

            // k12 becomes the temp file name, so any '/' or '\' is rejected to keep the file
            // directly inside the temp folder.
            if (!isPlainFileName(k12_strGuid)) {

                logExec(settingVo, "ERROR", "Error : Invalid file name");

                return "[FAIL]" + getEncryptString("File Save Error :: Invalid file name");

            }

            String strTempFolder = getTempFolder(settingVo, strTempPath, ""); //Create temp Folder

            // For example, k12 "ab12" and k14 "Note.HTML" give the temp folder, the path
            // separator, then "ab12.HTML".
            strTempFilePath = strTempFolder + strPathChar;

            //확장자명은 k14_strOriginalFileName 확장자명으로 교체
            strTempFilePath = strTempFilePath + k12_strGuid + "." + strExtension;

            // ParameterSetting stops parsing at the first file part, so this stream starts at the
            // uploaded content.
            FilePart filePart = (FilePart) hmParameter.get("objPart");

            //File Create
            SmbFileOutputStream sfos = null;
            FileOutputStream fos = null;
            BufferedInputStream bin = null;
            BufferedOutputStream bout = null;
            try {

                // bNtlmUse picks the same storage for writing, the size check, reading and
                // deletion alike, using SmbFile with ntlmAuth when set and java.io.File otherwise.
                if (bNtlmUse) {

                    SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
                    sfos = new SmbFileOutputStream(file);
                    bout = new BufferedOutputStream(sfos);

                } else {

                    File file = new File(strTempFilePath);
                    fos = new FileOutputStream(file);
                    bout = new BufferedOutputStream(fos);
                }

                bin = new BufferedInputStream(filePart.getInputStream());

                // Each write uses the count actually read, so a short last chunk is copied without
                // stale bytes; read returns -1 only at end of stream.
                int iBufferLength = StaticVariables.iBufferSize; //File Upload Buffer length
                byte[] buffer = new byte[iBufferLength];
                int iReadBytes = 0;
                while ((iReadBytes = bin.read(buffer, 0, iBufferLength)) != -1) {

                    bout.write(buffer, 0, iReadBytes);

                }

                logExec(settingVo, "INFO", "File Save : " + strTempFilePath);

            } catch (Exception ex) {

                logExec(settingVo, "ERROR", "Error : " + ex.toString());

                // Returning from the catch still runs the finally block below, so the streams are
                // closed on failure too.
                return "[FAIL]" + getEncryptString("File Save Error :: " + ex.toString());
            } finally {
                // The buffered stream is closed first so its remaining bytes reach the file before
                // the size is checked below.
                if (bout != null) {
                    bout.close();
                }
                if (bNtlmUse) {
                    if (sfos != null) {
                        sfos.close();
                    }
                } else {
                    if (fos != null) {
                        fos.close();
                    }
                }
                if (bin != null) {
                    bin.close();
                }
            }

            //check file size
            long lOpenFileSize = 0;
            if (bNtlmUse) {

                SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
                lOpenFileSize = RaonFileUtils.getSize(file);

            } else {

                File file = new File(strTempFilePath);
                lOpenFileSize = RaonFileUtils.getSize(file);

            }
            // An upload with no bytes skips reading and goes to the branch that deletes the file
            // and reports [OK].
            if (lOpenFileSize > 0) {

                //Use Postmessage
                // A request without a Referer is treated as coming from another host.
                String strUrlReferrer = hsRequest.getHeader("referer") == null ? "" : hsRequest.getHeader("referer");
                String strServerName = hsRequest.getServerName();
                String strServerPort = Integer.toString(hsRequest.getServerPort());
                int iSlashIndex = 0;

                strUrlReferrer = strUrlReferrer.replaceFirst("http://", "");
                strUrlReferrer = strUrlReferrer.replaceFirst("https://", "");

                iSlashIndex = strUrlReferrer.indexOf("/");
                if (iSlashIndex > -1) {

                    strUrlReferrer = strUrlReferrer.substring(0, iSlashIndex);

                }

                String strDomain = strServerName;
                // The scheme's default port (80, or 443 for https) is left out so a referrer
                // without a port matches. Any other port is appended, e.g. "ex.com:8443".
                if (!(strServerPort.equals("") || strServerPort.equals("https".equals(hsRequest.getScheme()) ? "443" : "80"))) {

                    strDomain = strDomain + ":" + strServerPort;

                }

                //Read Uploaded File
                SmbFileInputStream sfis = null;
                FileInputStream fis = null;

                StringBuffer readBuffer = new StringBuffer();
                try {
                    BufferedReader br = null;
                    try {

                        // The charset comes from getEncodingType for this file, so text in another
                        // encoding is decoded here and re-encoded as UTF-8 for Base64.
                        String encoding_type = getEncodingType(settingVo, strTempFilePath);

                        if (bNtlmUse) {

                            sfis = new SmbFileInputStream(new SmbFile(strTempFilePath, ntlmAuth));
                            br = new BufferedReader(new InputStreamReader(sfis, encoding_type));

                        } else {

                            fis = new FileInputStream(strTempFilePath);
                            br = new BufferedReader(new InputStreamReader(fis, encoding_type));
                        }

                        String read = "";
                        //Read Line
                        while ((read = br.readLine()) != null) {
                            // readLine drops each line ending, so every line gets CRLF: "a\nb"
                            // becomes "a\r\nb\r\n", including a last line that had no ending.
                            readBuffer.append(read);
                            readBuffer.append('\r');
                            readBuffer.append('\n');
                        }

                        // The decoder keeps a BOM as U+FEFF; it is no part of the text.
                        if (readBuffer.length() > 0 && readBuffer.charAt(0) == '\uFEFF') {
                            readBuffer.deleteCharAt(0);
                        }

                        // A Referer host that differs from this server's host and port gets a page
                        // instead of the bare string; its script answers any message event by
                        // posting the body text to the sender's origin.
                        if (!strUrlReferrer.equals(strDomain)) {

                            strReturnValue = strReturnValue + "<html><head>";
                            strReturnValue = strReturnValue + "<script type=\"text/javascript\">";
                            strReturnValue = strReturnValue + "if (window.postMessage) {";
                            strReturnValue = strReturnValue + "if (window.addEventListener) {";
                            strReturnValue = strReturnValue + "window.addEventListener('message', function (e) {";
                            strReturnValue = strReturnValue + "var sendUrl = e.origin;";
                            strReturnValue = strReturnValue + "var data = document.body.innerHTML;";
                            strReturnValue = strReturnValue + "e.source.postMessage(data, sendUrl);";
                            strReturnValue = strReturnValue + "}, false);";
                            strReturnValue = strReturnValue + "}";
                            strReturnValue = strReturnValue + "else if (window.attachEvent) {";
                            strReturnValue = strReturnValue + "window.attachEvent('onmessage', function (e) {";
                            strReturnValue = strReturnValue + "var sendUrl = e.origin;";
                            strReturnValue = strReturnValue + "var data = document.body.innerHTML;";
                            strReturnValue = strReturnValue + "e.source.postMessage(data, sendUrl);";
                            strReturnValue = strReturnValue + "});";
                            strReturnValue = strReturnValue + "}";
                            strReturnValue = strReturnValue + "}";
                            strReturnValue = strReturnValue + "</script>";
                            strReturnValue = strReturnValue + "</head>";
                            strReturnValue = strReturnValue + "<body>";
                            // Base64 of the UTF-8 bytes with each '+' turned into "%2B", e.g.
                            // "ab+c" becomes "ab%2Bc"; '/' and '=' are kept.
                            strReturnValue = strReturnValue + new String(new Base64().encode(readBuffer.toString().getBytes("UTF-8")), "UTF-8").replaceAll("\\+", "%2B"); //Read File String
                            strReturnValue = strReturnValue + "</body>";
                            strReturnValue = strReturnValue + "</html>";

                        } else {

                            // Same-host callers get only the encoded string, with no page around
                            // it.
                            strReturnValue = new String(new Base64().encode(readBuffer.toString().getBytes("UTF-8")), "UTF-8").replaceAll("\\+", "%2B"); //Read File String

                        }

                    } finally {
                        // Closing br also closes the file stream under it; the closes below still
                        // cover a stream opened when br could not be built.
                        if (br != null) {
                            br.close();
                        }
                    }
                } finally {

                    if (bNtlmUse) {
                        if (sfis != null) {
                            sfis.close();
                        }
                    } else {
                        if (fis != null) {
                            fis.close();
                        }
                    }

                    //Delete Upload File
                    if (bNtlmUse) {

                        // The temp file is removed once its content has been read into the response
                        // string, or when reading it failed.
                        SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
                        RaonFileUtils.execDelete(file);

                    } else {

                        File file = new File(strTempFilePath);
                        RaonFileUtils.execDelete(file);

                    }
                }

            } else {

                // The empty file never reaches the reading branch that removes it, so it is
                // deleted here before replying.
                if (bNtlmUse) {

                    SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
                    RaonFileUtils.execDelete(file);

                } else {

                    File file = new File(strTempFilePath);
                    RaonFileUtils.execDelete(file);

                }

                // An empty upload counts as success, with the encrypted text "null" in place of
                // content.
                return "[OK]" + getEncryptString("null");

            }

        }
        return strReturnValue;
    }

    /**
     * True when the name has no '/' or '\'; the check covers both separators whatever
     * StaticVariables.strPathChar is.
     */
    private static boolean isPlainFileName(String strName) {
        return strName == null || (strName.indexOf('/') < 0 && strName.indexOf('\\') < 0);
    }
}
