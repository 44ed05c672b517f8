package onez.activity;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import onez.common.Onez;

/**
 * Records an uncaught exception in a file under Onez.DataPath, sets "record_error" and hands the
 * exception on to the handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void init(Context context) {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            Onez.WriteOver("crash-" + System.currentTimeMillis() + ".log", writer.toString().getBytes());
            Onez.editor.putBoolean("record_error", true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, ex);
    }
}
