/*
 * Edits one alarm or medicine-reminder slot for the selected device. onCreate fills the time
 * picker, repeat-type radios, weekday boxes, enable toggle and alert text from the launching
 * Intent's extras. In alarm mode (setType 0), submit returns the edited values to the caller
 * without contacting the server; in medicine mode it sends a TAKEPILLS command through
 * SendCommandByAPP. onResult routes replies by request code: 1 starts a 50-second timeout and
 * GetResponse polling, 2 handles each poll reply, and 3 stores the server path of an uploaded
 * recording. The progress dialog, timer, commandId and retryCount are shared by these handlers,
 * and the dialog closes through hideProgressHandler either on a final reply or on timeout.
 */
package com.fw.gps.sostracker.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.AudioRecorder;
import com.fw.gps.util.FileDownloader;
import com.fw.gps.util.RecordButton;
import com.fw.gps.util.WebServiceRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockEdit extends Activity implements OnClickListener, WebServiceRequest.ResultListener {

	private TimePicker tp;
	private Button btn_submit;
	/**
	 * Kept in step with the picker by its time-changed listener; submit reads the picker again
	 * before building the time string.
	 */
	private int hour, minute;
	/**
	 * Arrives as "HH:mm" and is split at the colon for the picker; submit overwrites it with a
	 * zero-padded rebuild.
	 */
	private String time;
	/**
	 * Slot number, sent as the second comma-separated field of the TAKEPILLS parameter.
	 */
	private int index;
	private EditText editText_alert;
	/**
	 * Read from the "Type" extra, default 1; when it is 2, submit refuses an empty alert text, and
	 * for most models also a missing voice path.
	 */
	private int launchType;
	/**
	 * Repeat-type code "1", "2" or "3", set from the Intent and then from the checked radio's tag;
	 * it must not be null because onCreate calls equals on it.
	 */
	private String type;
	private int setType;//0 闹钟 1 吃药提醒
	private ToggleButton tbtn_clock;//是否可用的开关
	private String enableFlag;//闹钟是否可用 1 可用  0 不可用
	private String alertText;
	private TextView tv_Title,tv_open,tv_close;
	
	//加载图标对话框
	private ProgressDialog progressDialog;
	//返回类型 3 多次重播  2 周期重播  1 不重播
	private RadioGroup radioGroup_Type;
	private RadioButton radio_Type1,radio_Type2,radio_Type3;
	private CheckBox cb_sun,cb_mon,cb_tues,cb_wed,cb_thu,cb_fri,cb_sat;
	/**
	 * Seven '0'/'1' characters with index 0 for Sunday through 6 for Saturday, matching the
	 * bindWeekCheckBox positions.
	 */
	private String weekDays = "0000000";
	/**
	 * Id returned by SendCommandByAPP, sent with every GetResponse poll.
	 */
	private int commandId;
	/**
	 * Number of GetResponse polls made for the current command; reset to 1 before the first poll.
	 */
	private int retryCount;
	/**
	 * Stays 0 when login type 0 finds no matching device in the cached list.
	 */
	private int deviceModel;
	//语音功能
	private RecordButton recordButton;
	private ImageView chatImage;
	private final int voiceType = 3;
	private AudioRecorder audioRecorder;
	private RelativeLayout voiceLayout;
	/**
	 * Server path of the reminder voice, from the "path" extra or an upload reply; used as the
	 * playback download source and appended to TAKEPILLS for some models.
	 */
	private String filePath;
	private float voiceLength;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private MediaPlayer mediaPlayer = new MediaPlayer();
	
	private LinearLayout ll_week;
	
	/**
	 * Path of the file being played, or "" when none, so that a second tap on the same file stops
	 * playback.
	 */
	String playingPath = "";
	private int permissionRequestCode = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With login type 0 the model is taken from the cached device list entry whose id equals
		// the selected device; otherwise it comes from the stored config.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock_edit);
		if(AppConfig.getInstance(this).getLoginType() == 0){
			for(int n=0;n<Application.getDeviceList().length();n++){
				try {
					JSONObject item = Application.getDeviceList().getJSONObject(n);
					if(AppConfig.getInstance(this).getSelectedDevice()==item.getInt("id")){
						deviceModel=item.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		radioGroup_Type = (RadioGroup) findViewById(R.id.radioGroup_Type);
		radio_Type1 = (RadioButton) findViewById(R.id.radio_Type1);
		radio_Type2 = (RadioButton) findViewById(R.id.radio_Type2);
		radio_Type3 = (RadioButton) findViewById(R.id.radio_Type3);
		editText_alert = (EditText)findViewById(R.id.editText_alert);
		tbtn_clock = (ToggleButton)findViewById(R.id.tbtn_clock);
		tv_open =(TextView)findViewById(R.id.tv_open);
		tv_close =(TextView)findViewById(R.id.tv_close);
		
		Intent intent = getIntent();
		index = intent.getIntExtra("index", 0);
		type=intent.getStringExtra("type");
		launchType=intent.getIntExtra("Type",1);
		// The week extra is kept only when it has exactly seven characters, so charAt(0..6) in
		// bindWeekCheckBox stays in range; otherwise "0000000" remains.
		if(intent.getStringExtra("week")!=null&&intent.getStringExtra("week").length()==7){
			weekDays = intent.getStringExtra("week");
		}
		// The default is the field's own initial value, 0, so a missing extra means alarm mode.
		setType = intent.getIntExtra("setType", setType);
		alertText=intent.getStringExtra("alert");
		editText_alert.setText(alertText);
		enableFlag = intent.getStringExtra("enable");
		filePath = intent.getStringExtra("path");
		time = intent.getStringExtra("time");
		ll_week=(LinearLayout)findViewById(R.id.ll_week);
		tv_Title = (TextView) findViewById(R.id.tv_Title);
		// Alarm mode hides the type, enable, alert and voice rows and titles the screen by type.
		// Medicine mode shows them, and shows the voice row only for models 220, 226 and 224.
		if(setType == 0){
			if(type.equals("3")){
				tv_Title.setText(R.string.customer);
			}else if(type.equals("2")){
				tv_Title.setText(R.string.daily_clock);
			}else if(type.equals("1")){
				tv_Title.setText(R.string.single_clock);
			}
			radioGroup_Type.setVisibility(View.GONE);
			findViewById(R.id.rl_enable).setVisibility(View.GONE);
			findViewById(R.id.rl_alert).setVisibility(View.GONE);
			findViewById(R.id.rl_voice).setVisibility(View.GONE);
		}else{
			tv_Title.setText(R.string.medicine_remind);
			radioGroup_Type.setVisibility(View.VISIBLE);
			findViewById(R.id.rl_enable).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_alert).setVisibility(View.VISIBLE);
			if(deviceModel==220||deviceModel==226||deviceModel==224){
				findViewById(R.id.rl_voice).setVisibility(View.VISIBLE);
			}
		}
		
		//初始化闹钟类型单选框
		radio_Type1.setTag("1");
		// The tags hold the type codes that the radio listener copies into type. Any type other
		// than "1" or "2" checks the third radio and shows the weekday row.
		radio_Type2.setTag("2");
		radio_Type3.setTag("3");
		if(type.equals("1")){
			radio_Type1.setChecked(true);
			ll_week.setVisibility(View.GONE);
		}else if(type.equals("2")){
			radio_Type2.setChecked(true);
			ll_week.setVisibility(View.GONE);
		}else{
			radio_Type3.setChecked(true);
			ll_week.setVisibility(View.VISIBLE);
		}
		// The listener is attached after the initial setChecked, so that call does not rerun it.
		radioGroup_Type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {  
	             int radioButtonId = group.getCheckedRadioButtonId();  
	                RadioButton rb = (RadioButton)ClockEdit.this.findViewById(radioButtonId);  
	                type=rb.getTag().toString();
	             if(type.equals("1")){
	             	ll_week.setVisibility(View.GONE);
	 			}else if(type.equals("2")){
	 				ll_week.setVisibility(View.GONE);
	 			}else{
	 				ll_week.setVisibility(View.VISIBLE);
	 			}  
			}
		});
		
		btn_submit = (Button) findViewById(R.id.btn_submit);
		tp = (TimePicker) findViewById(R.id.tp);
		tp.setIs24HourView(true);//设置24小时制 
		//初始化时间时分
		hour = Integer.valueOf(time.split(":")[0]);
		// For example "07:30" gives hour 7 and minute 30; a time extra without a numeric "H:M"
		// form makes Integer.valueOf or the index [1] throw here.
		minute = Integer.valueOf(time.split(":")[1]);
		tp.setCurrentHour(hour);
		tp.setCurrentMinute(minute);
		
		tp.setOnTimeChangedListener(new OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minutes) {
				hour = hourOfDay;
				minute = minutes;
			}
		});
		cb_sun = (CheckBox) findViewById(R.id.cb_sun);
		cb_mon = (CheckBox) findViewById(R.id.cb_mon);
		cb_tues = (CheckBox) findViewById(R.id.cb_tues);
		cb_wed = (CheckBox) findViewById(R.id.cb_wed);
		cb_thu = (CheckBox) findViewById(R.id.cb_thu);
		cb_fri = (CheckBox) findViewById(R.id.cb_fri);
		cb_sat = (CheckBox) findViewById(R.id.cb_sat);
		// Each box is checked from the mask before its listener is attached, so loading the boxes
		// does not rewrite weekDays.
		bindWeekCheckBox(cb_sun,0);
		bindWeekCheckBox(cb_mon,1);
		bindWeekCheckBox(cb_tues,2);
		bindWeekCheckBox(cb_wed,3);
		bindWeekCheckBox(cb_thu,4);
		bindWeekCheckBox(cb_fri,5);
		bindWeekCheckBox(cb_sat,6);
		
		findViewById(R.id.button_back).setOnClickListener(this);

		btn_submit.setOnClickListener(this);
		
		// This listener is attached before the setChecked(true) below, so loading an enabled slot
		// also switches the open/close labels. enableFlag must be non-null there.
		tbtn_clock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					tv_open.setVisibility(View.VISIBLE);
					tv_close.setVisibility(View.INVISIBLE);
					enableFlag = "1";
				}else{
					tv_open.setVisibility(View.INVISIBLE);
					tv_close.setVisibility(View.VISIBLE);
					enableFlag = "0";
				}
			}
		});
		if(enableFlag.equals("1")){
			tbtn_clock.setChecked(true);
		}
		voiceLayout = (RelativeLayout)findViewById(R.id.rl_voice_img);
		recordButton = (RecordButton)findViewById(R.id.rb_record);
		recordButton.setTvText(getResources().getString(R.string.hold_and_spreak_e));
		audioRecorder = new AudioRecorder();
		// uploadVoice reads the recording back from this same directory under the fixed name
		// SendVoice.amr.
		audioRecorder.setSaveDir(Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/HealthyRecord");
		audioRecorder.setUseUniqueName(false);
		recordButton.setAudioRecorder(audioRecorder);
		// Only the duration is used; the upload always reads the fixed file, not the reported
		// path.
		recordButton.setOnFinish(new RecordButton.OnFinishListener() {
			@Override
			public void onFinish(String path, float voiceSecond){
				uploadVoice(voiceSecond);
			}
		});
		chatImage = (ImageView)findViewById(R.id.iv_chatcontent);
		chatImage.setImageResource(R.drawable.chatto_voice_playing_f3);
		chatImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The download runs off the main thread, and the result is handed to playHandler,
				// which plays the file on the main thread. The file name is the last path segment,
				// so "x/y/v.amr" is saved as "v.amr".
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(filePath == null) return;
						Message msg = new Message();
						String[] segments = filePath.split("/");
						String fileName = segments[segments.length - 1];
						int result = FileDownloader.download(filePath, "HealthyRecord/", fileName);
						if( result == -1 ){
							msg.what = result;
						}else{
							msg.what = 1;
							Bundle bundle = new Bundle();
							bundle.putString("name", fileName);
							msg.setData(bundle);
						}
						playHandler.sendMessage(msg);
					}
					
				}).start();
			}
		});
		
		// The voice bubble is shown at once only when a path already exists; otherwise
		// voiceHandler shows it after a successful upload.
		if(!TextUtils.isEmpty(filePath)){
			voiceLayout.setVisibility(View.VISIBLE);
		}
		requestRecordPermission();
	}

	@Override
	protected void onDestroy() {
		// The player made with the screen is let go with it.
		mediaPlayer.release();
		super.onDestroy();
	}
	
	private void requestRecordPermission(){
		// Below Android M the permission is granted at install time, so no runtime request is
		// made.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)return;
		int hasPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
		if(hasPermission == PackageManager.PERMISSION_GRANTED) return;
		requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, permissionRequestCode);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(grantResults.length != 1)return;
		if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
			if(requestCode == permissionRequestCode){
				
			}
		}
	}
	
	/**
	 * Hex-encodes the recording chunk by chunk and posts it with request code 3, so the reply
	 * lands in onResult's third branch. Length is whole seconds: 2.7 s is sent as 2. If the file
	 * cannot be read, the IOException is only printed and an empty Voice string is sent.
	 */
	private void uploadVoice(float second){
		voiceLength = second;
		String result = "";
		try {
			InputStream is = new FileInputStream(Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/HealthyRecord/SendVoice.amr");
			byte[] data = new byte[1024];
			int len = 0;
			// read returns -1 at end of file; passing len converts only the filled part of the
			// final chunk.
			while ((len = is.read(data)) > 0) {
				result += bytesToHex(data, len);
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		WebServiceRequest request = new WebServiceRequest(this, 3, null, "UploadVoice");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("Voice", result);
		params.put("Length", (int)second);
		request.addResultListener(this);
		request.executeOnUi(params);
	}
	
	/**
	 * Returns two lowercase hex digits per byte, for example {0x0A, 0xFF} with length 2 gives
	 * "0aff". It returns null when the array is null or empty, or when length is outside
	 * 1..bytes.length.
	 */
	public static String bytesToHex(byte[] bytes, int length) {  
        String hexString=null;  
        if (bytes != null && bytes.length > 0 && length > 0 && length <= bytes.length ) {
	        StringBuilder stringBuilder = new StringBuilder("");  
	        for (int i = 0; i < length; i++) {  
	            // Masking turns a signed byte such as -10 into 246, so toHexString gives "f6"
	            // instead of "fffffff6".
	            int v = bytes[i] & 0xFF;  
	            String hv = Integer.toHexString(v);  
	            if (hv.length() < 2) {  
	                stringBuilder.append(0);  
	            }  
	           stringBuilder.append(hv);  
	        }  
	        hexString=stringBuilder.toString();
        } 
        return hexString;
    }

	private Handler playHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The download thread sends what -1 on failure; any other value carries the file name,
			// which is then played from the local HealthyRecord folder.
			if(msg.what != -1){
				playVoice(Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/HealthyRecord/"+msg.getData().getString("name"));
			}
		}

	};
	
	private Handler voiceHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			try{
				// Only what 1, sent after a successful upload, makes the voice bubble visible.
				if(msg.what == 1){
					voiceLayout.setVisibility(View.VISIBLE);
				}
				super.handleMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
				
			}
		}
	};
	
	/**
	 * @param path 语音文件存储路径
	 */
	private void playVoice(String path){
		try {
			// Any current playback is stopped first. If the tapped path is already playing,
			// playingPath is cleared and the method returns, so a second tap only stops it.
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			if( playingPath.equals(path) ){
				playingPath = "";
				return;
			}
			// reset is needed before setDataSource because the player is reused for every tap.
			// prepare runs synchronously, so start follows once the file is loaded.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();    
			mediaPlayer.start();
			// Clearing playingPath on completion lets the next tap on the same file play it again
			// instead of being treated as a stop.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					playingPath = "";
				}
			});
			playingPath = path;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			submit();
			break;
		case R.id.button_back:
			finish();
			break;
		}

	}
	
	
	
	//绑定每日提醒单选框的监听，将每日提醒选择的日期改变
	private void bindWeekCheckBox(CheckBox checkBox, final int position) {
		// weekDays is always seven characters by now, so position 0..6 indexes it directly.
		if ((!TextUtils.isEmpty(weekDays))) {
			checkBox.setChecked(weekDays.charAt(position) == '1' ? true : false);
		} else {
			checkBox.setChecked(false);
		}
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setWeekDay('1', position);
				} else {
					setWeekDay('0', position);
				}
				
			}
		});
		
	}
	
	// Sets one day's flag in the weekDays mask.
	private void setWeekDay(char value, int position) {
		// Rebuilds the mask with one character replaced: "0000000" with ('1', 3) becomes
		// "0001000", marking Wednesday.
		char[] charWeekDay = new char[weekDays.length()];

		for (int i = 0; i < weekDays.length(); i++) {
			charWeekDay[i] = weekDays.charAt(i);
		}
		charWeekDay[position] = value;
		weekDays = "";
		for (int i = 0; i < charWeekDay.length; i++) {
			weekDays += charWeekDay[i];
		}
	}
	
	private void submit() {
		// Clearing focus makes the picker commit a value still being typed in its fields before it
		// is read.
		tp.clearFocus();
		hour = tp.getCurrentHour();
		minute = tp.getCurrentMinute();
		// Hour and minute are zero-padded, so 7 and 5 give "07:05".
		if (hour < 10) {
			time = "0" + hour;
		} else {
			time = String.valueOf(hour);
		}
		time += ":";
		if (minute < 10) {
			time += "0" + minute;
		} else {
			time += minute;
		}
		// For models 216, 217 and 204, launchType 2 requires only alert text. Other models also
		// require a voice path.
		if(deviceModel==216 || deviceModel==217 || deviceModel==204){
			if((editText_alert.getText().toString().trim().length()==0 || editText_alert.getText().toString().trim()==null) && launchType==2){
				Toast.makeText(ClockEdit.this,R.string.no_be_empty, Toast.LENGTH_LONG).show();
			}else{
				if(setType == 1){
					// The parameter is time-enable-type, plus -weekDays only for type "3", then
					// ",index,alert"; for example "08:30-1-3-0111110,2,text".
					sendCommand("TAKEPILLS", type.equals("3") ? (time+"-"+enableFlag+"-"+type+"-"+weekDays+","+index+","+ editText_alert.getText().toString().trim()) : (time+"-"+enableFlag+"-"+type+","+index+","+editText_alert.getText().toString().trim()), 1);
				}else{
					// Alarm mode goes no further than returning the values to the caller.
					Intent intent = new Intent();
					intent.putExtra("time", time);
					intent.putExtra("type", type);
					intent.putExtra("week", weekDays);
					intent.putExtra("alert", editText_alert.getText().toString().trim());
					intent.putExtra("enable", enableFlag);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}else{
			if(( TextUtils.isEmpty(filePath) || editText_alert.getText().toString().trim().length()==0 || editText_alert.getText().toString().trim()==null) && launchType==2){
				Toast.makeText(ClockEdit.this,R.string.no_be_empty, Toast.LENGTH_LONG).show();
			}else{
				if(setType == 1){
					// Same layout as the other branch, with ",filePath" appended for models 220,
					// 226 and 224.
					sendCommand("TAKEPILLS", (deviceModel==220||deviceModel==226||deviceModel==224) ? (type.equals("3") ? (time+"-"+enableFlag+"-"+type+"-"+weekDays+","+index+","+ editText_alert.getText().toString().trim()+","+filePath) : (time+"-"+enableFlag+"-"+type+","+index+","+editText_alert.getText().toString().trim()+","+filePath))
							: (type.equals("3") ? (time+"-"+enableFlag+"-"+type+"-"+weekDays+","+index+","+ editText_alert.getText().toString().trim()) : (time+"-"+enableFlag+"-"+type+","+index+","+editText_alert.getText().toString().trim())) , 1);
				}else{
					Intent intent = new Intent();
					intent.putExtra("time", time);
					intent.putExtra("type", type);
					intent.putExtra("week", weekDays);
					intent.putExtra("alert", editText_alert.getText().toString().trim());
					intent.putExtra("enable", enableFlag);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
		
	}
	/**
	 * The what code comes back as onResult's what, so submit's 1 reaches the command-id branch.
	 */
	private void sendCommand(String type, String parameter, int what) {
		
		WebServiceRequest request = new WebServiceRequest( 
				this, 
				what , 
				true , 
				"SendCommandByAPP");
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("SN", "");
			params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice() );
			params.put("CommandType", type);
			params.put("Model",0 );
			params.put("Paramter",parameter);
			
			request.addResultListener(this);
			request.executeOnUi(params);
	}
	
	/*
	 * 触屏的时候消失软键盘
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On each finger-down, the keyboard is hidden if the touch falls outside the focused
		// EditText, and the event is still dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得当前得到焦点的View
			View v = getCurrentFocus();

			if (isTouchOutside(v, ev)) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		// If no view consumed the event, the activity's own onTouchEvent handles it.
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies strictly outside
	 * its window rectangle, so a touch exactly on an edge counts as outside. Null and non-EditText
	 * views give false.
	 */
	public boolean isTouchOutside(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], 
					top = l[1], 
					bottom = top + v.getHeight(), 
					right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	//加载图标
	private Handler showProgressHandler = new Handler() {
		
		// Each message builds a new non-cancelable spinner, so the user cannot close it; only
		// hideProgressHandler does, after a final reply, an error or the timeout.
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(ClockEdit.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				
			}catch(Exception e){
				e.printStackTrace();
				
			}
		}
		
	};

	private Handler hideProgressHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				// Setting the dialog to null marks it closed; the timeout task tests this to tell
				// whether a final reply already came.
				if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;
				}
			}catch(Exception e){
				e.printStackTrace();
				
			}
		}
		
	};
	
	/**
	 * Holds the 50-second timeout for the pending command; every final reply cancels it.
	 */
	Timer timer;
	/**
	 * Each message sends one GetResponse poll with request code 2, so its reply reaches onResult's
	 * second branch.
	 */
	private Handler requestHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				
				WebServiceRequest request = new WebServiceRequest( 
				ClockEdit.this , 2, false ,"GetResponse");
			
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones",AppConfig.getInstance(ClockEdit.this).getTimeZone());
					
				request.addResultListener(ClockEdit.this);
				request.executeInBackground(params);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * what 1 means the device answered: the edited values and voice path go back to the caller and
	 * the screen closes. what 0 means three polls went unanswered: a timeout toast appears and the
	 * screen stays open.
	 */
	private Handler resultHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				hideProgressHandler.sendEmptyMessage(0);
				if(msg.what == 1){
					Toast.makeText(ClockEdit.this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
					Intent intent = new Intent();
					intent.putExtra("time", time);
					intent.putExtra("type", type);
					intent.putExtra("week", weekDays);
					intent.putExtra("alert", editText_alert.getText().toString().trim());
					intent.putExtra("enable", enableFlag);
					// the voice sent, so the list opens this slot again on it
					intent.putExtra("path", filePath);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(ClockEdit.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onResult(String tag,int what,String result) {
		// For code 1 the reply is either a negative error code or the new command id. Codes -1 to
		// -5 only show a toast, and no polling starts.
		if(what==1){
			Log.e("print","------result----"+result);
			if(result.equals("-1")){
				Toast.makeText(ClockEdit.this, R.string.device_notexist, Toast.LENGTH_LONG).show();
			}else if(result.equals("-2")){
				Toast.makeText(ClockEdit.this, R.string.device_offline, Toast.LENGTH_LONG).show();
			}else if(result.equals("-3")){
				Toast.makeText(ClockEdit.this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
			}else if(result.equals("-4")){
				Toast.makeText(ClockEdit.this, R.string.command_invalid, Toast.LENGTH_LONG).show();
			}else if(result.equals("-5")){
				Toast.makeText(ClockEdit.this, R.string.commandsave, Toast.LENGTH_LONG).show();
			}else{
				// Any earlier timer is replaced, the 50-second timeout is scheduled, retryCount is
				// reset to 1 and the first poll is sent.
				showProgressHandler.sendEmptyMessage(0);
				if(timer!=null){
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				timer.schedule(
						new TimerTask(){
							@Override
							public void run()
							{
								// The TimerTask runs on the Timer's own thread, which has no
								// Looper; Toast needs one, so the toast is shown from the main thread.
								runOnUiThread(new Runnable() {
									public void run() {
										// The timeout acts only if the dialog is still open,
										// meaning no final reply came; timer is cleared afterwards
										// so later cancel calls skip it.
										if(progressDialog!=null){
											Toast.makeText(ClockEdit.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
											hideProgressHandler.sendEmptyMessage(0);
										}
									}
								});
								timer = null;
							}
						}, 50000);
				retryCount = 1;
				commandId = Integer.parseInt(result);
				requestHandler.sendEmptyMessage(0);
			}
		}else if(what==2){
			// For code 2, state 0 with isResponse 0 waits 5 s and polls again while retryCount is
			// below 3. The polls run with retryCount 1, 2 and 3, so the third unanswered poll
			// sends 0 to resultHandler. The sleep blocks whichever thread delivers this reply.
			try {
				JSONObject object = new JSONObject(result);
				int state = object.getInt("state");
				if(state==0){
					if(object.getInt("isResponse")==0){
						if(retryCount<3){
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							retryCount++;
							requestHandler.sendEmptyMessage(0);
						}else{
							resultHandler.sendEmptyMessage(0);
						}
					}else{
						resultHandler.sendEmptyMessage(1);
					}
				}else if(state==2002){//接口返回2002 没有找到到相应结果集
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
				}else{
					// Any state other than 0 or 2002 stops the timeout, closes the dialog and
					// reports a data error.
					if(timer!=null){
						timer.cancel();
						timer.purge();
					}
					hideProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(what==3){

			// For code 3, state 0 stores the new server Path, which submit then sends, and shows
			// the voice bubble.
			try{
				JSONObject object = new JSONObject(result);
				if(object.getInt("state") ==0){
					filePath = object.getString("Path");
					Message msg = Message.obtain();
					msg.what = 1;
					voiceHandler.sendMessage(msg);
				}else{
					// the recording was not taken; the slot keeps its earlier voice
					Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
