/*
 * Wraps one native audio device, held as a long handle that every recorder and player call passes
 * back to the native side. newAudio must succeed before any other call, and deleteAudio returns
 * the handle to 0. Recording goes start, read in chunks, stop. Playing goes start, optionally set
 * a format, write, then interrupt or stop. calculateVolume needs no device and works on the bytes
 * alone.
 */
package com.galretra.qvoice;

/**
 * The audio device of libQvoice: a recorder and a player, both set up by an audio.cfg file.
 * Audio is PCM 16 kHz, 16-bit little-endian.
 */
public class QAudio {

	private native static long audioNew(long session, String cfg);
	private native static void audioDelete(long audio);
	private native static boolean recordStart(long audio);
	private native static byte[] recordRead(long audio);
	private native static boolean recordStop(long audio);
	private native static boolean playStart(long audio);
	private native static boolean playFormat(long audio, int rate, int channels, int bytes);
	private native static int playWrite(long audio, byte[] data);
	private native static boolean playInterrupt(long audio);
	private native static boolean playStop(long audio);

	static {
		System.loadLibrary("Qvoice");
	}

	/**
	 * The native device; 0 while none is open.
	 */
	private long audio = 0;

	public boolean newAudio(long session, String cfg) {
		audio = audioNew(session, cfg);
		return audio != 0;
	}

	public void deleteAudio() {
		audioDelete(audio);
		audio = 0;
	}

	public boolean startRecord() {
		return recordStart(audio);
	}

	/**
	 * The next 100 ms of recorded audio, or null while not recording.
	 */
	public byte[] readRecordData() {
		return recordRead(audio);
	}

	public boolean stopRecord() {
		return recordStop(audio);
	}

	/**
	 * A level of data's loudness: scale times the decimal logarithm of one plus the samples' root
	 * mean square, so silence gives 0.
	 */
	public int calculateVolume(int scale, byte[] data) {
		long sum = 0;
		int n = data.length / 2;
		for (int i = 0; i < n; i++) {
			// Joins the low and high byte, and the short cast keeps the sign: bytes 0x40, 0x1F
			// give 8000, and 0x00, 0x80 give -32768.
			int sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
			// The sum is a long because one full-scale square is 2^30, so an int would overflow
			// after two such samples.
			sum += (long) sample * sample;
		}
		double rms = n == 0 ? 0 : Math.sqrt((double) sum / n);
		// Example: every sample 8000 gives an rms of 8000, and with scale 10 that is 10 ×
		// log10(8001) ≈ 39.03, truncated to 39. An empty array gives 0, and an odd trailing byte
		// is never counted.
		return (int) (scale * Math.log10(1 + rms));
	}

	public boolean startPlay() {
		return playStart(audio);
	}

	public boolean playerSetFormat(int rate, int channels, int bytes) {
		return playFormat(audio, rate, channels, bytes);
	}

	/**
	 * Plays data (null plays nothing). The two flags are taken as the callers give them; the
	 * device does not use them.
	 */
	public int playData(byte[] data, int flag1, int flag2) {
		return playWrite(audio, data);
	}

	public boolean interruptPlay() {
		return playInterrupt(audio);
	}

	public boolean stopPlay() {
		return playStop(audio);
	}
}
