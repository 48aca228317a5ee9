/*
 * Reads the config XML file named by the "k14" parameter from the configured config folder and
 * returns its whole text as "[OK]" plus the encrypted contents. The name is stripped of path and
 * wildcard characters, then joined to the folder with the shared path character. A missing folder
 * setting, a missing name, a missing file or a read failure each produce a logged "[FAIL]" reply
 * instead.
 */
package com.galvilio.keditor.common;

import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.SettingVo;
import com.galvilio.keditor.util.StaticVariables;
import com.galvilio.util.RaonFileUtils;
import com.galvilio.util.RaonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Config XML 파일을 읽어서 보내주는 부분
 */
public class ConfigXml extends CommonUtils {

    private SettingVo settingVo = null; // 핸들러 설정 변수

    private HashMap<String, Object> hmParameter = null;

    public ConfigXml(SettingVo pSettingVo, HashMap<String, Object> pParameter) {
        settingVo = pSettingVo;

        hmParameter = pParameter;
    }

    public String Run() throws Exception {

    	//패스문자(윈도우 '\' 리눅스 '/')
    	String strPathChar = StaticVariables.strPathChar;
    	
        String strConfigPhysicalPath = settingVo.getConfigPhysicalPath();
        //Config xml 파일명
        String k14_strConfigFileName = (String)hmParameter.get("k14");

        logExec(settingVo, "INFO", new StringBuilder("ConfigFIleName").append(" - ").append(k14_strConfigFileName).toString());

        if (RaonUtils.getNullOrEmpty(strConfigPhysicalPath) || RaonUtils.getNullOrEmpty(k14_strConfigFileName)) {

            logExec(settingVo, "ERROR", "Config physical path is null or empty");

            return new StringBuilder("[FAIL]").append(getEncryptString("Config physical path is null or empty")).toString();
        }
        
        // Removes backslash, slash, colon, *, ?, ", <, > and |, so the name cannot carry a folder
        // part; e.g. "..\a/b.xml" becomes "..ab.xml".
        String strRegex = "\\\\|/|:|\\*|\\?|\"|<|>|\\|";
        
        k14_strConfigFileName = k14_strConfigFileName.replaceAll(strRegex, "");

        //Config xml 파일 풀경로
        String strConfigXmlFullPath = new StringBuilder(strConfigPhysicalPath).append(strPathChar).append(k14_strConfigFileName).toString();

        logExec(settingVo, "INFO", new StringBuilder("ConfigXmlFullPath").append(" - ").append(strConfigXmlFullPath).toString());

        if (!RaonFileUtils.getExist(new File(strConfigXmlFullPath))) {

            logExec(settingVo, "ERROR", "The config xml file does not exist in that location");

            return new StringBuilder("[FAIL]").append(getEncryptString("The config xml file does not exist in that location")).toString();
        }
        
        StringBuilder sbXmlContents = new StringBuilder();
        InputStream is = null;
        try {
            is = new FileInputStream(new File(strConfigXmlFullPath));
            // The charset is chosen per file by getEncodingType rather than fixed.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, getEncodingType(settingVo, strConfigXmlFullPath)));

            try {
                String strLine = null;
                
                while ((strLine = br.readLine()) != null) {
                    // Every line is trimmed and joined with no separator, so "<a>\n  <b/>" is sent
                    // as "<a><b/>"; text that spans lines loses its line breaks and indentation.
                    sbXmlContents.append(strLine.trim());
                }
            } finally {
                // Both are closed even when a read fails partway.
                br.close();
                is.close();
            }

        } catch (Exception ex) {
            logExec(settingVo, "ERROR", new StringBuilder("Error").append(" - ").append(ex.toString()).toString());
            ex.printStackTrace();
            // A read or decode failure goes back as "[FAIL]" with the encrypted exception text
            // itself, not a fixed message.
            return new StringBuilder("[FAIL]").append(getEncryptString(ex.toString())).toString();
        }

        return new StringBuilder("[OK]").append(getEncryptString(sbXmlContents.toString())).toString();
    }
}
