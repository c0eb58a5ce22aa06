/*
 * Lets the user attach one image or MP4 file, picked from the gallery or taken with the camera,
 * and keeps its path in selectedFilePath. initFileSelectButton wires a view to
 * showFileSourceDialog, which leads to openGallery or openCamera. Each of these checks runtime
 * permissions first, and a refused check issues a request whose answer in
 * onRequestPermissionsResult retries the same action. onActivityResult parks results in
 * pendingResult, and onPostResume hands them to handlePickedResult: request code 1 resolves a
 * gallery path, copies and re-encodes images, then calls the stored ResultCallback, and request
 * code 5 validates and re-encodes the camera photo.
 */
package club.seltavik.app.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import club.seltavik.app.BaseActivity;
import club.seltavik.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 画像選択と端末側個別の選択処理を扱う Activity。
 */
public class MediaPickerActivity extends BaseActivity {

    /**
     * The last activity result that has not been handled yet, or null when there is none.
     */
    private PendingResult pendingResult;
    /**
     * Single slot set by startActivityWithCallback and called by handlePickedResult for successful
     * request-code-1 results; a newer launch replaces the older callback.
     */
    private ResultCallback resultCallback;
    /**
     * The permission-result switch matches the literals 1000, 2000, 3000 and 4000, so these
     * request-code values must stay equal to those cases for answers to be routed.
     */
    public int REQUEST_WRITE_STORAGE = 1000;
    public int REQUEST_READ_STORAGE = 2000;
    public int REQUEST_CAMERA = 3000;
    public int REQUEST_WRITE_STORAGE_SECONDARY = 4000;
    /**
     * Null until initFileSelectButton finds the view; validateSelectedFile changes its background
     * only when it is set.
     */
    private LinearLayout fileSelectLayout;
    /**
     * null means nothing is selected. validateSelectedFile sets it back to null when it rejects a
     * file.
     */
    private String selectedFilePath;
    /**
     * Set by openCamera before capture to the file the camera app writes; a successful
     * request-code-5 result copies it into selectedFilePath.
     */
    private String cameraFilePath;
    private TextView cameraLabel;

    @Override
    public void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            InputMethodManager imm
                    = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Launches the same gallery picker as openGallery, but its callback only stores the returned
     * path and marks textView as selected, without calling validateSelectedFile.
     */
    public void pickImage(TextView textView) {
        // && short-circuits, so the write permission is only checked and requested once read is
        // granted. If either check fails, a permission request is issued and nothing is launched
        // here.
        if (this.checkReadStoragePermission() && this.checkWriteStoragePermission()) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.startActivityWithCallback(intent, new ResultCallback() {
                @Override
                public void onResult(int resultCode, Intent data) {
                    // file_name is the extra that handlePickedResult puts into the result intent
                    // before calling this callback.
                    MediaPickerActivity.this.selectedFilePath = data.getStringExtra("file_name");
                    textView.setText(R.string.selected);
                }
            });
        }
    }

    /**
     * Checks the extension and the size of the selected file. On a rejection it shows a dialog and
     * clears selectedFilePath, and on acceptance it marks the file-select button active.
     */
    public void validateSelectedFile() {
        Resources resources = getResources();
        if (this.selectedFilePath == null) {
            return;
        }
        File file = new File(this.selectedFilePath);
        long fileSize = file.length();
        String fileName = file.getName();
        // The extension is taken after the last dot, so "a.b.png" yields "png"; a name with no dot
        // keeps extension null and is rejected below.
        int lastDotIndex = fileName.lastIndexOf('.');
        String extension = null;
        if (0 <= lastDotIndex) {
            extension = fileName.substring(lastDotIndex + 1);
        }

        MimeTypeMap mimetypeMap = MimeTypeMap.getSingleton();
        // Lower-casing first makes "PHOTO.JPG" map the same way as "photo.jpg".
        String mimeType = extension == null ? null : mimetypeMap.getMimeTypeFromExtension(extension.toLowerCase());
        // A null MIME type is turned into "" because a switch on a null String throws
        // NullPointerException; "" then falls through to the rejection branch.
        switch (mimeType == null ? "" : mimeType) {
            case "image/png":
            case "image/PNG":
            case "image/gif":
            case "image/GIF":
            case "image/jpeg":
            case "image/JPEG":
            case "video/mp4":
                break;
            default:
                // An unsupported type shows the same dialog as the size check further down.
                this.showMessageDialog(
                        resources.getString(R.string.file_select),
                        resources.getString(R.string.error_file_size)
                );
                this.selectedFilePath = null;
                return;
        }

        // 0x600000 is 6,291,456 bytes (6 MiB). A larger file is rejected, so the next send goes
        // without it. file.length() is 0 for a missing file, so such a file passes this check.
        if (0x600000 < fileSize) {
            this.showMessageDialog(
                    resources.getString(R.string.file_select),
                    resources.getString(R.string.error_file_size)
            );
            this.selectedFilePath = null;
        } else if (this.fileSelectLayout != null) {
            // The active background is the only visible sign that a file was accepted.
            this.fileSelectLayout.setBackgroundResource(R.drawable.btn_plus_active);
        }
    }

    public void clearSelectedPath() {
        this.selectedFilePath = null;
    }

    public void showFileSourceDialog() {
        try {
            // Hiding the keyboard first keeps it from covering the dialog's buttons.
            this.hideKeyboard();
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(R.string.file_select);
            ab.setMessage(R.string.file_message);
            ab.setPositiveButton(R.string.gallery_start, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    MediaPickerActivity.this.openGallery();
                }
            });
            ab.setNeutralButton(R.string.camera_start, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    MediaPickerActivity.this.openCamera();
                }
            });
            AlertDialog alert = ab.create();
            alert.show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void initFileSelectButton() {
        // findViewById searches the current content view, so this must run after the layout is
        // set; a layout without selectFile leaves the button unwired.
        this.fileSelectLayout = findViewById(R.id.selectFile);
        if (this.fileSelectLayout == null) {
            return;
        }
        this.fileSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPickerActivity.this.showFileSourceDialog();
            }
        });
    }

    /**
     * 戻りデータは onPostResume まで保留する。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the latest result is kept; a second result that arrives before onPostResume
        // replaces the first.
        this.pendingResult = new PendingResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // progressDialog is inherited; a dialog that is showing is dismissed when the
        // configuration changes.
        if (this.progressDialog == null) {
            return;
        }
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Handling is deferred to this point so the result is processed while the activity is
        // resumed, and pendingResult is cleared afterwards so a later resume does not process it
        // again.
        if (this.pendingResult != null) {
            this.handlePickedResult(
                    this.pendingResult.requestCode,
                    this.pendingResult.resultCode,
                    this.pendingResult.data
            );
            this.pendingResult = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResult
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        String message = "";
        switch (requestCode) {
            case 1000:
                // Only the first grant entry is checked. An empty array, as returned for an
                // interrupted request, counts as a denial and leads to the alert.
                if (0 < grantResult.length
                        && PackageManager.PERMISSION_GRANTED == grantResult[0]) {
                    // Retrying calls the checks again, so permissions are granted step by step.
                    // Example: with neither granted, openGallery requests read (2000); once
                    // granted it runs again, requests write (1000); once that is granted too, the
                    // picker launches.
                    this.openGallery();
                    return;
                }
                message = "ファイルにアクセス出来ませんでした。";
                break;
            case 2000:
                if (0 < grantResult.length
                        && PackageManager.PERMISSION_GRANTED == grantResult[0]) {
                    this.openGallery();
                    return;
                }
                message = "ギャラリーが読み込めませんでした。";
                break;
            case 3000:
            // 4000 comes from checkWriteStoragePermissionSecondary, which only openCamera uses, so
            // granting it resumes the camera rather than the gallery.
            case 4000:
                if (0 < grantResult.length
                        && PackageManager.PERMISSION_GRANTED == grantResult[0]) {
                    this.openCamera();
                    return;
                }
                message = "カメラが使用できませんでした。";
                break;
            // Request codes not issued by this class are ignored.
            default:
                return;
        }
        this.showAlert(message, "パーミッションの許可を行なってください。");
    }

    /**
     * Returns "image" only for PNG, GIF or JPEG MIME types; MP4 and unknown or missing types give
     * "". Expects selectedFilePath to be set.
     */
    public String getSelectedMediaType() {
        String extension = MimeTypeMap.getFileExtensionFromUrl(this.selectedFilePath);
        MimeTypeMap mimetypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimetypeMap.getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            return "";
        }
        switch (mimeType) {
            case "image/png":
            case "image/PNG":
            case "image/gif":
            case "image/GIF":
            case "image/jpeg":
            case "image/JPEG":
                return "image";
        }
        return "";
    }

    public String getSelectedFilePath() {
        return this.selectedFilePath;
    }

    protected void handlePickedResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one startActivityWithCallback always uses for the gallery picker.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                // ギャラリー選択
                Uri uri = data.getData();
                // The MediaStore DATA column gives the file-system path of the picked item, and
                // only the first row of the cursor is read.
                String[] columns = {MediaStore.Images.Media.DATA};
                ContentResolver cr = this.getContentResolver();
                Cursor cursor = cr.query(uri, columns, null, null, null);
                cursor.moveToFirst();
                // ファイルのフルパスを取得する
                this.selectedFilePath = cursor.getString(cursor.getColumnIndex(columns[0]));
                cursor.close();
                // Only images are copied and re-encoded; any other type keeps pointing at the
                // original file.
                if (this.getSelectedMediaType().equals("image")) {
                    // パス取得と保存先をフルパスで取ってくる
                    File destPath = new File(
                            this.getApplicationContext()
                                    .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                            "IMG"
                    );
                    // 保存先のディレクトリを生成
                    destPath.mkdirs();
                    // ファイル名のフルパス
                    String destFilePath = String.format("%s/%s.jpg", destPath.getPath(), "tmp2");
                    try {
                        // コピー処理
                        InputStream in = new FileInputStream(this.selectedFilePath);
                        OutputStream out = new FileOutputStream(destFilePath);
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks until read returns -1 at end of file.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }

                        out.close();
                        in.close();
                        // The path switches to the copy only after both streams close; if an
                        // IOException occurs before this line, selectedFilePath still holds the
                        // source path and the callback below receives that path.
                        this.selectedFilePath = destFilePath;
                        this.compressSelectedImage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The path goes back through the file_name extra, which the pickImage and
                // openGallery callbacks read; cancelled or data-less results never reach the
                // callback.
                data.putExtra("file_name", "" + this.selectedFilePath);
                this.resultCallback.onResult(resultCode, data);
            }
        }
        // Request code 5 is the camera capture from openCamera, which writes the photo to
        // cameraFilePath.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                this.selectedFilePath = this.cameraFilePath;
                // Validation runs on the raw photo before re-encoding. If it rejects the file and
                // clears the path, compressSelectedImage returns early because the path is null.
                this.validateSelectedFile();
                if (this.cameraLabel != null) {
                    this.cameraLabel.setText(R.string.from_camera);
                }
                this.compressSelectedImage();
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                }
            }
        }
    }

    /**
     * カメラアクセスの許可をチェックするよ
     */
    public boolean checkCameraPermission() {
        // Runtime permissions exist only from Android M on, so older versions always report the
        // permission as granted.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (PackageManager.PERMISSION_GRANTED == checkResult) {
                return true;
            } else {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

                String[] permissions = {Manifest.permission.CAMERA};
                if (showRationale) {
                    // A refused check returns false right away; the user's answer arrives later in
                    // onRequestPermissionsResult under REQUEST_CAMERA.
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA);
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 外部ストレージへの読み込みをチェックするよ
     */
    public boolean checkReadStoragePermission() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (PackageManager.PERMISSION_GRANTED == checkResult) {
                return true;
            } else {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);

                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                if (showRationale) {
                    // The answer is routed under REQUEST_READ_STORAGE, which
                    // onRequestPermissionsResult maps back to openGallery.
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_READ_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_READ_STORAGE);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 外部ストレージへの書き込みをチェックするよ
     */
    public boolean checkWriteStoragePermission() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (PackageManager.PERMISSION_GRANTED == checkResult) {
                return true;
            } else {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (showRationale) {
                    // The answer is routed under REQUEST_WRITE_STORAGE, which
                    // onRequestPermissionsResult maps back to openGallery.
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_WRITE_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_WRITE_STORAGE);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 外部ストレージへの書き込みをチェックするよ
     */
    public boolean checkWriteStoragePermissionSecondary() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (PackageManager.PERMISSION_GRANTED == checkResult) {
                return true;
            } else {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (showRationale) {
                    // Same check as checkWriteStoragePermission, but the answer is routed under
                    // REQUEST_WRITE_STORAGE_SECONDARY, so a grant resumes openCamera.
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_WRITE_STORAGE_SECONDARY);
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_WRITE_STORAGE_SECONDARY);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites the selected image in place as a JPEG at quality 100. It first applies the EXIF
     * rotation, then downsamples when either side is over 1000 pixels.
     */
    public void compressSelectedImage() {
        int defaultOrientation = ExifInterface.ORIENTATION_NORMAL;
        String filePath = this.getSelectedFilePath();
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, defaultOrientation);
            Matrix matrix = new Matrix();
            // EXIF の Orientation 値に応じて回転させる
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(0);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f, 0f, 0f);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270f, 0f, 0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(90f, 0f, 0f);
                    break;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // scale can be chosen before the full decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);

            // リサイズ後の画像サイズ設定
            int resizedHeight = opts.outHeight;
            int resizedWidth = opts.outWidth;
            int maxSize = 1000;
            int sampleSize = 1;
            // The factor is the shorter side divided by 1000, rounded. Example: 4000x3000 gives
            // round(3000/1000) = 3, and the decoder uses the power of two below it, 2, giving
            // 2000x1500; 1200x800 gives round(0.8) = 1, so no downsampling.
            if (maxSize < resizedHeight || maxSize < resizedWidth) {
                if (resizedWidth > resizedHeight) {
                    sampleSize = Math.round((float) resizedHeight / (float) maxSize);
                } else {
                    sampleSize = Math.round((float) resizedWidth / (float) maxSize);
                }
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sampleSize;
            //キャッシュを作成して保存
            Bitmap resizedCache = BitmapFactory.decodeFile(this.getSelectedFilePath(), opts);
            Bitmap bmp = Bitmap.createBitmap(resizedCache, 0, 0, resizedCache.getWidth(), resizedCache.getHeight(), matrix, true);
            FileOutputStream out = new FileOutputStream(this.getSelectedFilePath());
            // Bitmap.compress writes no EXIF orientation tag, so the rotation is baked into the
            // pixels; an IOException only logs and may leave the file partly written.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every launch uses request code 1, which handlePickedResult treats as a gallery pick, and the
     * callback is stored before the launch so it is in place when the result returns.
     */
    public void startActivityWithCallback(Intent intent, ResultCallback callback) {
        this.resultCallback = callback;
        this.startActivityForResult(intent, 1);
    }

    /**
     * ギャラリーへの接続を行うよ
     */
    public void openGallery() {
        if (this.checkReadStoragePermission() && this.checkWriteStoragePermission()) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.startActivityWithCallback(intent, new ResultCallback() {
                @Override
                public void onResult(int resultCode, Intent data) {
                    MediaPickerActivity.this.selectedFilePath = data.getStringExtra("file_name");
                    // Gallery picks go through validateSelectedFile, which may clear the path and
                    // show an error.
                    MediaPickerActivity.this.validateSelectedFile();
                }
            });
        }
    }

    /**
     * カメラのアクセスを行うよ
     */
    public void openCamera() {
        if (this.checkCameraPermission() && this.checkWriteStoragePermissionSecondary()) {
            Uri fileUri;
            // From Android M on, the camera app gets a content URI from FileProvider; the
            // authority package name plus ".fileprovider" must match a provider declared by the
            // app, or getUriForFile throws IllegalArgumentException.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                // パス取得と保存先をフルパスで取ってくる
                File destPath = new File(
                        this.getApplicationContext()
                                .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "IMG"
                );
                // 保存先のディレクトリを生成
                destPath.mkdirs();
                // ファイル名のフルパス
                this.cameraFilePath = String.format("%s/%s.jpg", destPath.getPath(), "tmp");
                File file = new File(this.cameraFilePath);
                fileUri = FileProvider.getUriForFile(
                        this,
                        this.getApplicationContext().getPackageName() + ".fileprovider",
                        file
                );
            } else {
                //SDカードのDCIMディレクトリを取得する
                this.cameraFilePath = Environment.getExternalStorageDirectory().toString() + "/DCIM/tmp.jpg";
                fileUri = Uri.fromFile(new File(this.cameraFilePath));
            }
            Intent mediaCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            mediaCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // Code 5 routes the result to the camera branch of handlePickedResult.
            this.startActivityForResult(mediaCaptureIntent, 5);
        }
    }

    /**
     * Immutable snapshot of one onActivityResult call, kept until onPostResume.
     */
    private class PendingResult {
        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        private PendingResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Called only for successful gallery results (request code 1) that carry data, with file_name
     * holding the path.
     */
    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }
}
