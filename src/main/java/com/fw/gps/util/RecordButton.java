/*
 * Turns a button into a hold-to-talk recorder with a 15 s limit. A press opens a dialog, starts
 * the AudioRecorder and runs recordRunnable on its own thread. Every 100 ms that thread counts
 * time, samples the amplitude and posts a frame index to handler. On the UI thread, handler
 * updates the level image and countdown and forces a finish when time runs out. Sliding the finger
 * vertically away marks the clip cancelled, and sliding back restores it. Release, cancel or the
 * time limit stops the recorder and either deletes the file or passes its name and length to the
 * listeners.
 */
package com.fw.gps.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;

public class RecordButton extends Button {
	private final float maxSeconds = 15.0f;
	private float remainingSeconds;
	private float recordedSeconds;
	
	/**
	 * Fourteen level frames, indexed 0 to 13 by animationFrame; the amplitude bands in
	 * recordRunnable map onto exactly this range.
	 */
	private Drawable[] animationFrames = {
			getResources().getDrawable(R.drawable.record_animate_01),
			getResources().getDrawable(R.drawable.record_animate_02),
			getResources().getDrawable(R.drawable.record_animate_03),
			getResources().getDrawable(R.drawable.record_animate_04),
			getResources().getDrawable(R.drawable.record_animate_05),
			getResources().getDrawable(R.drawable.record_animate_06),
			getResources().getDrawable(R.drawable.record_animate_07),
			getResources().getDrawable(R.drawable.record_animate_08),
			getResources().getDrawable(R.drawable.record_animate_09),
			getResources().getDrawable(R.drawable.record_animate_10),
			getResources().getDrawable(R.drawable.record_animate_11),
			getResources().getDrawable(R.drawable.record_animate_12),
			getResources().getDrawable(R.drawable.record_animate_13),
			getResources().getDrawable(R.drawable.record_animate_14)};
	int animationFrame;
	
	private double amplitude = 0;
	private boolean slideCancelled = false;
	
	// 0 = idle, 1 = recording
	private int recordState = 0;

	private Thread recordThread;
	private Context mContext;
	private Dialog recordDialog;// record dialog
	private AudioRecorder audioRecorder;// record instance
	private RecordListener recordListener;
	private TextView dialogTextView;
	private TextView timeTextView;
	private ImageView dialogImageView;
	private OnFinishListener finishListener;
	
	/**
	 * Y of the first press; both slide-cancel and resume measure vertical distance from it.
	 */
	private float touchStartY;
	
	public interface OnFinishListener {
		public void onFinish(String filePath, float seconds);
	}	

	private String tvText;
	
	public String getTvText() {
		return tvText;
	}

	public void setTvText(String tvText) {
		this.tvText = tvText;
		this.setText(tvText);
	}

	public RecordButton(Context context) {
		super(context);
		tvText=getResources().getString(R.string.hold_and_spreak);
		init(context);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		tvText=getResources().getString(R.string.hold_and_spreak);
		init(context);
	}

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tvText=getResources().getString(R.string.hold_and_spreak);
		init(context);
	}

	private void init(final Context context) {
		mContext = context;
		this.setText(tvText);
	}
	public void setAudioRecorder(AudioRecorder audioRecorder) {
		this.audioRecorder = audioRecorder;
	}
	public void setRecordListener(RecordListener recordListener) {
		this.recordListener = recordListener;
	}
	public AudioRecorder getAudioRecorder() {
		return audioRecorder;
	}

	public void setOnFinish(OnFinishListener finishListener) {
		this.finishListener = finishListener;
	}
	// change state to recording state
	private void showRecordDialog(int mode) {
		// The dialog and its views are built once, on first use, and then reused, so handler can
		// rely on dialogImageView and timeTextView existing once a recording has started.
		if (recordDialog == null) {
			recordDialog = new Dialog(mContext, R.style.Dialogstyle);
			recordDialog.setContentView(R.layout.dialog_record);
			dialogImageView = (ImageView) recordDialog.findViewById(R.id.record_dialog_img);
			dialogTextView = (TextView) recordDialog.findViewById(R.id.record_dialog_txt);
			timeTextView=(TextView) recordDialog.findViewById(R.id.record_time);
		}
		switch (mode) {
		case 1:// slide to cancel recording
			dialogImageView.setImageResource(R.drawable.record_cancel);
			dialogTextView.setText(R.string.release_canceled);
			this.setText(R.string.release_canceled);
			break;
		default:// press to recording
			dialogImageView.setImageResource(R.drawable.record_animate_01);
			dialogTextView.setText(R.string.slide_cancel);
			this.setText(R.string.release_comletion);
			break;
		}

		dialogTextView.setTextSize(14);
		recordDialog.show();
	}

	private void showToast(String text) {
		Toast toast = new Toast(mContext);
		View toastRoot = LayoutInflater.from(mContext).inflate(R.layout.toast_warn, null);
		toast.setView(toastRoot);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/******************************record**************************************/
	private void startRecordThread() {
		recordThread = new Thread(recordRunnable);
		recordThread.start();
	}
	private Runnable recordRunnable = new Runnable() {
		@Override
		public void run() {
			// Each pass sleeps 100 ms and adds 0.1 s, so about 150 passes reach maxSeconds. A
			// sleep cut short by interrupt adds nothing, and the loop then exits because
			// recordState is already 0.
			recordedSeconds = 0;
			while (recordState == 1) {
				try {
					Thread.sleep(100);
					recordedSeconds += 0.1;
					// While the clip is marked cancelled no message is posted, so the image, the
					// countdown and handler's time-limit check all pause until the finger comes
					// back.
					if (!slideCancelled) {
						amplitude = audioRecorder.getAmplitude();
						// Amplitude maps to a frame by bands; for example, 2500 lies between 2000
						// and 3000 and gives frame 7. A value exactly on a band edge, such as
						// 1000.0, matches no branch, so the previous frame is sent again.
						if (amplitude < 600.0) 
						{
							animationFrame=0;
						}else if (amplitude > 600.0 && amplitude < 1000.0) 	
						{
							animationFrame=1;
						}else if (amplitude > 1000.0 && amplitude < 1200.0) {
							animationFrame=2;
						}else if (amplitude > 1200.0 && amplitude < 1400.0) {
							animationFrame=3;
						}else if (amplitude > 1400.0 && amplitude < 1600.0) {
							animationFrame=4;
						}else if (amplitude > 1600.0 && amplitude < 1800.0) {
							animationFrame=5;
						} else if (amplitude > 1800.0 && amplitude < 2000.0) {
							animationFrame=6;
						} else if (amplitude > 2000.0 && amplitude < 3000.0) {
							animationFrame=7;
						} else if (amplitude > 3000.0 && amplitude < 4000.0) {
							animationFrame=8;
						} else if (amplitude > 4000.0 && amplitude < 6000.0) {
							animationFrame=9;
						} else if (amplitude > 6000.0 && amplitude < 8000.0) {
							animationFrame=10;
						} else if (amplitude > 8000.0 && amplitude < 10000.0) {
							animationFrame=11;
						} else if (amplitude > 10000.0 && amplitude < 12000.0) {
							animationFrame=12;
						} else if (amplitude > 12000.0) { 
							animationFrame=13;
						}
						// The frame index travels as the message's what field, which moves the
						// view update onto handler's thread.
						handler.sendEmptyMessage(animationFrame);
					}
				} catch (InterruptedException e) {
				}

			}
		};
	};
	
	/**
	 * Created with the view, so it runs on that thread and may touch the dialog views that the
	 * record thread does not.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dialogImageView.setImageDrawable(animationFrames[msg.what]);
			// Remaining time is worked out here from recordedSeconds and truncated for display, so
			// 14.95 s left shows as 14; onTouchEvent reads this value for its limit check.
			remainingSeconds = maxSeconds - recordedSeconds;
			timeTextView.setText(mContext.getResources().getString(R.string.remain)+ (int) remainingSeconds+mContext.getResources().getString(R.string.second));
			// A finger held still moves nothing, so the tick that reaches the limit finishes the
			// recording as a move would.
			if (remainingSeconds <= 0 && recordState == 1) {
				// The synthetic move is at touchStartY, so its distance is 0. Both slide branches
				// are skipped because remainingSeconds is not above 0, and only the finish branch
				// runs.
				MotionEvent still = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, touchStartY, 0);
				onTouchEvent(still);
				still.recycle();
			}
		};
	};
	/**
	 * Always returns true, so the button keeps receiving MOVE, UP and CANCEL after DOWN, and
	 * Button's own click handling never runs. setAudioRecorder must be called before a press, and
	 * setOnFinish before any clip of 1 s or more ends.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// press
			if (recordState != 1) {
				// Without this reset, a leftover 0 from the last recording would end the new one
				// on its first move.
				remainingSeconds = maxSeconds;
				showRecordDialog(0);// change state to recording state
				touchStartY = event.getY();
				if (audioRecorder != null) {
					audioRecorder.prepare();
					recordState = 1;
					audioRecorder.start();
					startRecordThread();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float moveY = event.getY();
			// A move more than 50 px from the start marks the clip cancelled, and one under 20 px
			// clears that mark. Between 20 and 50 px the current state is kept, so small wobbles
			// do not toggle it.
			if (Math.abs(touchStartY - moveY) > 50 && remainingSeconds > 0) {
				slideCancelled=true;
				showRecordDialog(1);// change state to scroll cancel sending
			}
			if (Math.abs(touchStartY - moveY) < 20 && remainingSeconds > 0) {
				// back near the start, the dialog shows recording again, since the clip is sent
				if (slideCancelled) {
					showRecordDialog(0);
				}
				slideCancelled=false;
			}
			// The time limit is checked here, on the first move event or tick (see handler) after
			// remainingSeconds reaches 0.
			if (remainingSeconds <= 0 && recordState == 1) 
			{
				// Clearing recordState first ends the record thread's loop and keeps handler from
				// starting this finish a second time.
				recordState = 0;
				// Dismiss the recording dialog
				if (recordDialog.isShowing()) {
					recordDialog.dismiss();
				}
				audioRecorder.stop();
				recordThread.interrupt();
				amplitude = 0;
				// A clip is kept only if it is not cancelled and lasts at least 1 s; for example,
				// 0.8 s shows the too-short toast and is deleted.
				if (slideCancelled) {
					audioRecorder.deleteRecording();
				} else if (recordedSeconds < 1.0f) {
					showToast(Application.getInstance().getContext().getResources().getString(R.string.record_too_short));
					audioRecorder.deleteRecording();
				} else {
					if (recordListener != null) {
						recordListener.onRecordComplete();
					}
					finishListener.onFinish(audioRecorder.getVoiceName(),recordedSeconds);
				}
				slideCancelled = false;
				this.setText(tvText);
			}
			break;
		case MotionEvent.ACTION_UP:// release
			if (recordState == 1) 
			{
				// Release ends the recording with the same steps and outcomes as the time limit.
				recordState = 0;
				// Dismiss the recording dialog
				if (recordDialog.isShowing()) {
					recordDialog.dismiss();
				}
				audioRecorder.stop();
				recordThread.interrupt();
				amplitude = 0;
				if (slideCancelled) {
					audioRecorder.deleteRecording();
				} else if (recordedSeconds < 1.0f) {
					showToast(Application.getInstance().getContext().getResources().getString(R.string.record_too_short));
					audioRecorder.deleteRecording();
				} else {
					if (recordListener != null) {
						recordListener.onRecordComplete();
					}
					finishListener.onFinish(audioRecorder.getVoiceName(),recordedSeconds);
				}
				slideCancelled = false;
				this.setText(tvText);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			System.out.println("ACTION_CANCEL");
			if (recordState == 1) {
				// A system cancel, such as a parent view taking over the gesture, is handled like
				// a release, so a clip of 1 s or more is still sent.
				recordState = 0;
				// Dismiss the recording dialog
				if (recordDialog.isShowing()) {
					recordDialog.dismiss();
				}
				audioRecorder.stop();
				recordThread.interrupt();
				amplitude = 0;
				if (slideCancelled) {
					audioRecorder.deleteRecording();
				} else if (recordedSeconds < 1.0f) {
					showToast(Application.getInstance().getContext().getResources().getString(R.string.record_too_short));
					audioRecorder.deleteRecording();
				} else {
					if (recordListener != null) {
						recordListener.onRecordComplete();
					}
					finishListener.onFinish(audioRecorder.getVoiceName(),recordedSeconds);
				}
				slideCancelled = false;
				this.setText(tvText);
			}
			break;
		default:
			break;
		}
		return true;
	}
/******************************interface**************************************/
	public interface RecordListener {
		/**
		 * Called just before the finish listener when a clip is kept; unlike the finish listener,
		 * it may be left unset.
		 */
		void onRecordComplete();
	}
}
