package com.seldera.gear;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * The background track that the engine names, played on a MediaPlayer. GearAudioFocusManager
 * pauses it on a transient focus loss and resumes it from where it stopped.
 */
public class GearAudio
{
	public static GearAudio s_GearAudio = null;

	private static final String TAG = "GearAudio";
	private MediaPlayer m_bg = null;

	public GearAudio()
	{
		s_GearAudio = this;
	}

	/** Called by the engine: starts the track at the given path, replacing the current one. */
	public synchronized void playBg(String path, boolean loop)
	{
		stopBg();
		try {
			m_bg = new MediaPlayer();
			m_bg.setDataSource(path);
			m_bg.setLooping(loop);
			m_bg.prepare();
			m_bg.start();
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + path + ": " + e);
			stopBg();
		}
	}

	private void stopBg()
	{
		if(m_bg == null) return;
		m_bg.release();
		m_bg = null;
	}

	public synchronized void pauseBg()
	{
		if(m_bg != null && m_bg.isPlaying()) m_bg.pause();
	}

	public synchronized void playBgFromPosition(int ms)
	{
		if(m_bg == null) return;
		m_bg.seekTo(ms);
		m_bg.start();
	}

	/** Position of the background track in seconds. */
	public synchronized float getPositionBg()
	{
		return m_bg == null ? 0 : m_bg.getCurrentPosition() / 1000.0f;
	}
}
