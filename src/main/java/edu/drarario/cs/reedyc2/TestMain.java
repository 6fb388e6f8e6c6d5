package edu.drarario.cs.reedyc2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * A wrapper that allows one Java application to call the main of another Java
 * application, while redirecting standard input and output.  A record of all
 * input and output is kept, and output size may be limited.
 */
public class TestMain {

    /**
     * Exception thrown for problems with setting up the test
     */
    static class TestException extends Exception {
        private static final long serialVersionUID = 1L;

        public TestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Exception thrown when the test application throws an exception.
     * The exception thrown by the test is the cause.
     */
    static class TestRunException extends Exception {
        private static final long serialVersionUID = 1L;

        public TestRunException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Errors signaled by TestMain */
    static class TestError extends Error {
        private static final long serialVersionUID = 1L;

        public TestError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Message displayed with usage
     */
    public static final String usageMessage =
    "java [JAVA OPTIONS] TestMain [OPTIONS] MAINCLASS [MAIN OPTIONS]%n"
    + "  Run MAINCLASS redirecting input and output.%n"
    + "%n"
    + "  -cp CLASSPATH  Set classpath needed for MAINCLASS%n"
    + "  -i FILE  Specify input, '-' for standard input%n"
    + "  -o FILE  Specify output, '-' for standard output%n"
    + "  -log FILE  Specify log file, '-' for standard output%n"
    + "  -limit N  Set an output limit, n, nK, or nM%n";

    /*
     * Invocation arguments and such
     */
    private String[] args;                  // The program's arguments
    private String mainClass = null;        // Name of class to run
    private String classPath = null;        // Classpath for class being tested
    private String inputFile = null;        // Name of input file, if any
    private boolean inputStdIn = false;     // Input is standard in
    private String outputFile = null;       // Name of output file, if any
    private boolean outputStdOut = false;   // Output is standard out
    private String reportFile = null;       // Name of report file, if any
    private boolean reportStdOut = false;   // Report is standard out
    private int extraArgs = -1;             // Location of args for child
    private int outputLimit = -1;           // Limit of bytes for output

    /*
     * Test streams
     */
    private InputStreamReader baseInputReader = null;
    private InputStream testInput = null;   // Test's input
    private PrintStream baseOutputStream = null;
    private PrintStream testOutput = null;  // Test's output
    private PrintStream report = null;      // Record of test input and output

    /*
     * Test class stuff as discovered from args
     */
    private ClassLoader testLoader = null;
    private Class<?> testClass;
    private Method mainMethod;
    private String[] childArgs;

    /** Only one TestMain can run at a time.
     */
    public static TestMain curMain = null;

    /*
     * While test is being executed save old streams here.
     */
    private InputStream oldIn = null;
    private PrintStream oldOut = null;
    private PrintStream oldErr = null;

    /**
     * Get the old standard err stream, when command running,
     * then System.err might not be standard err.
     * @return the original standard error stream.
     */
    PrintStream getSystemErr() {
        if (oldErr == null) {
            return System.err;
        }
        return oldErr;
    }

    /*
     * Main.  Start everything running.
     */
    public static void main(String[] args) throws IOException {
        TestMain tm = new TestMain(args);
        tm.run();
    }

    private TestMain(String[] args) {
        this.args = args;
    }

    /**
     * Start everything running.
     */
    private void run() throws IOException {
        // Set before anything else so getSystemErr and other callers can reach this run while it
        // is in progress.
        curMain = this;

        // Parse command line arguments
        if (!processArgs()) {
            printUsage(System.err);
            System.exit(2);
        }

        // Set up log and input/output streams
        if (!makeReportStream()) {
            System.exit(2);
        }
        if (!makeInputStream()) {
            System.exit(2);
        }
        if (!makeOutputStream()) {
            System.exit(2);
        }

        // Set up our classloader
        if (!makeClassLoader()) {
            System.exit(2);
        }

        // Run the test class
        int returncode = runTest();
        curMain = null;
        // Exit explicitly so threads left by the test cannot keep the JVM alive; 0 success, 1 test
        // threw, 2 setup failed.
        System.exit(returncode);
    }

    /**
     * Process the command line args for this program.
     * @return true if arguments are goot, otherwise an error message has been
     *              printed and it is time to stop.
     */
    private boolean processArgs() {
        int argno = 0;
        while (argno < args.length) {
            // Options are consumed until the first unknown word, which is taken as MAINCLASS;
            // everything after belongs to the child.
            String arg = args[argno++];
            if (arg.equals("-cp")) {
                if (argno < args.length) {
                    classPath = args[argno++];
                } else {
                    System.err.println("Missing CLASSPATH");
                    return false;
                }
            } else if (arg.equals("-i")) {
                if (argno < args.length) {
                    inputFile = args[argno++];
                } else {
                    System.err.println("Missing FILE for -i option");
                    return false;
                }
            } else if (arg.equals("-o")) {
                if (argno < args.length) {
                    outputFile = args[argno++];
                } else {
                    System.err.println("Missing FILE for -o option");
                    return false;
                }
            } else if (arg.equals("-log")) {
                if (argno < args.length) {
                    reportFile = args[argno++];
                } else {
                    System.err.println("Missing FILE for -log option");
                    return false;
                }
            } else if (arg.equals("-limit")) {
                if (argno < args.length) {
                    String sizeStr = args[argno++];
                    String suffix = "";
                    if (sizeStr.endsWith("K") || sizeStr.endsWith("M")) {
                        // Only an upper-case K or M suffix is recognised, e.g. "64K" gives 65536
                        // and "2M" gives 2097152.
                        suffix = sizeStr.substring(sizeStr.length() - 1);
                        sizeStr = sizeStr.substring(0, sizeStr.length() - 1);
                    }
                    try {
                        outputLimit = Integer.parseInt(sizeStr);
                    } catch (NumberFormatException ex) {
                        System.err.println("Bad format for -limit option");
                        return false;
                    }

                    if (suffix.equals("K")) {
                        outputLimit *= 1024;
                    } else if (suffix.equals("M")) {
                        // The multiply is in int, so a value above 2047M silently overflows.
                        outputLimit *= 1024 * 1024;
                    }
                } else {
                    System.err.println("Missing N for -limit option");
                    return false;
                }
            } else {
                // Step back so argno points at the class name left for the code after the loop.
                argno--;
                break;
            }
        }

        if (argno == args.length) {
            System.err.println("Missing MAINCLASS");
            return false;
        }

        mainClass = args[argno];
        extraArgs = argno + 1;

        // Check for file names for standard in/out/log
        if (inputFile != null && inputFile.equals("-")) {
            inputFile = null;
        }
        if (inputFile == null) {
            inputStdIn = true;
        }
        if (outputFile != null && outputFile.equals("-")) {
            outputFile = null;
            outputStdOut = true;
        }
        if (reportFile != null && reportFile.equals("-")) {
            reportFile = null;
            reportStdOut = true;
        }

        // Give the input or output streams a default dest, if not specified
        if (outputFile == null && !outputStdOut
                && reportFile == null && !reportStdOut) {
            if (inputStdIn) {
                outputStdOut = true;
            } else {
                reportStdOut = true;
            }
        }

        return true;
    }

    /**
     * Print usage to given print stream.
     *
     * @param out The print stream to print the usage on.
     */
    private void printUsage(PrintStream out) {
        out.printf(usageMessage);
    }

    /**
     * Make the report print stream, opens a file specified by the -log option
     * or uses the standard output per the -log - option, otherwise
     * there is no report.
     *
     * @return true, if no errors.
     */
    private boolean makeReportStream() throws IOException {
        // Open log file, if specified.
        if (reportFile != null) {
            try {
                // PrintStream on a file name truncates or creates that file.
                report = new PrintStream(reportFile);
            } catch (FileNotFoundException exc) {
                System.err.printf("Specified report file: %s cannot be opened%n",
                                                                    reportFile);
                return false;
            }
        } else if (reportStdOut) {
            // Log goes to standard out
            report = System.out;
        } else {
            report = null;
        }
        return true;
    }

    /**
     * Sets up the test input stream.
     *
     * @return true if everything worked, false otherwise
     */
    private boolean makeInputStream() throws IOException {
        // Open test input, either from the specified file or standard in
        if (inputFile != null) {
            try {
                baseInputReader = new FileReader(inputFile);
            } catch (FileNotFoundException exc) {
                System.err.printf("Specified input file: %s does not exist%n",
                                                                    inputFile);
                return false;
            }
        } else {
            assert inputStdIn;
            baseInputReader = new InputStreamReader(System.in);
        }

        // Passing the report makes each input line appear in the log when it is read.
        testInput = new TestInputStream(baseInputReader, report);
        return true;
    }

    /**
     * Sets up the test output stream.
     *
     * @return true if everything worked, false otherwise
     */
    private boolean makeOutputStream() throws IOException {
        // Set up test output stream
        if (outputFile != null) {
            try {
                baseOutputStream =
                    new PrintStream(new FileOutputStream(outputFile));
            } catch (FileNotFoundException exc) {
                System.err.printf("Specified outputfile: %s cannot be opened%n",
                                                                     outputFile);
                return false;
            }
        } else if (outputStdOut) {
            baseOutputStream = System.out;
        } else {
            // With no destination, output is only counted and logged, not written anywhere else.
            baseOutputStream = null;
        }
        // Output always passes through TestOutputStream so the limit holds even when nothing else
        // receives it.
        testOutput = new PrintStream(
                new TestOutputStream(baseOutputStream, report, outputLimit));
        return true;
    }

    /**
     * Make the Classloader for the test class.
     * @return true, the classloader has been set up.
     */
    private boolean makeClassLoader() {
        // Without -cp, MAINCLASS comes from the class path the JVM was started with.
        if (classPath == null) {
            testLoader = getClass().getClassLoader();
        } else {
            testLoader = TestClassLoader.getLoader(getClass().getClassLoader(),
                    classPath);
        }
        return true;
    }

    /**
     * Run the actual test.  All the work of setting up needs to have been
     * already completed.
     *
     * @return A value suitable for use as an exit status.
     */
    private int runTest() {
        try {
            getTestClass();
            makeChildArgs();
            getMainMethod();
            runTestClass();
            return 0;
        } catch (TestRunException exc) {
            Throwable rootExc = exc.getCause();
            System.err.println();
            boolean first = true;
            while (rootExc != null) {
                if (first) {
                    System.err.printf("Test failed: %s:%n", rootExc.toString());
                } else {
                    System.err.printf("Caused by: %s:%n", rootExc.toString());
                }
                // Stack trace stops at the test class's main method
                for ( StackTraceElement ste : rootExc.getStackTrace() ) {
                    System.err.print("        at ");
                    System.err.println(ste.toString());
                    // Both the class name and method name must match to stop, so a main in another
                    // class does not end the trace early.
                    if (ste.getClassName().equals(mainClass)
                            && ste.getMethodName().equals("main")) {
                        break;
                    }
                }
                rootExc = rootExc.getCause();
                first = false;
            }
            return 1;
        }  catch (TestException exc) {
            System.err.printf("Test failed: %s%n", exc.toString());
            exc.printStackTrace();
            return 2;
        }
    }

    /**
     * Get a Class object for the test class.
     * @throws edu.drarario.cs.reedyc2.TestMain.TestException If unable to load
     *              the class
     */
    private void getTestClass() throws TestException {
        try {
            testClass = testLoader.loadClass(mainClass);
        } catch (ClassNotFoundException exc) {
            throw new TestException("Unable to load class \""
                                        + mainClass + "\"", exc);
        }
    }

    /**
     * Get an array of the arguments to be passed to the child.
     */
    private void makeChildArgs() {
        childArgs = Arrays.copyOfRange(args, extraArgs, args.length);
    }

    /**
     * Get the main method for the test class.
     */
    private void getMainMethod() throws TestException {
        final int ACCESS_MODS = Modifier.PRIVATE | Modifier.PROTECTED
                                            | Modifier.PUBLIC;
        Method mainMethod;

        // Get main method.
        try {
            // childArgs.getClass() is String[].class, so only main(String[]) matches; inherited
            // mains are not found by getDeclaredMethod.
            mainMethod = testClass.getDeclaredMethod("main",
                                            childArgs.getClass());
        } catch (NoSuchMethodException exc) {
            throw new TestException("Class "
                    + testClass.getCanonicalName()
                    + " does not have a main(String[] args) method", exc);
        }

        // Verify we can actually call the main method.
        if (!Modifier.isPublic(mainMethod.getModifiers())
            || !Modifier.isStatic(mainMethod.getModifiers())
            || (mainMethod.getReturnType() != Void.TYPE)) {
            throw new TestException(
                    "The main method of class "
                        + testClass.getCanonicalName()
                        + "  is not public static void",
                    null);
        }

        // Verify the test class can be accessed.
        int classModifiers = testClass.getModifiers() & ACCESS_MODS;
        switch (classModifiers) {
            case Modifier.PUBLIC:
                break;
            case 0:
                // A package-private class has no access modifier bits; setAccessible lets
                // reflection call its public main from another package.
                mainMethod.setAccessible(true);
                break;
            default:
                throw new TestException("Class" + testClass.getCanonicalName()
                        + "is not accessible", null);
        }

        this.mainMethod = mainMethod;
    }

    /**
     * Run the main method of the test class.
     */
    private void runTestClass() throws TestRunException {
        // Set up test streams as System.in and System.out.
        oldIn = System.in;
        oldOut = System.out;
        oldErr = System.err;
        // System.err also goes to testOutput, so error text counts toward the limit and lands in
        // the log.
        System.setIn(testInput);
        System.setOut(testOutput);
        System.setErr(testOutput);

        // Run the test
        try {
            // The cast to Object passes the array as the single argument instead of spreading it
            // as varargs.
            mainMethod.invoke(null, (Object) childArgs);
        } catch (IllegalAccessException exc) {
            throw new TestError("Cannot access main method of "
                    + testClass.getCanonicalName(), exc);
        } catch (InvocationTargetException exc) {
            // The cause is the exception the test actually threw; runTest walks that chain when
            // reporting.
            throw new TestRunException(
                    "Test of " + testClass.getCanonicalName() + " threw Exception",
                    exc.getCause());
        } finally {
            // Restore standard streams.
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
            oldIn = null;
            oldOut = null;
            oldErr = null;

            // Clean up, close down input abd cutput streams
            try {
                // Streams shared with the console are not closed; only files this run opened are.
                if (!inputStdIn) {
                    baseInputReader.close();
                }
                if (!outputStdOut && baseOutputStream != null) {
                    baseOutputStream.close();
                }
                if (!reportStdOut && report != null) {
                    report.close();
                }
            } catch (IOException exc) {
                exc.printStackTrace(System.err);
            }
        }
    }
}
