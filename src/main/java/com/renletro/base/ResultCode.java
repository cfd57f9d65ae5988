/*
 * Shared status values for results: OK is 0, FAILED is 1.
 */
package com.renletro.base;

public class ResultCode {
    public static int OK = 0;

    /*
    *   失败
    */
    public static int FAILED = 1;
}
