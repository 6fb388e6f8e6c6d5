package edu.drarario.cs.reedyc2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Small programs that the tests run through TestMain as MAINCLASS.
 */
public class SampleProgram {
    /**
     * Print the arguments, then echo each input line.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("args: " + String.join(" ", args));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("echo " + line);
        }
    }

    /** Throws an exception that has a cause. */
    public static class Thrower {
        public static void main(String[] args) {
            throw new IllegalStateException("bad input",
                    new NumberFormatException("x"));
        }
    }

    /** A varargs main, which java itself runs. */
    public static class Varargs {
        public static void main(String... args) {
            System.out.println("varargs ran");
        }
    }

    /** A main that is not static. */
    public static class NotStatic {
        public void main(String[] args) {
        }
    }
}
