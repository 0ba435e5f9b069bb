/*
 * Edits one phone-book entry (slot index, name, number and an optional avatar) and sends it to the
 * selected device as a "PHBX" command through the web service. The avatar is either the saved
 * picture loaded from the intent's URL (source 1) or a new camera or gallery image that goes
 * through the system crop activity and is kept as PNG hex (source 2). A send reply that is a
 * command ID starts GetResponse polling through requestHandler, with a progress dialog and a 50 s
 * timer; these share progressDialog, timeoutTimer, retryCount and commandId. An answered poll
 * closes the screen with RESULT_OK through resultHandler. photoPath and photoName carry the
 * current temp file from camera to crop to result, and they are saved across recreation.
 */
package com.fw.gps.sostracker.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fw.gps.model.XCRoundImageView;
import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.PhotoChooserDialog;
import com.fw.gps.util.WebServiceRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both web service replies arrive in onResult: sendType 1 for the send and sendType 2 for each
 * poll.
 */
public class PhoneBook2Edit extends Activity implements OnClickListener,
        WebServiceRequest.ResultListener {

    private EditText nameEdit;

    private EditText phoneEdit;

    private XCRoundImageView avatarView;


    private ProgressDialog progressDialog;

    /**
     * Number of GetResponse polls made for the current command. It is set to 1 when a command ID
     * arrives, and polling stops after the third.
     */
    private int retryCount;

    /**
     * ID parsed from the send reply, sent as CommandID in every poll.
     */
    private int commandId;

    /**
     * Base image URL from the intent. The "avatar" extra is appended to it to load the saved
     * picture.
     */
    private String imageUrl;

    /**
     * Slot number of the entry and the first field of the PHBX parameter. It is 0 when the extra
     * is missing.
     */
    private int index;

    /**
     * 头像来源
     */
    private int avatarSource;

    /**
     * Lower-case hex of the avatar's PNG bytes, appended as the last parameter field. Its meaning
     * depends on avatarSource: 0 no avatar, 1 the saved remote picture, 2 a newly cropped picture.
     */
    private String avatarHex;

    /**
     * 50 s watchdog for the current command. Poll outcomes cancel it, and its own task clears the
     * field when it fires.
     */
    Timer timeoutTimer;

    /**
     * Builds a new non-cancelable spinner dialog for each message and stores it in progressDialog.
     * The timeout task reads that field to tell whether the command is still waiting.
     */
    private Handler progressShowHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                progressDialog = new ProgressDialog(PhoneBook2Edit.this);
                progressDialog.setMessage(getResources().getString(
                        R.string.commandsendwaitresponse));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        };
    };

    /**
     * Dismisses the dialog and nulls the field, so later hide messages do nothing.
     */
    private Handler progressHideHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        };
    };

    /**
     * Each message makes one GetResponse call (sendType 2) in the background. The reply returns to
     * onResult.
     */
    private Handler requestHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                WebServiceRequest request = new WebServiceRequest(
                        PhoneBook2Edit.this, 2,
                        false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put("TimeZones",
                        AppConfig.getInstance(PhoneBook2Edit.this).getTimeZone());
                request.addResultListener(PhoneBook2Edit.this);
                request.executeInBackground(params);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        };
    };

    /**
     * what 1 means the device answered: show a success toast, stop the timer, return RESULT_OK and
     * finish. Any other what (0 after three unanswered polls) shows the timeout toast and leaves
     * the screen open.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                progressHideHandler.sendEmptyMessage(0);
                if (msg.what == 1) {
                    Toast.makeText(PhoneBook2Edit.this,
                            R.string.commandsendsuccess, 3000).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    
                } else {
                    Toast.makeText(PhoneBook2Edit.this,
                            R.string.commandsendtimeout, 3000).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        };
    };

    PhotoChooserDialog photoDialog;

    private ImageLoader imageLoader;

    String photoName;

    String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Restoring these lets a camera or crop result that arrives after recreation still find
        // its file.
        if (savedInstanceState != null) {
            photoName = savedInstanceState.getString("photoName");
            photoPath = savedInstanceState.getString("photoPath");
        }
        setContentView(R.layout.phonebook2_edit);
        imageLoader = ImageLoader.getInstance(this);
        findViewById(R.id.button_back).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        nameEdit = (EditText) findViewById(R.id.editText_Name);
        phoneEdit = (EditText) findViewById(R.id.editText_Phone);
        avatarView = (XCRoundImageView) findViewById(R.id.imageView_Avatar);
        Intent intent = getIntent();
        index = intent.getIntExtra("index", 0);
        imageUrl = intent.getStringExtra("imgUrl");
        // The saved picture is loaded only when both the URL and the avatar name are non-empty.
        // Source 1 tells submit to encode whatever bitmap the view then holds.
        if (imageUrl != null && imageUrl.length() > 0) {
            if (intent.getStringExtra("avatar") != null
                    && intent.getStringExtra("avatar").length() > 0) {
                avatarSource = 1;
                imageLoader.displayImage(avatarView, imageUrl + intent.getStringExtra("avatar"),
                        0);
            }
        }
        nameEdit.setText(intent.getStringExtra("name"));
        phoneEdit.setText(intent.getStringExtra("phone"));
        findViewById(R.id.btn_submit).setOnClickListener(this);
        avatarView.setOnClickListener(this);
        Log.i("PhoneBook2Edit", "onCreate");
    }

    @Override
    public void onClick(View v) {
        // The parameter is "index,name,phone," followed by the avatar hex. For example, index 2,
        // name Ann and phone 123 with no avatar give "2,Ann,123,".
        if (v.getId() == R.id.btn_submit) {
            String parameter = index + ","
                    + nameEdit.getText().toString() + ","
                    + phoneEdit.getText().toString() + ",";
            // The remote picture loads asynchronously, so its hex is taken at submit time from the
            // view rather than at load time.
            if (avatarSource == 1) {
                Bitmap bitmap = avatarView.getBitmap();
                // the saved avatar has not loaded (yet): sending now would drop it
                if (bitmap == null) {
                    Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show();
                    return;
                }
                avatarHex = bytesToHex(toPngBytes(bitmap));
                parameter += avatarHex;
            } else if (avatarSource == 2) {
                parameter += avatarHex;
            }
            // sendType 1 routes the reply to the first branch of onResult.
            sendCommand("PHBX", parameter, 1);
        } else if (v.getId() == R.id.imageView_Avatar) {
            showPhotoChooser();
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect on the output.
     */
    private byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 100, bout);
        return bout.toByteArray();
    }
    
    /**
     * 打开图片选择对话框
     */
    private void showPhotoChooser() {
        // Cancelling the previous dialog keeps only one chooser open.
        if (photoDialog != null) {
            photoDialog.cancel();
        }
        photoDialog = new PhotoChooserDialog(this, R.string.select_photo);
        photoDialog.show();
        photoDialog.cameraButton.setText(R.string.camera);
        photoDialog.albumButton.setText(R.string.album);
        photoDialog.cancelButton.setText(R.string.cancel);
        photoDialog.cameraButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                photoDialog.cancel();
                // Request code 1 means camera and 2 means gallery. If permissions must be asked
                // first, onRequestPermissionsResult resumes the action with the same code.
                if (checkPermissions(1)) {
                    launchCamera();
                }
            }
        });
        photoDialog.albumButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                photoDialog.cancel();
                if (checkPermissions(2)) {
                    openGallery();
                }
            }
        });
    }
    
    /**
     * Returns true when the action can run now. Otherwise it requests all three permissions under
     * the caller's code and returns false.
     */
    private boolean checkPermissions(int requestCode) {
        // do not need ask for permissions below Android M (version 23)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // check permissions
        if (    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // request permissions if failed
        requestPermissions(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);

        return false;
    }    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, the camera permission, is checked. Any request code other than 1
        // opens the gallery.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                launchCamera();
            } else {
                openGallery();
            }
        }
    }    
    
    /**
     * 打开相机拍照
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Path and name are set before launch so that result case 1 can rebuild the same file. The
        // name is a 14-digit yyyyMMddHHmmss timestamp plus ".jpg".
        photoPath = Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/take/";
        photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        File tempFile = new File(photoPath);
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
        tempFile = new File(photoPath, photoName);

        // From KitKat on, the output is a content URI from the FileProvider with authority
        // packageName + ".fileprovider". Below that it is a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // create uri for temp file
            Uri outputUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempFile);

            // change intent extra for new uri
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        }
        else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }

        // In the capture contract, value 1 asks for high quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, 1);
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 2. The chosen image's URI comes back as data.getData().
        startActivityForResult(intent, 2);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 (camera) and 2 (gallery) lead to cropping, and code 3 is the crop result.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A null path or name means no capture is known to this instance, so there is
                    // no file to crop.
                    if (photoPath == null || photoName == null) {
                        return;
                    }

                    File tempFile = new File(photoPath);
                    if (!tempFile.exists()) {
                        tempFile.mkdirs();
                    }
                    tempFile = new File(photoPath, photoName);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        cropImage(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempFile));
                    }
                    else {
                        cropImage(Uri.fromFile(tempFile));
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    cropImage(data.getData());
                }
                break;
            case 3:
                // By now cropImage has pointed photoPath and photoName at the crop output file, so
                // this reads the cropped picture, not the camera shot.
                if (photoPath == null || photoName == null) {
                    return;
                }
                File file = new File(photoPath, photoName);
                Uri uri = Uri.fromFile(file);
                // 裁剪回来后读取裁剪结果
                try {
                    InputStream in = getContentResolver().openInputStream(uri);
                    // If decoding yields null, applyAvatar leaves the current avatar and source
                    // untouched.
                    applyAvatar(BitmapFactory.decodeStream(in));
                    in.close();
                }
                catch (IOException e) {
                    // An unreadable file is only logged, and the avatar stays as it was.
                    e.printStackTrace();
                }
                break;
        }
    }
    
    

    /**
     * Asks the crop activity for a square crop (aspect 32:32, that is 1:1) scaled to 132×132 and
     * written as JPEG to a new file under "/temp/". It overwrites photoPath and photoName, so
     * result case 3 reads this output.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The crop app needs read access to open a FileProvider URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 32); // 裁剪框比例
        intent.putExtra("aspectY", 32);
        intent.putExtra("outputX", 132);// 输出图片大小
        intent.putExtra("outputY", 132);

        // The new timestamped name makes each crop write its own file.
        photoPath = Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/temp/";
        photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        File tempFile = new File(photoPath);
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath, photoName)));
        intent.putExtra("outputFormat", CompressFormat.JPEG.toString());// 图片格式
        startActivityForResult(intent, 3);
    }

    /**
     * A null bitmap is ignored. A decoded one is shown, encoded once, and marked as source 2.
     */
    private void applyAvatar(Bitmap photo) {
        if (photo != null) {
            avatarView.setImageBitmap(photo);
            avatarHex = bytesToHex(toPngBytes(photo));
            avatarSource = 2;
        }
    }

    /**
     * Masks each byte to 0..255 and writes two lower-case hex digits. For example, byte -1 becomes
     * 0xFF, giving "ff", and byte 10 gives "a", padded to "0a". Returns null for null or empty
     * input.
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder("");
        if(data == null || data.length <= 0){
            return null;
        }
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Kept so the file names survive recreation while the camera or crop activity is in front.
        outState.putString("photoName", photoName);
        outState.putString("photoPath", photoPath);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onResume () {
        super.onResume();
    }
    
    
    /**
     * 发送指令
     */
    private void sendCommand(String type, String parameter,
            int sendType) {
        // Builds the SendCommandByAPP request for the selected device with an empty SN and Model
        // 0, and routes its reply to onResult under the given sendType.
        WebServiceRequest request = new WebServiceRequest(this, sendType,
                true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID",AppConfig.getInstance(this).getSelectedDevice());
        params.put("CommandType",type);
        params.put("Model", 0);
        params.put("Paramter", parameter);
        request.addResultListener(this);
        request.executeOnUi(params);
    }

    @Override
    public void onResult(String tag, int sendType, String result) {
        // A send reply of -1 to -5 is a failure code with its own message. Any other reply is
        // taken as the numeric command ID.
        if (sendType == 1) {
            Log.e("print", "------result----"+result);
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.device_offline, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, 3000)
                        .show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, 3000).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.commandsave, 3000).show();
            } else {
                // Starts waiting: shows the dialog, replaces any earlier timer and schedules the
                // 50 s timeout.
                progressShowHandler.sendEmptyMessage(0);
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Timer threads have no Looper, and Toast needs one on the calling thread, so
                        // the toast is shown from the main thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A non-null dialog means no poll outcome has closed it yet. If
                                // one has, the timer shows nothing.
                                if (progressDialog != null) {
                                        Toast.makeText(PhoneBook2Edit.this,
                                                R.string.commandsendtimeout, 3000)
                                                .show();
                                    progressHideHandler.sendEmptyMessage(0);
                                }
                            }
                        });
                        timeoutTimer = null;
                    }
                }, 50 * 1000);
                // The first poll counts as 1. The reply is then parsed as the command ID that
                // every poll sends.
                retryCount = 1;
                commandId = Integer.parseInt(result);
                requestHandler.sendEmptyMessage(0);
                
            }
        } else if (sendType == 2) {
            try {
                JSONObject object = new JSONObject(result);
                int state = object.getInt("state");
                if (state == 0) {
                    // State 0 with isResponse 0 means the query worked but the device has not
                    // answered yet.
                    if (object.getInt("isResponse") == 0) {
                        // Polls 1 and 2 unanswered: wait 5 s, count up and poll again. Poll 3
                        // unanswered: resultHandler(0) shows the timeout.
                        if (retryCount < 3) {
                            try {
                                // Pauses the thread onResult runs on for 5 s before the next poll.
                                Thread.sleep(5 * 1000);
                            } catch (InterruptedException exception) {
                                exception.printStackTrace();
                            }
                            retryCount++;
                            requestHandler.sendEmptyMessage(0);
                        } else {
                            resultHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // Answered: resultHandler(1) hides the dialog and closes with RESULT_OK.
                        resultHandler.sendEmptyMessage(1);
                    }
                } else if (state == 2002) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    progressHideHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.no_result, 3000).show();
                } else {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    progressHideHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.getdataerror, 3000)
                            .show();
                }
            } catch (JSONException exception) {
                // A malformed reply is only logged, so the dialog and timer stay until the timeout
                // fires.
                exception.printStackTrace();
            }

        }
    }
}
