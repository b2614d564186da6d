/*
 * Thrown when the server answers but reports failure; network failures are thrown as IOException
 * instead.
 */
package cn.m4399.operate.cloud.archive;

/**
 * The cloud archive server refused a call; the message is the server's.
 */
public class CloudArchiveResponseFailedException extends Exception {
    public CloudArchiveResponseFailedException(String message) {
        super(message);
    }
}
