/*
 * Plays an audio or video file named by the address extra, with the course extra as title, on a
 * SurfaceView with play/pause, exit, seek and volume controls. The file extension picks a flag.
 * Odd flags are video, which keep the screen on and stop on pause. Flags 2 and up are files
 * written by Juan, read from offset getStart through the descriptor Juan keeps open. One Handler
 * drives progress polling every 500 ms, hiding the controls after 5 s, the delayed start in
 * onResume and the exit near the end, while position carries the playback point across pauses,
 * calls and surface re-creation.
 */
package tornenia.edu.client.video;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.IOException;

import tornenia.edu.client.dao.StringHandle;
import tornenia.edu.main.face.R;

public class MediaPlayActivity extends Activity {
	private MediaPlayer mPlayer;
	private SurfaceView surfaceView;
	private ImageButton play;
	private ImageButton stop;
	private SeekBar play_progress;
	private SeekBar sound_progress;
	private LinearLayout controller;
	private LinearLayout top_layout;
	private TextView title;
	private TextView time;
	private String address;

	Handler handler;
	AudioManager audioManager;
	/**
	 * Milliseconds before the control panels are hidden again.
	 */
	int controller_time = 5000;
	boolean controller_shown = true;

	private int width;
	private int height;
	private int top_height;
	private int bottom_height;

	private String course;
	/**
	 * Last known playback point in ms; 0 means nothing has played yet, which sends the play button
	 * and surfaceCreated down the full play() path.
	 */
	int position;
	private boolean playing;

	TelephonyManager manager;
	MyPhoneStateListener phoneListener;
	Juan juan;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.media_player);
		play = (ImageButton) findViewById (R.id.vedio_button_play_7513);
		stop = (ImageButton) findViewById (R.id.vedio_button_stop_7512);
		play_progress = (SeekBar) findViewById (R.id.vedio_play_progress_7514);
		sound_progress = (SeekBar) findViewById (R.id.vedio_sound_progress_7515);
		surfaceView = (SurfaceView) findViewById (R.id.surfaceView_7510);
		controller = (LinearLayout) findViewById (R.id.vedio_layout_7511);
		top_layout = (LinearLayout) findViewById (R.id.title_layout_7516);
		title = (TextView) findViewById (R.id.vedio_title_7517);
		time = (TextView) findViewById (R.id.vedio_time_7518);

		// 获得屏幕尺寸
		width = getWindowManager ().getDefaultDisplay ().getWidth ();
		height = getWindowManager ().getDefaultDisplay ().getHeight ();
		play_progress.getLayoutParams ().width = width / 3;
		handler = new Handler ();
		play.setOnClickListener (new OnClickListener () {

			@Override
			public void onClick (View v) {
				// playing tracks the button state, not the player. Pausing saves position and
				// stops polling; resuming either restarts the prepared player or, when position is
				// 0, builds it through play().
				if(playing)
				{
					if(mPlayer.isPlaying ())
					{
						mPlayer.pause ();
						position = mPlayer.getCurrentPosition ();
						// The bar treats 500 as the end: 30000 ms of 120000 gives 30000*500/120000
						// = 125. The long multiply keeps position*500 from overflowing int.
						play_progress.setProgress((int) (position * 500L /mPlayer.getDuration ()));
						time.setText (StringHandle.getTime (position) + "/"
								+ StringHandle.getTime (mPlayer.getDuration ()));
						
					}
					handler.removeCallbacks (update_progress);
					play.setImageResource (R.drawable.play);
				}else
				{
					if(position > 0)
						mPlayer.start ();
					else
					{
						try {
							play ();
						} catch (IOException e) {
							e.printStackTrace ();
						}
					}
					handler.post (update_progress);
					play.setImageResource (R.drawable.pause);
				}
				playing = !playing;
			}
		});
		stop.setOnClickListener (new OnClickListener () {

			@Override
			public void onClick (View v) {
				finish ();
			}
		});
		audioManager = (AudioManager) getSystemService (AUDIO_SERVICE);
		sound_progress.setMax (audioManager
				.getStreamMaxVolume (AudioManager.STREAM_MUSIC));
		sound_progress.setProgress (audioManager
				.getStreamVolume (AudioManager.STREAM_MUSIC));
		sound_progress
				.setOnSeekBarChangeListener (new OnSeekBarChangeListener () {

					@Override
					public void onStopTrackingTouch (SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch (SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged (SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) 
							audioManager.setStreamVolume
								(AudioManager.STREAM_MUSIC, progress, -2);
					}
				});

		play_progress
				.setOnSeekBarChangeListener (new OnSeekBarChangeListener () {

					@Override
					public void onStopTrackingTouch (SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch (SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged (SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							// Dragging to the end seeks 500 ms short of the duration (120000
							// becomes 119500), keeping the position just outside the window in
							// which update_progress finishes the activity.
							if (progress == 500) {
								mPlayer.seekTo ((int) (mPlayer.getDuration ()
										* (long) progress / 500 - 500));
							} else
								mPlayer.seekTo ((int) (mPlayer.getDuration ()
										* (long) progress / 500));
						}

					}
				});
		mPlayer = new MediaPlayer ();
		surfaceView.setBackgroundResource (R.drawable.back_ground_pic);
		surfaceView.getHolder ().setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder ().setKeepScreenOn (true);
		surfaceView.getHolder ().addCallback (new SurfaceListener ());
		// 显示或隐藏播放器的控件面板
		surfaceView.setOnTouchListener (new OnTouchListener () {

			@Override
			public boolean onTouch (View v, MotionEvent event) {
				// Touches on the middle band, between the title bar and the control bar, hide both
				// panels, while touches on the bars restart the hide timer. top_height and
				// bottom_height stay 0 until play() measures them.
				if (controller_shown) {
					float y = event.getY ();
					if (y > top_height && y < height - bottom_height) {
						handler.removeCallbacks (hide_controller);
						controller.setVisibility (View.GONE);
						top_layout.setVisibility (View.GONE);
						controller_shown = false;
					} else {
						handler.removeCallbacks (hide_controller);
						handler.postDelayed (hide_controller, controller_time);
					}
				} else {
					handler.removeCallbacks (hide_controller);
					controller.setVisibility (View.VISIBLE);
					top_layout.setVisibility (View.VISIBLE);
					handler.postDelayed (hide_controller, controller_time);
					controller_shown = true;
				}
				// Returning false leaves the event unconsumed.
				return false;
			}
		});
		// Panels start visible and hide after controller_time unless touched.
		handler.postDelayed (hide_controller, controller_time);

		// 获得播放文件所需参数
		Bundle data = getIntent ().getExtras ();
		address = data.getString ("address");
		course = data.getString ("course");
		title.setText (course);
		manager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		manager.listen (phoneListener = new MyPhoneStateListener (),
				PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * 更新播放进度，接近结尾时退出
	 */
	Runnable update_progress = new Runnable () {

		@Override
		public void run () {
			position = mPlayer.getCurrentPosition ();
			// Within 500 ms of the end, polling stops and the activity finishes half a second
			// later; otherwise the task reschedules itself.
			if (position + 500 > mPlayer.getDuration ()) {
				handler.postDelayed (exit, 500);
			} else {
				play_progress.setProgress ((int) (position * 500L / mPlayer
						.getDuration ()));
				time.setText (StringHandle.getTime (position) + "/"
						+ StringHandle.getTime (mPlayer.getDuration ()));
				handler.postDelayed (update_progress, 500);
			}
		}
	};

	/**
	 * 退出播放界面
	 */
	Runnable exit = new Runnable () {
		@Override
		public void run () {
			finish ();
		}
	};

	/**
	 * 隐藏播放器的控件面板
	 */
	Runnable hide_controller = new Runnable () {
		@Override
		public void run () {
			// Removing itself also cancels any other pending copy of this task.
			handler.removeCallbacks (hide_controller);
			controller.setVisibility (View.GONE);
			top_layout.setVisibility (View.GONE);
			controller_shown = false;
		}
	};
	
	/**
	 * 播放视频
	 */
	Runnable start_video = new Runnable () {
		
		@Override
		public void run () {
			try {
				play ();
				// Restores the point saved by onPause or the play button; 0 on first launch.
				mPlayer.seekTo (position);
			} catch (IOException e) {
				e.printStackTrace ();
				finish ();
				return;
			}
			handler.post (update_progress);
			play.setImageResource (R.drawable.pause);
			playing = true;
		}
	};

	private void play () throws IOException {
		// Panel heights are read here, after layout, for the touch handler.
		top_height = top_layout.getHeight ();
		bottom_height = controller.getHeight ();
		final int flag = getFlag (address);
		// Odd flags (.mp4, .yun2) are video.
		if (1 == flag%2){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			surfaceView.setBackgroundResource (R.drawable.vedio_back);
		}
		mPlayer.reset ();
		mPlayer.setAudioStreamType (AudioManager.STREAM_MUSIC);
		// Closes the stream behind the previous descriptor. The new Juan is kept in a field so its
		// stream stays open while the player reads from it.
		if (juan != null)
			juan.release ();
		juan = new Juan();
		juan.setPath (address);
		// 31 must match the deep used when the .yun file was saved; getStart is then 31*1241 =
		// 38471 bytes.
		juan.setDeep (31);
		// Flags 0, 1 and -1 (unknown extension) play the whole file; 2 and 3 skip the repeated
		// header.
		if (2 > flag)
			mPlayer.setDataSource (juan.getDescriptor ());
		else
			mPlayer.setDataSource (juan.getDescriptor (),
					juan.getStart (), juan.getLength ());
		mPlayer.setDisplay (surfaceView.getHolder ());
		mPlayer.setOnCompletionListener (new OnCompletionListener () {
			
			@Override
			public void onCompletion (MediaPlayer mp) {
				if (1 == flag%2)
					surfaceView.setBackgroundResource (R.drawable.vedio_back);
			}
		});
		mPlayer.prepare ();
		mPlayer.start ();
	}

	@Override
	protected void onPause () 
	{
		// Only video is stopped; audio keeps playing in the background. start_video rebuilds the
		// stopped player when onResume runs.
		if (1 == getFlag (address)%2)
		{
			if (mPlayer.isPlaying ())
			{
				position = mPlayer.getCurrentPosition ();
				mPlayer.stop ();
			}
		}
		super.onPause ();
	}
	
	@Override
	protected void onResume () 
	{
		super.onResume ();
		// Delayed 100 ms; start_video rebuilds the player through play() on every resume,
		// including the first.
		handler.postDelayed (start_video, 100);
	}

	@Override
	protected void onDestroy () 
	{
		// Stops progress polling and unregisters the call listener before the player is released.
		handler.removeCallbacks (update_progress);
		manager.listen (phoneListener, PhoneStateListener.LISTEN_NONE);
		if (mPlayer.isPlaying ())
			mPlayer.stop ();
		mPlayer.release ();
		if(juan != null)
			juan.release ();
		super.onDestroy ();
	}
	
	public int getFlag(String address)
	{
		int flag = -1;
		// address must contain a '.'; the text from the last one on picks the flag, e.g.
		// "lesson.yun2" gives ".yun2" and flag 3.
		String str = address.substring(address.lastIndexOf("."), address.length());
		if (str.equals(".mp3"))
			flag = 0;
		else if (str.equals(".mp4"))
			flag = 1;
		else if (str.equals(".yun1"))
			flag = 2;
		else if (str.equals(".yun2"))
			flag = 3;
		return flag;
	}

	/**
	 * surfaceView监听类
	 */
	private class SurfaceListener implements Callback {

		@Override
		public void surfaceChanged (SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceCreated (SurfaceHolder holder) {
			// Rebuilds playback only when a saved point exists, resuming from it.
			if(position > 0)
			{
				try {
					play ();
					mPlayer.seekTo (position);
				} catch (Exception e) {
					e.printStackTrace ();
				}
			}
		}

		@Override
		public void surfaceDestroyed (SurfaceHolder holder) {

		}

	}

	/**
	 * 实现打电话时自动暂停视频播放
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged (int state, String incomingNumber) {
			switch (state) {
			// 来电响铃状态
			case TelephonyManager.CALL_STATE_RINGING:
				// Pauses and saves position but leaves playing true, so the next press of the play
				// button only restores the play icon and flips the flag.
				if (playing) {
					mPlayer.pause ();
					position = mPlayer.getCurrentPosition ();
					handler.removeCallbacks (update_progress);
				}
				break;

			default:
			}
			super.onCallStateChanged (state, incomingNumber);
		}

	}

}
