package com.qj.camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyIntentService {

    /** Runs a command line and returns what it printed on standard output, or "" when it can't run. */
    public static String execCmd3(String cmd) {
        try {
            // exec splits cmd on whitespace without a shell, so quotes and pipes are passed on as
            // words.
            Process process = Runtime.getRuntime().exec(cmd);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                // Read before waitFor, so a full output pipe cannot stall the child.
                in.transferTo(out);
            }
            process.waitFor();
            return out.toString();
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }
}
