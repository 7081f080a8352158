/*
 * Exception subclass that carries no message or cause of its own.
 */
package ua.calsalor.mangaleaf.utils

class DownloadException : Exception()
