/*
 * Routes one editor request to a command class chosen by the "kc" parameter (codes c00 to c07,
 * except c05) and returns that command's text. The text is wrapped in <RAONK> tags unless it is
 * empty or a cross-host postMessage page. Two fields hold state that every command reads.
 * settingVo gets the runtime and temp path before dispatch. hmParameter is built once, by
 * initParameter or by the first Process call, and then reused. Errors are logged and answered as
 * "[FAIL]" plus an encrypted message instead of being thrown, except that a socket error yields an
 * empty reply.
 */
package com.galvilio.keditor;

import com.galvilio.keditor.common.ConfigXml;
import com.galvilio.keditor.common.GetTotalContentsSize;
import com.galvilio.keditor.common.HandlerCheck;
import com.galvilio.keditor.common.OpenFile;
import com.galvilio.keditor.common.ParameterSetting;
import com.galvilio.keditor.common.SaveAs;
import com.galvilio.keditor.event.EventClass;
import com.galvilio.keditor.upload.UploadRequest;
import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.SettingVo;
import com.galvilio.keditor.util.StaticVariables;
import com.galvilio.util.RaonUtils;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RAONKHandler extends CommonUtils {

    /**
     * Handed to every command object that Process creates, so the runtime, temp path and editor
     * reference set here reach them.
     */
    public SettingVo settingVo = new SettingVo(); //RAONKHandler 설정
    
    /**
     * Null until initParameter or the first Process call builds it; getParameterValue returns null
     * for every key before then.
     */
    public HashMap<String, Object> hmParameter = null; //회피용 파라미터
    
    public void initParameter(HttpServletRequest pRequest) throws Exception{
    	//회피용 파라미터 초기화
    	hmParameter = new ParameterSetting(pRequest, settingVo).Run();
    }

    /**
     * 파일과 컨텐츠들을 처리 하는 함수
     *
     * @param pRequest
     * @param pResponse
     * @param pApplication
     * @param pEvent
     * @return 처리 후 각 API별 형태로 결과 값 리턴
     */
    public String Process(HttpServletRequest pRequest,
            HttpServletResponse pResponse,
            ServletContext pApplication,
            EventClass pEvent) throws Exception {
        //awt 설정(headless:text만 생성하겠다는 의미)
        System.setProperty("java.awt.headless", "true");
        
        String strHandlerCheck = pRequest.getParameter("r");
        
        String strMethod = pRequest.getMethod();
        
        // && binds tighter than ||, so either r=test or an OPTIONS method in any letter case is
        // enough; the empty reply also skips the <RAONK> wrapping below.
        if(!RaonUtils.getNullOrEmpty(strHandlerCheck) && strHandlerCheck.equals("test")
        || strMethod.toLowerCase().equals("options")){
        	return "";
        }
        
        pRequest.setCharacterEncoding("utf-8");
        
        String strResult = "";
        
        try {
            String strUserAgent = pRequest.getHeader("User-Agent");
            // Only a present, non-empty User-Agent lacking "raonk" in any case sets html5; a
            // missing or empty header leaves the runtime as it was.
            if(!RaonUtils.getNullOrEmpty(strUserAgent) && strUserAgent.toLowerCase().indexOf("raonk") == -1) {
            	settingVo.setRuntimes("html5");
            }
            
            // Built at most once per handler object, so a second Process call on the same object
            // reuses the earlier parameters.
            if(hmParameter == null){
            	//회피용 파라미터 초기화
            	hmParameter = new ParameterSetting(pRequest, settingVo).Run();
            }
            
            //윈도우 통합인증 설정 여부
        	boolean bNtlmUse = settingVo.getNtlmUse();
        	
        	//윈도우 통합인증 설정이 되어 있으면 패스문자를 '/'로 변경해준다.
        	if(bNtlmUse){
        		// strPathChar is static, so the change holds for all later requests in the JVM;
        		// nothing here sets it back, and ConfigXml joins its path with it.
        		StaticVariables.strPathChar = "/";
        	}
            
            // k 커멘드 값 처리
            String kc_strCommand = (String) hmParameter.get("kc");
            
            String strTempPath = getTempPath(settingVo, pRequest);
            
            settingVo.setTempPath(strTempPath);

            // 실제 패키지 서버 핸들러 처리 부분
            if (kc_strCommand != null) {
                if (kc_strCommand.equals("c00")) {

                    strResult = new HandlerCheck(pRequest, settingVo).Run();

                } else if (kc_strCommand.equals("c01")) {

                    settingVo.setEditor(this);
                    
                    strResult = new UploadRequest(pRequest, pResponse, pEvent, settingVo, hmParameter).Run();

                } else if (kc_strCommand.equals("c02") || kc_strCommand.equals("c03")) {

                    strResult = new OpenFile(pRequest, pResponse, settingVo, hmParameter).Run();

                } else if (kc_strCommand.equals("c04")) {

                    strResult = new SaveAs(pResponse, settingVo, hmParameter).Run();

                } else if (kc_strCommand.equals("c06")) {

                    //Config XML 파일을 읽어서 보내주는 부분
                    strResult = new ConfigXml(settingVo, hmParameter).Run();

                //전체 파일 사이즈값 구하는 부분
                } else if (kc_strCommand.equals("c07")) {

                    strResult = new GetTotalContentsSize(pRequest, settingVo, hmParameter).Run();

                } else {

                    // Only the log carries the bad code value; the client gets the generic
                    // encrypted text.
                    logExec(settingVo, "ERROR", new StringBuilder("Wrong command value").append(" - Command ").append(kc_strCommand).toString());

                    strResult = new StringBuilder("[FAIL]").append(getEncryptString("Wrong command value")).toString();
                }
            } else {

                logExec(settingVo, "ERROR", "Command value is null");

                strResult = new StringBuilder("[FAIL]").append(getEncryptString("Command value is null")).toString();
            }
        } catch (Exception ex) {

            //java.net.SocketException은 에러로 처리하지 않는다.
           if(ex.toString().indexOf("java.net.SocketException") == -1){
	            // The location comes from the top stack frame only, e.g. "com.x.Foo Run line:42";
	            // SocketException is matched on the toString text, and when it is skipped
	            // strResult stays "".
	            StackTraceElement stackFrame[] = ex.getStackTrace();
	
	            String strAddClassInfo = "";
	
	            if (stackFrame.length > 0) {
	                strAddClassInfo = new StringBuilder(stackFrame[0].getClassName()).append(" ").append(stackFrame[0].getMethodName()).append(" line:").append(stackFrame[0].getLineNumber()).toString();
	            }
	            logExec(settingVo, "ERROR", new StringBuilder("Error occured on the server side").append(" - ").append(strAddClassInfo).append(" - ").append(ex.toString()).toString());
	
	            strResult = new StringBuilder("[FAIL]").append(getEncryptString("Error occured on the server side")).toString();
           }
        }
        // Empty replies are returned bare, as are replies containing window.postMessage, which are
        // the HTML pages sent to another host; e.g. "[OK]abc" becomes "<RAONK>[OK]abc</RAONK>".
        if (!strResult.equals("") && strResult.indexOf("window.postMessage") == -1) {
            strResult = new StringBuilder("<RAONK>").append(strResult).append("</RAONK>").toString();
        }
        return strResult;
    }

    @SuppressWarnings("deprecation")
    public String getCustomErrorMessage(String pCustomErrorMessage) throws Exception {
        logExec(settingVo, "ERROR", new StringBuilder("Custom Error : message").append(" - ").append(pCustomErrorMessage).toString());
        return new StringBuilder("<RAONK>").append("[FAIL]").append(getEncryptString(pCustomErrorMessage)).append("</RAONK>").toString();
    }

    /**
     * Returns null before the map is built or for an absent key; a single String becomes a
     * one-element array, and any other value is cast to String[] as it is.
     */
    @SuppressWarnings("unchecked")
	public String[] getParameterValue(String pKeyName) {
        String[] aryValue = null;
        if (hmParameter != null && hmParameter.get(pKeyName) != null) {
            if (hmParameter.get(pKeyName) instanceof String) {
                aryValue = new String[] {(String) hmParameter.get(pKeyName)};

            } else {
                aryValue = (String[]) hmParameter.get(pKeyName);
            }
        }
        return aryValue;
    }
}
