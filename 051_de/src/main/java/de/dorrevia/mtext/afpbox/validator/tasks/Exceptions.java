/*
 * Turns exceptions into text and into unchecked exceptions. The stackTrace overloads render a
 * trace as a string, with the second one cutting it after the deepest frame of a given class.
 * wrapException maps any Throwable to a RuntimeException. The Throwable* interfaces call it from
 * their default methods, so lambdas that throw checked exceptions can be used wherever the
 * standard java.util.function types are expected.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility functions for dealing with exceptions.
 */
public class Exceptions {

    private Exceptions() {
    }

    /**
     * Captures printStackTrace output, including any cause chain, into a string.
     */
    @SuppressFBWarnings("ERRMSG")
    public static String stackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Returns the entire stack trace from the exception down to the last time lastClass appears as a stack element.
     * Useful when you're only interested in stack elements below a particular point. Returns the entire stack trace if
     * lastClass not in the stack trace.
     *
     * @param e          the exception to format
     * @param lastClass  the class to use as the base
     * @return the formatted stack trace
     */
    public static String stackTrace(Exception e, Class<?> lastClass) {
        String stackTrace = stackTrace(e);

        // Splitting on both \n and \r\n keeps the frame match independent of the platform line
        // separator.
        String[] lines = stackTrace.split("\\r?\\n");

        // Matches frame lines such as "at pkg.Last.method(Last.java:10)". Dots are escaped so they
        // match literally, and the trailing "\." requires a method name to follow the class name.
        String regex = "\\s+at " + lastClass.getName().replace(".", "\\.") + "\\..+";
        Pattern pattern = Pattern.compile(regex);

        int i;
        for (i = lines.length - 1; i > 0; i--) {
            Matcher matcher = pattern.matcher(lines[i]);
            if (matcher.matches()) {
                break;
            }
        }

        // The kept lines are rejoined with "\n" whatever separator the trace used.
        return i == 0 ? stackTrace : Stream.of(lines).limit(i + 1).collect(Collectors.joining("\n"));
    }

    public static RuntimeException wrapException(Throwable exception) {
        // A RuntimeException is returned as the same instance. Any other Throwable, including an
        // Error, is wrapped with the original as its cause.
        return exception instanceof IOException ? new UncheckedIOException((IOException) exception) :
            exception instanceof RuntimeException ? (RuntimeException) exception : new RuntimeException(exception);
    }

    /**
     * Lambdas implement runChecked; the inherited run() rethrows any failure through
     * wrapException. The other interfaces below follow the same pattern.
     */
    @FunctionalInterface
    public interface ThrowableRunnable extends Runnable {

        void runChecked() throws Throwable;

        default void run() {
            try {
                runChecked();
            } catch (Throwable ex) {
                throw wrapException(ex);
            }
        }

    }

    @FunctionalInterface
    public interface ThrowableSupplier<T> extends Supplier<T> {

        T getChecked() throws Throwable;

        default T get() {
            try {
                return getChecked();
            } catch (Throwable ex) {
                throw wrapException(ex);
            }
        }

    }

    @FunctionalInterface
    public interface ThrowableConsumer<T> extends Consumer<T> {

        void acceptChecked(T param) throws Throwable;

        default void accept(T param) {
            try {
                acceptChecked(param);
            } catch (Throwable ex) {
                throw wrapException(ex);
            }
        }
    }

    @FunctionalInterface
    public interface ThrowableBiConsumer<T, U> extends BiConsumer<T, U> {

        void acceptChecked(T param1, U param2) throws Throwable;

        default void accept(T param1, U param2) {
            try {
                acceptChecked(param1, param2);
            } catch (Throwable ex) {
                throw wrapException(ex);
            }
        }

    }

    @FunctionalInterface
    public interface ThrowableFunction<T, R> extends Function<T, R> {

        R applyChecked(T param) throws Throwable;

        default R apply(final T param) {
            try {
                return applyChecked(param);
            } catch (Throwable ex) {
                throw wrapException(ex);
            }
        }

    }

    /**
     * Returns its argument unchanged. It only makes a throwing lambda target ThrowableRunnable
     * while the caller receives a plain Runnable. The other unchecked* methods work the same way.
     */
    public static Runnable uncheckedRunnable(ThrowableRunnable runnable) {
        return runnable;
    }

    public static <T> Consumer<T> uncheckedConsumer(ThrowableConsumer<T> consumer) {
        return consumer;
    }

    public static <T, U> BiConsumer<T, U> uncheckedBiConsumer(ThrowableBiConsumer<T, U> consumer) {
        return consumer;
    }

    public static <T> Supplier<T> uncheckedSupplier(ThrowableSupplier<T> supplier) {
        return supplier;
    }

    public static <T, R> Function<T, R> uncheckedFunction(ThrowableFunction<T, R> function) {
        return function;
    }

}
