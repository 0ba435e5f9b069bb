/*
 * Wraps a MediaRecorder for one recording at a time, used as setSaveDir, then prepare, start and
 * stop, with getAmplitude polled during recording and getVoiceName or deleteRecording called
 * afterwards. Each prepare creates a new recorder and chooses the file name. Every step catches
 * and logs its own exceptions, so a refused or failed step leaves no recording behind and raises
 * no error.
 */
package com.fw.gps.util;

import java.io.File;

import android.media.MediaRecorder;

/**
 * Records the microphone to an AMR-NB file in the save directory.
 */
public class AudioRecorder {
	private MediaRecorder recorder;
	private String saveDir;
	private boolean useUniqueName = true;
	private String voiceName;

	public void setSaveDir(String dir) {
		saveDir = dir;
		new File(dir).mkdirs();
	}

	/** With false every recording is saved as SendVoice.amr, otherwise under a timestamp. */
	public void setUseUniqueName(boolean unique) {
		useUniqueName = unique;
	}

	public void prepare() {
		voiceName = saveDir + "/" + (useUniqueName ? System.currentTimeMillis() + ".amr" : "SendVoice.amr");
		recorder = new MediaRecorder();
		try {
			// setAudioSource throws when the microphone permission was refused
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceName);
			recorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		try {
			// If prepare was never called, the recorder is null here, and the resulting
			// NullPointerException is caught and logged like any other failure.
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		// The field is cleared before stopping, so getAmplitude, which reads it into a local, sees
		// null and returns 0 instead of touching a released recorder; a second call to stop does
		// nothing.
		MediaRecorder r = recorder;
		recorder = null;
		if (r != null) {
			try {
				r.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			r.release();
		}
	}

	/** Peak amplitude (0-32767) since the last call; 0 when not recording. */
	public double getAmplitude() {
		MediaRecorder r = recorder;
		if (r == null) {
			return 0;
		}
		try {
			return r.getMaxAmplitude();
		} catch (Exception e) {
			return 0;
		}
	}

	public void deleteRecording() {
		if (voiceName != null) {
			// Only the file named by the most recent prepare is deleted, so earlier recordings
			// stay on disk.
			new File(voiceName).delete();
		}
	}

	public String getVoiceName() {
		return voiceName;
	}
}
