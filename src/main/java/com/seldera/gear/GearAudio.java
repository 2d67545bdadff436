/*
 * Mixes up to eight sound-effect channels and one background music track for the app, through one
 * static instance that native code is hooked up to in init(). Each Channel owns a 44.1 kHz mono
 * 16-bit streaming AudioTrack. A Ticker thread polls every track every 10 ms, and once a track's
 * playback head passes the channel's notify mark, tick() queues the next 2048 frames, taken from
 * the assigned Sample or from silence. play(), setVolume() and setSpeed() only store pending
 * values, and tick() applies them. Background music uses a MediaPlayer that pausing releases and
 * resuming rebuilds at the saved position.
 */
package com.seldera.gear;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.util.Vector;

public class GearAudio {

	/**
	 * Shared silence buffer, s_bufferLength shorts of zero, used to prime a stopped track and to
	 * pad the tail of a sample that has ended; init() must fill it before any Channel exists.
	 */
	static short[] s_zeros = null;
	static int s_bufferLength = 0;
	
	private class Sample {
		public int m_hz;
		public short[] m_arr;
		public boolean m_looped;
	}
	
	/**
	 * A sample's id is its index here; freed samples leave null slots so that the ids of earlier
	 * samples stay valid.
	 */
	private Vector<Sample> m_samples;
	
	static final int CHANNELNUM = 8;
	
	/**
	 * Frames queued per tick, and also the step by which a channel's notify mark advances.
	 */
	static final int WRITESIZE = 2048;
	
	private class Ticker implements Runnable {
		public volatile boolean m_running = true;
		public void run() {
			while (m_running) {
				for (int i = 0; i < CHANNELNUM; i++) {
					Channel c = m_channels[i];
					// The head counts frames played since the last flush, so a channel is refilled
					// only once the audio queued before its mark has drained.
					int head = c.m_audioTrack.getPlaybackHeadPosition();
					if (head >= c.m_notifyPtr)
						c.tick();
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
			System.out.println("Ticker exit");
		}
	}
	private Ticker m_ticker = null;
	void tickerStart() {
		synchronized (this) {
			m_ticker = new Ticker();
			new Thread(m_ticker).start();
		}
	}
	/**
	 * Only clears the flag, so the old thread finishes its current pass and sleep before it exits.
	 */
	void tickerStop() {
		if (m_ticker != null) {
			synchronized (this) {
				m_ticker.m_running = false;
				m_ticker = null;
			}
		}
	}
	
	private class Channel {
		public AudioTrack m_audioTrack;
		public int m_Hz, m_newHz;
		/**
		 * Frame count the playback head must reach before the next tick(); write() resets it to 0
		 * on a flush and each tick() adds WRITESIZE.
		 */
		public int m_notifyPtr;
		public Sample m_sample;
		public int m_samplePtr;
		public float m_L;
		public float m_R;
		/**
		 * Pending volumes from play() or setVolume(); tick() copies them to m_L/m_R and the track
		 * only when they differ.
		 */
		public float m_newL;
		public float m_newR;
		
		/**
		 * s_bufferLength must already be set, and restart() reads s_GearAudio, so channels are
		 * only built inside the GearAudio constructor after init() has set the length.
		 */
		Channel() {
			m_audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					44100,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					s_bufferLength,
					AudioTrack.MODE_STREAM);

			m_sample = null;
			m_samplePtr = 0;
			m_newL = m_L = 0.0f;
			m_newR = m_R = 0.0f;

			restart();
		}
		
		/**
		 * Primes a stopped track with a full buffer of silence and starts it, then queues the
		 * first chunk behind the silence. The chunk comes after play(), since each write to a
		 * stopped track flushes what was queued before it. The ticker's tick() waits on the same
		 * lock, so it cannot write in between.
		 */
		synchronized void restart() {
			m_notifyPtr = 0;
			synchronized(this) {
				int ps = m_audioTrack.getPlayState();

				if (AudioTrack.PLAYSTATE_STOPPED == ps)
					write("Restart", s_zeros, 0, s_bufferLength);
				else
					System.out.println("Incorrect play state: " + ps);
			}
			
			if (!s_GearAudio.m_soundsPaused)
				m_audioTrack.play();
			else
				System.out.println("Skip paused");
			
			tick();
		}
		
		/**
		 * A stopped track is flushed and its head and notify mark are zeroed before the data is
		 * queued. A playing track simply appends the data. In any other state, such as paused, the
		 * data is logged and dropped.
		 */
		void write(String nfo, short[] data, int ofs, int size) {
			int ps = m_audioTrack.getPlayState();
			
			switch (ps) {
			case AudioTrack.PLAYSTATE_STOPPED:
				System.out.println(nfo + ": Write when stopped");
				try {
					m_audioTrack.flush();
					m_audioTrack.setPlaybackHeadPosition(0);
					m_notifyPtr = 0;
					m_audioTrack.write(data, ofs, size);
				} catch (Exception e) {
					System.out.println(e);
				}
				break;
				
			case AudioTrack.PLAYSTATE_PLAYING:
				m_audioTrack.write(data, ofs, size);
				break;
				
			default:
				System.out.println(nfo + ": Bad play state " + ps);
			}
			
		}
		
		/**
		 * Runs under the channel lock, which play() and stop() also take, so a sample cannot be
		 * swapped in the middle of a fill.
		 */
		synchronized void tick() {
			if (m_sample != null) {
				if (m_L != m_newL || m_R != m_newR) {
					m_L = m_newL;
					m_R = m_newR;
					m_audioTrack.setStereoVolume(m_L, m_R);
				}
				if (m_Hz != m_newHz) {
					m_Hz = m_newHz;
					m_audioTrack.setPlaybackRate(m_Hz);
				}
				
				// With a 3000-frame sample at pointer 2000, the first pass writes 1000 frames and
				// leaves 1048 to fill. A looped sample then restarts at 0 and writes those 1048
				// frames; a one-shot sample clears m_sample and pads the 1048 frames with silence.
				int fill = WRITESIZE;
				while (fill > 0) {
					int len = Math.min(m_sample.m_arr.length - m_samplePtr, fill);
					write("tick1", m_sample.m_arr, m_samplePtr, len);
					m_samplePtr += len;
					fill -= len;
					
					if (m_samplePtr >= m_sample.m_arr.length) {
						if (m_sample.m_looped) {
							m_samplePtr = 0;
						} else {
							m_sample = null;
							if (fill > 0)
								write("tick2", s_zeros, 0, fill);
							break;
						}
					}
				}
			} else {
				write("tick0", s_zeros, 0, WRITESIZE);
			}

			// Moves the mark on by exactly what was queued, so the ticker stays about one chunk
			// plus the initial silence ahead of playback.
			m_notifyPtr += WRITESIZE;
		}
	}
	
	private Channel[] m_channels;
	
	/**
	 * s_GearAudio is assigned first because every Channel constructor calls restart(), which reads
	 * s_GearAudio.m_soundsPaused.
	 */
	public GearAudio() {
		s_GearAudio = this;
		m_mediaPlayer = null;
		m_mediaPlayerSync = new String();
		m_bgVolume = 1.0f;
		m_bgPos = 0;
		m_bgFn = null;
		m_bgLoop = false;
		m_samples = new Vector<Sample>();
		m_channels = new Channel[CHANNELNUM];
		for (int i = 0; i < CHANNELNUM; i++)
			m_channels[i] = new Channel();
		tickerStart();
		reset();
	}
	
	/**
	 * The minimum buffer size is doubled and used both as the track buffer size and as the silence
	 * length. It must be computed before the constructor runs, because the Channels read it.
	 */
	public static void init() {
		s_bufferLength = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
		System.out.println("AudioTrack buffer length: " + s_bufferLength);
		s_zeros = new short[s_bufferLength];
		for (int i = 0; i < s_bufferLength; i++)
			s_zeros[i] = 0;
		s_GearAudio = new GearAudio();
		
		s_GearAudio.nativeSetupJNI();
	}

	/**
	 * Both GameLoop.Exit() and the GL thread's end call this; the lock lets only one of them shut
	 * the sounds down.
	 */
	public static synchronized void exit() {
		if (s_GearAudio != null) {
			s_GearAudio.stopBg();
			
			s_GearAudio.reset();

			for (Channel c:s_GearAudio.m_channels) {
				c.m_audioTrack.stop();
				c.m_audioTrack.release();
			}
			
			s_GearAudio.tickerStop();			
			
		}
		s_GearAudio = null;
	}

	private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
	
	public void stopAll() {
		for (int i = 0; i < m_channels.length; i++)
			stop(i);
	}
	/**
	 * Needs GearActivity's view to exist, since it gets the AudioManager through the view's
	 * context.
	 */
	public void reset() {
		stopAll();
		m_samples.clear();
		
		AudioManager am = (AudioManager)GearActivity.getView().getContext().getSystemService(Context.AUDIO_SERVICE);
		am.unloadSoundEffects();
	}

	
	/**
	 * The data is copied, so the caller may reuse its array, and the returned index is the new
	 * sample's id.
	 */
	public int addSample(short[] data, int hz, boolean looped) {
		Sample s = new Sample();
		s.m_arr = data.clone();
		s.m_hz = hz;
		s.m_looped = looped;
		m_samples.add(s);
		return m_samples.size() - 1;
	}

	/**
	 * For slots [A, B, null], freeing B gives [A, null, null], and the trailing nulls are trimmed
	 * to [A], so the next addSample() returns 1 again.
	 */
	public void freeSample(int sample) {
		Sample s = m_samples.get(sample);
		
		for (int c = 0; c < m_channels.length; c++)
			if (s == m_channels[c].m_sample)
				stop(c);
		
		m_samples.set(sample, null);

		while (m_samples.size() > 0) {
			int n = m_samples.size() - 1;
			if (m_samples.get(n) == null)
				m_samples.remove(n);
			else
				break;
		}
	}

	/**
	 * The sample restarts at frame 0, but audio already queued on the track still plays first. The
	 * rate is the sample's rate scaled by speed, for example 22050 × 1.5 = 33075 Hz.
	 */
	public void play(int sample, int channel, float l, float r, float speed) {
		Channel c = m_channels[channel];
		Sample s = m_samples.get(sample);
		
		synchronized (c) {
			c.m_sample = s;
			c.m_samplePtr = 0;
			c.m_newL = l;
			c.m_newR = r;
			c.m_newHz = (int)(s.m_hz * speed);
		}
	}
	
	/**
	 * Seconds equal frames divided by the sample rate, so 22050 frames at 22050 Hz gives 1.0, and
	 * a freed slot gives 0.
	 */
	public float getLength(int sample) {
		Sample s = m_samples.get(sample);
		return s == null? 0 : (float)s.m_arr.length / s.m_hz;
	}

	public void stop(int channel) {
		Channel c = m_channels[channel];
		synchronized (c) {
			c.m_sample = null;
		}
	}

	public boolean isPlaying(int channel) {
		Channel c = m_channels[channel];
		return c.m_sample != null;
	}

	/**
	 * Takes no lock; the values are applied at the next tick() and only while a sample is
	 * assigned.
	 */
	public void setVolume(int channel, float left, float right) {
		Channel c = m_channels[channel];
		c.m_newL = left;
		c.m_newR = right;
	}
	
	public void setSpeed(int channel, float speed) {
		Channel c = m_channels[channel];
		synchronized (c) {
			if (c.m_sample != null) {
				Sample s = c.m_sample;
				c.m_newHz= (int)(s.m_hz * speed);
			}
		}
	}

	/**
	 * The *Before flags record whether something was already paused when Pause() ran, so that
	 * Resume() does not restart what the game itself had paused.
	 */
	private boolean m_bgPaused = false;
	private boolean m_bgPausedBefore = false;
	private boolean m_soundsPaused = false;
	private boolean m_soundsPausedBefore = false;
	
	/**
	 * Each track is silenced, stopped and flushed under its lock, and the ticker is then halted,
	 * so nothing is queued while paused.
	 */
	public void pauseAllSounds() {
		System.out.println("Pause all sounds");
		m_soundsPaused = true;
		for (Channel c:m_channels)
			synchronized (c) {
				c.m_audioTrack.setStereoVolume(0, 0);
				c.m_audioTrack.stop();
				c.m_audioTrack.flush();
			}
		tickerStop();
	}
	
	/**
	 * The ticker is started again before the channels restart. Each restart() finds its track
	 * stopped, primes it with silence and queues a new chunk.
	 */
	public void resumeAllSounds() {
		if (m_soundsPaused) {
			tickerStart();
			System.out.println("Resume all sounds");
			m_soundsPaused = false;
			for (Channel c:m_channels) {
				c.m_audioTrack.setStereoVolume(c.m_L, c.m_R);
				c.restart();
			}
		}
	}
	
	public static void Pause() {
		if (s_GearAudio != null) {
			s_GearAudio.m_bgPausedBefore = s_GearAudio.m_bgPaused;
			if (!s_GearAudio.m_bgPausedBefore)
				s_GearAudio.pauseBg();
			
			s_GearAudio.m_soundsPausedBefore = s_GearAudio.m_soundsPaused;
			if (!s_GearAudio.m_soundsPausedBefore)
				s_GearAudio.pauseAllSounds();
		}
	}
	public static void Resume() {
		if (s_GearAudio != null) {
			// Only music that Pause() itself stopped resumes; a track that had ended stays ended.
			if (!s_GearAudio.m_bgPausedBefore && s_GearAudio.m_bgPaused)
				s_GearAudio.resumeBg();
			if (!s_GearAudio.m_soundsPausedBefore)
				s_GearAudio.resumeAllSounds();
		}
	}
	
	private MediaPlayer m_mediaPlayer;
	/**
	 * A private lock object that guards m_mediaPlayer, which several threads can reach.
	 */
	private String		m_mediaPlayerSync;
	private float		m_bgVolume;
	private int			m_bgPos;
	private String		m_bgFn;
	private boolean		m_bgLoop;
	private static GearAudio s_GearAudio = null;

	/**
	 * Any current track is dropped first, which also clears m_bgFn and m_bgPaused, and only then
	 * is the new name and loop flag stored. On failure it returns false without starting playback.
	 */
	public boolean playBg(String filename, boolean looped) {
		System.out.println("playBg");

		stopBg();
		
		synchronized (m_mediaPlayerSync) {
			m_mediaPlayer = new MediaPlayer();
		}

		m_bgFn = filename;
		m_bgLoop = looped;

		try {
			AssetFileDescriptor afd = GearActivity.getInstance().getAssets().openFd(filename);
			try {
				synchronized (m_mediaPlayerSync) {
					m_mediaPlayer.reset();
					m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} finally {
				afd.close();
			}
			synchronized (m_mediaPlayerSync) {
				m_mediaPlayer.setDisplay(null);
				m_mediaPlayer.prepare();
				m_mediaPlayer.setLooping(looped);
			}
			setVolumeBg(m_bgVolume);
		} catch (Exception e) {
			System.out.println("Failed to set bgsound " + filename + "\n" + e.toString() + " " + e.getMessage());
			return false;
		}
		
		synchronized (m_mediaPlayerSync) {
			m_mediaPlayer.start();
		}
		
		return true;
	}

	/**
	 * While paused it reports the position saved by pauseBg(), for example 12500 ms gives 12.5;
	 * otherwise it reports 0 unless the player is playing.
	 */
	public float getPositionBg() {
		float res;
		if (m_bgPaused)
			res = (float)m_bgPos / 1000.0f;
		else
			synchronized (m_mediaPlayerSync) {
				res = m_mediaPlayer != null && m_mediaPlayer.isPlaying() ? (float)m_mediaPlayer.getCurrentPosition() / 1000.0f : 0.0f;
			}
		return res;
	}
	
	public boolean isPlayingBg() {
		boolean res = false;
		
		if (!m_bgPaused)
			synchronized (m_mediaPlayerSync) {
				res = m_mediaPlayer != null && m_mediaPlayer.isPlaying();
			}

		return res;
	}
	
	public boolean isPausedBg() { return m_bgPaused; }
	
	/**
	 * The volume is kept for the next track, or for the resume, also while no player exists.
	 */
	public void setVolumeBg(float volume) {
		if (volume < 0.0f) volume = 0.0f;
		if (volume > 1.0f) volume = 1.0f;
		m_bgVolume = volume;
		
		synchronized (m_mediaPlayerSync) {
			if (m_mediaPlayer == null)
				return;
		}
		
		if (!m_bgPaused)
			synchronized (m_mediaPlayerSync) {
				m_mediaPlayer.setVolume(volume, volume);
			}
	}

	/**
	 * Does nothing unless music is playing. It saves the position in milliseconds and releases the
	 * player, so resumeBg() must build a new one.
	 */
	public void pauseBg() {
		System.out.println("pauseBg");
		if (this.isPlayingBg()) {
			m_bgPaused = true;
			synchronized (m_mediaPlayerSync) {
				m_bgPos = m_mediaPlayer.getCurrentPosition();
				m_mediaPlayer.stop();
				m_mediaPlayer.release();
				m_mediaPlayer = null;
			}
		}
	}

	/**
	 * playBg() starts the track from the beginning, so the volume is muted during the seek and
	 * restored afterwards to keep the opening from being heard.
	 */
	public void resumeBg() {
		if (m_bgFn != null) {
			m_bgPaused = false;
			playBg(m_bgFn, m_bgLoop);
			synchronized (m_mediaPlayerSync) {
				m_mediaPlayer.setVolume(0, 0);
				m_mediaPlayer.seekTo(m_bgPos);
				m_mediaPlayer.setVolume(m_bgVolume, m_bgVolume);
			}
		}
	}

	public void stopBg() {
		synchronized (m_mediaPlayerSync) {
			if (m_mediaPlayer != null) {
				m_mediaPlayer.stop();
				m_mediaPlayer.release();
				m_mediaPlayer = null;
			}
		}
		m_bgFn = null;
		m_bgPaused = false;
	}

	native void nativeSetupJNI();
}
