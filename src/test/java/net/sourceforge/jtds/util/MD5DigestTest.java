/*
 * Checks MD5Digest against fixed expected digests. It also checks that a copy taken partway
 * through a message finishes to the same digest as its source, once both get the same remaining
 * bytes.
 */
package net.sourceforge.jtds.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class MD5DigestTest {

    /**
     * Reading the result as an unsigned number and padding it to 32 hex digits keeps leading zero
     * bytes in the string.
     */
    private static String hex(MD5Digest digest) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return String.format("%032x", new BigInteger(1, out));
    }

    private static MD5Digest digestOf(String text) {
        MD5Digest digest = new MD5Digest();
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        digest.update(bytes, 0, bytes.length);
        return digest;
    }

    @Test
    public void givesTheStandardDigests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(digestOf("abc")));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(digestOf(
                "12345678901234567890123456789012345678901234567890123456789012345678901234567890")));
    }

    @Test
    public void aCopyMadeMidMessageFinishesToTheSameDigest() {
        MD5Digest original = digestOf("1234567890123456789012345678901234567890");
        // At this point 40 bytes are held, which is less than one 64-byte block, so the copy has
        // to take over those buffered bytes as well as the running state. The 40 bytes here plus
        // the 40 below make the 80-byte input of the first test.
        MD5Digest copy = new MD5Digest(original);
        byte[] rest = "1234567890123456789012345678901234567890".getBytes(StandardCharsets.US_ASCII);
        original.update(rest, 0, rest.length);
        copy.update(rest, 0, rest.length);
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(copy));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(original));
    }
}
