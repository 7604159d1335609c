/*
 * Stand-in for the maker's utility framework com.melnelor.bdf.util, which can't be had here.
 */
package com.melnelor.bdf.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {

    /**
     * Copies every byte of input into output and leaves both open.
     */
    public static void write(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
    }
}
