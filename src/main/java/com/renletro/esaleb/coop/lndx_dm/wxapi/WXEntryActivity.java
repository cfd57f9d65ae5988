/*
 * Declares an empty class whose behaviour comes entirely from EntryActivity.
 */
package com.renletro.esaleb.coop.lndx_dm.wxapi;

public class WXEntryActivity extends EntryActivity {
}
