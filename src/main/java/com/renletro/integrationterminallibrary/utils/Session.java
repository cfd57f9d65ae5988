package com.renletro.integrationterminallibrary.utils;

/**
 * The session that a DataPackage belongs to; the package only carries it.
 */
public class Session {
}
