/*
 * Stand-in for the audio device: Robolectric's AudioTrack takes no 16-bit writes and never moves
 * its head. This one accepts them, moves the playback head by the frames written (mono), and keeps
 * the rate and volume the track was last given.
 */
package host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowStreamingAudioTrack extends ShadowAudioTrack {
    private int framesWritten = 0;
    private int rate = 44100;
    public float volumeLeft = 1.0f;
    public float volumeRight = 1.0f;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // The head moves on write here; a real AudioTrack's moves only as audio plays.
        framesWritten += size;
        return size;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return super.getPlaybackHeadPosition() + framesWritten;
    }

    @Implementation
    @Override
    protected void flush() {
        framesWritten = 0;
        super.flush();
    }

    @Implementation
    protected int native_set_playback_rate(int sampleRateInHz) {
        rate = sampleRateInHz;
        return 0;
    }

    @Implementation
    protected int native_get_playback_rate() {
        return rate;
    }

    @Implementation
    protected void native_setVolume(float left, float right) {
        volumeLeft = left;
        volumeRight = right;
    }
}
