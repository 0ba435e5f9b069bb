/*
 * Builds a list of call and monitoring actions for the selected device, with the entries chosen by
 * its model number, and runs the one the user taps: calling the device's phone number, opening
 * VoiceComm, or sending a MONITOR command. onCreate requests the device detail so that devicePhone
 * is filled in before a call is made. A monitor command goes from the dialog to sendCommand
 * (request id 1). onResult then shows a progress dialog, starts a 50-second timeout and posts to
 * getResponseHandler, which polls GetResponse (request id 2) until there is a reply, a final state
 * or the retry limit. The fields command, commandId, retryCount, progressDialog and timeoutTimer
 * carry state between these steps.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

/**
 * Shows per-device call and monitoring actions. Web-service results come back through onResult,
 * keyed by the request id each request was built with: 0 for device detail and settings, 1 for
 * sending a command, 2 for polling its response.
 */
public class Conversation extends Activity implements WebServiceRequest.ResultListener {
    /**
     * Maps a menu string resource id to its drawable id. getView sets an icon only for ids found
     * here, so this map must be filled before the list draws any rows.
     */
    private Map<Integer, Integer> iconMap;
    private ListView listView;
    private ItemAdapter adapter;

    /**
     * Rebuilt each time a dialog is shown, so it only refers to the most recently opened dialog.
     */
    AlertDialog.Builder dialogBuilder;
    LinearLayout dialogLayout;
    /**
     * Read again when the monitor dialog's confirm button is pressed, so it must be the field
     * created by the dialog that is currently showing.
     */
    EditText monitorNumberInput;

    /**
     * Holds string resource ids in display order. A list position is used directly as an index
     * into this list by the adapter and by performMenuAction.
     */
    private List<Integer> menuItems;
    /**
     * Non-null only while the app is waiting for a command's response. The timeout task checks it
     * to decide whether the wait is still open.
     */
    private ProgressDialog progressDialog;
    Timer timeoutTimer = null;
    /**
     * retryCount counts the GetResponse polls made for the current command. commandId is the id
     * parsed from the send reply and is passed in every poll.
     */
    private int retryCount, commandId;
    /**
     * Stays null until a device detail reply arrives with state 0.
     */
    String devicePhone;
    /**
     * Records the last command type so the timeout and give-up paths can show a different message
     * for "PIC".
     */
    private String command;
    /**
     * Stays 0 if no device-list entry matches, and then the default three-item menu is used.
     */
    private int deviceModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_healthy);

        // With login type 0, the model is looked up in the cached device list by matching the
        // selected id. Any other login type reads the stored model directly.
        if (AppConfig.getInstance(Conversation.this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                JSONObject jo = null;
                try {
                    jo = Application.getDeviceList().getJSONObject(i);
                    if (AppConfig.getInstance(Conversation.this)
                            .getSelectedDevice() == jo.getInt("id")) {
                        deviceModel = jo.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = AppConfig.getInstance(Conversation.this)
                    .getSelectedDeviceModel();
        }
        Log.e("print", "-----model===" + deviceModel);
        // The order of insertion here is the order of the rows.
        menuItems = new LinkedList<Integer>();
        if (deviceModel == 150) {
            menuItems.add(R.string.pull_watch);
            menuItems.add(R.string.voice_monitoring);
        } else if (deviceModel == 152 || deviceModel == 226 || deviceModel == 225) {
            menuItems.add(R.string.pull_watch);
            menuItems.add(R.string.voice_monitoring);
        } else {
            menuItems.add(R.string.pull_watch);
            menuItems.add(R.string.voice_intercom);
            menuItems.add(R.string.voice_monitoring);
        }

        // Removes any video_call entry for these models.
        if (deviceModel == 215 || deviceModel == 227 || deviceModel == 212 || deviceModel == 204 || deviceModel == 213 || deviceModel == 218 || deviceModel == 221) {
            for (int i = 0; i < menuItems.size(); i++) {
                if (menuItems.get(i).equals(R.string.video_call)) {
                    menuItems.remove(menuItems.get(i));
                }
            }
        }

        // Removes voice_intercom for these models. For example, model 217 is not one of 150, 152,
        // 225 or 226, so it first gets three entries and ends with only pull_watch and
        // voice_monitoring.
        if (deviceModel == 217 || deviceModel == 215 || deviceModel == 227 || deviceModel == 212 || deviceModel == 218) {
            for (int i = 0; i < menuItems.size(); i++) {
                if (menuItems.get(i).equals(R.string.voice_intercom)) {
                    menuItems.remove(menuItems.get(i));
                }
            }
        }

        // Runs before the adapter is attached, because getView reads iconMap.
        initIconMap();
        listView = (ListView) findViewById(R.id.listView);
        adapter = new ItemAdapter(this);

        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position goes through the permission helper, and the same position is
                // used as an index into menuItems.
                CallPhonePermissions.callPhoneWithCheck(Conversation.this, position);
            }

        });

        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
        textView_Title.setText(getResources().getString(R.string.conversation));

        // Uses request id 0, so the reply is parsed in onResult for the device's phone number.
        // Until it arrives with state 0, devicePhone is null.
        WebServiceRequest wsr = new WebServiceRequest(this, 0,
                (String) getResources().getText(R.string.loading), "GetDeviceDetail");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppConfig.getInstance(Conversation.this).getSelectedDevice());
        params.put("TimeZones", AppConfig.getInstance(Conversation.this).getTimeZone());
        wsr.addResultListener(this);
        wsr.executeOnUi(params);
    }

    /**
     * index must be a valid position in menuItems. For pull_watch, the call is made only once
     * devicePhone has been fetched and is non-empty; otherwise the user is sent towards DeviceInfo
     * to set the number.
     */
    public void performMenuAction(int index) {
        if (menuItems.get(index).equals(R.string.pull_watch)) {
            if (!TextUtils.isEmpty(devicePhone)) {
                callPhone(devicePhone);
            } else {
                showDevicePhoneDialog();
            }
        } else if (menuItems.get(index).equals(R.string.video_call)) {

        } else if (menuItems.get(index).equals(R.string.voice_intercom)) {
            // Opens the intercom screen with no extras, so VoiceComm relies on the stored
            // selection.
            Intent it = new Intent();
            it.setClass(Conversation.this, VoiceComm.class);
            startActivity(it);

        } else if (menuItems.get(index).equals(R.string.voice_monitoring)) {
            showMonitorDialog();
        }
    }

    /**
     * The dialog's layout has no children, so it shows only a title and two buttons. Confirm opens
     * DeviceInfo, where the phone number is set.
     */
    private void showDevicePhoneDialog() {
        dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.deviceInfo_set_devicePhone)
                .setView(dialogLayout)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent it = new Intent(Conversation.this,
                                        DeviceInfo.class);
                                startActivity(it);
                            }
                        }
                );
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * ACTION_CALL dials without asking the user, so it depends on the phone-call permission that
     * is checked before the tap is handled. Any exception from startActivity is only printed, so
     * the user sees nothing when it fails.
     */
    public void callPhone(String number) {
        try {
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.parse("tel:" + number));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The input is pre-filled with the monitor number that was last saved.
     */
    private void showMonitorDialog() {
        dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        monitorNumberInput = new EditText(this);
        monitorNumberInput.setHint(getResources().getString(R.string.monitor_number));
        monitorNumberInput.setFocusable(true);
        monitorNumberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        monitorNumberInput.setText(AppConfig.getInstance(this).getMonitorPhone());
        dialogLayout.addView(monitorNumberInput);

        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.voice_monitoring)
                .setView(dialogLayout)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The number is saved even when the field is empty, so clearing
                                // the field clears the stored value. A command is sent only when
                                // the field is non-empty.
                                AppConfig.getInstance(Conversation.this).setMonitorPhone(monitorNumberInput.getText().toString());
                                if (monitorNumberInput.getText().toString().length() > 0) {
                                    // Request id 1 routes the server's reply to the send-command
                                    // branch of onResult.
                                    sendCommand("MONITOR", monitorNumberInput.getText().toString(), 1);
                                }
                            }
                        }
                );
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * command is set before the request is sent so the later result branches can tell which
     * command they are waiting on. SN is sent empty and Model is sent as 0, and the device is
     * identified by DeviceID only.
     */
    private void sendCommand(String commandType, String parameter, int requestId) {
        command = commandType;
        WebServiceRequest wsr = new WebServiceRequest(Conversation.this,
                requestId, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppConfig.getInstance(Conversation.this)
                .getSelectedDevice());
        params.put("CommandType", commandType);
        params.put("Model", 0);
        params.put("Paramter", parameter);

        wsr.addResultListener(Conversation.this);
        wsr.executeOnUi(params);
    }

    /**
     * Reuses request id 0, so its reply goes through the same branch as the device detail request.
     */
    private void loadDeviceSetInfo(boolean showDialog) {
        // Its reply is parsed as device detail, so devicePhone is refreshed only if the reply has
        // state 0 and a "phone" field. Otherwise a toast is shown or a JSONException is logged.
        WebServiceRequest webServiceRequest = new WebServiceRequest(
                Conversation.this, 0, showDialog, "GetDeviceSetInfo");
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("DeviceID", AppConfig.getInstance(Conversation.this)
                .getSelectedDevice());
        webServiceRequest.addResultListener(Conversation.this);
        webServiceRequest.executeOnUi(param);
    }

    private void initIconMap() {
        iconMap = new HashMap<Integer, Integer>();
        iconMap.put(R.string.pull_watch, R.drawable.pull_watch);
        iconMap.put(R.string.video_call, R.drawable.video_call);
        iconMap.put(R.string.voice_intercom, R.drawable.voice_intercom);
        iconMap.put(R.string.voice_monitoring, R.drawable.voice_monitoring);
    }

    /**
     * Each row mirrors one entry of menuItems. getItem and getItemId both return the position, not
     * the resource id.
     */
    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private Context mContext;

        public ItemAdapter(Context c) {
            mContext = c;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            // A recycled row is reused, and a new row is inflated only when none is given.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater
                        .from(mContext);
                rowView = inflater.inflate(
                        R.layout.setting_item, parent, false);
            }
            TextView titleView = (TextView) rowView
                    .findViewById(R.id.textView_name);
            titleView.setText(menuItems.get(position));
            ImageView imageView = (ImageView) rowView
                    .findViewById(R.id.imageView_icon);
            if (iconMap.containsKey(menuItems.get(position))) {
                imageView.setImageResource(iconMap.get(menuItems.get(position)));
            }
            return rowView;
        }
    }

    @Override
    public void onResult(String method, int id, String result) {
        // Device detail and device settings replies both arrive here.
        if (id == 0) {
            try {
                JSONObject info = new JSONObject(result);
                int state = info.getInt("state");
                // On any state other than 0, devicePhone keeps its previous value.
                if (state == 0) {
                    devicePhone = info.getString("phone");
                } else {
                    Toast.makeText(Conversation.this, R.string.getdataerror,
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id == 1) {// 发送命令
            try {
                // The send reply is a plain string. Each of the codes -1 to -5 shows its own
                // message and ends the flow; anything else is treated as the new command id.
                if (result.equals("-1")) {
                    Toast.makeText(Conversation.this, R.string.device_notexist,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("-2")) {
                    Toast.makeText(Conversation.this, R.string.device_offline,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("-3")) {
                    Toast.makeText(Conversation.this,
                            R.string.command_send_failed, Toast.LENGTH_LONG)
                            .show();
                } else if (result.equals("-4")) {
                    Toast.makeText(Conversation.this, R.string.command_invalid,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("-5")) {
                    Toast.makeText(Conversation.this, R.string.commandsave,
                            Toast.LENGTH_LONG).show();
                } else {
                    showProgressHandler.sendEmptyMessage(0);
                    // A previous timer is cancelled first, so only one timeout is pending at a
                    // time.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    timeoutTimer = new Timer();
                    // Fires after 50000 ms, that is 50 seconds, unless a final poll result cancels
                    // it first.
                    timeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Timer tasks run on the timer's own thread. Creating a Toast there
                            // needs a Looper, so the toast is shown from the main thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // A null progressDialog means a poll has already ended the
                                    // wait, so no late toast is shown.
                                    if (progressDialog != null) {
                                        if (command.equals("PIC")) {
                                            Toast.makeText(Conversation.this,
                                                    R.string.commandsave,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(Conversation.this,
                                                    R.string.commandsendtimeout,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        dismissProgressHandler.sendEmptyMessage(0);
                                    }
                                }
                            });
                            timeoutTimer = null;
                        }
                    }, 50000);

                    // Set to 1 because the poll posted just below is the first one.
                    retryCount = 1;
                    // A reply that is not numeric makes parseInt throw, which is caught below. The
                    // progress dialog is already showing by then, so only the timeout task closes
                    // it.
                    commandId = Integer.parseInt(result);
                    getResponseHandler.sendEmptyMessage(0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == 2) {
            try {
                JSONObject info = new JSONObject(result);
                int state = info.getInt("state");
                if (state == 0) {
                    int isResponse = info.getInt("isResponse");
                    // isResponse 0 means the device has not answered yet.
                    if (isResponse == 0) {
                        // Starting at 1, polls run at counts 1, 2 and 3 with 5-second waits
                        // between them. When the third poll still has no answer, 3 < 3 is false
                        // and the wait ends.
                        if (retryCount < 3) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            retryCount++;
                            getResponseHandler.sendEmptyMessage(0);
                        } else {
                            // For PIC, the saved-command message replaces the timeout message,
                            // matching the timer task.
                            if (command.equals("PIC")) {
                                Toast.makeText(Conversation.this,
                                        R.string.commandsave, Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                Toast.makeText(Conversation.this,
                                        R.string.commandsendtimeout,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer.purge();
                            }
                            dismissProgressHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // The device answered: the timer is stopped, the dialog is closed, and the
                        // settings are reloaded without a dialog.
                        Toast.makeText(Conversation.this,
                                R.string.commandsendsuccess, Toast.LENGTH_LONG)
                                .show();
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                        }
                        dismissProgressHandler.sendEmptyMessage(0);
                        loadDeviceSetInfo(false);
                    }
                } else if (state == 2002) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(Conversation.this, R.string.no_result,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(Conversation.this, R.string.getdataerror,
                            Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each message creates a new non-cancellable spinner dialog and stores it in progressDialog,
     * which the other paths check.
     */
    private Handler showProgressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);

                progressDialog = new ProgressDialog(Conversation.this);
                progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Clearing progressDialog after dismissal is what tells the timeout task that the wait is
     * already over.
     */
    private Handler dismissProgressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each message sends one GetResponse poll for commandId. It uses request id 2 and no dialog,
     * and runs in the background.
     */
    private Handler getResponseHandler = new Handler() {

        // Each poll is sent with executeInBackground and its reply comes back to onResult with id
        // 2, which decides whether to post another poll.
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                WebServiceRequest request = new WebServiceRequest(
                        Conversation.this, 2, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put(
                        "TimeZones",
                        AppConfig.getInstance(Conversation.this)
                                .getTimeZone());
                request.addResultListener(Conversation.this);
                request.executeInBackground(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The result is passed on with this activity so the helper can call back into the
        // rationale, denial and never-ask methods below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //NOTE: delegate the permission handling to generated function
        CallPhonePermissions.onCallPhonePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Proceeding asks for the permission again, and cancelling ends the request.
     */
    void showRationaleDialog(PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.showRationale))
                .setPositiveButton(getResources().getString(R.string.next_step),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.proceed();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.cancel();
                            }
                        })
                .show();
    }

    /**
     * Shown when the permission is refused, and the tapped action is not run.
     */
    void showPermissionDenied() {
        Toast.makeText(this, getResources().getString(R.string.showDenied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown when the system will no longer ask for the permission, so it has to be granted in the
     * system settings.
     */
    void showNeverAskAgain() {
        Toast.makeText(this, getResources().getString(R.string.showNeverAskAgain), Toast.LENGTH_SHORT).show();
    }
}
