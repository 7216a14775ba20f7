package net.belnetec.androidsdk.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file text in UTF-8.
 */
public class IOHelper {
    public static String readAllText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates the file's folder when missing and replaces any previous content.
     */
    public static void writeAllText(File file, String text) throws IOException {
        SdkUtils.ensureDirForFileExists(file);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
