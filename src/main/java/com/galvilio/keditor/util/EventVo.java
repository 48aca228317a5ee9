/*
 * Mutable holder that passes one event's context between callers: the handler and servlet objects,
 * a target file location with image-conversion settings, several plain string values, and an
 * error. Each value has a plain getter and setter pair except the error, which is built from a
 * message. Strings start as empty strings, the two sizes as zero and the object fields as null, so
 * readers see these defaults until a setter runs.
 */
package com.galvilio.keditor.util;

import com.galvilio.keditor.RAONKHandler;
import com.galvilio.keditor.common.CustomError;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventVo {

    private RAONKHandler editor = null;
    private HttpServletRequest hsRequest = null;
    private HttpServletResponse hsResponse = null;
    private String strNewFileLocation = "";
    private String strImageConvertFormat = "";
    /**
     * Width and height start at 0; this class gives 0 no meaning of its own, it is only the
     * starting value.
     */
    private int iImageConvertWidth = 0;
    private int iImageConvertHeight = 0;
    private String strResponseFileServerPath = "";
    private String strServerDomain = "";
    private String strParameter = "";
    private String strAttribute = "";
    /**
     * Stays null until setCustomError runs, so callers of getCustomError must handle null.
     */
    private CustomError objCustomError = null;
    private String strUploadType = "";

    public EventVo() {}

    public RAONKHandler getEditor() {
        return this.editor;
    }

    public void setEditor(RAONKHandler pEditor) {
        this.editor = pEditor;
    }

    public HttpServletRequest getRequest() {
        return this.hsRequest;
    }

    public void setRequest(HttpServletRequest pRequest) {
        this.hsRequest = pRequest;
    }

    public HttpServletResponse getResponse() {
        return this.hsResponse;
    }

    public void setResponse(HttpServletResponse pResponse) {
        this.hsResponse = pResponse;
    }

    public String getNewFileLocation() {
        return this.strNewFileLocation;
    }

    public void setNewFileLocation(String pNewFileLocation) {
        this.strNewFileLocation = pNewFileLocation;
    }

    public String getImageConvertFormat() {
        return this.strImageConvertFormat;
    }

    public void setImageConvertFormat(String pImageConvertFormat) {
        this.strImageConvertFormat = pImageConvertFormat;
    }

    public int getImageConvertWidth() {
        return this.iImageConvertWidth;
    }

    public void setImageConvertWidth(int pImageConvertWidth) {
        this.iImageConvertWidth = pImageConvertWidth;
    }

    public int getImageConvertHeight() {
        return this.iImageConvertHeight;
    }

    public void setImageConvertHeight(int pImageConvertHeight) {
        this.iImageConvertHeight = pImageConvertHeight;
    }

    public String getResponseFileServerPath() {
        return this.strResponseFileServerPath;
    }

    public void setResponseFileServerPath(String pResponseFileServerPath) {
        this.strResponseFileServerPath = pResponseFileServerPath;
    }

    public String getServerDomain() {
        return this.strServerDomain;
    }

    public void setServerDomain(String pServerDomain) {
        this.strServerDomain = pServerDomain;
    }

    public String getParameter() {
        return this.strParameter;
    }

    public void setParameter(String pParameter) {
        this.strParameter = pParameter;
    }

    public String getAttribute() {
        return this.strAttribute;
    }

    public void setAttribute(String pAttribute) {
        this.strAttribute = pAttribute;
    }

    public CustomError getCustomError() {
        return this.objCustomError;
    }

    /**
     * Takes only a message and builds a new CustomError from it, replacing any earlier one. There
     * is no way to store an existing CustomError or to clear the field back to null.
     */
    public void setCustomError(String pErrorMessage) {
        this.objCustomError = new CustomError(pErrorMessage);
    }

    public String getUploadType() {
        return this.strUploadType;
    }

    public void setUploadType(String pUploadType) {
        this.strUploadType = pUploadType;
    }
}
