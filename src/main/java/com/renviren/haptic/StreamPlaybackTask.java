/*
 * Streams a file to the vibrator. It reads the whole file at path into a byte array and copies it
 * into a new MemoryFile stored on utils.mf, after calling utils.freeSharedMemory. It duplicates
 * that memory's descriptor and passes it, with path and streamId, to a reflected createStream
 * factory on utils.clazzVibrationEffect, then vibrates with the result. The factory signature
 * depends on the SDK level: a ParcelFileDescriptor on 29 and above, a plain FileDescriptor on 26
 * to 28, and below 26 nothing is played. All errors are printed and swallowed.
 */
package com.renviren.haptic;

import android.os.Build;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class StreamPlaybackTask implements Runnable{
    final FFHapticUtils utils;
    final String path;
    final int streamId;

    StreamPlaybackTask(FFHapticUtils utils,String path, int streamId) {
        this.utils = utils;
        this.path = path;
        this.streamId = streamId;
    }

    @Override
    public void run() {
        FileInputStream inputStream = null;
        try{
            inputStream = new FileInputStream(path);
            int len = inputStream.available();//获取文件数据长度
            byte[] buffer = new byte[len];//创建byte类型数据保存文件数据的二进制数据
            inputStream.read(buffer);//获取文件数据
            int duration = utils.getRTPStreamDuration(buffer);
            // This runs before utils.mf is overwritten with the new region.
            utils.freeSharedMemory();
            utils.mf = new MemoryFile("run-act", buffer.length);//创建与文件数据等长的共享内存
            utils.mf.writeBytes(buffer, 0, 0, buffer.length);//写入共享内存
            FileDescriptor fd;
            ParcelFileDescriptor pfd = null;
            try {
                // getFileDescriptor is not called directly but reached reflectively with no
                // arguments; any failure leaves pfd null, and the task then ends below.
                fd = (FileDescriptor) MemoryFile.class.getDeclaredMethod("getFileDescriptor", null).invoke(utils.mf, null);//获取文件句柄
                // The duplicate is an independent descriptor that this task closes once playback
                // is requested, while the MemoryFile itself stays referenced from utils.mf.
                pfd = ParcelFileDescriptor.dup(fd);//获取文件描述器（文件句柄）
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pfd == null) {//文件描述器为空
                // An early return still runs the finally block, so the input stream is closed, but
                // utils.mf keeps the region just written.
                return;
            }
            // Example: on SDK 30 the ParcelFileDescriptor overload is looked up; on SDK 27 the raw
            // descriptor taken from pfd is passed instead.
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    VibrationEffect effect = (VibrationEffect) utils.clazzVibrationEffect.getMethod
                            ("createStream", new Class[]{ParcelFileDescriptor.class, String.class, int.class})
                            .invoke(null, pfd, path, streamId);
                    utils.vibrator.vibrate(effect);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (Build.VERSION.SDK_INT >= 26) {
                try {
                    VibrationEffect effect = (VibrationEffect)utils.clazzVibrationEffect.getMethod
                            ("createStream", new Class[]{FileDescriptor.class, String.class, int.class})
                            .invoke(null, pfd.getFileDescriptor(), path, streamId);
                    utils.vibrator.vibrate(effect);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // This is reached whether or not the createStream call or vibrate failed, because
                // those exceptions are caught inside each branch.
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The stream is closed on every path, including failures while reading or allocating
            // shared memory.
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
