/*
 * An IOException subtype whose only addition is a constructor taking a message string.
 */
package com.galvilio.keditor.rt;

import java.io.IOException;

public class CEFormatException extends IOException {
    public CEFormatException(String paramString) {
	super (paramString);
    }
}
