/*
 * Exception carrying only a message, built on the SDK's XRex type.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRex;

public class XRebelException extends XRex {

    public XRebelException(String message) {
        super(message);
    }
}
