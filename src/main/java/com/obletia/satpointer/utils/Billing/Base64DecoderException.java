package com.obletia.satpointer.Utils.Billing;

/**
 * Exception thrown when encountering an invalid Base64.
 */
public class Base64DecoderException extends Exception {

    /**
     * Both constructors only pass through to Exception; no extra state is kept.
     */
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
