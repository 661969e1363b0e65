/*
 * Writes text files under a root folder for the tests, creating any missing parent folders first
 * and returning the written File.
 */
package amazon.platform.config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the files of config roots that the tests make.
 */
public final class TestFiles {
    /**
     * Only the static helper is used, so the class is never instantiated.
     */
    private TestFiles() {
    }

    /**
     * Writes text to dir/path, making the folders on the way.
     */
    public static File write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }
}
