/*
 * Reads commands from standard input, one per line, and runs each against a single launched Phone,
 * printing the screen once at start and again after every command. run owns the input loop: it
 * skips blank and '#' lines, echoes each command, and hands the whitespace-split words to command.
 * command maps the first word to one Phone action and parses the rest of the words as that action
 * needs. Any exception a command throws is printed with its deepest cause and does not end the
 * session.
 */
package com.obrario.edumanager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (./run): the app under Robolectric from its launcher, with commands read from
 * standard input, one a line, and the screen printed after each (see README). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // The first screen is printed before any input is read, so it appears even when the input
        // is empty.
        Phone phone = new Phone().launch();
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Skipped lines are neither echoed nor followed by a screen print.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The line is already trimmed and not empty, so w[0] is never empty after
                // splitting on runs of whitespace.
                command(phone, line.split("\\s+"));
            } catch (Exception e) {
                // Walks to the deepest cause. When e has no cause, cause stays e and only one line
                // is printed.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("error: " + e + (cause == e ? "" : "\n  caused by: " + cause));
            }
            // This also runs after a failed command, so the screen after an error is always shown.
            System.out.print(phone.screen());
        }
    }

    /**
     * Each case reads a fixed number of words by index. Too few words throw
     * ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException, both reported
     * by run. Extra words are ignored, except where rest joins them.
     */
    private static void command(Phone phone, String[] w) throws Exception {
        switch (w[0]) {
            // Joining the remaining words lets a label that contains spaces be tapped.
            case "tap":
                phone.tap(rest(w, 1));
                break;
            case "tapin":
                phone.tapIn(w[1], Integer.parseInt(w[2]), w[3]);
                break;
            case "enter":
                phone.enter(w[1]);
                break;
            case "swipe":
                phone.swipe(w[1], w[2]);
                break;
            case "type":
                phone.type(w[1], rest(w, 2));
                break;
            case "row":
                phone.row(w[1], Integer.parseInt(w[2]), false);
                break;
            // Uses the same row call as "row", with the flag set to true.
            case "long":
                phone.row(w[1], Integer.parseInt(w[2]), true);
                break;
            case "pull":
                phone.pull(w[1], w[2]);
                break;
            case "drag":
                phone.drag(w[1], Integer.parseInt(w[2]));
                break;
            case "back":
                phone.back();
                break;
            case "rotate":
                phone.rotate();
                break;
            case "wait":
                phone.waitFor(Long.parseLong(w[1]));
                break;
            // Does nothing, because run prints the screen after every command.
            case "screen":
                break;
            case "shot":
                phone.shot(w[1]);
                break;
            case "gps":
                phone.gps(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w[3], w[4], w[5]);
                break;
            case "push":
                phone.push(w[1], rest(w, 2));
                break;
            case "notification":
                phone.tapNotification(rest(w, 1));
                break;
            case "answer":
                phone.answer(w[1]);
                break;
            // w[1] names what to start, and each later word is a key=value extra. With limit 2 an
            // '=' inside the value is kept, and a word without '=' maps to "". For example "start
            // X a=b=c d" gives {a: "b=c", d: ""}. A repeated key keeps its last value.
            case "start":
                Map<String, String> extras = new LinkedHashMap<String, String>();
                for (int i = 2; i < w.length; i++) {
                    String[] kv = w[i].split("=", 2);
                    extras.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                phone.start(w[1], extras);
                break;
            // An unknown command is only reported, not thrown, and the screen is still printed
            // after it.
            default:
                System.out.println("unknown command: " + w[0]);
        }
    }

    /**
     * Joins the words from index from onward with single spaces, so runs of spaces in the input
     * collapse to one. For example ["tap","Log","in"] from 1 gives "Log in". A start index past
     * the end gives "".
     */
    private static String rest(String[] w, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < w.length; i++) {
            b.append(i > from ? " " : "").append(w[i]);
        }
        return b.toString();
    }
}
