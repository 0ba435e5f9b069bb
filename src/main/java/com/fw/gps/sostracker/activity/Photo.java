/*
 * Shows a two-entry menu: one entry sends a "PIC" photo command to the selected device, the other
 * opens the Pic activity. The device model found in onCreate decides whether the confirmation
 * dialog sends a fixed "1" or a spinner choice of 1 to 3. After the send, a reply that is a
 * command ID starts GetResponse polling through requestHandler, with up to three polls 5 s apart,
 * a progress dialog and a 50 s timer. onResult and the handlers coordinate through the
 * progressDialog, timeoutTimer, retryCount and commandId fields, and the same dialog is closed by
 * whichever ends first: a poll outcome or the timer.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

public class Photo extends Activity implements WebServiceRequest.ResultListener {

    private ListView listView;

    private PhotoAdapter adapter;

    /**
     * String resource IDs that serve as the row labels and as keys for iconMap and openItem.
     */
    private List<Integer> items;

    private Map<Integer, Integer> iconMap;

    Spinner spinner;
    
    /**
     * Type of the last command sent, which the timeout task reads to choose its message.
     */
    private String command;

    /**
     * Stays 0 when no device-list entry matches the selected device.
     */
    private int deviceModel;

    AlertDialog.Builder dialogBuilder;

    LinearLayout spinnerLayout;

    private ProgressDialog progressDialog;

    private int retryCount;

    private int commandId;

    Timer timeoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_healthy);
        // For login type 0, searches the shared device list for the entry whose id equals the
        // selected device and takes its model. Otherwise AppConfig holds the model directly. A bad
        // entry is logged and the search goes on.
        if (AppConfig.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject deviceJson = Application.getDeviceList()
                            .getJSONObject(i);
                    if (AppConfig.getInstance(this).getSelectedDevice() == deviceJson
                            .getInt("id")) {
                        deviceModel = deviceJson.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
        }
        Log.e("print", "-----model===" + deviceModel);
        // List positions follow this order: 0 is photo, 1 is picture.
        items = new LinkedList<Integer>();
        items.add(R.string.photo);
        items.add(R.string.picture);
        initIconMap();
        listView = (ListView) findViewById(R.id.listView);
        adapter = new PhotoAdapter(this);
        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                openItem(position);
            }
        });
        findViewById(R.id.button_back).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        TextView title = (TextView) findViewById(R.id.textView_Title);
        title.setText(getResources().getString(R.string.photo));
    }

    /**
     * Icons are keyed by the same string IDs as items.
     */
    private void initIconMap() {
        iconMap = new HashMap<Integer, Integer>();
        iconMap.put(R.string.photo, R.drawable.ic_photo);
        iconMap.put(R.string.picture, R.drawable.image_browsing);
    }

    /**
     * Reads the outer items and iconMap. getItem and getItemId both return the position.
     */
    private class PhotoAdapter extends BaseAdapter {

        private Context mContext;

        public PhotoAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout relativeLayout;
            // Reuses a recycled row when given one, otherwise inflates setting_item.
            if (convertView == null) {
                relativeLayout = (RelativeLayout) LayoutInflater.from(mContext)
                        .inflate(R.layout.setting_item, parent, false);
            } else {
                relativeLayout = (RelativeLayout) convertView;
            }
            TextView textView = (TextView) relativeLayout
                    .findViewById(R.id.textView_name);
            textView.setText(items.get(position));

            ImageView imageView = (ImageView) relativeLayout
                    .findViewById(R.id.imageView_icon);
            // Only mapped labels get an icon. Both current items are mapped.
            if (iconMap.containsKey(items.get(position))) {
                imageView.setImageResource(iconMap.get(items.get(position)));
            }
            return relativeLayout;
        }
    }

    private void openItem(int position) {
        // Matching on the resource ID rather than the position keeps clicks correct if items are
        // reordered.
        if (items.get(position).equals(R.string.photo)) {
            showSendDialog();
        } else if (items.get(position).equals(R.string.picture)) {
            Intent intent = new Intent();
            intent.setClass(this, Pic.class);
            startActivity(intent);
        }
    }

    /**
     * 发送框
     */
    private void showSendDialog() {
        // Model 206 gets a plain confirmation that always sends parameter "1". Other models choose
        // the parameter from a spinner.
        if (deviceModel == 206) {
            dialogBuilder = new AlertDialog.Builder(Photo.this);

            dialogBuilder.setTitle(getResources().getString(R.string.photo))
                    .setMessage(R.string.sure_send_command)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    sendCommand("PIC", "1", 1);
                                }
                            });

            dialogBuilder.create();
            dialogBuilder.show();
        } else {
            spinnerLayout = new LinearLayout(this);
            spinnerLayout.setOrientation(LinearLayout.VERTICAL);
            // The spinner entries match the parameter sent: position 0 sends "1" and position 2
            // sends "3".
            String[] spinnerItems = new String[] { "1", "2", "3" };
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, spinnerItems);
            spinner = new Spinner(this);
            spinner.setAdapter(spinnerAdapter);
            spinnerLayout.addView(spinner);

            dialogBuilder = new AlertDialog.Builder(Photo.this);
            dialogBuilder.setTitle(getResources().getString(R.string.photo));
            dialogBuilder.setView(spinnerLayout);
            dialogBuilder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The spinner position (0 to 2) plus 1 gives the parameter "1" to "3".
                            sendCommand(
                                    "PIC",
                                    String.valueOf(spinner
                                            .getSelectedItemPosition() + 1), 1);
                        }
                    });
            dialogBuilder.create();
            dialogBuilder.show();
        }

    }

    /**
     * 发送指令
     */
    private void sendCommand(String type, String parameter,
            int sendType) {
        // Every call in this class passes "PIC", so the timeout task takes its commandsave branch.
        command = type;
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
        // sendType 1 is the send reply, sendType 2 the GetResponse reply.
        if (sendType == 1) {
            // Negative codes -1 to -5 are failures shown as toasts. Any other reply is the command
            // ID.
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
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
                        // Toast needs a Looper, so it is shown from the main thread, not the timer thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A non-null dialog means no poll outcome has closed it yet, so
                                // the timeout message is still due.
                                if (progressDialog != null) {
                                    if (command.equals("PIC")) {
                                        Toast.makeText(Photo.this,
                                                R.string.commandsave, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(Photo.this,
                                                R.string.commandsendtimeout, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    progressHideHandler.sendEmptyMessage(0);
                                }
                            }
                        });
                        // The field is cleared from the timer thread once the task has run.
                        timeoutTimer = null;
                    }
                }, 50 * 1000);
                // The first poll counts as 1, and the parsed ID is sent with every poll.
                retryCount = 1;
                commandId = Integer.parseInt(result);
                requestHandler.sendEmptyMessage(0);
                }
        } else if (sendType == 2) {
            // An unanswered poll is repeated after 5 s, three polls in all. Then, or on an answer
            // or an error, the waiting dialog closes with what came, as the timer would for PIC.
            try {
                JSONObject json = new JSONObject(result);
                int state = json.getInt("state");
                // Trace: poll 1 unanswered raises retryCount from 1 to 2, and poll 2 raises it to
                // 3. After poll 3, 3 < 3 fails, so the code falls through and closes with
                // commandsave.
                if (state == 0 && json.getInt("isResponse") == 0 && retryCount < 3) {
                    retryCount++;
                    // The next poll is scheduled 5 s later on the handler instead of pausing this
                    // thread.
                    requestHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                    return;
                }
                // Cancelling and clearing the timer, together with the hide nulling
                // progressDialog, keeps the timeout task from adding a second toast.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                progressHideHandler.sendEmptyMessage(0);
                // Ordered checks: 2002 is no result, any other non-zero state is a data error, an
                // unanswered state 0 means saved, and an answered one means success.
                if (state == 2002) {
                    Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
                } else if (state != 0) {
                    Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
                } else if (json.getInt("isResponse") == 0) {
                    Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A malformed reply is only logged, and the dialog stays until the timer closes
                // it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new non-cancelable spinner dialog for each message and stores it for the timer and
     * hide handler to check.
     */
    private Handler progressShowHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                progressDialog = new ProgressDialog(Photo.this);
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
     * Dismisses and nulls the dialog, so repeated hide messages do nothing.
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
     * Each message makes one background GetResponse call for commandId, answered in onResult under
     * sendType 2.
     */
    private Handler requestHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                WebServiceRequest request = new WebServiceRequest(Photo.this,
                        2, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put("TimeZones",
                        AppConfig.getInstance(Photo.this).getTimeZone());
                request.addResultListener(Photo.this);
                request.executeInBackground(params);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        };
    };

}
