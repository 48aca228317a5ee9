/*
 * Adds up the sizes, in bytes, of the files listed in the "k30" parameter and returns the sum as
 * "[OK]" plus its encrypted text. Each entry is tried first as a physical path inside an allowed
 * folder, then as a web path mapped through the servlet context. Last, it is tried as a URL whose
 * Content-Length is read over HTTP. With NTLM set, file checks go through SMB with the credentials
 * held in the settings. The reply is bare text when the Referer's host matches this server;
 * otherwise it is an HTML page that posts its body back to the asking window.
 */
package com.galvilio.keditor.common;

import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.SettingVo;
import com.galvilio.util.RaonFileUtils;
import com.galvilio.util.RaonUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class GetTotalContentsSize extends CommonUtils {

    /**
     * Supplies the host, port, scheme, Referer and servlet context used for path mapping and the
     * reply form.
     */
    private HttpServletRequest hsRequest = null;
    private SettingVo settingVo = null;

    private HashMap<String, Object> hmParameter = null;

    public GetTotalContentsSize(HttpServletRequest pRequest, SettingVo pSettingVo, HashMap<String, Object> pParameter) {
        hsRequest = pRequest;
        settingVo = pSettingVo;
        hmParameter = pParameter;
    }

    @SuppressWarnings("deprecation")
	public String Run() throws Exception {
    	//Boolean - 윈도우 통합인증 사용 유무
		boolean bNtlmUse = settingVo.getNtlmUse();
		
		//NtlmPasswordAuthentication - 윈도우 통합 인증 객체
		NtlmPasswordAuthentication ntlmAuth = settingVo.getNtlmAuth();
		
        // Reused for each slash search, in both the path loop and the Referer trim.
        int iSlashIndex = 0;
		
        //Command에서 넘어온 파일경로 가져오고 - 물리적 파일일 수도 있다. (ex. d:\*.*)
        String[] k30_aryFilePath = getParameterValue(hmParameter, "k30");
        
        //Host정보를 가져온다.
        String strServerName = hsRequest.getServerName();
        // getServerPort gives an int, so this text is digits such as "8080".
        String strServerPort = Integer.toString(hsRequest.getServerPort());
        
        //아래 가져온 파일경로를 루프를 돌면서 파일의 용량을 구한다.
        long lTotalContentsSize = 0;

        //물리적 경로 또는 가상경로가 존재한다.
        if (!RaonUtils.getNullOrEmpty(k30_aryFilePath)) {

            int iFilePathLength = k30_aryFilePath.length;

            for (int i = 0; i < iFilePathLength; i++) {
                logExec(settingVo, "INFO", new StringBuilder("FilePath").append(" - ").append(k30_aryFilePath[i]).toString());
                
                //윈도우 통합 인증 설정일 경우.
                if (bNtlmUse && RaonFileUtils.getExist(new SmbFile(k30_aryFilePath[i], ntlmAuth)) && getInContentsFolder(k30_aryFilePath[i], bNtlmUse, ntlmAuth)) {

                	logExec(settingVo, "INFO", new StringBuilder("Physical Path").append(" - ").append(k30_aryFilePath[i]).toString());
                	
                	// Reached only when the SMB path exists and getInContentsFolder places it
                	// inside the physical path setting.
                	lTotalContentsSize += RaonFileUtils.getSize(new SmbFile(k30_aryFilePath[i], ntlmAuth));
                	
                }
                //통합 인증 설정이 아닌경우
                else if (!bNtlmUse && RaonFileUtils.getExist(new File(k30_aryFilePath[i])) && getInContentsFolder(k30_aryFilePath[i], bNtlmUse, ntlmAuth)) {

                    logExec(settingVo, "INFO", new StringBuilder("Physical Path").append(" - ").append(k30_aryFilePath[i]).toString());

                    // Without NTLM, a local file counts when it exists and sits inside the
                    // physical path setting or the web application's folder.
                    lTotalContentsSize += RaonFileUtils.getSize(new File(k30_aryFilePath[i]));

                } else {
                    // Every other entry, including an existing file outside the allowed folders,
                    // is treated as a web path.
                    logExec(settingVo, "INFO", new StringBuilder("Virtual Path Before").append(" - ").append(k30_aryFilePath[i]).toString());

                    //경로가 가상경로 일 경우.
                    //http://도메인/ 또는 /경로 부터 시작되는 파일들 전부다 물리적 파일로 변환해 보낸다.
                    String strFilePath = k30_aryFilePath[i].replaceFirst("http://", "");

                    strFilePath = strFilePath.replaceFirst("https://", "");

                    iSlashIndex = strFilePath.indexOf("/");

                    if (iSlashIndex > -1) {
                        strFilePath = strFilePath.substring(iSlashIndex);
                    }

                    //Context Path가 설정되어있을 경우 strFilePath를 Context Path를 제외 시켜준다.
                    String strMakeContextpath = "";
                    String strContextPath = settingVo.getContextPath();

                    // The context path is given a leading slash and lost its trailing one before
                    // its first match is removed: "ctx/" becomes "/ctx", turning
                    // "/ctx/upload/a.png" into "/upload/a.png". A context of "/" becomes "" and
                    // removes nothing.
                    if (!RaonUtils.getNullOrEmpty(strContextPath)) {
                        //처음 문자가 '/' 점을 통해서 시작되는지 안시작되는지 확인하여, 안되면 '/'를 붙여준다.
                        if (strContextPath.indexOf("/") == 0) {
                            strMakeContextpath = strContextPath;
                        } else {
                            strMakeContextpath = new StringBuilder("/").append(strContextPath).toString();
                        }

                        //마지막 문자가 '/' 인지 확인하여 '/'이면 삭제해준다.
                        if (strContextPath.lastIndexOf("/") == strContextPath.length() - 1) {
                            strMakeContextpath = strMakeContextpath.substring(0, strMakeContextpath.length() - 1);
                        }

                        // replaceFirst reads the context path as a regular expression.
                        strFilePath = strFilePath.replaceFirst(strMakeContextpath, "");

                        logExec(settingVo, "INFO", new StringBuilder("Virtual Path(Context Path) After : ").append(strFilePath).toString());
                    } else {
                        logExec(settingVo, "INFO", new StringBuilder("Virtual Path After : ").append(strFilePath).toString());
                    }

                    // Maps what is left to a disk path under this web application; the result
                    // below is checked for existence only.
                    strFilePath = hsRequest.getSession().getServletContext().getRealPath(strFilePath);

                    logExec(settingVo, "INFO", new StringBuilder("Virtual Path Final : ").append(strFilePath).toString());
                    
                    if (bNtlmUse && RaonFileUtils.getExist(new SmbFile(strFilePath, ntlmAuth))) {
                        
                    	lTotalContentsSize += RaonFileUtils.getSize(new SmbFile(strFilePath, ntlmAuth));

                    } else if (!bNtlmUse && RaonFileUtils.getExist(new File(strFilePath))) {
                        
                        lTotalContentsSize += RaonFileUtils.getSize(new File(strFilePath));
                        
                    } else {
                    	// When the mapped file is absent too, the entry is fetched as a URL, on
                    	// this server or on the host it names.
                    	logExec(settingVo, "INFO", new StringBuilder("Outside Path Before : ").append(k30_aryFilePath[i]).toString());
	                    //외부 파일경로.
	                    String strScheme = hsRequest.getScheme(); 
	                    
	                    String strDomain = new StringBuilder(strScheme).append("://").append(strServerName).toString();
	                    
	                    if(!strServerPort.equals("") && !strServerPort.equals("80")){
	                    	strDomain = new StringBuilder(strDomain).append(":").append(strServerPort).toString();
	                    }
	                    
	                    if(k30_aryFilePath[i].indexOf("http://") == -1 
	                        && k30_aryFilePath[i].indexOf("https://") == -1
	                        ){
	                    	
	                    	iSlashIndex = k30_aryFilePath[i].indexOf("/");
	                    	
	                    	if(iSlashIndex > -1){
	                    		// The array element itself is overwritten, so the later log and
	                    		// the URL use the rebuilt text.
	                    		k30_aryFilePath[i] = new StringBuilder(strDomain).append(k30_aryFilePath[i].substring(iSlashIndex)).toString();
	                    	}else{
	                    		k30_aryFilePath[i] = new StringBuilder(strDomain).append("/").append(k30_aryFilePath[i]).toString();
	                    	}
	                    }
	                    logExec(settingVo, "INFO", new StringBuilder("Outside Path After : ").append(k30_aryFilePath[i]).toString());
	
	                    //해당 URL로 접속해 준다. - 외부 서버에서 불러오기 위해서.
	                    URL url = new URL(getUrlEncoding(k30_aryFilePath[i]));
	
	                    // Opens the connection with its default GET request; no credentials or
	                    // timeouts are set here.
	                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
	
	                    try {
	                        //URL 호출정상적으로 이루어지면 (길이를 알리지 않은 응답(-1)은 더하지 않는다)
	                        if (con.getResponseCode() == 200 && con.getContentLength() > -1) {
	                            // Any status other than 200 also adds nothing.
	                            lTotalContentsSize += con.getContentLength();
	                        }
	                    } finally {
	                        // Disconnect runs even when reading the status throws, but the
	                        // exception still leaves Run and no reply is built.
	                        con.disconnect();
	                    }
                    }
                }
            }
        }

        String strTotalContentsSize = Long.toString(lTotalContentsSize);
        
        logExec(settingVo, "INFO", new StringBuilder("FileSize : ").append(strTotalContentsSize).toString());

        strTotalContentsSize = new StringBuilder("[OK]").append(getEncryptString(strTotalContentsSize)).toString();

        // A request without a Referer is treated as coming from another host.
        String strUrlReferrer = hsRequest.getHeader("referer") == null ? "" : hsRequest.getHeader("referer");

        strUrlReferrer = strUrlReferrer.replaceFirst("http://", "");

        strUrlReferrer = strUrlReferrer.replaceFirst("https://", "");

        iSlashIndex = strUrlReferrer.indexOf("/");

        if (iSlashIndex > -1) {
            strUrlReferrer = strUrlReferrer.substring(0, iSlashIndex);
        }
        
        String strDomain = strServerName;
        
        // The scheme's default port (80, or 443 for https) is left out, as a referrer leaves it out.
        if(!strServerPort.equals("") && !strServerPort.equals("https".equals(hsRequest.getScheme()) ? "443" : "80")){
        	// A server on 8080 gives "example.com:8080", matching the trimmed Referer above; http
        	// on 80 stays "example.com".
        	strDomain = new StringBuilder(strDomain).append(":").append(strServerPort).toString();
        }
        
        String strReturnValue = "";
        
        //req의 헤더의 referer와 서버 도메인이 다를경우에만 html형태로 보낸다.
        if (!strUrlReferrer.equals(strDomain)) {
        	// The page answers any window that messages it by posting its body, the "[OK]" result,
        	// back to that window's origin; because it contains window.postMessage, RAONKHandler
        	// passes it on without <RAONK> tags.
        	strReturnValue += "<html><head>";
        	strReturnValue += "<script type=\"text/javascript\">";
        	strReturnValue += "if (window.postMessage) {";
        	strReturnValue += "if (window.addEventListener) {";
        	strReturnValue += "window.addEventListener('message', function (e) {";
        	strReturnValue += "var sendUrl = e.origin;";
        	strReturnValue += "var data = document.body.innerHTML;";
        	strReturnValue += "e.source.postMessage(data, sendUrl);";
        	strReturnValue += "}, false);";
        	strReturnValue += "}";
        	strReturnValue += "else if (window.attachEvent) {";
        	strReturnValue += "window.attachEvent('onmessage', function (e) {";
        	strReturnValue += "var sendUrl = e.origin;";
        	strReturnValue += "var data = document.body.innerHTML;";
        	strReturnValue += "e.source.postMessage(data, sendUrl);";
        	strReturnValue += "});";
        	strReturnValue += "}";
        	strReturnValue += "}";
        	strReturnValue += "</script>";
        	strReturnValue += "</head>";
        	strReturnValue += "<body>";
        	strReturnValue += strTotalContentsSize;
        	strReturnValue += "</body>";
        	strReturnValue += "</html>";
        }
        else {
        	// Same-host callers get the bare "[OK]" text, which RAONKHandler then wraps in <RAONK>
        	// tags.
        	strReturnValue = strTotalContentsSize;
    	}
        return strReturnValue;
    }

    /**
     * A physical path is counted only inside the physical path setting or, without NTLM, the web
     * application's folder, so the command reads no other file on the server.
     */
    private boolean getInContentsFolder(String pFilePath, boolean pNtlmUse, NtlmPasswordAuthentication pNtlmAuth) throws Exception {
        // An empty physical path setting rules out that folder; with NTLM no other folder is
        // allowed.
        String strPhysicalPath = settingVo.getPhysicalPath();
        if (pNtlmUse) {
            // SMB paths are compared in canonical form, with "/" as the separator.
            return !strPhysicalPath.equals("") && getPathInFolder(new SmbFile(strPhysicalPath, pNtlmAuth).getCanonicalPath(), new SmbFile(pFilePath, pNtlmAuth).getCanonicalPath(), "/");
        }
        // File.getCanonicalPath resolves ".", ".." and symbolic links, so "upload/../../x" is
        // compared by where it really points.
        String strFilePath = new File(pFilePath).getCanonicalPath();
        // Either folder is enough: the physical path setting when it is set, or the web
        // application's root from getRealPath("/").
        return (!strPhysicalPath.equals("") && getPathInFolder(new File(strPhysicalPath).getCanonicalPath(), strFilePath, File.separator))
            || getPathInFolder(new File(hsRequest.getSession().getServletContext().getRealPath("/")).getCanonicalPath(), strFilePath, File.separator);
    }
}
