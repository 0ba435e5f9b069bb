/*
 * Builds the home screen for the selected tracking device and keeps its status line up to date.
 * onResume works out the device model, then buildMenu fills a list of MenuItem entries from that
 * model and lays them out as a three-column grid over one or two ViewFlipper pages. A background
 * thread started in onResume and interrupted in onPause posts to refreshHandler every ten seconds;
 * the handler sends a device status request, and onResult writes the status and any alarm text
 * into the title and alarm bar. Horizontal flings switch between the two menu pages, and the back
 * key asks before ending the process.
 */
package com.fw.gps.sostracker.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.model.MenuItem;
import com.fw.gps.sostracker.R;
import com.fw.gps.sostracker.service.Alert;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class Home extends Activity implements OnGestureListener,
        WebServiceRequest.ResultListener {
    /**
     * Polling thread for the current resume cycle; each onResume replaces it with a new one, and
     * onPause interrupts it so that only one keeps running.
     */
    private Thread refreshThread = null;
    /**
     * Request code passed to requestPermissions and compared again in onRequestPermissionsResult.
     */
    private int permissionRequestCode = 1;

    private GestureDetector gestureDetector;
    private ViewFlipper viewFlipper;
    LinearLayout leftPage, rightPage;
    /**
     * Entries for the menu grid, cleared and refilled in order by each buildMenu call; list
     * position decides grid position.
     */
    private List<MenuItem> menuItems;

    TextView titleView;
    LinearLayout alarmLayout;
    TextView alarmText;

    /**
     * Set in onResume before buildMenu runs; buildMenu chooses which entries appear by comparing
     * it against fixed model numbers.
     */
    private int deviceModel;
    /**
     * Filled only from the "url" field of a status response, so the instruction entry does nothing
     * until a response has supplied a non-empty value.
     */
    private String instructionUrl;
    
    /**
     * Created when the activity is constructed, so its messages are handled on the main thread;
     * the polling thread only posts empty messages here and never touches views itself.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                // Request id 0 and the method name "GetDeviceStatusBySOSTracker" go back to
                // onResult, which does not check them, since this is the only request this
                // activity listens to.
                WebServiceRequest webServiceRequest = new WebServiceRequest(
                        Home.this, 0, null,
                        "GetDeviceStatusBySOSTracker");
                // The device id, time zone and alarm filter are read from AppConfig on every tick,
                // so a change of selected device shows up on the next request.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", AppConfig.getInstance(Home.this).getSelectedDevice());
                params.put("TimeZones", AppConfig.getInstance(Home.this).getTimeZone());
                params.put("FilterWarn", AppConfig.getInstance(Home.this).getAlarmSet());
                params.put(
                        "Language",
                        Home.this.getResources().getConfiguration().locale
                                .getLanguage());
                params.put("AppName", "SOSTracker");
                // The listener has to be added before the request runs so that the reply reaches
                // onResult.
                webServiceRequest.addResultListener(Home.this);
                webServiceRequest.executeOnUi(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window feature requests once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        Application.getInstance().addActivity(this);
        
        // The activity is its own gesture listener; onTouchEvent passes touches to this detector,
        // which calls onFling.
        gestureDetector = new GestureDetector(this);
        titleView = (TextView) findViewById(R.id.textView_Title);
        
        // The alarm bar stays hidden until a status response carries warning text.
        alarmLayout = (LinearLayout)findViewById(R.id.linearlayout_alarm);
        alarmLayout.setVisibility(View.GONE);
        alarmText = (TextView)findViewById(R.id.textView_alarm);
        
        // Tapping the alarm bar opens the device message list.
        findViewById(R.id.linearlayout_alarm).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceMessage.class);
                startActivity(intent);
            }});
        
        viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
        
        // Both pages are inflated once and reused; buildMenu clears and refills their tables on
        // every resume.
        leftPage = (LinearLayout) this.getLayoutInflater().inflate(R.layout.home_left, null);
        rightPage = (LinearLayout) this.getLayoutInflater().inflate(R.layout.home_right, null);
        menuItems = new LinkedList<MenuItem>();
        
        // The Alert service is started on every creation; Android O and later require
        // startForegroundService for a service started while the app may be in the background.
        Intent intent = new Intent();
        intent.setClass(this, Alert.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
        	this.startService(intent);
        
        checkPermissions();
    }
    
    /**
     * Asks for the runtime permissions together if any one of the checked permissions is missing.
     */
    private void checkPermissions() {
        // Before Android M, permissions are granted at install time, so nothing needs to be asked
        // at runtime.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || this.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || this.checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
                || this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.RECORD_AUDIO
			}, permissionRequestCode);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == permissionRequestCode) {

            }
        }
    }

    /**
     * Converts density-independent pixels to whole pixels and rounds to nearest by adding 0.5
     * before truncation; for example 60 dp at density 2.0 gives 120.5, which becomes 120, and 10
     * dp at density 1.5 gives 15.5, which becomes 15.
     */
    public static int dpToPx(Context context, float dp)
    {
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * An index of -1 appends the item; any other index inserts it there and shifts later items
     * along, so it must be no larger than the current list size.
     */
    private void addMenuItem(int icon, int title, int index, OnClickListener clickListener){
        MenuItem item = new MenuItem();
        item.icon = icon;
        item.title = title;
        item.clickListener = clickListener;
        if(index != -1)
            menuItems.add(index, item);
        else
            menuItems.add(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // The title first shows the device name alone; onResult later appends the status text.
        titleView.setText(AppConfig.getInstance(this).getSelectedDeviceName());

        // The model lookup depends on how the user logged in.
        // For login type 0, the model is looked up in the cached device list by the selected id.
        // If no entry matches, deviceModel keeps its previous value (0 on first resume). A
        // malformed entry is logged and skipped.
        if (AppConfig.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject jsonObject = Application.getDeviceList().getJSONObject(i);
                    if (AppConfig.getInstance(Home.this).getSelectedDevice() == jsonObject.getInt("id")) {
                        deviceModel = jsonObject.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // For every other login type the model comes straight from AppConfig, with no list
            // lookup.
            deviceModel = AppConfig.getInstance(Home.this).getSelectedDeviceModel();
        }

        // Must run after deviceModel is set, because every optional entry depends on it.
        buildMenu();

        // The loop only ends when onPause interrupts it, which makes sleep throw
        // InterruptedException and exits the loop; each tick posts a request only when a device id
        // above 0 is selected.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (AppConfig.getInstance(Home.this).getSelectedDevice() > 0)
                            refreshHandler.sendEmptyMessage(0);
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }

    /**
     * Fills menuItems by appending the common entries in a fixed order with optional ones between
     * them, then removes or inserts entries at fixed positions for some model groups, pads the
     * list and builds the grid views.
     */
    private void buildMenu(){
        // Clearing is required because buildMenu runs on every resume; without it the entries
        // would pile up.
        menuItems.clear();
        addMenuItem(R.drawable.tracking, R.string.Tracking, -1, new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceTracking.class);
                startActivity(intent);
            }});

        // The voice intercom entry is added only for these models, and may be removed again in the
        // group block further down.
        if (deviceModel == 203 || deviceModel == 226 || deviceModel == 204 || deviceModel == 213 || deviceModel == 214
                || deviceModel == 216 || deviceModel == 219 || deviceModel == 220 || deviceModel == 221 || deviceModel == 224) {
            addMenuItem(R.drawable.voice, R.string.voice_intercom, -1, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, VoiceComm.class);
                    startActivity(intent);
                }
            });
        }

        addMenuItem(R.drawable.history, R.string.History, -1, new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceHistory.class);
                startActivity(intent);
            }});

        addMenuItem(R.drawable.electronic, R.string.GPS_enclosure, -1, new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceZone.class);
                startActivity(intent);
            }});

        if (deviceModel == 150 || deviceModel == 152 || deviceModel == 225) {
            addMenuItem(R.drawable.conversation, R.string.conversation, -1, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Conversation.class);
                    startActivity(intent);
                }
            });
        }

        // The Wi-Fi fence entry is added for these models; for models 225, 152 and the later model
        // group it may be removed again after all entries are added.
        if (deviceModel == 156 || deviceModel == 159 || deviceModel == 157
                || deviceModel == 154 || deviceModel == 201 || deviceModel == 202 || deviceModel == 204 || deviceModel == 216
                || deviceModel == 206 || deviceModel == 207 || deviceModel == 227 || deviceModel == 211 || deviceModel == 215
                || deviceModel == 212 || deviceModel == 213 || deviceModel == 214 || deviceModel == 219 || deviceModel == 220
                || deviceModel == 226 || deviceModel == 221 || deviceModel == 224 || deviceModel == 225 || deviceModel == 152) {
            addMenuItem(R.drawable.wifigeofance, R.string.wifi_fence, -1, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Wifi.class);
                    startActivity(intent);
                }
            });
        }

        addMenuItem(R.drawable.command, R.string.Command, -1, new OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Home.this, Setting.class);
                startActivity(intent);
            }});

        if(deviceModel == 201 || deviceModel == 206 || deviceModel == 216) {
            addMenuItem(R.drawable.photo, R.string.picture, -1, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Pic.class);
                    startActivity(intent);
                }
            });
        }
        
        if(deviceModel == 203 || deviceModel == 204) {
            addMenuItem(R.drawable.love, R.string.hea, -1, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, DataSheet.class);
                    startActivity(intent);
                }
            });
        }

        if (deviceModel == 204 || deviceModel == 213 || deviceModel == 214
                || deviceModel == 215 || deviceModel == 227 || deviceModel == 216 || deviceModel == 219 || deviceModel == 220 || deviceModel == 226
                || deviceModel == 221 || deviceModel == 224) {
            addMenuItem(R.drawable.step, R.string.step_health, -1,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(Home.this, StepNewSetting.class);
                            startActivity(intent);
                        }
                    });
        }
        
        // For models 216 and 217 the picture entry is taken out and a photo entry is appended in
        // its place at the end.
        if(deviceModel == 216 || deviceModel == 217) {
        	for(int i=0;i<menuItems.size(); i++) {
        		if(menuItems.get(i).getTitleRes() == R.string.picture)
        			menuItems.remove(menuItems.get(i));
        	}
        	
            addMenuItem(R.drawable.photo, R.string.photo, -1, new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Photo.class);
                    startActivity(intent);
                }});
        }

        addMenuItem(R.drawable.message, R.string.DeviceMessage, -1,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, DeviceMessage.class);
                        startActivity(intent);
                    }
                });

        addMenuItem(R.drawable.alarm, R.string.AlarmSetting, -1,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, AlarmSet.class);
                        startActivity(intent);
                    }
                });

        // Every model except 206 and 207 gets the instruction entry.
        if (deviceModel != 206 && deviceModel != 207) {
            addMenuItem(R.drawable.instruction, R.string.instruction, -1,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens the web page only after a status response has supplied a
                            // non-empty URL; before that a tap does nothing.
                            if (instructionUrl != null && instructionUrl.length() > 0) {
                                Intent intent = new Intent();
                                intent.putExtra("url", instructionUrl);
                                intent.putExtra(
                                        "title",
                                        Home.this.getResources().getString(R.string.instruction));
                                intent.setClass(Home.this, Web.class);
                                startActivity(intent);
                            }
                        }
                    });
        }

        // Confirming logout stops the Alert service, opens the login screen and finishes this
        // activity; cancelling only closes the dialog.
        addMenuItem(R.drawable.logout, R.string.logout, -1,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                Home.this);
                        builder.setMessage(R.string.sure_to_logout);
                        builder.setTitle(R.string.notice);
                        builder.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        AppConfig.getInstance(Home.this).setKey2018("");
                                        // 关闭报警服务
                                        Intent intent = new Intent(Home.this,
                                                Alert.class);
                                        stopService(intent);

                                        intent = new Intent();
                                        intent.setClass(Home.this, Login.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });

        // For this model group the grid is rearranged: voice intercom, health sheet and step
        // entries are removed, healthy and conversation are inserted at positions 3 and 4, and the
        // fence entries are replaced by an enclosure entry inserted at position 2.
        if(deviceModel == 216 || deviceModel == 217 || deviceModel == 215 || deviceModel == 227 || deviceModel == 212
                || deviceModel == 204 || deviceModel == 213 || deviceModel == 218 || deviceModel ==219 || deviceModel == 220
                || deviceModel == 226 || deviceModel == 221 || deviceModel == 222 || deviceModel == 223 || deviceModel == 224) {
            for(int i=0;i<menuItems.size(); i++) {
                if(menuItems.get(i).getTitleRes() == R.string.voice_intercom)
                    menuItems.remove(menuItems.get(i));

                if(menuItems.get(i).getTitleRes() == R.string.hea)
                    menuItems.remove(menuItems.get(i));
            }

            for(int i=0;i<menuItems.size(); i++) {
                if(menuItems.get(i).getTitleRes() == R.string.step_health)
                    menuItems.remove(menuItems.get(i));
            }

            // Index 3 refers to the list as it stands at this point; later removals before it and
            // the insert at index 2 below shift these inserted entries again.
            addMenuItem(R.drawable.healthy, R.string.healthy, 3, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Healthy.class);
                    startActivity(intent);
                }
            });

            addMenuItem(R.drawable.conversation, R.string.conversation, 4, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Conversation.class);
                    startActivity(intent);
                }
            });

            // Removes the Wi-Fi fence, Electronic and GPS enclosure entries before the single
            // enclosure entry below takes their place.
            for (int i = 0; i < menuItems.size(); i++) {
                if (menuItems.get(i).getTitleRes() == R.string.wifi_fence)
                    menuItems.remove(menuItems.get(i));

                if (menuItems.get(i).getTitleRes() == R.string.Electronic)
                    menuItems.remove(menuItems.get(i));

                if (menuItems.get(i).getTitleRes() == R.string.GPS_enclosure)
                    menuItems.remove(menuItems.get(i));
            }

            addMenuItem(R.drawable.enclosure, R.string.enclosure, 2, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Enclosure.class);
                    startActivity(intent);
                }
            });
        }

        // Models 225 and 152 also get their fence entries replaced by one enclosure entry at
        // position 2, using the same icon as the GPS enclosure entry.
        if(deviceModel == 225 || deviceModel == 152) {
            for (int i = 0; i < menuItems.size(); i++) {
                if (menuItems.get(i).getTitleRes() == R.string.wifi_fence)
                    menuItems.remove(menuItems.get(i));

                if (menuItems.get(i).getTitleRes() == R.string.Electronic)
                    menuItems.remove(menuItems.get(i));

                if (menuItems.get(i).getTitleRes() == R.string.GPS_enclosure)
                    menuItems.remove(menuItems.get(i));
            }

            addMenuItem(R.drawable.electronic, R.string.enclosure, 2, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Enclosure.class);
                    startActivity(intent);
                }
            });
        }
        
        // Model 202 keeps its other entries and gets a healthy entry inserted at position 3.
        if(deviceModel == 202) {
        	addMenuItem(R.drawable.healthy, R.string.healthy, 3, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Home.this, Healthy.class));
                }
            });

        }

        // pad the grid with empty cells so every row has three entries
        while (menuItems.size() % 3 != 0)
            menuItems.add(new MenuItem());

        // Nine items fill the left page as three rows of three, and the rest go on the right page;
        // for example 11 entries are padded to 12, so items 0 to 8 go left and 9 to 11 make one
        // row on the right.
        TableLayout table = (TableLayout) leftPage.findViewById(R.id.home_tableLayout_left);
        table.removeAllViews();
        // The flipper is emptied before the pages are added, because a view that already has a
        // parent cannot be added again.
        viewFlipper.removeAllViews();
        viewFlipper.addView(leftPage);
        // The right page is added only when there are more than nine items, so with nine or fewer
        // a fling has no other page to show.
        if(menuItems.size() > 9)
            viewFlipper.addView(rightPage);

        TableRow row = null;
        for (int i = 0; i < menuItems.size(); i++) {
            // Item 9 starts the right page's table, which is cleared in case the previous build
            // used it.
            if (i == 9) {
                table = (TableLayout) rightPage.findViewById(R.id.home_tableLayout_right);
                table.removeAllViews();
            }
            // A new row starts every third item; later items in that row are added to the row
            // created here.
            if (i % 3 == 0) {
                row = new TableRow(this);
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.weight = 1f;
                // Every row except the first on each page gets a 10 dp top margin; for example
                // rows starting at items 3 and 6 get it, but the row starting at item 9 is the
                // first on the right page and does not.
                if(i / 3 > 0 && i != 9)
                    params.setMargins(0, dpToPx(this, 10), 0, 0);
                row.setLayoutParams(params);
                table.addView(row);
            }

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.weight = 1f;
            linearLayout.setLayoutParams(params);
            // An item with title 0 gets no button and no text, only a blank view of the same size,
            // so it still takes up its third of the row.
            if (menuItems.get(i).title != 0) {
                Button button = new Button(this);
                // The 60 dp icon button and the label both use the item's click listener, so
                // tapping either one opens the same screen.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(dpToPx(this, 60), dpToPx(this, 60));
                params1.gravity = Gravity.CENTER_HORIZONTAL;
                button.setLayoutParams(params1);
                button.setBackgroundResource(menuItems.get(i).icon);
                button.setOnClickListener(menuItems.get(i).clickListener);
                linearLayout.addView(button);

                TextView textView = new TextView(this);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dpToPx(this, 110),
                        dpToPx(this, 20));
                params2.gravity = Gravity.CENTER_HORIZONTAL;
                params2.setMargins(0, dpToPx(this, 5), 0, 0);
                textView.setLayoutParams(params2);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setText(menuItems.get(i).title);
                textView.setOnClickListener(menuItems.get(i).clickListener);
                linearLayout.addView(textView);
            } else {
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(dpToPx(this, 110),
                        dpToPx(this, 20));
                params2.gravity = Gravity.CENTER_HORIZONTAL;
                params2.setMargins(0, dpToPx(this, 5), 0, 0);
                textView.setLayoutParams(params2);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.addView(textView);
            }
            row.addView(linearLayout);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Interrupting ends the polling loop, so no status requests are sent while the activity is
        // paused; onResume starts a new thread.
        if(refreshThread != null)
            refreshThread.interrupt();
    }
    
    /**
     * Handles the status reply sent by refreshHandler and does nothing when "state" is not 0; a
     * missing or malformed field throws JSONException, which is logged and leaves the title and
     * alarm bar as they were.
     */
    @Override
    public void onResult(String method, int id, String result) {
        try {
            JSONObject resultObject = new JSONObject(result);

            if(resultObject.getInt("state") == 0) {
                DeviceInfo deviceInfo = new DeviceInfo();
                int status = 0;
                String stopTime = "";

                // A status that contains "-" carries a stop time after the dash; for example
                // "2-15" gives status 2 and stop time "15", so the title ends in the stationary
                // text followed by " 15". A status without a dash is read as a plain integer with
                // no stop time.
                if(resultObject.getString("status").indexOf("-") >= 0) {
                    String[] statusParts = resultObject.getString("status").split("-");

                    status = Integer.parseInt(statusParts[0]);
                    if(statusParts.length > 1)
                        stopTime = statusParts[1];
                }
                else {
                    status = resultObject.getInt("status");
                }

                // The URL is kept only when the field is present, so a reply without it leaves the
                // last known URL in place.
                if (resultObject.has("url"))
                    instructionUrl = resultObject.getString("url");

                String title = "";
                // Statuses 0 to 4 each choose a status string; any other value leaves the title
                // empty, so only the device name and a trailing space are shown.
                switch (status) {
                    case 0:
                        title = this.getResources().getString(R.string.notenabled) + " " + stopTime;
                        break;
                    case 1:
                        title = this.getResources().getString(R.string.movement) + " " + stopTime;
                        break;
                    case 2:
                        title = this.getResources().getString(R.string.stationary) + " " + stopTime;
                        break;
                    case 3:
                        title = this.getResources().getString(R.string.offline) + " " + stopTime;
                        break;
                    case 4:
                        title = this.getResources().getString(R.string.arrears) + " " + stopTime;
                        break;
                }

                titleView.setText(AppConfig.getInstance(this).getSelectedDeviceName() + " " + title);

                // A non-empty warning text shows the alarm bar with the warning time and text; an
                // empty one hides the bar again.
                if (resultObject.getString("warnTxt") != null && resultObject.getString("warnTxt").length() > 0) {
                    alarmLayout.setVisibility(View.VISIBLE);
                    alarmText.setText(resultObject.getString("warnTime") + " " + resultObject.getString("warnTxt"));
                }
                else{
                    alarmLayout.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back key event asks for confirmation before exiting instead of closing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }

        // A held back key stays consumed; other keys, such as volume, get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming stops the Alert service and then kills the whole app process, so every activity
     * ends along with this one; cancelling only closes the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Home.this, Alert.class);
                stopService(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // A swipe to the left of more than 100 pixels shows the next page and a swipe to the right
        // shows the previous one; for example a fling from x=400 to x=250 gives a difference of
        // 150, so the next page is shown, while any movement within 100 pixels is not handled.
        if(e1.getX() - e2.getX() > 100){
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            viewFlipper.showNext();
            return true;
        } else if(e1.getX() - e2.getX() < -100){
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            viewFlipper.showPrevious();
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
       // Screen touches go to the gesture detector, which reports flings to onFling.
       return gestureDetector.onTouchEvent(event);
    }
    
    @Override
    public boolean onDown(MotionEvent arg0) {
        // Returning true for the initial touch keeps the detector following the gesture, so
        // onFling can be called when the finger lifts.
        return true;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
