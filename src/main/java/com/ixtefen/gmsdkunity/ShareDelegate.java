/*
 * Lets the Unity game pick an image or video with the system picker and share text, images or
 * videos through the system share sheet. selectImage and selectVideo start ACTION_GET_CONTENT with
 * their own request codes. The game activity forwards the outcome to onActivityResult, which turns
 * the URI into a file path with getPathFromUri and reports it to Unity. The share methods replace
 * null arguments with empty strings and go through doShare with platform -1, which reports the
 * outcome as OnShareCallback. All of these rely on SdkUnity.init having captured the game
 * activity.
 */
package com.ixtefen.gmsdkunity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.share.model.ShareContent;
import com.ixtefen.sdk.android.share.model.ShareImageFileContent;
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent;
import com.ixtefen.sdk.android.share.model.SystemShareTextContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import result.ResultCallback;
import result.ShareResult;

import share.SystemShareSender;

public class ShareDelegate {
    /**
     * These codes link a picker launch to its result in onActivityResult, so they must differ from
     * any other request codes the game activity uses.
     */
    private static final int REQUEST_IMAGE_CODE = 1111;
    private static final int REQUEST_VIDEO_CODE = 1112;

    public static class SelectMediaResult extends BaseResult {
        public String data;
    }

    /* resolve a local file path for the uri */
    public static String getPathFromUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Cursor cursor = context.getContentResolver()
                    .query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String fileName = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                // Keep only the last path segment so the copy stays inside the files dir
                String safeName = fileName != null ? new File(fileName).getName() : null;
                // If there is no display name, safeName is null and string concatenation makes the
                // file name "null".
                String path = context.getFilesDir().toString() + "/" + safeName;
                try {
                    ParcelFileDescriptor desc = context.getContentResolver().openFileDescriptor(uri, "r");
                    FileInputStream inputStream = new FileInputStream(desc.getFileDescriptor());
                    File file = new File(path);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // Copies in 1 KiB chunks; the loop ends when read returns 0 or -1.
                    byte[] buffer = new byte[1 << 10];
                    int read = -1;
                    while ((read = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    return path;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }

        // Fallback: read the file path from the data column
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        String path = null;
        if (cursor.moveToFirst()) {
            // Providers without a DATA column leave path null.
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (index >= 0) {
                path = cursor.getString(index);
            }
        }
        cursor.close();

        return path;
    }

    /**
     * The game activity must forward its onActivityResult here. Cancelled picks and results
     * without a URI send nothing, and so do request codes other than the two above.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity gameActivity = SdkUnity.getGameActivity();
        // Before init no result is delivered.
        if (gameActivity == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data != null ? data.getData() : null;
            if (uri != null) {
                SelectMediaResult selectMediaResult = new SelectMediaResult();
                // The path may be null and is sent as is; the game must handle a missing path.
                selectMediaResult.data = getPathFromUri(gameActivity, uri);

                if (requestCode == REQUEST_IMAGE_CODE) {
                    SdkUnity.sendToGame(MsgType.OnSelectImageResult, selectMediaResult);
                } else if (requestCode == REQUEST_VIDEO_CODE) {
                    SdkUnity.sendToGame(MsgType.OnSelectVideoResult, selectMediaResult);
                }
            }
        }
    }

    public static void selectImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Throws NullPointerException if init has not run. The pick returns through
        // onActivityResult with REQUEST_IMAGE_CODE.
        SdkUnity.getGameActivity().startActivityForResult(intent, REQUEST_IMAGE_CODE);
    }

    public static void selectVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        SdkUnity.getGameActivity().startActivityForResult(intent, REQUEST_VIDEO_CODE);
    }

    public static void shareTextToSystem(String content, String previewTitle, String imgFilePath) {
        // Null arguments become empty strings. Platform id -1 is passed straight to
        // SystemShareSender.
        doShare(-1,
                new SystemShareTextContent.Builder()
                        .setContent(content != null ? content : "")
                        .previewTitle(previewTitle != null ? previewTitle : "")
                        .previewImage(new ShareImageFileContent(imgFilePath != null ? imgFilePath : ""))
                        .build()
        );
    }

    public static void shareImageToSystem(String filePath) {
        doShare(-1, new ShareImageFileContent(filePath != null ? filePath : ""));
    }

    public static void shareVideoToSystem(String filePath) {
        doShare(-1, new ShareVideoFileContent(filePath != null ? filePath : ""));
    }

    /**
     * Sends exactly one OnShareCallback for each result. On success, message carries the payload
     * only when it is a String, and is null otherwise. On failure, resultCode and message come
     * from the error.
     */
    protected static void doShare(int platformId, ShareContent shareContent) {
        new SystemShareSender(SdkUnity.getGameActivity())
                .share(platformId, shareContent, new ResultCallback() {
                    @Override
                    public void onResult(ShareResult<?> result) {
                        BaseResult systemShareResult = new BaseResult();
                        if (result.isSuccess()) {
                            systemShareResult.message = result.getData() instanceof String ? (String) result.getData() : null;
                        } else {
                            systemShareResult.resultCode = result.getError().getCode();
                            systemShareResult.message = result.getError().getMessage();
                        }
                        SdkUnity.sendToGame(MsgType.OnShareCallback, systemShareResult);
                    }
                });
    }

    /**
     * Decodes the file into a Bitmap and re-encodes it with the given format and quality. Any
     * exception returns null, including a failed decode, because compress is then called on a null
     * bitmap.
     */
    private static byte[] getImageBytes(String path, Bitmap.CompressFormat format, int quality) {
        try {
            FileInputStream fs = new FileInputStream(path);
            Bitmap bm = BitmapFactory.decodeStream(fs);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(format, quality, stream);
            byte[] imageInByte = stream.toByteArray();
            fs.close();

            return imageInByte;
        } catch (Exception ex) {
            SdkUnity.logError("Exception in GetImageBytes(): " + ex.getMessage());
        }

        return null;
    }
}
