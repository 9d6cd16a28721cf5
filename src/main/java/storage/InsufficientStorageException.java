/*
 * Checked exception with a readable message; FileDownloadTask's constructor throws it before the
 * file is registered as a download.
 */
package storage;

/**
 * Thrown when the library has no room for a file.
 */
public class InsufficientStorageException extends Exception {
    public InsufficientStorageException(String message) {
        super(message);
    }
}
