/*
 * Writes the stack trace of an uncaught exception to crash.log in the app's files directory, then
 * passes the exception to the handler that was default before it. Later, uploadCrashLog posts that
 * file, encrypted, and deletes it once the post succeeds, while removeCrashLog drops it unsent.
 * init must run first, since uncaughtException and uploadCrashLog rely on the context it stores.
 */
package com.fl.saas.common.crash;

import android.content.Context;

import com.fl.saas.common.rest.AdHttpUtils;
import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * saves an uncaught exception to a crash log, hands it on, and uploads the log when asked
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        this.context = context;
        // Skipping when already installed keeps defaultHandler from pointing at this object, which
        // would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The file is overwritten, so only the latest crash is kept; a null context fails inside
        // the try and is only printed, and the exception is still handed on.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(crashLog(context)))) {
            e.printStackTrace(writer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With no earlier handler, the exception goes no further than the log file.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    public void uploadCrashLog() {
        final File file = crashLog(context);
        if (!file.exists()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app", DeviceUtil.getAppInfo());
            jsonObject.put("crash_log", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            // Returns without posting if the app info or the file cannot be read, which keeps the
            // file for a later try.
            return;
        }
        AdHttpUtils.getInstance().doPost("http://ads.sdkserver.example:8080/server/crash_log", AesUtils.encrypt(jsonObject.toString()), new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String data) {
                // Deleted only on success, so a failed upload leaves the file to be sent on the
                // next call.
                file.delete();
            }

            @Override
            public void onError(Exception e) {
                LogcatUtil.d("YdSDK-API", "crash log onError: " + e.getMessage());
            }

            @Override
            public void onJump(String pData) {
            }
        });
    }

    public void removeCrashLog(Context context) {
        crashLog(context).delete();
    }

    private static File crashLog(Context context) {
        return new File(context.getFilesDir(), "crash.log");
    }
}
