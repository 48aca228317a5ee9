/*
 * An IOException subtype that declares no members of its own.
 */
package com.galvilio.keditor.rt;

import java.io.IOException;

public class CEStreamExhausted extends IOException {
}
