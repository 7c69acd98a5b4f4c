package com.obletia.satpointer.Utils.Billing;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has associated with it
 * the billing result and a possibly-null underlying exception.
 */
public class IabException extends Exception {
    BillingError error;

    public IabException(BillingError error) {
        // The cast picks the (BillingError, Exception) constructor, with no underlying cause.
        this(error, (Exception) null);
    }

    public IabException(int response, String message) {
        this(new BillingError(response, message));
    }

    public IabException(BillingError error, Exception cause) {
        // The exception message is the billing error's message. A null error throws
        // NullPointerException here.
        super(error.getMessage(), cause);
        this.error = error;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingError(response, message), cause);
    }

    /**
     * Returns the result of the in-app billing operation.
     */
    public BillingError getError() {
        return error;
    }
}
