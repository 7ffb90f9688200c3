/*
 * Uncaught-exception handler that appends each crash's stack trace to a private log file, then
 * passes the exception on to the handler that was the default when this object was built.
 */
package com.sybenex.mtpexplorer;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashLogExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String FILENAME = "log.txt";
    private static final SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");

    private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    private final Context context;

    public CrashLogExceptionHandler(Context context) {
        // Captured at construction, so whichever handler is the default at this moment receives
        // every crash once it has been logged.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable exception) {
        final String timestamp = timeStampFormatter.format(new Date());
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        final String stacktrace = result.toString();
        printWriter.close();
        final String stacktraceFileName = timestamp + ".stacktrace";

        //write the stacktrace to file

        // Only 1 log file at the time...
        try {
            // A failed write is printed and ignored, so the crash still reaches the previous
            // default handler below.
            writeToFile(stacktrace);
        } catch (IOException e) {
            e.printStackTrace();
        }

        defaultUncaughtExceptionHandler.uncaughtException(t, exception);
    }

    private void writeToFile(final String stacktrace) throws IOException {
        FileOutputStream writer;
        // MODE_APPEND keeps earlier traces, so each crash is added to the end of the same file in
        // the app's private storage.
        writer = context.openFileOutput(FILENAME, Context.MODE_APPEND);
        writer.write(stacktrace.getBytes());
        writer.flush();
        writer.close();
    }
}
