/*
 * Single-method contract that maps a proposed File to the File actually used.
 */
package com.galvilio.keditor.upload.multipartrequest;

import java.io.File;

public interface FileRenamePolicy {

    public abstract File rename(File pFileObj);

}
