/*
 * Foreground service that polls the server every ten seconds for new warnings and voice messages
 * and raises notifications for them. A background thread only posts to pollHandler. If the
 * alarm-alert setting is on, the handler issues a GetNewWarn and a GetVoiceImgNewAlter request.
 * onResult routes replies by request id. Warning replies advance lastWarnId and show a
 * notification that opens DeviceMessage. Voice replies update voiceId and currentDeviceId and may
 * call showVoiceNotification, which opens VoiceComm. A warning state of 3001 triggers a Login
 * request whose reply stores key2018. On O and later, four channels cover each mix of sound and
 * vibration, and the channel is chosen by name suffix.
 */
package com.fw.gps.sostracker.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.sostracker.R;
import com.fw.gps.sostracker.activity.DeviceMessage;
import com.fw.gps.sostracker.activity.Main;
import com.fw.gps.sostracker.activity.VoiceComm;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel APIs are still guarded by runtime SDK checks. Before O, the sound and vibration settings
 * go into the notification's defaults flags instead.
 */
@TargetApi(Build.VERSION_CODES.O)
public class Alert extends Service implements ResultListener {
    /**
     * 语音报警
     */
    private final int kindVoice = 1;
    /**
     * 其他类型报警
     */
    private final int kindWarn = 0;
    /**
     * The request ids kindWarn (0), kindVoice (1) and this one (100) route replies in onResult,
     * so they must stay distinct.
     */
    private static int LOGIN_REQUEST_CODE = 100;
    /**
     * Null-checked before channels are created in onStartCommand.
     */
    private NotificationManager notificationManager;
    /**
     * Created once in onCreate and started from both onStart and onStartCommand. Thread.start on a
     * thread already running throws IllegalThreadStateException, which both catch blocks absorb,
     * so the loop runs once.
     */
    private Thread notifyThread = null;
    /**
     * Sent as LastID. It starts at 0 and takes the "id" of each warning reply that carries one.
     */
    private int lastWarnId;
    /**
     * Sent as VoiceId; set to the ID of the last element in each voice reply.
     */
    private int voiceId;
    /**
     * DeviceId of the last element in the latest voice reply. showVoiceNotification uses it to
     * find the device name and fill the intent extra.
     */
    int currentDeviceId;
    /**
     * Each warning's and voice's PendingIntent gets its own request code. With flags 0, intents
     * that differ only in extras would otherwise reuse the first one's extras.
     */
    private int notificationId;
    /**
     * The first voice reply only records voiceId and currentDeviceId. Voice messages already
     * waiting at startup therefore raise no notification; a first reply of none (2002) clears it.
     */
    private boolean firstLoad = true;
    /**
     * The suffixes appended in showVoiceNotification and onResult must build exactly these IDs.
     * For example, with sound and vibration both on, "Notification" + "_Sound" + "_Vibration"
     * equals CHANNEL_SOUND_VIBRATION_ID; with sound only, it gives CHANNEL_SOUND_ID.
     */
    private String CHANNEL_ID = "Notification";
    private String CHANNEL_SOUND_ID = CHANNEL_ID + "_Sound";
    private String CHANNEL_VIBRATION_ID = CHANNEL_ID + "_Vibration";
    private String CHANNEL_SOUND_VIBRATION_ID = CHANNEL_ID + "_Sound_Vibration";

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The thread itself makes no requests. It only posts messages, and the requests run from
        // pollHandler's thread.
        notifyThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        pollHandler.sendEmptyMessage(0);
                        // The first poll is posted immediately, then one every 10 seconds. The
                        // interrupt in onDestroy ends the loop through the InterruptedException.
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            // super.onStartCommand at the end of onStartCommand calls this method, so this start
            // is a repeat and its exception is silently dropped.
            notifyThread.start();
        } catch (Exception e) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /**
             * 默认
             */
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            /**
             * 声音
             */
            NotificationChannel channelSound = new NotificationChannel(CHANNEL_SOUND_ID, CHANNEL_SOUND_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channelSound.enableLights(false);
            channelSound.setShowBadge(false);
            channelSound.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channelSound);
            }

            /**
             * 震动
             */
            NotificationChannel channelVibration = new NotificationChannel(CHANNEL_VIBRATION_ID, CHANNEL_VIBRATION_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channelVibration.enableLights(false);
            channelVibration.setShowBadge(false);
            channelVibration.enableVibration(true);
            channelVibration.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channelVibration);
            }

            /**
             * 声音和震动
             */
            NotificationChannel channelSoundVibration = new NotificationChannel(CHANNEL_SOUND_VIBRATION_ID, CHANNEL_SOUND_VIBRATION_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channelSoundVibration.enableLights(false);
            channelSoundVibration.setShowBadge(false);
            channelSoundVibration.enableVibration(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channelSoundVibration);
            }
        }

        Intent background = new Intent(this, Main.class);
        Notification notification;
        // Foreground notification that opens Main, using request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, background, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setChannelId(CHANNEL_ID)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }
        notification.defaults = Notification.DEFAULT_VIBRATE;
        // Warning and voice notifications are also posted with id 1, so each new one replaces
        // whatever is shown under that id, including this one.
        startForeground(1, notification);

        if (notifyThread != null) {
            try {
                notifyThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("HandlerLeak")
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // The setting is re-read on every tick, so turning alerts on or off takes effect
                // within 10 seconds while the loop keeps running.
                if (!AppConfig.getInstance(Alert.this).isAlarmAlert()) {
                    return;
                }
                // Both requests go out on each tick, and their replies are told apart in onResult
                // by id.
                requestNewWarnings();
                requestVoiceAlert();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @SuppressLint("NewApi")
    private void showVoiceNotification() {
        //发送通知的消息管理器 
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = CHANNEL_ID;
            if (AppConfig.getInstance(this).isAlertSound()) {
                channelId += "_Sound";
            }
            if (AppConfig.getInstance(this).isAlertVibration()) {
                channelId += "_Vibration";
            }
            builder.setChannelId(channelId);
        }

        Intent intent = new Intent();
        String deviceName = "";
        Application application = (Application) getApplication();
        // With login type 0, the device's name is looked up in the shared device list by
        // currentDeviceId. Otherwise the selected device's name is used and no deviceId extra is
        // added.
        if (AppConfig.getInstance(this).getLoginType() == 0) {
            intent.setClass(this, VoiceComm.class);
            intent.putExtra("deviceId", currentDeviceId);
            // If no entry matches, the title stays empty and no deviceName extra is set.
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject obj = Application.getDeviceList().getJSONObject(i);
                    if (currentDeviceId == obj.getInt("id")) {
                        deviceName = obj.getString("name");
                        intent.putExtra("deviceName", deviceName);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            intent.setClass(this, VoiceComm.class);
            deviceName = AppConfig.getInstance(this).getSelectedDeviceName();
        }
        // Its own request code, as for warnings, so the extras name this voice's device.
        notificationId++;
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, 0);

        builder.setContentIntent(contentIntent);
        builder.setContentTitle(deviceName);
        builder.setContentText(application.getContext().getResources().getString(R.string.voice));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setFullScreenIntent(contentIntent, false);
        }
        Notification notification = builder.getNotification();
        // Before O, sound and vibration come from the defaults flags; from O on, they come from
        // the channel picked above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (AppConfig.getInstance(this).isAlertVibration()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (AppConfig.getInstance(this).isAlertSound()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        manager.notify(1, notification);
    }

    /**
     * 请求语音报警图片
     */
    private void requestVoiceAlert() {
        WebServiceRequest request = new WebServiceRequest(this, kindVoice, false, "GetVoiceImgNewAlter");
        HashMap<String, Object> args = new HashMap<String, Object>();
        if (AppConfig.getInstance(this).getLoginType() == 0) {
            args.put("ID", AppConfig.getInstance(this).getUserId());
        } else {
            args.put("ID", AppConfig.getInstance(this).getSelectedDevice());
        }
        args.put("TypeID", AppConfig.getInstance(this).getLoginType());
        // Passes the last voice id seen so the server can reply with newer entries; ImgID is
        // always 0.
        args.put("VoiceId", voiceId);
        args.put("ImgID", 0);
        args.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
        args.put("Language", getResources().getConfiguration().locale.getLanguage());
        request.addResultListener(this);
        request.executeOnUi(args);
    }

    /**
     * 请求新的报警信息
     */
    private void requestNewWarnings() {
        WebServiceRequest request = new WebServiceRequest(this, kindWarn, false, "GetNewWarn");
        HashMap<String, Object> args = new HashMap<String, Object>();
        if (AppConfig.getInstance(this).getLoginType() == 0) {
            args.put("ID", AppConfig.getInstance(this).getUserId());
        } else {
            args.put("ID", AppConfig.getInstance(this).getSelectedDevice());
        }
        args.put("TypeID", AppConfig.getInstance(this).getLoginType());
        // Starts at 0 on a fresh service, then carries the id from the latest reply.
        args.put("LastID", lastWarnId);
        args.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
        args.put("Language", getResources().getConfiguration().locale.getLanguage());
        request.addResultListener(this);
        request.executeOnUi(args);
    }

    @Override
    public void onDestroy() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes any warning or voice notification still showing.
        nm.cancelAll();
        if (notifyThread != null) {
            notifyThread.interrupt();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResult(String method, int id, String result) {
        try {
            JSONObject json = new JSONObject(result);

            // Warning reply: state 0 means a new warning to show, 3001 may trigger a re-login, and
            // any other state only updates lastWarnId when an id is present.
            if (id == kindWarn) {
                int state = json.getInt("state");
                if (state == 0) {
                    // Advanced before the notification is built, so the next poll asks past this
                    // warning even if building it fails.
                    lastWarnId = json.getInt("id");
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification.Builder builder = new Notification.Builder(this);
                    builder.setSmallIcon(R.drawable.icon)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = CHANNEL_ID;
                        if (AppConfig.getInstance(this).isAlertSound()) {
                            channelId += "_Sound";
                        }
                        if (AppConfig.getInstance(this).isAlertVibration()) {
                            channelId += "_Vibration";
                        }
                        builder.setChannelId(channelId);
                    }

                    Intent intent = new Intent();
                    String deviceName = "";
                    if (AppConfig.getInstance(this).getLoginType() == 0) {
                        intent.setClass(this, DeviceMessage.class);
                        intent.putExtra("deviceId", json.getInt("deviceID"));
                        for (int i = 0; i < Application.getDeviceList().length(); i++) {
                            try {
                                JSONObject obj = Application.getDeviceList().getJSONObject(i);
                                if (json.getInt("deviceID") == obj.getInt("id")) {
                                    deviceName = obj.getString("name");
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        deviceName = AppConfig.getInstance(this).getSelectedDeviceName();
                        intent.setClass(this, DeviceMessage.class);
                    }
                    notificationId++;
                    PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, 0);

                    builder.setContentIntent(contentIntent);
                    // Device name and warnTxt are joined with no separator; for example, "Car" and
                    // "Alarm" give "CarAlarm".
                    builder.setContentTitle(deviceName + json.getString("warnTxt"));
                    builder.setContentText(json.getString("warnTime"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setFullScreenIntent(contentIntent, false);
                    }
                    Notification notification = builder.getNotification();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (AppConfig.getInstance(this).isAlertVibration()) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }
                        if (AppConfig.getInstance(this).isAlertSound()) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                    }

                    manager.notify(1, notification);
                } else if (state == 3001) {
                    // Re-login happens only when a non-empty key2018 is stored. Once key2018 is
                    // stored as empty, further 3001 replies do nothing.
                    if (AppConfig.getInstance(this).getKey2018() != null && AppConfig.getInstance(this).getKey2018().length() > 0) {
                        login();
                    }
                } else {
                    try {
                        if (json.has("id")) {
                            lastWarnId = json.getInt("id");
                        }
                    } catch (JSONException e) {
                    }
                }
            } else if (id == kindVoice) {
                int state = json.getInt("state");
                if (state == 0) {
                    JSONArray array = json.getJSONArray("arr");
                    // voiceId comes from the last element only, while currentDeviceId is
                    // overwritten on every pass. For example,
                    // [{ID:5,DeviceId:7},{ID:9,DeviceId:3}] leaves voiceId 9 and currentDeviceId
                    // 3. An empty array changes neither.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (i == array.length() - 1) {
                            voiceId = obj.getInt("ID");
                        }
                        currentDeviceId = obj.getInt("DeviceId");
                    }

                    if (firstLoad) {
                        firstLoad = false;
                    } else {
                        // At most one notification per reply, whatever the array length, and none
                        // when the device equals the stored voice-show device.
                        if (currentDeviceId != AppConfig.getInstance(this).getVoiceShowDevice()) {
                            showVoiceNotification();
                        }
                    }
                } else if (state == 2002) {
                    // Nothing waited at start, so the next voice is new and is notified.
                    firstLoad = false;
                }
            } else if (id == LOGIN_REQUEST_CODE) {
                int state = json.getInt("state");
                // key2018 is read from the embedded userInfo or deviceInfo JSON string, depending
                // on login type. If the key is absent, an empty value is stored.
                if (state == 0) {
                    if (AppConfig.getInstance(this).getLoginType() == 0) {
                        try {
                            JSONObject obj = new JSONObject(json.getString("userInfo"));
                            if (obj.has("key2018")) {
                                AppConfig.getInstance(this).setKey2018(obj.getString("key2018"));
                            } else {
                                AppConfig.getInstance(this).setKey2018("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject obj = new JSONObject(json.getString("deviceInfo"));
                            if (obj.has("key2018")) {
                                AppConfig.getInstance(this).setKey2018(obj.getString("key2018"));
                            } else {
                                AppConfig.getInstance(this).setKey2018("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any non-zero login state ends the whole app process, not just this service.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录
     */
    private void login() {
        // Offset in milliseconds, DST included. For UTC+5:30 it is 19800000, giving 330 minutes, 5
        // hours and "5:30". For UTC-3:30 it is -210 minutes and -3 hours (truncated), and abs(-210
        // + 180) = 30 gives "-3:30".
        int offset = Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        int minutes = offset / (60 * 1000);
        int hours = minutes / 60;
        // LOGIN_REQUEST_CODE routes the reply to the login branch of onResult.
        WebServiceRequest request = new WebServiceRequest(this, LOGIN_REQUEST_CODE, false, "Login");
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("Name", AppConfig.getInstance(this).getUserName());
        args.put("Pass", AppConfig.getInstance(this).getUserPass());
        args.put("LoginType", AppConfig.getInstance(this).getLoginType());
        args.put("GMT", hours + ":" + String.format("%02d", Math.abs(minutes - hours * 60)));
        args.put("LoginAPP", Application.loginApp);
        request.addResultListener(this);
        request.executeOnUi(args);
    }
}
