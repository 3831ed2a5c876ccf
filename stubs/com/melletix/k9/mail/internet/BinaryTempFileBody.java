// Replacement for the mail library's file-buffered body. Here fetched messages are held in memory,
// so no file is written to the directory.
package com.melletix.k9.mail.internet;

import java.io.File;

public class BinaryTempFileBody {

    public static void setTempDirectory(File directory) {
    }
}
