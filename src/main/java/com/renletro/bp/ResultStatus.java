/*
 * An immutable pair of code and message, set once by the constructor.
 */
package com.renletro.bp;

/** The outcome of a business call: a code (0 success) and its message. */
public class ResultStatus {
    public final int code;
    public final String message;

    public ResultStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
