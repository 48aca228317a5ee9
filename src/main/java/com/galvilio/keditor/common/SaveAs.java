/*
 * Turns the HTML string in k18 into a downloadable .html file. Run writes the string as UTF-8 to a
 * randomly named temp file over SMB or the local file system, reads its size, sets download
 * headers, and streams the file to the response after a UTF-8 byte order mark. The temp file is
 * deleted after sending, or by the catch block when a step fails. Run returns an empty string in
 * every case, the file itself going out through the response.
 */
package com.galvilio.keditor.common;

import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.SettingVo;
import com.galvilio.keditor.util.StaticVariables;
import com.galvilio.util.RaonFileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

//HTML 문자열을 파일로 내려받기
public class SaveAs extends CommonUtils {

    private HttpServletResponse hsResponse = null;
    private SettingVo settingVo = null;
    /**
     * Only k18 is read from this map.
     */
    private HashMap < String, Object > hmParameter = null;

    public SaveAs(HttpServletResponse pResponse, SettingVo pSettingVo, HashMap < String, Object > pParameter) {

        this.hsResponse = pResponse;
        this.settingVo = pSettingVo;
        this.hmParameter = pParameter;

    }

    public String Run() throws Exception {

        String strPathChar = StaticVariables.strPathChar;
        boolean bNtlmUse = settingVo.getNtlmUse();
        NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
        String strTempPath = settingVo.getTempPath();

        String strTempFileName = getRandomString(); //생성할 Temp 파일 이름
        String strTempFilePath = ""; //Temp 파일의 Full Path
        String k18_strHtmlString = (String) hmParameter.get("k18"); //HTML 스트링

        try {
            String strTempFolder = getTempFolder(settingVo, strTempPath, ""); //Create temp Folder

            strTempFilePath = strTempFolder + strPathChar;
            strTempFilePath = strTempFilePath + strTempFileName + ".html";

            // Escaping every '%' and '+' first makes URLDecoder.decode give the text back
            // unchanged: "5%+x" becomes "5%25%2bx" and decodes to "5%+x" rather than failing on
            // "%+x". A null k18 throws here and ends in the catch, which returns "".
            k18_strHtmlString = k18_strHtmlString.replace("%", "%25");
            k18_strHtmlString = k18_strHtmlString.replace("+", "%2b");
            k18_strHtmlString = URLDecoder.decode(k18_strHtmlString, "UTF-8");

            FileOutputStream fos = null;
            SmbFileOutputStream sfos = null;
            BufferedWriter bw = null;
            if (bNtlmUse) {
                sfos = new SmbFileOutputStream(new SmbFile(strTempFilePath, ntlmAuth));
                bw = new BufferedWriter(new OutputStreamWriter(sfos, "UTF-8"));
            } else {
                fos = new FileOutputStream(strTempFilePath);
                bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            }

            try {
                bw.write(k18_strHtmlString);
                bw.flush();
            } finally {
                // The writer is closed before the size is read so the length includes every
                // flushed byte; it is closed when writing failed too.
                bw.close();
            }

            long lFileLength = 0;
            boolean bFileExist = false;

            FileInputStream fis = null;
            SmbFileInputStream sfis = null;
            BufferedReader br = null;

            // The raw stream is closed after the writer; then size and existence are read and a
            // UTF-8 reader is opened on the finished file.
            if (bNtlmUse) {
                sfos.close();
                SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
                lFileLength = RaonFileUtils.getSize(file);
                bFileExist = RaonFileUtils.getExist(file);
                sfis = new SmbFileInputStream(file);
                br = new BufferedReader(new InputStreamReader(sfis, "UTF-8"));
            } else {
                fos.close();
                File file = new File(strTempFilePath);
                lFileLength = RaonFileUtils.getSize(file);
                bFileExist = RaonFileUtils.getExist(file);
                //Read Open File
                fis = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            }

            //File Download
            hsResponse.setHeader("Content-Type", "application/octet-stream");
            hsResponse.setHeader("Content-disposition", "attachment; filename=" + "DEXT5" + ".html");
            // U+FEFF is written below as one char, which UTF-8 encodes in 3 bytes, so a 100-byte
            // file is sent with content-length 103.
            hsResponse.setHeader("content-length", Long.toString(lFileLength + 3)); //BOM 때문에 3 추가
            hsResponse.setHeader("content-transfer-encoding", "binary");

            // When the file is missing, only the headers are set and nothing is streamed.
            if (bFileExist) {

                BufferedWriter outs = new BufferedWriter(new OutputStreamWriter(hsResponse.getOutputStream(), "UTF-8"));
                try {

                    int read = 0;
                    // Copies decoded chars 10240 at a time, re-encoding them as UTF-8 on the way
                    // out.
                    char[] buffer = new char[10240];
                    outs.write(0xfeff); //문서 앞에 BOM 표시를 한다.(UTF-8)
                    while ((read = br.read(buffer)) != -1) {
                        outs.write(buffer, 0, read);
                    }

                } catch (Exception ignored) {

                    // A failed copy is printed rather than rethrown, so the closing and deletion
                    // below still happen.
                    System.out.println(ignored.getMessage());

                } finally {

                    try {
                        outs.close();
                    } catch (Exception ignored) {
                        // An aborted download fails here too; the rest is still closed and deleted.
                        System.out.println(ignored.getMessage());
                    }
                    br.close();
                    if (bNtlmUse) {
                        sfis.close();
                    } else {
                        fis.close();
                    }

                }

                //delete file
                if (bNtlmUse) {
                    // Deletion runs only after every stream on the file is closed.
                    SmbFile file = new SmbFile(strTempFilePath, ntlmAuth);
                    RaonFileUtils.execDelete(file);
                } else {
                    File file = new File(strTempFilePath);
                    RaonFileUtils.execDelete(file);
                }

            }

        } catch (Exception ex) {
            logExec(settingVo, "ERROR", "Error : " + ex.toString());
            // A temp file that could not be written is not left behind.
            if (!strTempFilePath.equals("") && !bNtlmUse) {
                RaonFileUtils.execDelete(new File(strTempFilePath));
            } else if (!strTempFilePath.equals("") && RaonFileUtils.getExist(new SmbFile(strTempFilePath, ntlmAuth))) {
                RaonFileUtils.execDelete(new SmbFile(strTempFilePath, ntlmAuth));
            }
            return "";
        }

        return "";
    }
}
