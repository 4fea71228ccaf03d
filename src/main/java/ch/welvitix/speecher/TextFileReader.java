/*
 * Reads a file path or an open stream into one string; readFile opens the file and hands it to
 * readStream, which joins the lines.
 */
package ch.welvitix.speecher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads text files and streams for the main screen.
 */
public class TextFileReader {
    public static String readStream(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in));

        StringBuilder sb = new StringBuilder();
        String line;

        while((line = r.readLine()) != null) {
            // Every line gets a trailing newline, the last one too, so a stream holding "a" with
            // no final break comes back as "a\n".
            sb.append(line).append("\n");
        }
        r.close();

        return sb.toString();
    }

    public static String readFile(String path) throws IOException {
        File file = new File(path);
        try (FileInputStream in = new FileInputStream(file)) {
            return readStream(in);
        }
    }
}
