/*
 * Holds one error message, which is a fixed Korean default when the constructor is given none.
 */
package com.galvilio.keditor.common;

public class CustomError {
    
    private String strMessage = "";
    
    public String getErrorMessage() {
        return this.strMessage;
    }
    
    public CustomError() {
        strMessage = "사용자 에러입니다.";
    }
    
    public CustomError(String message) {
        strMessage = message;
    }
}
