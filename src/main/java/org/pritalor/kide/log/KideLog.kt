/*
 * Writes kide's log lines to standard error, one line per message, followed by the stack trace of
 * an attached throwable.
 */
package org.pritalor.kide.log

/** Logs kide's messages to standard error. */
public object KideLog {

    /** Whether messages at [level] are logged; every level is. */
    public fun isLoggable(level: LogLevel): Boolean = true

    /** Prints [message] with its [level] and [tag], then the stack trace of [throwable], if any. */
    public fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        // The level prints by its enum name, so a warning line starts with "Warning Tag: ".
        System.err.println("$level $tag: $message")
        throwable?.printStackTrace()
    }
}

/** Returns the tag that this object's messages are logged under: its class name without the package. */
public fun Any.getLogTag(): String = javaClass.name.substringAfterLast('.')
