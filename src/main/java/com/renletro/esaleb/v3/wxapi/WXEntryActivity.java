/*
 * Declares a class that adds nothing to the EntryActivity it extends.
 */
package com.renletro.esaleb.v3.wxapi;

public class WXEntryActivity extends EntryActivity {
}
