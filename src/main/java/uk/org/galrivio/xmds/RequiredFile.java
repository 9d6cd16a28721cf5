/*
 * Holds one library entry's attributes and whether the local copy matches them. refresh recomputes
 * complete from the file's existence, its size and its MD5. The static helpers give the lowercase
 * hex MD5 of a string or a file; refresh and FileDownloadTask both use the file version.
 */
package uk.org.galrivio.xmds;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import dialogs.MediaLibrary;
import uk.org.galrivio.player.Xibo;

/**
 * One file that the CMS requires in the library (an entry of rf.xml).
 */
public class RequiredFile {
    public String path;
    public String type;
    public String id;
    public long size;
    public String md5;
    public boolean streaming;
    public boolean complete;

    public void refresh() {
        File file = MediaLibrary.getFile(Xibo.context, path);
        try {
            // The size check comes before hashing, so a wrong-sized file is never hashed. A read
            // error, or a null md5 throwing, leaves the file incomplete.
            complete = file.isFile() && file.length() == size && md5.equalsIgnoreCase(computeHash(file));
        } catch (Exception e) {
            complete = false;
        }
    }

    /**
     * Checks only that the file exists, not its size or hash.
     */
    public boolean isCached() {
        return MediaLibrary.getFile(Xibo.context, path).isFile();
    }

    public static String computeHash(String text) {
        return hex(md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String computeHash(File file) throws java.io.IOException {
        MessageDigest digest = md5();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        return hex(digest.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest) {
        // %032x pads with leading zeros to 32 digits, which BigInteger alone would drop; a digest
        // starting with byte 0x0a would otherwise print 31 digits. Signum 1 keeps the value
        // positive.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
