/*
 * Answers the editor's handler probe with a fixed greeting ending in the server version from
 * StaticVariables. The Referer's host and port are compared with this server's. A same-host caller
 * gets the bare text. Any other caller, including one that sends no Referer, gets an HTML page
 * whose script posts that text back to whichever window messages it.
 */
package com.galvilio.keditor.common;

import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.SettingVo;
import com.galvilio.keditor.util.StaticVariables;

import javax.servlet.http.HttpServletRequest;

/**
 * 핸들러 유무 확인하기 위한 클래스
 */
public class HandlerCheck extends CommonUtils {

    private SettingVo settingVo = null; // 핸들러 설정 변수

    /**
     * Read only for the Referer, host, port and scheme.
     */
    private HttpServletRequest hsRequest = null;

    public HandlerCheck(HttpServletRequest pRequest, SettingVo pSettingVo) {
        hsRequest = pRequest;
        settingVo = pSettingVo;
    }

    /**
     * Run
     *
     * @return 핸들러 존재 유무에 따라 리턴 값 반환
     * @throws Exception
     */
    public String Run() throws Exception {

        // A request without a Referer is treated as coming from another host.
        String strUrlReferrer = hsRequest.getHeader("referer") == null ? "" : hsRequest.getHeader("referer");
        
        strUrlReferrer = strUrlReferrer.replaceFirst("http://", "");
        
        strUrlReferrer = strUrlReferrer.replaceFirst("https://", "");

        int iSlashIndex = strUrlReferrer.indexOf("/");

        if (iSlashIndex > -1) {
            strUrlReferrer = strUrlReferrer.substring(0, iSlashIndex);
        }

        String strServerName = hsRequest.getServerName();
        String strServerPort = Integer.toString(hsRequest.getServerPort());
        
        String strDomain = strServerName;
        
        // The scheme's default port (80, or 443 for https) is left out, as a referrer leaves it out.
        if(!strServerPort.equals("") && !strServerPort.equals("https".equals(hsRequest.getScheme()) ? "443" : "80")){
        	strDomain = new StringBuilder(strDomain).append(":").append(strServerPort).toString();
        }

        // The greeting is the fixed prefix followed directly by the version text.
        String strResponseValue = new StringBuilder("Hello RAONK 2018-").append(StaticVariables.strServerVersion).toString();
        
        String strResponseString = "";
        
        //req의 헤더의 referer와 서버 도메인이 다를경우에만 html형태로 보낸다.
        if (!strUrlReferrer.equals(strDomain)) {
        	// The script returns document.body.innerHTML, which is the greeting, to the origin of
        	// the message; because the page contains window.postMessage, RAONKHandler passes it on
        	// without <RAONK> tags.
        	strResponseString += "<html><head>";
        	strResponseString += "<script type=\"text/javascript\">";
        	strResponseString += "if (window.postMessage) {";
        	strResponseString += "if (window.addEventListener) {";
        	strResponseString += "window.addEventListener('message', function (e) {";
        	strResponseString += "var sendUrl = e.origin;";
        	strResponseString += "var data = document.body.innerHTML;";
        	strResponseString += "e.source.postMessage(data, sendUrl);";
        	strResponseString += "}, false);";
        	strResponseString += "}";
        	strResponseString += "else if (window.attachEvent) {";
        	strResponseString += "window.attachEvent('onmessage', function (e) {";
        	strResponseString += "var sendUrl = e.origin;";
        	strResponseString += "var data = document.body.innerHTML;";
        	strResponseString += "e.source.postMessage(data, sendUrl);";
        	strResponseString += "});";
        	strResponseString += "}";
        	strResponseString += "}";
        	strResponseString += "</script>";
        	strResponseString += "</head>";
        	strResponseString += "<body>";
        	strResponseString += strResponseValue;
        	strResponseString += "</body>";
        	strResponseString += "</html>";
        }
        else {
        	// Same-host text is wrapped in <RAONK> tags later by RAONKHandler.
        	strResponseString = strResponseValue;
    	}
        
        // The log holds only the fixed prefix, not the version or the reply form.
        logExec(settingVo, "INFO", "Hello RAONK 2018");

        return strResponseString;
    }
}
