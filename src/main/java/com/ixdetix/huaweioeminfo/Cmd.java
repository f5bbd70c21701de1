package com.ixdetix.huaweioeminfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * A root shell. execsu opens it through su, exec runs further commands in it while it is open.
 * Each call returns once its command has ended.
 */
public class Cmd {
    /**
     * A command that prints exactly this line ends the wait early.
     */
    private static final String DONE = "--cmd-done--";
    private static Process shell;
    private static OutputStream input;
    private static BufferedReader output;

    public static void execsu(String command) {
        try {
            // Errors are merged into output, so the wait below reads them as well.
            shell = new ProcessBuilder("su").redirectErrorStream(true).start();
            input = shell.getOutputStream();
            output = new BufferedReader(new InputStreamReader(shell.getInputStream()));
            exec(command);
        } catch (IOException e) {
            // No su on this phone: the shell stays closed.
            e.printStackTrace();
            shell = null;
        }
    }

    public static boolean isOpen() {
        return shell != null && shell.isAlive();
    }

    /**
     * Needs a shell opened by execsu; input is null before that.
     */
    public static void exec(String command) {
        try {
            input.write((command + "\necho " + DONE + "\n").getBytes());
            input.flush();
            // Wait for the marker, so the command has ended before this returns.
            String line;
            // Null means the shell ended, so waiting stops without the marker.
            while ((line = output.readLine()) != null && !line.equals(DONE)) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
