/*
 * Tests TestMain end to end: each test starts it in a child JVM with ProcessBuilder, writes the
 * given input to its standard input, sends its standard output and error to files in a temporary
 * folder, and checks the exit status and exact text. The tests expect status 0 for a normal run, 1
 * when the program throws or passes the output limit, and 2 when the command line, a file or the
 * main class is wrong. All expected text is built with the platform line separator, which the
 * child prints.
 */
package edu.drarario.cs.reedyc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job: TestMain started as a user starts it, in a child JVM, on
 * the programs in SampleProgram.
 */
class TestMainTest {
    static final String NL = System.lineSeparator();
    static final String SAMPLE = SampleProgram.class.getName();
    /**
     * With no program arguments, String.join gives an empty string, so the first line is just
     * "args: ".
     */
    static final String ECHOED = "args: " + NL + "echo Ann" + NL;
    /**
     * The transcript puts each input line just before the output the program printed after reading
     * it.
     */
    static final String LOGGED = "args: " + NL + "Ann" + NL + "echo Ann" + NL;

    /**
     * Each test gets a fresh folder, so the stdout and stderr files are overwritten by each run
     * within a test.
     */
    @TempDir
    Path dir;

    /** What a run of TestMain printed, and its exit status. */
    record Result(int status, String out, String err) {
    }

    /**
     * The folder a class was loaded from.
     */
    static String home(Class<?> cls) throws Exception {
        // Converting the URL through toURI decodes escapes such as spaces; the result is the
        // class-path root (folder or jar) that holds the class.
        return Path.of(cls.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).toString();
    }

    /**
     * Run TestMain in a child JVM with TestMain's classes as its class path.
     */
    Result run(String input, String... args) throws Exception {
        // Only TestMain's root is on the child's class path, so sample programs must be found
        // through TestMain's own -cp argument.
        return runOn(home(TestMain.class), input, args);
    }

    /**
     * Run TestMain in a child JVM started with the given class path.
     */
    Result runOn(String jvmClassPath, String input, String... args)
            throws Exception {
        // The java launcher is taken from the running JDK, so the child runs the same Java
        // version; arguments after TestMain's name go to TestMain itself.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java")
                        .toString(),
                "-cp", jvmClassPath, TestMain.class.getName()));
        command.addAll(Arrays.asList(args));
        Path out = dir.resolve("stdout");
        Path err = dir.resolve("stderr");
        // Sending output to files rather than pipes means the child cannot block on a full pipe
        // while this thread only waits.
        Process process = new ProcessBuilder(command)
                .redirectOutput(out.toFile()).redirectError(err.toFile())
                .start();
        // Closing standard input gives the child end of input; otherwise readLine in the program
        // would never return null and waitFor would hang.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes());
        }
        // Output files are read only after exit, when the child has written everything.
        int status = process.waitFor();
        return new Result(status, Files.readString(out),
                Files.readString(err));
    }

    @Test
    void runsProgramWithInputOutputAndArguments() throws Exception {
        // Arguments after MAINCLASS, here "a" and "b", are passed to the program's main.
        Result r = run("Ann" + NL, "-cp", home(SampleProgram.class),
                SAMPLE, "a", "b");
        // Standard error is the failure message, so a child's stack trace shows when the status is
        // wrong.
        assertEquals(0, r.status(), r.err());
        assertEquals("args: a b" + NL + "echo Ann" + NL, r.out());

        // Without -cp, MAINCLASS comes from the JVM's own class path.
        r = runOn(home(TestMain.class) + File.pathSeparator
                + home(SampleProgram.class), "Ann" + NL, SAMPLE);
        assertEquals(0, r.status(), r.err());
        assertEquals(ECHOED, r.out());
    }

    @Test
    void inputFileGivesTranscriptOnStandardOutput() throws Exception {
        // With -i, lines come from the file and the transcript of both input and output goes to
        // standard output.
        Path in = Files.writeString(dir.resolve("in.txt"),
                "Ann" + NL + "Bob" + NL);
        String cp = home(SampleProgram.class);
        Result r = run("", "-cp", cp, "-i", in.toString(), SAMPLE);
        assertEquals(LOGGED + "Bob" + NL + "echo Bob" + NL, r.out());

        String missing = dir.resolve("missing.txt").toString();
        r = run("", "-cp", cp, "-i", missing, SAMPLE);
        assertEquals(2, r.status());
        assertEquals("Specified input file: " + missing + " does not exist"
                + NL, r.err());
    }

    @Test
    void outputAndLogFiles() throws Exception {
        String cp = home(SampleProgram.class);
        Path out = dir.resolve("out.txt");
        // "-" stands for the standard stream: input from standard input, transcript on standard
        // output, and only the program's own output in the -o file.
        Result r = run("Ann" + NL, "-cp", cp, "-i", "-", "-o",
                out.toString(), "-log", "-", SAMPLE);
        assertEquals(ECHOED, Files.readString(out));
        assertEquals(LOGGED, r.out());

        Path in = Files.writeString(dir.resolve("in.txt"), "Ann" + NL);
        Path log = dir.resolve("log.txt");
        r = run("", "-cp", cp, "-i", in.toString(), "-o", "-", "-log",
                log.toString(), SAMPLE);
        assertEquals(ECHOED, r.out());
        assertEquals(LOGGED, Files.readString(log));

        // The folder "none" is never created, so neither file can be opened.
        String bad = dir.resolve("none").resolve("x.txt").toString();
        r = run("", "-cp", cp, "-o", bad, SAMPLE);
        assertEquals(2, r.status());
        assertEquals("Specified outputfile: " + bad + " cannot be opened" + NL,
                r.err());
        r = run("", "-cp", cp, "-log", bad, SAMPLE);
        assertEquals(2, r.status());
        assertEquals("Specified report file: " + bad + " cannot be opened"
                + NL, r.err());
    }

    @Test
    void outputLimitStopsTheRun() throws Exception {
        String cp = home(SampleProgram.class);
        // The program prints "args: " plus a separator and "echo Ann" plus a separator, at least
        // 16 characters, more than a limit of 10.
        Result r = run("Ann" + NL, "-cp", cp, "-limit", "10", SAMPLE);
        assertEquals(1, r.status());
        // The failure line follows a line break and ends with a colon after the message; stack
        // lines follow it, so only containment is checked.
        assertTrue(r.err().contains(NL + "Test failed: "
                + OutputLimitException.class.getName()
                + ": Output limit exceeded.:" + NL), r.err());

        // Both suffixes give limits well above the 16 or more characters printed, so the run
        // finishes normally.
        for (String limit : new String[] {"1K", "1M"}) {
            r = run("Ann" + NL, "-cp", cp, "-limit", limit, SAMPLE);
            assertEquals(0, r.status(), r.err());
            assertEquals(ECHOED, r.out());
        }
    }

    @Test
    void reportsProgramExceptionAndItsCauses() throws Exception {
        String thrower = SampleProgram.Thrower.class.getName();
        Result r = run("", "-cp", home(SampleProgram.class), thrower);
        assertEquals(1, r.status());
        // Five lines means each exception is reported with a single frame, the program's main,
        // followed by its cause in the same form.
        String[] lines = r.err().split(NL);
        assertEquals(5, lines.length, r.err());
        assertEquals("Test failed: java.lang.IllegalStateException: bad input:",
                lines[1]);
        assertTrue(lines[2].startsWith("        at " + thrower + ".main("));
        assertEquals("Caused by: java.lang.NumberFormatException: x:",
                lines[3]);
        assertTrue(lines[4].startsWith("        at " + thrower + ".main("));
    }

    @Test
    void refusesClassThatCannotBeRun() throws Exception {
        String cp = home(SampleProgram.class);
        String failed = "Test failed: " + TestMain.TestException.class.getName()
                + ": ";
        Result r = run("", "-cp", cp, "NoSuchClass");
        assertEquals(2, r.status());
        assertTrue(r.err().startsWith(failed
                + "Unable to load class \"NoSuchClass\"" + NL), r.err());

        r = run("", "-cp", cp, "java.lang.Object");
        assertEquals(2, r.status());
        assertTrue(r.err().startsWith(failed + "Class java.lang.Object does"
                + " not have a main(String[] args) method" + NL), r.err());

        r = run("", "-cp", cp, SampleProgram.NotStatic.class.getName());
        assertEquals(2, r.status());
        // The canonical name uses '.' for the nested class where getName uses '$', and the
        // expected message has two spaces before "is".
        assertTrue(r.err().startsWith(failed + "The main method of class "
                + SampleProgram.NotStatic.class.getCanonicalName()
                + "  is not public static void" + NL), r.err());

        // A varargs main takes a String[] parameter at run time, so it is found and run like any
        // other.
        r = run("", "-cp", cp, SampleProgram.Varargs.class.getName());
        assertEquals(0, r.status(), r.err());
        assertEquals("varargs ran" + NL, r.out());
    }

    @Test
    void badCommandLinesPrintMessageAndUsage() throws Exception {
        // usageMessage is a format string, so it is formatted to match the text the child prints.
        String usage = String.format(TestMain.usageMessage);
        Result r = run("");
        assertEquals(2, r.status());
        assertEquals("Missing MAINCLASS" + NL + usage, r.err());
        assertEquals("Missing CLASSPATH" + NL + usage, run("", "-cp").err());
        // A lowercase "k" is refused, while the uppercase "1K" is accepted above.
        assertEquals("Bad format for -limit option" + NL + usage,
                run("", "-limit", "5k", SAMPLE).err());
    }

    @Test
    void loadsClassesFromFolderAndJarOnClassPath() throws Exception {
        // Only the outer SampleProgram class is copied into the jar, which is all its main needs.
        String entry = SAMPLE.replace('.', '/') + ".class";
        Path jar = dir.resolve("sample.jar");
        try (JarOutputStream out =
                new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(Files.readAllBytes(
                    Path.of(home(SampleProgram.class), entry)));
        }
        // The empty folder comes first, so finding the class depends on the search moving on from
        // a folder that lacks it to the jar.
        Path empty = Files.createDirectory(dir.resolve("empty"));
        Result r = run("Ann" + NL, "-cp",
                empty + File.pathSeparator + jar, SAMPLE);
        assertEquals(0, r.status(), r.err());
        assertEquals(ECHOED, r.out());
    }
}
