package com.veltevex.cloudprint;

/**
 * Codes of the in-app billing answers: the state of a purchase and the response to a request.
 */
public class Consts {

    public enum PurchaseState {
        PURCHASED, CANCELED
    }

    public enum ResponseCode {
        RESULT_OK
    }
}
