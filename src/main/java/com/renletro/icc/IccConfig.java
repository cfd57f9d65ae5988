/*
 * Empty marker type for the settings passed to IccCommands.powerOn.
 */
package com.renletro.icc;

public interface IccConfig {
}
