package com.seldera.gear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import host.ShadowStreamingAudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class GearAudioTest
{
    GearAudio audio;

    @Before
    public void setUp() throws Exception
    {
	Host.reset();
	Host.prepare(true);
	Host.capture();
	Host.launch();
	Host.surface(GearActivity.getView(), 800, 480);
	assertTrue(Host.waitFor(() -> Host.printed().contains("native: audio setup")));
	audio = (GearAudio) Host.field(GearAudio.class, "s_GearAudio");
    }

    @After
    public void tearDown() throws Exception
    {
	Host.reset();
    }

    AudioTrack track(int channel) throws Exception
    {
	// m_channels is read as an array of channel objects, each holding its AudioTrack in
	// m_audioTrack.
	return (AudioTrack) Host.field(((Object[]) Host.field(audio, "m_channels"))[channel], "m_audioTrack");
    }

    @Test
    public void samplesStreamLoopEndAndFollowVolumeAndSpeed() throws Exception
    {
	int once = audio.addSample(new short[3000], 22050, false);
	int looped = audio.addSample(new short[1000], 44100, true);
	// 3000 samples at 22050 Hz last 3000 / 22050, about 0.136 seconds.
	assertEquals(3000f / 22050f, audio.getLength(once), 1e-6);

	audio.play(once, 0, 1f, 1f, 1.5f);
	assertTrue(audio.isPlaying(0));
	assertTrue(Host.waitFor(() -> !audio.isPlaying(0)));
	// The track's rate is the sample rate times the speed: 22050 x 1.5 = 33075.
	assertEquals(33075, track(0).getPlaybackRate());

	audio.play(looped, 1, 1f, 1f, 1f);
	audio.setVolume(1, 0.25f, 0.5f);
	audio.setSpeed(1, 0.5f);
	ShadowStreamingAudioTrack device = Shadow.extract(track(1));
	assertTrue(Host.waitFor(() -> device.volumeLeft == 0.25f && device.volumeRight == 0.5f));
	// Likewise 44100 x 0.5 = 22050 for the looped sample at half speed.
	assertEquals(22050, track(1).getPlaybackRate());
	GameLoop.Sleep(200);
	assertTrue("a looped sample goes on", audio.isPlaying(1));

	// pause mutes and stops the tracks; resume gives back the volume and streams again
	GearAudio.Pause();
	assertEquals(0f, device.volumeLeft, 0);
	assertEquals(AudioTrack.PLAYSTATE_STOPPED, track(1).getPlayState());
	GearAudio.Resume();
	assertEquals(0.25f, device.volumeLeft, 0);
	assertEquals(AudioTrack.PLAYSTATE_PLAYING, track(1).getPlayState());
	AudioTrack resumed = track(1);
	int head = resumed.getPlaybackHeadPosition();
	// The track is read again after the resume; its head must move more than one WRITESIZE past
	// where it stood, so data is still written after the resume.
	assertTrue("the looped sample streams on", Host.waitFor(() -> resumed.getPlaybackHeadPosition() > head + GearAudio.WRITESIZE));

	audio.freeSample(looped);
	assertFalse(audio.isPlaying(1));
	audio.play(once, 1, 1f, 1f, 1f);
	assertTrue("a sample played after the resume ends", Host.waitFor(() -> !audio.isPlaying(1)));
	assertEquals(0f, audio.getLength(once) - 3000f / 22050f, 1e-6);
	assertEquals("a freed slot is reused only at the end", 1, audio.addSample(new short[10], 8000, false));
    }

    @Test
    public void musicPlaysPausesAtItsPositionAndStops() throws Exception
    {
	assertTrue(audio.playBg("adsystem.properties", true));
	assertTrue(audio.isPlayingBg());
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	// idleFor moves the looper's clock 1500 ms, which the shadow player counts as played, so the
	// position reads 1.5 seconds.
	assertEquals(1.5f, audio.getPositionBg(), 0.01f);

	GearAudio.Pause();
	assertTrue(audio.isPausedBg());
	assertFalse(audio.isPlayingBg());
	assertEquals(1.5f, audio.getPositionBg(), 0.01f);
	audio.setVolumeBg(0.5f);
	GearAudio.Resume();
	shadowOf(Looper.getMainLooper()).idle();
	assertTrue(audio.isPlayingBg());
	assertEquals(1.5f, audio.getPositionBg(), 0.01f);
	assertEquals("the volume set while paused", 0.5f, shadowOf((MediaPlayer) Host.field(audio, "m_mediaPlayer")).getLeftVolume(), 0);

	// a track that has ended stays ended after a pause and resume
	assertTrue(audio.playBg("adsystem.properties", false));
	// 61 seconds runs past the 60 second duration set in Host.prepare, so the non-looping track
	// ends.
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	assertFalse(audio.isPlayingBg());
	GearAudio.Pause();
	GearAudio.Resume();
	assertFalse(audio.isPlayingBg());

	audio.setVolumeBg(2f);
	audio.stopBg();
	assertFalse(audio.isPlayingBg());
	audio.resumeBg();
	assertFalse("a stopped track does not resume", audio.isPlayingBg());
	assertFalse(audio.playBg("missing.ogg", false));
    }
}
