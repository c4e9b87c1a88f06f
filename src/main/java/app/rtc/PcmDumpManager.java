/*
 * Controls local audio PCM dumps and their upload. configure supplies the config and the dump
 * directory, and addPcmDumpConstraints writes the dump settings into media constraints.
 * startUpload zips the directory's .pcm files through PcmDumpUploader, with at most one
 * DumpUploadTask active; later callers join it as listeners. The listener lists are copied under
 * the object lock and notified after leaving it. The finished flag means each task's end is
 * reported only once.
 */
package app.rtc;

import logging.Logger;

import com.ixtefen.android.vodka.ReportCallback;
import com.ixtefen.android.vodka.ReportCallback.ReportState;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import app.rtc.util.FileUtils;
import app.rtc.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.MediaConstraints;

public class PcmDumpManager {
    private static final String TAG = "g1.i";
    private VodkaNetConfigs configs;
    private String dumpDir;
    private DumpUploadTask currentUpload;

    /**
     * Guarded by the PcmDumpManager lock. listeners holds ReportCallback objects, and call is set
     * after the uploader has been started.
     */
    private static class DumpUploadTask {
        private final List listeners = new ArrayList();
        private boolean finished;
        private PcmDumpUploader.UploadTask call;

        DumpUploadTask() {
        }
    }

    /**
     * Does nothing when mediaConstraints is null or dumping is disabled. Otherwise it always adds
     * AudioPcmDumpEnable, which is true only when the directory exists or could be created;
     * AudioPcmDumpPath is added only in that case.
     */
    public void addPcmDumpConstraints(final MediaConstraints mediaConstraints) {
        boolean pcmEnabled = false;
        if (mediaConstraints != null) {
            if (this.isPcmDumpEnabled()) {
                String dir = this.dumpDir;
                if (dir == null || dir.isEmpty()) {
                    Logger.tag(TAG).warn("Local audio track pcm dump disabled because dump dir is empty");
                } else {
                    try {
                        File pcm = new File(this.dumpDir);
                        if (!pcm.exists() && !pcm.mkdirs()) {
                            Logger.tag(TAG).debug("Local audio track create pcm dump fail");
                        } else {
                            pcmEnabled = true;
                        }
                    } catch (RuntimeException e) {
                        Logger.tag(TAG).error(e, "Local audio track create pcm dump fail");
                    }
                }
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("AudioPcmDumpEnable",
                        String.valueOf(pcmEnabled)));
                if (pcmEnabled) {
                    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("AudioPcmDumpPath",
                            dumpDir));
                }
            }
        }
    }

    /**
     * Skips nulls and duplicates, so a listener that joins twice is notified once.
     */
    private synchronized void addListener(DumpUploadTask call, ReportCallback callback) {
        if (call != null && callback != null && !call.listeners.contains(callback)) {
            call.listeners.add(callback);
        }
    }

    /**
     * Cancels only an unfinished running call and returns the uploader's answer; otherwise it
     * clears currentUpload and returns false.
     */
    public synchronized boolean cancelUpload() {
        if (this.isUploading() && this.currentUpload.call != null && !this.currentUpload.call.isFinished()) {
            return this.currentUpload.call.cancel();
        }
        this.currentUpload = null;
        return false;
    }

    /**
     * Called from the uploader callbacks; the first call marks the task finished, and later calls
     * return at once.
     */
    private void finishUpload(DumpUploadTask call, ReportState reportState, String msg) {
        List tasks;
        synchronized (this) {
            if (call == null || call.finished) {
                return;
            }
            call.finished = true;
            tasks = new ArrayList(call.listeners);
            if (this.currentUpload == call) {
                this.currentUpload = null;
            }
        }
        // Dispatch happens on a copied list, outside the lock, so listener code runs without the
        // manager's lock held.
        this.dispatchResult(tasks, reportState, msg);
    }

    /**
     * Returns false when no directory is set or deletion throws, and true when the directory does
     * not exist. Otherwise it returns the result of the recursive delete, which removes everything
     * in the directory, not only .pcm files.
     */
    public boolean deletePcmDumpFiles() {
        String dir = this.dumpDir;
        if (dir != null && !dir.isEmpty()) {
            File pcm = new File(this.dumpDir);
            try {
                if (pcm.exists()) {
                    boolean result = FileUtils.deleteRecursively(pcm);
                    Logger.tag(TAG).debug("deletePcmDumpFiles %s result=%s", this.dumpDir, result);
                    return result;
                }
                return true;
            } catch (Exception e) {
                Logger.tag(TAG).error(e, "deletePcmDumpFiles %s err", this.dumpDir);
                return false;
            }
        } else {
            Logger.tag(TAG).warn("deletePcmDumpFiles skipped because pcmDumpDir is empty");
            return false;
        }
    }

    private static boolean isPcmFile(File file) {
        return file != null && file.isFile() && file.getName().endsWith(".pcm");
    }

    private synchronized boolean isUploading() {
        return this.currentUpload != null && !this.currentUpload.finished;
    }

    /**
     * Returns an empty array, never null, including when listFiles itself returns null.
     */
    private File[] listPcmFiles() {
        String dir = this.dumpDir;
        if (dir != null && !dir.isEmpty()) {
            File dumpFolder = new File(this.dumpDir);
            if (dumpFolder.exists() && dumpFolder.isDirectory()) {
                File[] files = dumpFolder.listFiles(file -> isPcmFile(file));
                return files == null ? new File[0] : files;
            } else {
                return new File[0];
            }
        } else {
            return new File[0];
        }
    }

    /**
     * Until this is called, isPcmDumpEnabled is false and every directory-based method treats the
     * directory as unset.
     */
    public void configure(final VodkaNetConfigs vodkaNetConfigs, final String dir) {
        this.configs = vodkaNetConfigs;
        this.dumpDir = dir;
    }

    public boolean hasPcmDumpFiles() {
        return this.listPcmFiles().length > 0;
    }

    public boolean isPcmDumpEnabled() {
        VodkaNetConfigs vodkaNetConfigs = this.configs;
        return vodkaNetConfigs != null && vodkaNetConfigs.isAudioPcmDumpEnable();
    }

    private void notifyListener(final ReportCallback listener, final ReportState state, final String msg) {
        if (listener != null) {
            listener.onStateChanged(state, msg);
        }
    }

    private void notifyStarted(final DumpUploadTask task, final ReportState state, final String msg) {
        List listeners;
        synchronized (this) {
            if (task == null || task.finished) {
                return;
            }
            listeners = new ArrayList(task.listeners);
        }
        this.dispatchResult(listeners, state, msg);
    }

    private void dispatchResult(final List listeners, final ReportState state, final String msg) {
        if (listeners == null) {
            return;
        }

        for (Object listener : listeners) {
            this.notifyListener((ReportCallback) listener, state, msg);
        }
    }

    /**
     * Reports FAILED and returns false when dumping is disabled or no files exist. A running
     * upload is joined instead of being restarted. The zip's file list is taken before the upload
     * starts.
     */
    public synchronized boolean startUpload(final String token, final String uploadUrl, final String fileName, final ReportCallback listener) {
        if (!this.isPcmDumpEnabled()) {
            this.notifyListener(listener, ReportState.FAILED, "PCM dump is disabled");
            return false;
        }

        // The joining caller gets STARTED now and the shared final state when the running task
        // finishes.
        if (this.isUploading()) {
            this.addListener(this.currentUpload, listener);
            this.notifyListener(listener, ReportState.STARTED, "PCM dump upload is already in progress");
            return true;
        }

        File[] files = this.listPcmFiles();
        if (files.length == 0) {
            this.notifyListener(listener, ReportState.FAILED, "No PCM dump files found");
            return false;
        }

        // For example, dumpDir "/d" and fileName "android" give "/d/android.zip".
        File zipFile = new File(String.format("%s/%s.zip", this.dumpDir, fileName));
        DumpUploadTask task = new DumpUploadTask();
        this.addListener(task, listener);
        // Recorded before the uploader starts, so finishUpload can recognise this task and clear
        // the field when it ends.
        this.currentUpload = task;
        this.notifyStarted(task, ReportState.STARTED, "PCM dump upload started: " + zipFile.getName());
        task.call = PcmDumpUploader.startPcmDumpUpload(token, uploadUrl, Arrays.asList(files), zipFile,
                new PcmDumpUploader.UploadCallback() {

                    @Override
                    public void onFailure(final String msg) {
                        Logger.info(
                                "PcmDumpFiles Upload %s failed: %s",
                                new Object[]{
                                        zipFile.getName(),
                                        StringUtils.abbreviate(msg),
                                }
                        );
                        // Goes through finishUpload, so every joined listener gets FAILED once and
                        // currentUpload is cleared.
                        PcmDumpManager.this.finishUpload(task, ReportState.FAILED, msg);
                    }

                    @Override
                    public void onSuccess(final String msg) {
                        Logger.debug(
                                "PcmDumpFiles Upload %s response: %s",
                                new Object[]{
                                        zipFile.getName(),
                                        StringUtils.abbreviate(msg),
                                }
                        );
                        // Same path as failure, but with SUCCESS and the server's response
                        // message.
                        PcmDumpManager.this.finishUpload(task, ReportState.SUCCESS, msg);
                    }
                });
        return true;
    }
}
