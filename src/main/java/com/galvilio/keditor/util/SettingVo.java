/*
 * Mutable settings holder for the handler: runtime mode, several paths, debug logging, optional
 * NTLM credentials, and the allowed-extension and directory lists. Most members are plain getter
 * and setter pairs. The exceptions are the physical-path setter, which trims one trailing
 * separator, and the debug and NTLM setters, which each set two fields at once. A new instance
 * already holds a runtime of "agent", a log type of "C" and a built-in extension list. The arrays
 * and the credential object stay null until set.
 */
package com.galvilio.keditor.util;

import com.galvilio.keditor.RAONKHandler;

import jcifs.smb.NtlmPasswordAuthentication;

public class SettingVo {

    private RAONKHandler editor = null;
    private String strRuntimes = "agent";
    private String strTempPath = "";
    private String strVirtualPath = "";
    private String strPhysicalPath = "";
    private String strContextPath = "";
    private String strConfigPhysicalPath = "";
    private boolean bIsDebugMode = false;
    private String strLogType = "C";
    private boolean bNtlmUse = false;
    private NtlmPasswordAuthentication ntlmAuth = null;
    /**
     * Extensions are listed without dots and separated by a comma and a space.
     * setAllowFileExtension replaces the whole string rather than adding to it.
     */
    private String strAllowFileExtension = "gif, jpg, jpeg, png, bmp, wmv, asf, swf, avi, mpg, mpeg, mp4, txt, doc, docx, xls, xlsx, ppt, pptx, hwp, zip, pdf, flv, webm, ogv";
    /**
     * Both arrays stay null, not empty, until their setters run, so readers must check for null.
     */
    private String[] arrAllowDirectoryPath = null;
    private String[] arrAllowExtensionSpecialSymbol = null;
    private boolean bAutoImageRotate = false;

    public SettingVo() {}

    public RAONKHandler getEditor() {
        return this.editor;
    }

    public void setEditor(RAONKHandler pEditor) {
        this.editor = pEditor;
    }

    public String getRuntimes() {
        return this.strRuntimes;
    }

    public void setRuntimes(String pRuntimes) {
        this.strRuntimes = pRuntimes;
    }

    public String getTempPath() {
        return this.strTempPath;
    }

    public void setTempPath(String pTempPath) {
        this.strTempPath = pTempPath;
    }

    public String getVirtualPath() {
        return this.strVirtualPath;
    }

    public void setVirtualPath(String pVirtualPath) {
        this.strVirtualPath = pVirtualPath;
    }

    public String getPhysicalPath() {
        return this.strPhysicalPath;
    }

    public void setPhysicalPath(String pPhysicalPath) {
        this.strPhysicalPath = pPhysicalPath;
        // Removes at most one trailing backslash or slash, so C:\data\ becomes C:\data but /up//
        // becomes /up/. An empty string is kept as is, and a null argument throws at length().
        if (this.strPhysicalPath.length() > 0 && (this.strPhysicalPath.lastIndexOf("\\") == this.strPhysicalPath.length() - 1 || this.strPhysicalPath.lastIndexOf("/") == this.strPhysicalPath.length() - 1)) this.strPhysicalPath = this.strPhysicalPath.substring(0, this.strPhysicalPath.length() - 1);
    }

    public String getContextPath() {
        return this.strContextPath;
    }

    public void setContextPath(String pContextPath) {
        this.strContextPath = pContextPath;
    }

    public String getConfigPhysicalPath() {
        return this.strConfigPhysicalPath;
    }

    public void setConfigPhysicalPath(String pConfigPhysicalPath) {
        this.strConfigPhysicalPath = pConfigPhysicalPath;
    }

    /**
     * Sets the flag and the log type together. Passing a null log type replaces the "C" default
     * with null.
     */
    public void setDebugMode(boolean pIsDebugMode, String pLogType) {
        this.bIsDebugMode = pIsDebugMode;
        this.strLogType = pLogType;
    }

    public boolean getIsDebugMode() {
        return this.bIsDebugMode;
    }

    public String getLogType() {
        return this.strLogType;
    }

    /**
     * Turns NTLM on and builds the credential object from the three strings. Nothing in this class
     * turns the flag back off, so getNtlmUse stays true after the first call.
     */
    public void setNtlmAuthentication(String pDomain, String pUsername, String pPassword) {
        this.bNtlmUse = true;
        this.ntlmAuth = new NtlmPasswordAuthentication(pDomain, pUsername, pPassword);
    }

    public boolean getNtlmUse() {
        return this.bNtlmUse;
    }

    public NtlmPasswordAuthentication getNtlmAuth() {
        return this.ntlmAuth;
    }

    public String getAllowFileExtension() {
        return this.strAllowFileExtension;
    }

    public void setAllowFileExtension(String pAllowFileExtension) {
        this.strAllowFileExtension = pAllowFileExtension;
    }

    public String[] getAllowDirectoryPath() {
        return this.arrAllowDirectoryPath;
    }

    public void setAllowDirectoryPath(String[] pAllowDirectoryPath) {
        this.arrAllowDirectoryPath = pAllowDirectoryPath;
    }

    public String[] getAllowExtensionSpecialSymbol() {
        return this.arrAllowExtensionSpecialSymbol;
    }

    public void setAllowExtensionSpecialSymbol(String[] pAllowExtensionSpecialSymbol) {
        this.arrAllowExtensionSpecialSymbol = pAllowExtensionSpecialSymbol;
    }

    public boolean getAutoImageRotate() {
        return this.bAutoImageRotate;
    }

    public void setAutoImageRotate(boolean pAutoImageRotate) {
        this.bAutoImageRotate = pAutoImageRotate;
    }
}
