package edu.drarario.cs.reedyc2;

/**
 * Exception to mark when output size has been exceeded.
 */
public class OutputLimitException extends RuntimeException {
    /**
     * Constructor
     * @param msg   Reason for the exception.
     */
    OutputLimitException(String msg) {
        // Unchecked, so it passes through OutputStream and PrintStream write paths up to the code
        // under test without a throws clause.
        super(msg);
    }
}
