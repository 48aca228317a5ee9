/*
 * Saves one uploaded file for the editor and builds the text reply sent back to it. Run first
 * checks the file extension against the configured allow list and resolves a target path. It then
 * lets an optional before-upload event move the path or abort, and writes the bytes from a Base64
 * field or a multipart part to a local or SMB file. For images, an image event may ask for a JPEG
 * resize. The saved path is then mapped to a URL that an after-upload event may adjust, JPEGs may
 * be rotated by EXIF orientation, and the reply is "[OK]" or "[FAIL]" followed by getEncryptString
 * of the message.
 */
package com.galvilio.keditor.upload;

import com.galvilio.keditor.common.CustomError;
import com.galvilio.keditor.common.ImageApi;
import com.galvilio.keditor.common.ImageExif;
import com.galvilio.keditor.common.exif.ExifEntity;
import com.galvilio.keditor.event.EventClass;
import com.galvilio.keditor.upload.multipartrequest.FilePart;
import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.EventVo;
import com.galvilio.keditor.util.SettingVo;
import com.galvilio.keditor.util.StaticVariables;
import com.galvilio.util.RaonFileUtils;
import com.galvilio.util.RaonUtils;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * 일반적인 업로드 요청일 경우, 파일을 서버에 저장하는 기능을 하는 부분.
 *
 * @see CommonUtils
 */
public class UploadRequest extends CommonUtils {
    /**
     * The request is handed to every event and, when no event supplies a domain, it provides the
     * scheme, host and port of the reply URL.
     */
    private HttpServletRequest hsRequest = null;
    private HttpServletResponse hsResponse = null;
    /**
     * Optional event dispatcher. When it is null, no before, image or after event runs, so no
     * resize happens and no custom error can be set.
     */
    private EventClass hsEvent = null;
    private SettingVo settingVo = null;
    /**
     * Request values read by key: k14 gives the name whose extension is checked, k19 optional
     * Base64 file data, k20 the upload type passed to events, and objPart the multipart part used
     * when k19 is empty.
     */
    private HashMap<String, Object> hmParameter = null;

    /**
     * Only stores the references; nothing is validated here, so missing settings or parameters
     * surface as exceptions inside Run.
     */
    public UploadRequest(HttpServletRequest pRequest, HttpServletResponse pResponse, EventClass pEvent, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
        this.hsRequest = pRequest;
        this.hsResponse = pResponse;
        this.hsEvent = pEvent;
        this.settingVo = pSettingVo;
        this.hmParameter = pParameter;
    }

    /**
     * Returns the reply text. Most failures come back as "[FAIL]" plus an encoded message, while
     * path-check failures return the checker's own text unchanged. Exceptions thrown while closing
     * streams, or from missing keys before the write, propagate to the caller.
     */
    public String Run() throws Exception {
        String sTempResponseText = "";
        String f_Path_Char_System = StaticVariables.strPathChar;

        /* Starts.. 네트워크 파일 시스템을 사용하기 위해 관련 변수값 참조 */
        boolean bNtlmUse = this.settingVo.getNtlmUse();
        // Read even when NTLM is off; it is used only to open the target as an SmbFile when
        // bNtlmUse is true.
        NtlmPasswordAuthentication ntlmAuth = this.settingVo.getNtlmAuth();
        /* Ends.. */

        boolean bImageUpload = false;

        String strAllowFileExtension = this.settingVo.getAllowFileExtension();
        boolean bIsSaveFileExt = false;
        String strCheckFileExtensionPattern = "";

        // The allow list is comma separated, and each entry is trimmed before comparison, so "jpg,
        // png" accepts png.
        final String arrCheckFileExt[] = strAllowFileExtension.split(",");

        String k14_strOriginalFileName = (String)hmParameter.get("k14");

        // The extension is lowercased once, so the image check and the "jpg" comparisons below
        // only need to test lowercase forms.
        String strExtension = RaonUtils.getFileExtension(k14_strOriginalFileName).toLowerCase();
        String strCheckExtension = strExtension;

        int iCheckCount = 0;

        // Builds a negated character class from digits, letters and each configured special
        // symbol, inserted as given. Anything outside the class is removed from the extension.
        strCheckFileExtensionPattern = "[^0-9a-zA-Z";

        String[] arrAllowExtensionSpecialSymbol = this.settingVo.getAllowExtensionSpecialSymbol();

        int iAllowExtensionSpecialSymbolLength = 0;

        if (arrAllowExtensionSpecialSymbol != null) {
            iAllowExtensionSpecialSymbolLength = arrAllowExtensionSpecialSymbol.length;

            for (int i = 0; i < iAllowExtensionSpecialSymbolLength; i++) {
                strCheckFileExtensionPattern += arrAllowExtensionSpecialSymbol[i];
            }
        }

        strCheckFileExtensionPattern += "]";
        Pattern checkFileExtensionPattern = Pattern.compile(strCheckFileExtensionPattern);

        // Example: "php;" is stripped to "php", which differs from strExtension, so it is rejected
        // even if php is allowed. "tar-gz" survives only when "-" is a configured symbol.
        strCheckExtension = checkFileExtensionPattern.matcher(strCheckExtension).replaceAll("");

        iCheckCount = arrCheckFileExt.length;

        String strNewFileLocation = "";

        // Accepts only when something is left after stripping, nothing was stripped, and the
        // extension equals some allow-list entry ignoring case. Otherwise the final else sends the
        // extension error and nothing is written.
        if (!RaonUtils.getNullOrEmpty(strCheckExtension.trim()) && strCheckExtension.equals(strExtension)) {
            for (int i = 0; i < iCheckCount; i++) {
                if (strCheckExtension.equalsIgnoreCase(arrCheckFileExt[i].trim())) {
                    bIsSaveFileExt = true;
                }
            }
        }

        // 파일이 저장된 Full 경로
        if (bIsSaveFileExt) {
            // The resolver returns either a full path or text starting with "error" in the form
            // "error|message". In the error case, the part after the first bar becomes the reply.
            strNewFileLocation = getFileLocationInfo(this.settingVo, this.hmParameter, this.hsRequest, true);

            if (RaonUtils.getNullOrEmpty(strNewFileLocation)) {
                logExec(settingVo, "ERROR", "The file location is null or empty");
                return "[FAIL]" + getEncryptString("The file location is null or empty");
            } else {
                if(strNewFileLocation.indexOf("error") == 0){
                    String[] ErrorInfo  = strNewFileLocation.split("\\|");
                    logExec(settingVo, "ERROR", "Error : " + ErrorInfo[1]);

                    return "[FAIL]" + getEncryptString(ErrorInfo[1]);
                }
            }

            logExec(settingVo, "INFO", "strNewFileLocation : " + strNewFileLocation);

            /*************************************************************
             파일 업로드 전 사용자가 설정한 Event 처리
             Start!
             *************************************************************/
            String strUploadType = (String)this.hmParameter.get("k20");
            // Set only by an event; a non-null value at either check turns the reply into "[FAIL]"
            // with its message.
            CustomError objCustomError = null;

            if (this.hsEvent != null) {
                //com.galvilio.keditor.util.EventVo에 담아서 처리
                String strBeforeNewfilelocation = strNewFileLocation;
                try {
                    EventVo parameterVo = new EventVo();
                    parameterVo.setEditor(this.settingVo.getEditor());
                    parameterVo.setRequest(this.hsRequest);
                    parameterVo.setResponse(this.hsResponse);
                    parameterVo.setNewFileLocation(strNewFileLocation);
                    parameterVo.setUploadType(strUploadType);

                    // The listener may rewrite the location or set a custom error. If it throws,
                    // both reads below are skipped, so the path and error stay as they were and
                    // the upload continues.
                    this.hsEvent.beforeUploadEventExec(parameterVo);
                    strNewFileLocation = parameterVo.getNewFileLocation();
                    objCustomError = parameterVo.getCustomError();
                } catch(Exception e) {
                    logExec(this.settingVo, "ERROR", "beforeUploadEvent Exception : " + e.toString());
                }

                if(!strBeforeNewfilelocation.equals(strNewFileLocation)) {
                    strNewFileLocation = beforeUploadEventPathChange(this.settingVo, hmParameter, strNewFileLocation, true);
                }
            }
            /*************************************************************
             파일 업로드 전 사용자가 설정한 Event 처리
             End!
             *************************************************************/

            if (objCustomError == null) {
                // Both checks return an empty string when the path is acceptable. Any other text
                // is already a complete reply and is returned before any file is opened.
                sTempResponseText = checkFilePath(this.settingVo, strNewFileLocation);

                if (!RaonUtils.getNullOrEmpty(sTempResponseText)) {
                    return sTempResponseText;
                }

                sTempResponseText = allowDirectoryPathCheck(this.settingVo, strNewFileLocation);

                if (!RaonUtils.getNullOrEmpty(sTempResponseText)) {
                    return sTempResponseText;
                }

                SmbFileOutputStream sfos = null;
                FileOutputStream fos = null;
                BufferedInputStream bin = null;
                BufferedOutputStream bout = null;
                String k19_strImageData = (String)this.hmParameter.get("k19");

                try {
                    // With NTLM the location is opened as an SMB URL with the configured
                    // credentials; otherwise it is a local file. Either way an existing file at
                    // that path is overwritten.
                    if (bNtlmUse) {
                        SmbFile file = new SmbFile(strNewFileLocation, ntlmAuth);
                        sfos = new SmbFileOutputStream(file);
                        bout = new BufferedOutputStream(sfos);
                    } else {
                        File  file = new File(strNewFileLocation);
                        fos = new FileOutputStream(file);
                        bout = new BufferedOutputStream(fos);
                    }

                    // 이미지 데이터가 전달된 경우 Base64 디코딩, 아니면 업로드된 파일 파트를 사용
                    if (!RaonUtils.getNullOrEmpty(k19_strImageData)) {
                        byte[] arrImageData = Base64.decodeBase64(k19_strImageData.getBytes());
                        bin = new BufferedInputStream(new ByteArrayInputStream(arrImageData));
                    } else {
                        // Without k19 data, the multipart part under objPart is required. If it is
                        // absent, the null part fails inside the try and the reply is a File Save
                        // Error.
                        FilePart filePart = (FilePart)this.hmParameter.get("objPart");
                        bin = new BufferedInputStream(filePart.getInputStream());
                    }

                    // Copies in chunks of the configured buffer size until read returns -1, so an
                    // empty source produces an empty file.
                    byte[] buffer = new byte[StaticVariables.iBufferSize];
                    int iBufferLength = StaticVariables.iBufferSize;

                    int iReadBytes = 0;
                    while ((iReadBytes = bin.read (buffer, 0, iBufferLength)) != -1) {
                        bout.write(buffer, 0, iReadBytes);
                    }

                    logExec(this.settingVo, "INFO", "File Save : " + strNewFileLocation);
		        } catch (Exception e) {
                    // The finally block below still closes whatever was opened before this reply
                    // is returned.
                    logExec(this.settingVo, "ERROR", "Error : " + e.toString());
                    return "[FAIL]" + getEncryptString("File Save Error :: " + e.toString());
                } finally {
                    // The part's stream is closed first, so a failing close of the file below
                    // does not leave it open.
                    if (bin != null) {
                        bin.close();
                    }
                    if (bout != null) {
                        bout.close();
                    }

                    // Closes the raw stream that matches the storage type chosen when the target
                    // was opened.
                    if (bNtlmUse) {
                        if (sfos != null) {
                            sfos.close();
                        }
                    } else {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }

                /*  파일 이미지 체크 */
                if (strExtension.equals("jpg") || strExtension.equals("jpeg") || strExtension.equals("png") || strExtension.equals("gif") || strExtension.equals("bmp") || strExtension.equals("tif") || strExtension.equals("tiff")) {
                    bImageUpload = true;
                }

                if (bImageUpload) {
                    // These defaults mean no conversion happens unless the image event sets a
                    // format or a size.
                    String strImageConvertFormat = "";
                    int iImageConvertWidth = 0;
                    int iImageConvertHeight = 0;

                    /*************************************************************
                     이미지 파일 업로드가 완료된 시점에 사용자가 설정한 Event 처리
                     Start!
                     *************************************************************/
                    if (this.hsEvent != null) {
                        // The image event sees the saved path and may return a new path, a target
                        // format and target width and height.
                        try {
                            EventVo parameterVo = new EventVo();
                            parameterVo.setEditor(this.settingVo.getEditor());
                            parameterVo.setRequest(this.hsRequest);
                            parameterVo.setResponse(this.hsResponse);
                            parameterVo.setNewFileLocation(strNewFileLocation);
                            parameterVo.setUploadType(strUploadType);

                            this.hsEvent.imageEventExec(parameterVo);
                            strNewFileLocation = parameterVo.getNewFileLocation();
                            strImageConvertFormat = parameterVo.getImageConvertFormat();
                            iImageConvertWidth = parameterVo.getImageConvertWidth();
                            iImageConvertHeight = parameterVo.getImageConvertHeight();
                        } catch(Exception e) {
                            logExec(this.settingVo, "ERROR", "beforeUploadEvent Exception : " + e.toString());
                        }
                    }
                    /*************************************************************
                     이미지 파일 업로드가 완료된 시점에 사용자가 설정한 Event 처리
                     End!
                     *************************************************************/

                    // 이미지 사이즈 변경 및 해당 이미지의 포맷변경 (선택적)
                    if (strImageConvertFormat.equalsIgnoreCase("jpg") || iImageConvertWidth > 0 || iImageConvertHeight > 0) {
                        strImageConvertFormat = "jpg";
                        // Splits at the last system path separator. With "/" as separator,
                        // "/up/a.png" and width 200 give path "/up/", name "a" and target
                        // "/up/a_r.jpg".
                        String strFilePath = strNewFileLocation.substring(0, strNewFileLocation.lastIndexOf(f_Path_Char_System) + 1);
                        String strFileNameOnly = RaonUtils.getFileNameOnly(strNewFileLocation.substring(strNewFileLocation.lastIndexOf(f_Path_Char_System) + 1));
                        String strResizeFileName = strFileNameOnly + "_r";
                        String strResizeFilePath = strFilePath + strResizeFileName + ".jpg";

                        // ImageApi works out the new dimensions from the requested width and
                        // height.
                        Dimension dNewSize = ImageApi.getImageNewSize(strNewFileLocation, iImageConvertWidth, iImageConvertHeight, false);

                        // Only when the resize reports success is the original deleted and the jpg
                        // path and extension used for the rest of Run. Otherwise both stay as they
                        // were.
                        if (ImageApi.imageResize(strNewFileLocation, strResizeFilePath, dNewSize, strImageConvertFormat, 100.0F, false)){
                            RaonFileUtils.execDelete(new File(strNewFileLocation));

                            strExtension = strImageConvertFormat;
                            strNewFileLocation = strResizeFilePath;
                        }
                    }
                }

                String strPhysicalPath = this.settingVo.getPhysicalPath();
                String strVirtualPath = this.settingVo.getVirtualPath();
                String strResponseFileServerPath = "";

                String strServerDomain = "";
                String strParameter = "";
                String strAttribute = "";

                // A physical path wins over a virtual one and reduces the reply path to the bare
                // file name, so "/data/up/a.jpg" becomes "/a.jpg".
                if (! RaonUtils.getNullOrEmpty(strPhysicalPath) ) {
                    logExec(this.settingVo, "INFO", "PhysicalPath Upload");
                    strResponseFileServerPath = "/" + strNewFileLocation.substring(strNewFileLocation.lastIndexOf(f_Path_Char_System) + 1);

                    logExec(this.settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);
                } else if(!RaonUtils.getNullOrEmpty(strVirtualPath)) {
                    logExec(this.settingVo, "INFO", "VirtualPath Upload");
                    strResponseFileServerPath = strNewFileLocation.replaceAll("\\\\", "/");
                    strResponseFileServerPath = strResponseFileServerPath.substring(strResponseFileServerPath.indexOf(strVirtualPath), strResponseFileServerPath.length());

                    logExec(this.settingVo, "INFO", "responseFileServerPath : " + strResponseFileServerPath);

                    String strContextPath = this.settingVo.getContextPath();
                    String strMakeContextpath = "";

                    if (strContextPath.equals("")) {
                        logExec(this.settingVo, "INFO", "responseFileServerPath(Context Path-N-After) : " + strResponseFileServerPath);
                    } else {
                        logExec(this.settingVo, "INFO", "responseFileServerPath(Context Path-Y-Pre) : " + strResponseFileServerPath);

                        // The context path is made to start and end with "/", so "app", "/app" and
                        // "app/" all become "/app/".
                        if (strContextPath.indexOf("/") == 0) {
                            strMakeContextpath = strContextPath;
                        } else {
                            strMakeContextpath = "/" + strContextPath;
                        }

                        if (strContextPath.lastIndexOf("/") != (strContextPath.length()-1)) {
                            strMakeContextpath += "/";
                        }

                        // The leading slash of the reply path is dropped to avoid a double slash,
                        // so "/app/" plus "/upload/a.jpg" gives "/app/upload/a.jpg".
                        strResponseFileServerPath = strMakeContextpath + strResponseFileServerPath.substring(1, strResponseFileServerPath.length());

                        logExec(this.settingVo, "INFO", "responseFileServerPath(Context Path-Y-After) : " + strResponseFileServerPath);
                    }
                }

                // 이벤트 기능이 있다면 이벤트를 처리한다.
                if (this.hsEvent != null) {
                    // The after event sees the final file location and the mapped path. It may
                    // replace the path, set a server domain, a parameter, an attribute or a custom
                    // error. If it throws, the earlier values are kept.
                    try {
                        EventVo parameterVo = new EventVo();
                        parameterVo.setEditor(this.settingVo.getEditor());
                        parameterVo.setRequest(this.hsRequest);
                        parameterVo.setResponse(this.hsResponse);
                        parameterVo.setNewFileLocation(strNewFileLocation);
                        parameterVo.setResponseFileServerPath(strResponseFileServerPath);
                        parameterVo.setUploadType(strUploadType);

                        this.hsEvent.afterUploadEventExec(parameterVo);

                        // 이후 변경된 정보를 원래 변수에 다시 담는다.
                        strResponseFileServerPath = parameterVo.getResponseFileServerPath();
                        strServerDomain = parameterVo.getServerDomain();
                        strParameter = parameterVo.getParameter();
                        strAttribute = parameterVo.getAttribute();
                        objCustomError = parameterVo.getCustomError();
                    } catch(Exception e) {
                        logExec(this.settingVo, "ERROR", "afterUploadEvent Exception : " + e.toString());
                    }
                }

                // A custom error set by the after event still gives "[FAIL]", although the file
                // has already been written.
                if (objCustomError == null) {
                    // Runs only for the exact extension "jpg", which includes any resized output
                    // because the resize sets that extension. Any failure is logged and the upload
                    // still succeeds.
                    if (this.settingVo.getAutoImageRotate() && strExtension.equals("jpg")) {
                        /* AutoImageRotate */
                        try {
                            ImageApi imageApi = new ImageApi();
                            ImageExif imageExif = new ImageExif();
                            ExifEntity _exif = imageExif.getExifData(strNewFileLocation);
                            String strOrientation = _exif.Orientation();
                            logExec(this.settingVo, "INFO", "strOrientation : " + strOrientation);
                            // 이미지 로테이션 시킬지 여부 체크
                            if (strOrientation.equals("8")) {
                                imageApi.rotate(strNewFileLocation ,90);
                            } else if(strOrientation.equals("3")) {
                                imageApi.rotate(strNewFileLocation ,180);
                            } else if(strOrientation.equals("6")) {
                                imageApi.rotate(strNewFileLocation ,270);
                            }
                        } catch(Exception e) {
                            logExec(this.settingVo, "ERROR", "AutoImageRotate Exception : " + e.toString());
                        }
                    }

                    // 이미지 파일일 경우 width, height값 넣어주기
                    int iImageWidth = 0;
                    int iImageHeight = 0;

                    // Non-image or unreadable files leave width and height at 0, because the
                    // exception is ignored.
                    try {
                        Dimension imageSize = ImageApi.getImageSize(strNewFileLocation);

                        if (imageSize != null) {
                            iImageWidth = imageSize.width;
                            iImageHeight = imageSize.height;
                        }
                    } catch(Exception e) { }

                    if (strServerDomain.equals("")) {
                        strServerDomain = this.hsRequest.getScheme() + "://" + this.hsRequest.getServerName();

                        if (this.hsRequest.getServerPort() != 80) {
                            strServerDomain += ":" + this.hsRequest.getServerPort();
                        }
                    } else {
                        // A domain of "/" means no domain, so the reply carries a path relative to
                        // the current host.
                        if (strServerDomain.equals("/")) {
                            strServerDomain = "";
                        }
                    }

                    // 응답 메시지에 파라메터가 있는 경우, parameter, attribute도 내려줄 수 있게 처리
                    strResponseFileServerPath = strServerDomain + strResponseFileServerPath + "?" + iImageWidth + "^" + iImageHeight;

                    // A parameter is joined with another "^", while an attribute is appended as
                    // given, with no separator.
                    if (!strParameter.equals("")) {
                        strResponseFileServerPath += "^" + strParameter;
                    }

                    if (!strAttribute.equals("")) {
                        strResponseFileServerPath += strAttribute;
                    }

                    sTempResponseText = "[OK]" + getEncryptString(strResponseFileServerPath);
                    logExec(this.settingVo, "INFO", "File upload OK");
                } else {
                    sTempResponseText = objCustomError.getErrorMessage();
                    sTempResponseText = "[FAIL]" + getEncryptString(sTempResponseText);
                    logExec(this.settingVo, "ERROR", "Custom Error : " + sTempResponseText);
                }
            } else {
                // A custom error from the before event ends the upload here, before any path check
                // or write.
                sTempResponseText = objCustomError.getErrorMessage();

                logExec(this.settingVo, "ERROR", "Custom Error : " + sTempResponseText);
                sTempResponseText = "[FAIL]" + getEncryptString(sTempResponseText);
            }
        } else {
            // Reached when the extension was emptied, altered by stripping, or not on the allow
            // list.
            logExec(this.settingVo, "ERROR", "Error : File extension does not exist");
            sTempResponseText = "[FAIL]" + getEncryptString("File Save Error :: File extension does not exist");
        }

        return sTempResponseText;
    }
}
