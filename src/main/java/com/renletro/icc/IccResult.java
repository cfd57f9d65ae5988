/*
 * Empty marker type passed to IccCommands as the command result holder.
 */
package com.renletro.icc;

public interface IccResult {
}
