/*
 * Uploads audio files to a server over HTTP, with the work handed to NetworkExecutor and the
 * outcome reported through an UploadCallback. startReportedUpload posts one existing .opus file to
 * server + /ReportedUpload. startPcmDumpUpload first zips a list of files into the given zip file,
 * posts it to server + /PcmDumpUpload, and returns an UploadTask the caller can cancel. That
 * cancellation is cooperative: the worker checks the task between steps and between buffer writes,
 * and cancels the attached Call directly. Both uploads send the token in a bearer Authorization
 * header and hand the response body text to onSuccess.
 */
package app.rtc;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import logging.Logger;

import app.signaling.HttpClientHolder;

import app.rtc.util.NetworkExecutor;
import app.rtc.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class PcmDumpUploader {
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");

    /**
     * Invoked from inside the work handed to NetworkExecutor. onSuccess receives the response body
     * text, or an empty string when there is no body. onFailure receives a short message.
     */
    public interface UploadCallback {
        void onSuccess(String token);

        void onFailure(String error);
    }

    /**
     * Shared between the caller and the upload worker. cancelled and finished are atomic flags,
     * and call is volatile so that a cancel from another thread sees the Call once it has been
     * attached.
     */
    public static class UploadTask {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private volatile Call call;

        /**
         * Only the first call returns true. It cancels a Call that is already attached, and a Call
         * attached later is cancelled in attachCall, so the request is stopped whichever happens
         * first.
         */
        public boolean cancel() {
            if (!this.cancelled.compareAndSet(false, true)) {
                return false;
            }

            Call current = this.call;
            if (current != null) {
                current.cancel();
            }
            return true;
        }

        public boolean isCancelled() {
            return this.cancelled.get();
        }

        public boolean isFinished() {
            return this.finished.get();
        }

        /**
         * Writes call before reading cancelled, while cancel sets cancelled before reading call.
         * With this order at least one side sees the other's write, so a cancel that races with
         * the attach still cancels the request.
         */
        private void attachCall(Call call) {
            this.call = call;
            if (this.cancelled.get()) {
                call.cancel();
            }
        }

        /**
         * Drops the Call reference once the upload is over. A later cancel then finds no Call and
         * only sets the flag.
         */
        private void markFinished() {
            this.finished.set(true);
            this.call = null;
        }
    }

    /**
     * True for an empty file or one whose bytes are all zero. Reading goes through the caller's
     * buffer and stops at the first non-zero byte.
     */
    private static boolean isAllZero(File file, byte[] buffer) throws IOException {
        if (file.length() == 0) {
            return true;
        }

        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = input.read(buffer)) > 0) {
                for (int i = 0; i < read; i++) {
                    if (buffer[i] != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static void startReportedUpload(String token, String server, String name, File zip, UploadCallback callback) {
        // No task is returned, so this upload cannot be cancelled by the caller.
        NetworkExecutor.execute(() -> uploadReportedFile(zip, callback, name, server, token));
    }

    /**
     * The task is created here and shared with the worker, which checks it before zipping. A
     * cancel made before zipping begins therefore stops the upload without any network use.
     */
    public static UploadTask startPcmDumpUpload(String token, String server, List<File> files, File zip, UploadCallback callback) {
        UploadTask task = new UploadTask();
        NetworkExecutor.execute(() -> uploadPcmDumps(zip, files, task, server, token, callback));
        return task;
    }

    private static void notifyFailure(UploadCallback callback, String error) {
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    /**
     * Gives the class simple name alone when there is no message; otherwise the name, a colon and
     * the message passed through StringUtils.sanitize.
     */
    private static String describeException(Exception exception) {
        String message = exception.getMessage();
        if (message == null) {
            return exception.getClass().getSimpleName();
        }
        return exception.getClass().getSimpleName() + ": " + StringUtils.sanitize(message);
    }

    /**
     * Every exception, including one from building or executing the request, is caught. It becomes
     * onFailure with the exception's own message, while the log gets the sanitized form from
     * describeException.
     */
    private static void uploadReportedFile(File zip, UploadCallback callback, String name, String server, String token) {
        try {
            // The path is logged before validation, so a missing zip logs the text null.
            String path = zip != null ? zip.getAbsolutePath() : "null";
            Logger.debug("Latest .opus file: %s", path);

            // A missing path or a directory is rejected here, before any request body is built
            // from the file.
            if (zip == null || !zip.exists() || !zip.isFile()) {
                notifyFailure(callback, "no .opus file found");
                return;
            }

            RequestBody fileBody = RequestBody.create(zip, OCTET_STREAM_TYPE);
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", name + ".opus", fileBody)
                    .build();

            Request request = new Request.Builder()
                    .url(server + "/ReportedUpload")
                    .header("Authorization", "bearer " + token)
                    .post(body)
                    .build();

            // try-with-resources closes the Response on every path, including the early return for
            // a non-2xx status.
            try (Response response = HttpClientHolder.execute(request)) {
                if (!response.isSuccessful()) {
                    notifyFailure(callback, "HTTP " + response.code());
                    return;
                }

                // A missing body is still reported as success, with an empty string.
                String result = response.body() != null ? response.body().string() : "";
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        } catch (Exception exception) {
            Logger.error("File upload failed: %s", describeException(exception));
            notifyFailure(callback, exception.getMessage() != null ? exception.getMessage() : "file upload failed");
        }
    }

    /**
     * Collects either result or error and invokes the callback once, after the finally block has
     * marked the task finished, so isFinished is already true when the callback runs. A non-null
     * result means success even when it is empty.
     */
    private static void uploadPcmDumps(File zip, List<File> files, UploadTask task, String server, String token, UploadCallback callback) {
        String error = null;
        String result = null;
        try {
            if (zip == null) {
                // A null zip or an empty file list fails without zipping, touching the network or
                // attaching a Call.
                error = "no zipFile found";
            } else if (files == null || files.isEmpty()) {
                error = "no pcmDumpFiles found";
            } else {
                // Checked both before and after zipping, so a cancel during compression skips
                // building the request.
                throwIfCancelled(task);
                zipPcmDumps(files, zip, task);
                throwIfCancelled(task);

                RequestBody body = RequestBody.create(zip, OCTET_STREAM_TYPE);
                MultipartBody multipartBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", zip.getName(), body)
                        .build();

                Request request = new Request.Builder()
                        .url(server + "/PcmDumpUpload")
                        .header("Authorization", "bearer " + token)
                        .post(multipartBody)
                        .build();

                // The Call is created directly, not through HttpClientHolder.execute, so it can be
                // attached to the task and cancelled while in flight.
                Call call = HttpClientHolder.getHttpClient().newCall(request);
                task.attachCall(call);

                try (Response response = call.execute()) {
                    // A cancel that lands while the response is pending still turns the outcome
                    // into a failure: the exception thrown here is caught below.
                    throwIfCancelled(task);
                    if (response.isSuccessful()) {
                        result = response.body() != null ? response.body().string() : "";
                    } else {
                        error = "HTTP " + response.code();
                    }
                }
            }
        } catch (Exception exception) {
            // Cancellation wins in the message. Once the task is cancelled, any exception,
            // including the IOException from a cancelled Call, is reported as PCM dump upload
            // cancelled.
            error = failureMessage(task, exception);
        } finally {
            // Runs on every path, including the early error cases, so the task is marked finished
            // and drops its Call before the callback runs.
            task.markFinished();
        }

        if (callback != null) {
            if (result != null) {
                callback.onSuccess(result);
            } else {
                // Generic text is used only when neither a result nor an error was recorded.
                callback.onFailure(error != null ? error : "PCM dump upload failed");
            }
        }
    }

    private static void zipPcmDumps(List<File> files, File zip, UploadTask task) throws IOException {
        // Removes any earlier file at the zip path before a new archive is written there.
        if (zip.exists()) {
            zip.delete();
        }

        // One 8192-byte buffer is shared by the zero check and the copy, so each file is read in
        // chunks of that size.
        byte[] buffer = new byte[8192];
        try (ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
            // Level 9 is the strongest Deflater compression, trading CPU time for a smaller
            // upload.
            output.setLevel(9);
            for (File file : files) {
                throwIfCancelled(task);
                // Null, missing or non-regular files are skipped without error. If every file is
                // skipped, the zip holds no entries but is still uploaded.
                if (file == null || !file.exists() || !file.isFile()) {
                    continue;
                }

                // Entries use only the bare file name, so two files with the same name from
                // different folders make putNextEntry throw a ZipException, which fails the
                // upload.
                String entryName = file.getName();
                ZipEntry entry = new ZipEntry(entryName);
                output.putNextEntry(entry);

                // An all-zero file still gets an entry, but an empty one, so the archive keeps its
                // name without its content. For other files the zero check stops at the first
                // non-zero byte, and the copy below then reads the file from the start.
                if (isAllZero(file, buffer)) {
                    Logger.debug("PcmDumpFiles store empty entry for all-zero file: %s", file.getName());
                } else {
                    try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                        int read;
                        while ((read = input.read(buffer)) > 0) {
                            // Checked once per chunk, so cancelling during a large file stops the
                            // copy within one buffer.
                            throwIfCancelled(task);
                            output.write(buffer, 0, read);
                        }
                    }
                }

                output.closeEntry();
            }
        }
    }

    private static void throwIfCancelled(UploadTask task) throws IOException {
        // Thread interruption counts as cancellation too, so an interrupted worker thread stops
        // even when the task was not cancelled.
        if ((task != null && task.isCancelled()) || Thread.currentThread().isInterrupted()) {
            throw new IOException("PCM dump upload cancelled");
        }
    }

    private static String failureMessage(UploadTask task, Exception exception) {
        if (task != null && task.isCancelled()) {
            return "PCM dump upload cancelled";
        }
        return exception.getMessage() != null ? exception.getMessage() : "PCM dump upload failed";
    }
}
