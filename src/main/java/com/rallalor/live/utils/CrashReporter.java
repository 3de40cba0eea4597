/*
 * Writes crash and caught-exception records to a size-capped crash.log under
 * StorageUtil.getBaseDir, and separately builds an encrypted report that is POSTed from a
 * background thread. Every log write goes through appendLog, which first calls getCrashLogFile so
 * that prepareLogFile can create the file or restart it once it grows past about 1000 KB.
 * reportError builds the body with buildReportBody and hands it to uploadReport, and a null body
 * means the upload thread sends nothing.
 */
package com.rallalor.live.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class CrashReporter {
    /**
     * Lazily created by getInstance; only logException needs an instance, and every other member
     * is static.
     */
    private static CrashReporter _instance = null;

    private CrashReporter() {
    }

    public static synchronized CrashReporter getInstance() {
        if (_instance == null) {
            _instance = new CrashReporter();
        }
        return _instance;
    }

    /**
     * Static and synchronized on the class, so appends from different threads never interleave
     * inside one entry. Each entry is CRLF, timestamp, "-->", then the tag text. Any failure is
     * printed and swallowed, so logging never throws to the caller.
     */
    public static synchronized void appendLog(Context context, String tag) {
        try {
            File file = getCrashLogFile(context);
            String log = "\r\n" + getTimestamp() + "-->";
            FileOutputStream writeStream = new FileOutputStream(file, true);
            writeStream.write(log.getBytes());
            writeStream.write(tag.getBytes());
            writeStream.flush();
            writeStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Writes the trace to crash.log under a caught or uncaught header with its line breaks turned
     * into CRLF, but returns the trace with its original "\n" breaks.
     */
    public synchronized String logException(Context context, Throwable e, boolean uncaught) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        StringBuffer buffer = writer.getBuffer();

        if (uncaught) appendLog(context, "\r\n" + "Exception:uncatched" + "\r\n" + buffer.toString().replaceAll("\n", "\r\n"));
        else appendLog(context, "\r\n" + "Exception:catched" + "\r\n" + buffer.toString().replaceAll("\n", "\r\n"));

        return buffer.toString();
    }

    public static String getTimestamp() {
        Time today = new Time();
        today.setToNow();
        // Time.month runs 0–11, hence the +1. Fields are not zero-padded, so month field 0, day 5,
        // hour 9 and minute 7 render as "1-5 9:7".
        return today.year + "-" + (today.month + 1) + "-" + today.monthDay + " " + today.hour + ":" + today.minute + ":" + today.second;
    }

    // check log file
    public static void prepareLogFile(Context context) throws IOException {
        File file = new File(StorageUtil.getBaseDir(context) + "/crash.log");
        if (file.exists()) {
            FileInputStream inputStream = new FileInputStream(file);
            // On a freshly opened file stream, available() reports the bytes not yet read, which
            // is the whole file size.
            int len = inputStream.available();
            inputStream.close();
            // The log restarts empty once it exceeds 1,024,000 bytes. For example, 1,100,000 bytes
            // gives about 1074.2 and is truncated, while 900,000 bytes gives about 878.9 and is
            // kept.
            if (len / 1024.0 > 1000) {
                file.delete();
                file.createNewFile();
            }
        } else {
            file.createNewFile();
        }
    }

    /**
     * Any IOException from preparing the file is only printed, so callers always get the path and
     * the later FileOutputStream decides whether the write succeeds.
     */
    public static File getCrashLogFile(Context context) {
        try {
            prepareLogFile(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(StorageUtil.getBaseDir(context) + "/crash.log");
    }

    // send error report
    private static void uploadReport(Context context, String data) {
        final String url = "http://reports.example/upload.php";
        // The request runs on a new thread, so a caller that may itself be crashing is not blocked
        // by the network. Nothing is retried or returned.
        new Thread(new Runnable() {

            @Override
            public void run() {
                InputStreamReader read = null;
                HttpURLConnection conn = null;
                OutputStream out = null;
                try {

                    URL urlPath = new URL(url);
                    conn = (HttpURLConnection) urlPath.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Charset", "utf-8");

                    out = conn.getOutputStream();

                    // With a null body nothing is written and disconnect is skipped, but the
                    // finally block still closes the stream.
                    if (data != null) {
                        out.write(data.getBytes());

                        // Asking for the response code completes the request, so the body written
                        // above is sent at this point. Only a 200 reply is read, in 1024-char
                        // chunks, and then logged.
                        if (200 == conn.getResponseCode()) {
                            read = new InputStreamReader(conn.getInputStream());
                            char[] buffer = new char[1024];
                            int tmpInt = -1;
                            StringBuffer buf = new StringBuffer();
                            while ((tmpInt = read.read(buffer)) != -1) {
                                buf.append(buffer, 0, tmpInt);
                            }
                            Log.e("errorLog", buf.toString());
                        }
                        conn.disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (read != null) read.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The body, including a TextToSpeech probe, is built synchronously on the caller's thread;
     * only the upload runs in the background.
     */
    public static void reportError(Context context, Throwable e, boolean uncaught, String tag) {
        String body = buildReportBody(context, e, uncaught, tag);
        uploadReport(context, body);
    }

    /**
     * Returns a form-encoded string with the fields to, version and data, where data holds the
     * Base64 of the encrypted plain-text report. Returns null when no 16-character key is derived
     * or encryption returns null.
     */
    @SuppressLint("NewApi")
    private static String buildReportBody(Context context, Throwable e, boolean uncaught, String tag) {
        StringBuffer buffer = new StringBuffer();
        String version = "unknown";
        int versionCode = 2;
        // If the package lookup fails, the defaults above go into the report unchanged.
        try {
            version = "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }


        String keyMail = "crash-reports@mail.example";

        String to = "crash-reports@mail.example";
        buffer.append("to=" + URLEncoder.encode(to));
        buffer.append("&version=" + versionCode);
        buffer.append("&data=");

        // The key is derived from a constant input, so every report uses the same key. Md5Util
        // returns "" when MD5 is unavailable, and the length check below turns that into a null
        // result.
        String key = new Md5Util().md5("email=" + keyMail);
        StringBuffer body = null;
        if (key != null && !key.equals("") && key.length() >= 16) {
            key = key.substring(0, 16);

            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            // With a null Throwable the trace section is empty, so a report can carry only the
            // tag.
            if (e != null) e.printStackTrace(printWriter);
            body = new StringBuffer();
            if (uncaught) body.append("Exception:uncatched" + "\n");
            else body.append("Exception:catched" + "\n");
            // The layout is a header line and a source_campaign line, then one comma-separated
            // line with app version, model, OS release, screen pixels, language_country, short
            // time-zone name and TTS engine. A blank line, the trace and the optional tag follow.
            body.append("From:" + Analytics.getInstance().fromSource + "_" + Analytics.getInstance().fromCampaign + "\n");
            body.append("App ");
            body.append(version + "-" + versionCode);
            body.append(",Model ");
            body.append(Build.MODEL);
            body.append(",OS v");
            body.append(Build.VERSION.RELEASE);
            body.append(",Screen ");
            body.append(context.getResources().getDisplayMetrics().widthPixels);
            body.append("x");
            body.append(context.getResources().getDisplayMetrics().heightPixels);

            Locale locale = context.getResources().getConfiguration().locale;
            body.append(", ");
            body.append("" + locale.getLanguage());
            body.append("_");
            body.append(locale.getCountry() + ", ");

            body.append(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + ", ");

            String enginePackage = " ";
            String engineLanguage = " ";
            // Created only to read the default engine package and language, then shut down at
            // once. If either call throws, the single-space defaults remain.
            TextToSpeech tts = new TextToSpeech(context, null);
            if (tts != null) {
                try {
                    enginePackage = tts.getDefaultEngine();
                    engineLanguage = tts.getDefaultLanguage().toString();
                } catch (Exception e1) {
                    e1.printStackTrace();
                } catch (Error e1) {
                    e1.printStackTrace();
                }
                tts.shutdown();
            }
            body.append("engine " + enginePackage + " / " + engineLanguage);
            body.append(", ");


            body.append("\n\n");
            body.append(writer.getBuffer());
            if (tag != null) {
                body.append("\n\n");
                body.append(tag);

            }

            // A null result aborts the whole report. Otherwise the Base64 text becomes the value
            // of the data field opened above.
            byte[] bytes = CipherUtil.encrypt(key, body.toString());
            if (bytes == null) return null;
            buffer.append(CipherUtil.toBase64(bytes));
        } else {
            return null;
        }

        return buffer.toString();
    }
}
