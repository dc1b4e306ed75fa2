package com.install4j.runtime.installer.helper.console;

import com.install4j.api.context.UserCanceledException;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.jetbrains.annotations.Nullable;

/**
 * The terminal of a program that runs without a window.
 */
public final class ConsoleImpl {
    private static final ConsoleImpl instance = new ConsoleImpl();

    private final PrintStream out = System.out;
    @Nullable
    private BufferedReader reader;

    private ConsoleImpl() {
    }

    public static ConsoleImpl getInstance() {
        return instance;
    }

    public void println(String line) {
        out.println(line);
    }

    /**
     * Asks for a password without echoing it where the terminal allows it. An empty answer gives
     * defaultValue. The end of the input cancels.
     */
    public String askPassword(String prompt, @Nullable String defaultValue) throws UserCanceledException {
        Console console = System.console();
        String answer;
        if (console != null) {
            char[] password = console.readPassword("%s ", prompt);
            answer = password == null ? null : new String(password);
        } else {
            out.print(prompt + " ");
            out.flush();
            try {
                if (reader == null) {
                    reader = new BufferedReader(new InputStreamReader(System.in));
                }
                answer = reader.readLine();
            } catch (IOException e) {
                answer = null;
            }
        }
        if (answer == null) {
            throw new UserCanceledException();
        }
        return answer.isEmpty() && defaultValue != null ? defaultValue : answer;
    }
}
