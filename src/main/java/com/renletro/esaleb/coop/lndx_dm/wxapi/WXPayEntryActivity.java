/*
 * Declares an empty subclass that inherits all of its behaviour from EntryActivity.
 */
package com.renletro.esaleb.coop.lndx_dm.wxapi;

public class WXPayEntryActivity extends EntryActivity {
}
