/*
 * Keeps one growing list of chat rows fed by two asynchronous sources: a repeating poll that
 * appends items newer than lastVoiceId, and the upload reply that appends the clip just recorded.
 * Both arrive through onResult, are told apart by the request id, and scroll to the newest row.
 * Polling and the voice-shown marker in AppConfig are active only between onResume and onPause.
 * Playback downloads the file on a worker thread and hands its name to playHandler on the main
 * thread, which reuses the single MediaPlayer released in onDestroy.
 */
package com.fw.gps.sostracker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.AudioRecorder;
import com.fw.gps.util.FileDownloader;
import com.fw.gps.util.RecordButton;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice chat with one device: the device's voice and picture messages from
 * GetVoiceImgNewAlter, polled every 10 s, and clips recorded here and sent with UploadVoice as
 * ClockEdit sends them. A voice row plays, a picture row opens ImageShow. While this screen is
 * shown, Alert posts no voice notification for the device.
 */
public class VoiceComm extends Activity implements ResultListener {
	/**
	 * These request ids are passed to WebServiceRequest and come back in onResult, where they tell
	 * a poll reply from an upload reply.
	 */
	private static final int LIST = 1, UPLOAD = 2;
	private int deviceId;
	/**
	 * Raised only by poll replies. The row added for an uploaded clip does not change it.
	 */
	private int lastVoiceId = 0;
	/**
	 * Set in uploadVoice and read by the upload reply, which labels the new row with it.
	 */
	private int sentSeconds;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private ListView listView;
	/**
	 * One player serves all clips. Each playback resets it, which stops any clip still playing.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private Handler pollHandler = new Handler();
	/**
	 * Formats the current local time for the row of a clip just uploaded.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicecomm);
		// The deviceId extra takes precedence; without it, the selected device is used, and the
		// title follows the same rule.
		deviceId = getIntent().getIntExtra("deviceId", AppConfig.getInstance(this).getSelectedDevice());
		String title = getIntent().getStringExtra("deviceName");
		((TextView) findViewById(R.id.textView_Title)).setText(
				title != null ? title : AppConfig.getInstance(this).getSelectedDeviceName());
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, items, R.layout.voicecomm_item,
				new String[] { "icon", "length", "time" },
				new int[] { R.id.iv_chatcontent, R.id.tv_length, R.id.tv_time });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = items.get(position);
				// Rows are told apart by their icon resource. The picture icon opens the image;
				// anything else is treated as a voice clip and downloaded. equals is used because
				// the map stores a boxed Integer.
				if (item.get("icon").equals(R.drawable.image_browsing)) {
					Intent intent = new Intent(VoiceComm.this, ImageShow.class);
					intent.putExtra("url", (String) item.get("path"));
					startActivity(intent);
				} else {
					download((String) item.get("path"));
				}
			}
		});

		AudioRecorder audioRecorder = new AudioRecorder();
		// Recordings go under the app's files directory in HealthyRecord, the same folder that
		// uploadVoice reads from and playback writes to.
		audioRecorder.setSaveDir(Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/HealthyRecord");
		audioRecorder.setUseUniqueName(false);
		RecordButton recordButton = (RecordButton) findViewById(R.id.rb_record);
		recordButton.setAudioRecorder(audioRecorder);
		recordButton.setOnFinish(new RecordButton.OnFinishListener() {
			@Override
			public void onFinish(String path, float seconds) {
				// The path from the button is ignored, because uploadVoice reads the clip from its
				// fixed location.
				uploadVoice(seconds);
			}
		});
		// From API level 23 (M) the microphone permission is requested at runtime. The answer is
		// not handled here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this device as on screen until onPause resets the marker to 0.
		AppConfig.getInstance(this).setVoiceShowDevice(deviceId);
		// Polls at once; pollTask then re-posts itself.
		pollHandler.post(pollTask);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppConfig.getInstance(this).setVoiceShowDevice(0);
		// Stops the chain so that no poll runs in the background. The next onResume starts it
		// again immediately.
		pollHandler.removeCallbacks(pollTask);
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy, so no sound continues after the screen is gone.
		mediaPlayer.release();
		super.onDestroy();
	}

	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Only items after the last one shown are asked for; VoiceId 0 gives them all.
			WebServiceRequest request = new WebServiceRequest(VoiceComm.this, LIST, false, "GetVoiceImgNewAlter");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("ID", deviceId);
			params.put("TypeID", 1);
			params.put("VoiceId", lastVoiceId);
			params.put("ImgID", 0);
			params.put("TimeZones", AppConfig.getInstance(VoiceComm.this).getTimeZone());
			params.put("Language", getResources().getConfiguration().locale.getLanguage());
			request.addResultListener(VoiceComm.this);
			request.executeOnUi(params);
			// Re-posted without waiting for the reply, so polls start every 10 s however long a
			// request takes.
			pollHandler.postDelayed(this, 10000);
		}
	};

	/**
	 * Sends the recorded SendVoice.amr as one hex string, as ClockEdit does.
	 */
	private void uploadVoice(float seconds) {
		// Whole seconds, truncated as ClockEdit sends them.
		sentSeconds = (int) seconds;
		StringBuilder voice = new StringBuilder();
		try {
			// The file is read in 1 KB chunks, and the first len bytes of each chunk are appended
			// as hex. On a read error, whatever hex was built so far (possibly none) is still
			// sent.
			InputStream is = new FileInputStream(Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/HealthyRecord/SendVoice.amr");
			byte[] data = new byte[1024];
			int len;
			while ((len = is.read(data)) > 0) {
				voice.append(ClockEdit.bytesToHex(data, len));
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		WebServiceRequest request = new WebServiceRequest(this, UPLOAD, true, "UploadVoice");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Voice", voice.toString());
		// Sends the truncated value; for example, a 3.8 s recording is sent as 3.
		params.put("Length", sentSeconds);
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	/**
	 * Appends one row. A picture shows the fixed picture label; a voice clip shows its length
	 * followed by a double quote, so 5 becomes 5". The path is kept for the tap handler.
	 */
	private void addItem(boolean picture, String path, int length, String time) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("icon", picture ? R.drawable.image_browsing : R.drawable.chatto_voice_playing_f3);
		item.put("length", picture ? getString(R.string.picture) : length + "\"");
		item.put("time", time);
		item.put("path", path);
		items.add(item);
	}

	@Override
	public void onResult(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A failed reply of either kind is dropped silently; for polls, the next attempt comes
			// 10 s later.
			if (json.getInt("state") != 0) {
				return;
			}
			if (id == LIST) {
				// Items come in ascending ID order; the last ID is where the next poll starts.
				JSONArray arr = json.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					// Overwritten for each item, so it ends at the last one in the array.
					lastVoiceId = obj.getInt("ID");
					addItem(obj.getInt("Type") == 1, obj.getString("Path"), obj.optInt("Length"), obj.getString("Time"));
				}
			} else if (id == UPLOAD) {
				// The row uses the path the server returns and the current local time.
				addItem(false, json.getString("Path"), sentSeconds, dateFormat.format(new Date()));
			}
			adapter.notifyDataSetChanged();
			// Jumps to the newest row after every successful reply, including a poll that brought
			// nothing new.
			listView.setSelection(items.size() - 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the clip off the UI thread into files/HealthyRecord and plays it there.
	 */
	private void download(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The local file name is the last path segment. It is also passed on, so playback
				// opens the file just written.
				String[] parts = path.split("/");
				Message msg = new Message();
				// The download result code travels in what; the handler skips playback when it is
				// -1.
				msg.what = FileDownloader.download(path, "HealthyRecord/", parts[parts.length - 1]);
				msg.obj = parts[parts.length - 1];
				playHandler.sendMessage(msg);
			}
		}).start();
	}

	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A failed download is ignored without any feedback.
			if (msg.what == -1) {
				return;
			}
			try {
				// reset comes first so that a player that is playing, or already used, can take a
				// new source.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(Application.getInstance().getContext().getFilesDir().getAbsolutePath() + "/HealthyRecord/" + msg.obj);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
