/*
 * Class with no fields or methods of its own.
 */
package com.renletro.icc;

public class IccUtil {
}
