/*
 * Records a voice clip from the microphone into a temporary AMR file, plays it back, and hands its
 * path and length to the send screen. Click handlers run on the UI thread and change only
 * currentState, through switchToState. Two timer tasks share one background timer and poll every
 * 100 ms. Each compares its own last-seen state with currentState to start or stop recording or
 * playback, then posts time updates back through handler. The play button cycles Record_Standby,
 * Record_Running, Play_Standby, Play_Running and back to Play_Standby, and startTime is 0 whenever
 * nothing is recording or playing.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.sdk.media.KXMediaInfo;
import com.alvoria.sdk.media.KXMediaManager;
import com.alvoria.sdk.utils.DialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class KBAudioRecordFragment extends IKFragment {

	private enum State { Record_Standby, Record_Running, Play_Standby, Play_Running };
	
	private Handler handler;
	private Timer timer;
	
	/**
	 * The volatile fields are written on one thread and read on the other: the UI thread sets
	 * states, and the timer thread sets audioFile and startTime.
	 */
	private volatile File audioFile;
	private long durationMillis;
	private volatile long startTime;
	
	private MediaRecorder recorder;
	
	/**
	 * Each task keeps its own last-seen state, so one change of currentState is acted on exactly
	 * once by each task, on its next tick.
	 */
	private volatile State lastPlayState;
	private volatile State lastRecordState;
	private volatile State currentState;
	
	private ImageButton cancelButton;
	private ImageButton confirmButton;
	private ImageButton playButton;
	private TextView timeTextView;
	private ImageView soundWaveView;
	
	
	/**
	 * Returns 0 while nothing runs, because startTime is then 0.
	 */
	private long getElapsedTime() {
		if (startTime != 0)
			return System.currentTimeMillis() - startTime;
		else 
			return 0;
	}
	
	/**
	 * Shows whole seconds only, so 4500 ms shows as 4''.
	 */
	private void setTimeText(long elapsedTime) {
		timeTextView.setText((elapsedTime / 1000) + "''");
	}
	
	@Override
	protected void initialize(ViewGroup v) {
		cancelButton = (ImageButton) v.findViewById(R.id.home_ugc_button_record_cancel);
		confirmButton = (ImageButton) v.findViewById(R.id.home_ugc_button_record_confirm);
		playButton = (ImageButton) v.findViewById(R.id.home_ugc_button_record_play);
		timeTextView = (TextView) v.findViewById(R.id.home_ugc_text_record_time);
		soundWaveView = (ImageView) v.findViewById(R.id.home_ugc_image_record_wave);
		
		
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A false return means the quit dialog took over and decides later whether to
				// leave.
				if (handleBack())
					KBAudioRecordFragment.this.popTopFragment();
			}
		});
		
		// Stays disabled until a recording stops through the play button and recordComplte enables
		// it.
		this.confirmButton.setEnabled(false);
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, Object> userData = new HashMap<String, Object>();
				// audioFile is set here, because only a finished recording enables this button.
				userData.put("url", audioFile.getAbsolutePath());
				userData.put("duration", durationMillis);
				KBUgcSendFragment.showUgcSend(UGCType.audio, userData);				
			}
		});
		
		this.playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onPlayButtonClick();
			}
		});
		
		this.initStatus();
		
		
		this.handler = new Handler();
		// The timer runs as a daemon, and both tasks share its single thread, so a record tick and
		// a play tick never overlap. The tasks are scheduled after initStatus, so they never read
		// a null state.
		this.timer = new Timer(true);
		this.timer.scheduleAtFixedRate(new RecordTask(), 0, 100);	
		this.timer.scheduleAtFixedRate(new PlayTask(), 0, 100);
	}
	
	/**
	 * Resets to a fresh take but keeps audioFile, so a later back press still asks before leaving.
	 */
	private void initStatus() {
		this.startTime = 0;
		this.durationMillis = 0;
		this.lastPlayState = State.Record_Standby;
		// lastRecordState is kept after the first call. A reset during recording therefore makes
		// RecordTask see Record_Running change to Record_Standby and stop the recorder. Because
		// currentState is then Record_Standby, stopRecord skips recordComplte and the duration
		// stays 0.
		if (this.lastRecordState == null)
			this.lastRecordState = State.Record_Standby;
		this.currentState = State.Record_Standby;
		
		this.setTimeText(this.durationMillis);
		
		this.confirmButton.setEnabled(false);
		this.playButton.setBackgroundResource(R.drawable.btn_ugc_record_record_start);	
	}
	
	/**
	 * index is the position picked in the quit dialog: 0 starts a new take and 1 leaves the
	 * screen.
	 */
	private void handleOption(int index) {
		switch (index) {
		case 0:
			if (currentState.equals(State.Record_Running)) {
				// The wave animates only while recording, so it is stopped only then; initStatus
				// replaces the play button's background.
				AnimationDrawable aniWave = (AnimationDrawable) soundWaveView.getBackground();
				aniWave.stop();
				soundWaveView.setVisibility(View.INVISIBLE);
			}
			initStatus();
			break;
		case 1:
			popTopFragment();
			break;
		}
	}
	
	/**
	 * Returns true when no file was ever created, so leaving needs no confirmation.
	 */
	private boolean handleBack() {
		if (audioFile != null) {
			
			if (this.getContext() != null)
				DialogUtil.showSelectListDlg(
					this.getContext(),
					R.string.app_name, 
					this.getContext().getResources().getStringArray(R.array.ugc_pub_quitrecord_options), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handleOption(which);
						}
					},
					1
				);
			// Returns false even when there was no context to show the dialog; in that case
			// nothing else happens.
			return false;
		} else
			return true;
	}
	
	@Override
	public boolean onBackPressed() {
		return handleBack();
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// The recorder is released by a last task on the timer thread, after any tick that is
		// running, and that task then stops the timer. A timer whose thread has already ended
		// refuses the task, and then it runs here.
		TimerTask release = new TimerTask() {
			
			@Override
			public void run() {
				if (recorder != null) {
					recorder.reset();
					recorder.release();
					recorder = null;
				}
				timer.cancel();
			}
		};
		try {
			this.timer.schedule(release, 0);
		} catch (IllegalStateException e) {
			release.run();
		}
		if (audioFile != null) {
			// This only marks the file for deletion when the VM exits, so it stays in the cache
			// directory until then.
			audioFile.deleteOnExit();
		}
		KXMediaManager.getInstance().requestStopCurrentMedia();
	
	}
	
	private void onPlayButtonClick() {
		if (currentState.equals(State.Record_Standby)) {
			switchToState(State.Record_Running);
		} else if (currentState.equals(State.Record_Running)) {
			switchToState(State.Play_Standby);
		} else if (currentState.equals(State.Play_Standby)) { 
			switchToState(State.Play_Running);
		} else if (currentState .equals(State.Play_Running)){
			switchToState(State.Play_Standby);
		}
	}
	
	/**
	 * Changes only the button and wave visuals and currentState; the recorder and player react on
	 * the next timer tick. The Record_Running branch matches any current state. A move to
	 * Play_Standby from a state other than the two named ones changes only the state.
	 */
	private void switchToState (State targetState) {
		
		if (targetState.equals(State.Record_Running)) {
			playButton.setBackgroundResource(R.drawable.ani_record_ing);
			AnimationDrawable aniPlay = (AnimationDrawable) playButton.getBackground();
			aniPlay.start();
			
			//UI：显示声波
			soundWaveView.setBackgroundResource(R.drawable.ani_record_sound);
			soundWaveView.setVisibility(View.VISIBLE);
			AnimationDrawable aniWave = (AnimationDrawable) soundWaveView.getBackground();
			aniWave.start();
			
		} else if (currentState.equals(State.Record_Running) && targetState.equals(State.Play_Standby)) {
			
			AnimationDrawable aniPlay = (AnimationDrawable) playButton.getBackground();
			aniPlay.stop();
			playButton.setBackgroundResource(R.drawable.btn_ugc_record_play_start);
			
			//UI：隐藏声波
			AnimationDrawable aniWave = (AnimationDrawable) soundWaveView.getBackground();
			aniWave.stop();
			soundWaveView.setVisibility(View.INVISIBLE);		
			
		} else if (currentState.equals(State.Play_Running) && targetState.equals(State.Play_Standby)) {
			
			playButton.setBackgroundResource(R.drawable.btn_ugc_record_play_start);
			
		} else if (targetState.equals(State.Play_Running)) {
			
			playButton.setBackgroundResource(R.drawable.btn_ugc_record_play_stop);
			
		}
		
		currentState = targetState;
		
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ugc_pub_record;
	}
	
	private class PlayTask extends TimerTask {

		/**
		 * Does nothing without a file. startTime is set after the play request, so the shown time
		 * counts from when playback starts.
		 */
		private void startPlay() {
			
			if (audioFile == null)
				return;
			KXMediaInfo mediaInfo = new KXMediaInfo();
			mediaInfo.setDuration(durationMillis);
			mediaInfo.setState(2);
			mediaInfo.setPath(audioFile.getAbsolutePath());
			KXMediaManager.getInstance().requestPlayMedia(getContext(), mediaInfo);
			
			startTime = System.currentTimeMillis();
			
		}
		
		private void stopPlay() {
			
			KXMediaManager.getInstance().requestStopCurrentMedia();
			startTime = 0;
		}
		
		@Override
		public void run() {

			// A move into Record_Running, or from Record_Running to Play_Standby, only updates
			// lastPlayState here.
			if (!lastPlayState.equals(currentState)) {
				
				if (currentState.equals(State.Play_Running)) {
					this.startPlay();
				} else if (lastPlayState.equals(State.Play_Running) && currentState.equals(State.Play_Standby)) {
					this.stopPlay();
				}				
				
				lastPlayState = currentState;
			}
			
			// Each tick posts a UI update. When the elapsed time reaches the recorded length, for
			// example 3250 ms against 3200 ms, it shows 3'' and switches to Play_Standby, and the
			// next tick stops playback. A take whose duration stayed 0 stops on its first tick.
			if (currentState.equals(State.Play_Running)) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						long time = getElapsedTime();
						
						setTimeText(time);
						
						if (time >= durationMillis) {
							switchToState(State.Play_Standby);							
						}	
					}
				});
			}

		}
		
	}

	private class RecordTask extends TimerTask {

		private void startRecord() {
			
			// A recorder left over from an earlier take is freed before a new one is made.
			if (recorder != null) {
				recorder.reset();
				recorder.release();
				recorder = null;
			}
			recorder = new MediaRecorder();
			recorder.reset();
			
			this.createAudioFile();
			// Without a file the recorder is freed and startTime stays 0, so the display stays at
			// 0''.
			if (audioFile == null) {
				recorder.release();
				recorder = null;
				return;
			}
			
			// MediaRecorder needs this order: audio source, then output format, then encoder and
			// output file, then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(audioFile.getAbsolutePath());
			// If prepare fails, the recorder is freed and startTime is left at 0.
			try {
				recorder.prepare();
			} catch (Exception e) {
				recorder.reset();
				recorder.release();
				recorder = null;
				return;
			}
			recorder.start();
			
			startTime = System.currentTimeMillis();
		}
		
		private void stopRecord() {
			
			if (recorder == null)
				return;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// No audio data was received, so this take is dropped.
				startTime = 0;
				recorder.reset();
				recorder.release();
				recorder = null;
				return;
			}
			// The elapsed time is read before startTime is cleared. recordComplte runs only when
			// the stop came from the play button, not from a reset to Record_Standby.
			long time = getElapsedTime();
			if (currentState != State.Record_Standby)
				this.recordComplte(time);
			startTime = 0;		
			
			recorder.reset();
			recorder.release();
			recorder = null;
			
		}
		
		private void createAudioFile() {

			// Runs on the timer thread and deletes any earlier take's file first, so only one temp
			// file is kept at a time. If createTempFile fails, audioFile stays null and
			// startRecord gives up.
			File cacheDir = getContext().getCacheDir();
			
			try {
				
				if (audioFile != null) {
					audioFile.delete();
					audioFile = null;
				}
				
				audioFile = File.createTempFile("record", ".amr", cacheDir);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		private void recordComplte(long duration) {
			
			durationMillis = duration;
			
			// The enable step is posted to handler, because views may only be touched on the UI
			// thread.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					confirmButton.setEnabled(true);					
				}
			});
			
		}
		
		@Override
		public void run() {

			// Reference comparison is enough for enum values. Only a change into or out of
			// Record_Running starts or stops anything, and lastRecordState is updated either way.
			if (lastRecordState != currentState) {
				if (currentState.equals(State.Record_Running)) {
					this.startRecord();
				} else if (lastRecordState.equals(State.Record_Running)) {
					this.stopRecord();
				}
				
				lastRecordState = currentState;
			}
			
			if (currentState == State.Record_Running) {
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						long time = getElapsedTime();
						setTimeText(time);
					}
				});
			}
		}
		
	}
	
}
