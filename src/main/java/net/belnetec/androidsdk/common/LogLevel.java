package net.belnetec.androidsdk.common;

/**
 * Ordered from the most to the least verbose level.
 */
public enum LogLevel {
    Verbose, Debug, Info, Warning, Error
}
