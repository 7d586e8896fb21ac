/*
 * Helpers that turn exceptions into text and let lambdas that throw checked exceptions be used
 * where java.util.function types are expected. Each Throwable* interface extends its standard
 * counterpart. Its default standard method calls the checked variant and rethrows anything caught
 * via wrapException. The unchecked* factories just return their argument, so writing a lambda
 * there makes the compiler target the throwing form.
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

public class Exceptions {
    private Exceptions() {
    }

    @SuppressFBWarnings("ERRMSG")
    public static String stackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String stackTrace(Exception e, Class<?> context) {
        String stackTrace = stackTrace(e);
        String[] lines = stackTrace.split("\\r?\\n"); // line separator has to be supported by Windows and Linux regardless of current OS
        // find the last occurrence of the context class in the stack trace
        String regex = "\\s+at " + context.getName().replace(".", "\\.") + "\\..+";
        Pattern pattern = Pattern.compile(regex);
        int i = lines.length - 1;
        while (i > 0) {
            Matcher matcher = pattern.matcher(lines[i]);
            if (matcher.matches()) {
                break;
            }
            i--;
        }
        // i == 0 means the context class does not occur in the stack trace
        if (i != 0) {
            // omit all the frames deeper than the context class being in effect
            return Stream.of(lines).limit(i + 1).collect(Collectors.joining("\n"));
        } else {
            return stackTrace;
        }
    }

    /**
     * IOException becomes UncheckedIOException and runtime exceptions pass through unchanged.
     * Anything else, including an Error, becomes the cause of a new RuntimeException.
     */
    public static RuntimeException wrapException(Throwable exception) {
        if (exception instanceof IOException) {
            return new UncheckedIOException((IOException) exception);
        } else if (exception instanceof RuntimeException) {
            return (RuntimeException) exception;
        } else {
            return new RuntimeException(exception);
        }
    }

    /**
     * No wrapping object is created: the argument is already a Runnable whose run() catches and
     * converts failures.
     */
    public static Runnable uncheckedRunnable(ThrowableRunnable runnable) {
        return runnable;
    }

    @FunctionalInterface
    public interface ThrowableRunnable extends Runnable {
        void runChecked() throws Throwable;

        @Override
        default void run() {
            try {
                runChecked();
            } catch (Throwable exception) {
                throw wrapException(exception);
            }
        }
    }

    public static <T> Supplier<T> uncheckedSupplier(ThrowableSupplier<T> supplier) {
        return supplier;
    }

    @FunctionalInterface
    public interface ThrowableSupplier<T> extends Supplier<T> {
        T getChecked() throws Throwable;

        @Override
        default public T get() {
            try {
                return getChecked();
            } catch (Throwable exception) {
                throw wrapException(exception);
            }
        }
    }

    public static <T> Consumer<T> uncheckedConsumer(ThrowableConsumer<T> consumer) {
        return consumer;
    }

    @FunctionalInterface
    public interface ThrowableConsumer<T> extends Consumer<T> {
        void acceptChecked(T parameter) throws Throwable;

        @Override
        default public void accept(T parameter) {
            try {
                acceptChecked(parameter);
            } catch (Throwable exception) {
                throw wrapException(exception);
            }
        }
    }

    public static <T,U> BiConsumer<T,U> uncheckedBiConsumer(ThrowableBiConsumer<T,U> consumer) {
        return consumer;
    }

    @FunctionalInterface
    public interface ThrowableBiConsumer<T,U> extends BiConsumer<T,U> {
        void acceptChecked(T parameter1, U parameter2) throws Throwable;

        @Override
        default public void accept(T parameter1, U parameter2) {
            try {
                acceptChecked(parameter1, parameter2);
            } catch (Throwable exception) {
                throw wrapException(exception);
            }
        }
    }

    public static <T, R> Function<T,R> uncheckedFunction(ThrowableFunction<T,R> function) {
        return function;
    }

    @FunctionalInterface
    public interface ThrowableFunction<T,R> extends Function<T,R> {
        R applyChecked(T parameter) throws Throwable;

        @Override
        default public R apply(T t) {
            try {
                return applyChecked(t);
            } catch (Throwable exception) {
                throw wrapException(exception);
            }
        }
    }
}
