/*
 * Lists the message levels for KideLog; Warning is the only one.
 */
package org.pritalor.kide.log

/** The level of a message logged through [KideLog]. */
public enum class LogLevel {
    Warning
}
