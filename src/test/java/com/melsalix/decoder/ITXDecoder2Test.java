package com.melsalix.decoder;

import static com.melsalix.decoder.CameraFrames.CODEC_H264;
import static com.melsalix.decoder.CameraFrames.SAMPLE;
import static com.melsalix.decoder.CameraFrames.SAMPLE_FPS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.melsalix.stream.ITXHeader;
import com.melsalix.stream.ITXRTPData;
import com.melsalix.util.MovingAverage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ITXDecoder2Test {

	static final List<ITXRTPData> frames = read(0, CODEC_H264);

	ITXDecoder2 decoder;
	// what each frame that went through the whole loop told the listener
	final BlockingQueue<Object> rates = new LinkedBlockingQueue<Object>();

	static List<ITXRTPData> read(int channel, byte codecType) {
		try {
			return CameraFrames.read(SAMPLE, channel, codecType, SAMPLE_FPS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@After
	public void stopDecoder() {
		if (decoder != null && decoder.thread != null)
			decoder.stopDecode();
	}

	/* A decoder on unbounded queues that starts at once. */
	void start(int nCh) {
		decoder = new ITXDecoder2(nCh);
		decoder.setInput_queue(new LinkedBlockingQueue<ITXRTPData>());
		decoder.setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>());
		decoder.setQueueSizeToStart(false);
		decoder.setPlayerListener((type, arg1, arg2, obj) -> rates
				.add(type == 1 && arg1 == 0 && arg2 == 0 ? obj : "type " + type));
		decoder.startDecode();
	}

	/* Feeds one frame, waits until the decoder is through with it and returns what it queued. */
	BitmapData process(ITXRTPData frame) throws InterruptedException {
		decoder.getInput_queue().put(frame);
		assertNotNull("frame not finished", rates.poll(10, TimeUnit.SECONDS));
		return decoder.getOutput_queue_bmdata().poll();
	}

	static ITXRTPData changed(ITXRTPData frame, int frameType, int channel,
			int width, byte[] sps, byte[] pps) {
		ITXHeader h = frame.getHeader();
		return new ITXRTPData(new ITXHeader((byte) frameType, h.getCodecType(),
				channel, width, h.getHeight(), h.getReserved(), h.getTimeStamp(),
				h.getSubSec(), sps, pps), frame.getRtpHeader(), frame.getPayload(),
				frame.getSps());
	}

	/* The sample's colour bars, black, blue and white at the top, at any bitmap size. */
	static void assertShowsFrame(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		assertEquals(Color.BLACK, bitmap.getPixel(20 * width / 320, 40 * height / 180));
		assertEquals(Color.BLUE, bitmap.getPixel(140 * width / 320, 40 * height / 180));
		assertEquals(Color.WHITE, bitmap.getPixel(300 * width / 320, 40 * height / 180));
	}

	@Test
	public void liveDecodeThroughTheDefaultQueues() throws Exception {
		decoder = new ITXDecoder2();
		decoder.useDefaultQueue(true);
		decoder.startDecode();
		CameraFrames.send(frames, decoder.getInput_queue());
		BitmapData out = null;
		for (int i = 0; i < frames.size(); i++) {
			out = decoder.getOutput_queue_bmdata().poll(10, TimeUnit.SECONDS);
			assertTrue(out.isToDraw());
		}
		ITXRTPData last = frames.get(frames.size() - 1);
		assertSame(last.getHeader(), out.getItxHeader());
		assertSame(last.getRtpHeader(), out.getRtpHeader());
		assertEquals(320, out.getBitmap().getWidth());
		assertEquals(180, out.getBitmap().getHeight());
		assertShowsFrame(out.getBitmap());
	}

	@Test
	public void eachChannelHasItsOwnCodecMadeAgainOnACodecChange() throws Exception {
		start(2);
		List<ITXRTPData> second = read(1, CODEC_H264);
		for (int i = 0; i < 2; i++) {
			assertTrue(process(frames.get(i)).isToDraw());
			BitmapData out = process(second.get(i));
			assertSame(second.get(i).getHeader(), out.getItxHeader());
			assertShowsFrame(out.getBitmap());
		}
		// a new codec on channel 1 has no reference for a P frame; channel 0 keeps its own
		List<ITXRTPData> otherCodec = read(1, (byte) 3);
		assertNull(process(otherCodec.get(2)));
		assertTrue(process(frames.get(2)).isToDraw());
		assertTrue(process(otherCodec.get(10)).isToDraw());
	}

	@Test
	public void aLostFrameOrSetSkipFrameSkipsUntilTheNextKeyFrame() throws Exception {
		start(1);
		assertTrue(process(frames.get(0)).isToDraw());
		assertTrue(process(frames.get(1)).isToDraw());
		assertNull(process(frames.get(3)));
		assertNull(process(frames.get(4)));
		assertTrue(process(frames.get(10)).isToDraw());
		decoder.setSkipFrame();
		assertNull(process(frames.get(11)));
		assertTrue(process(frames.get(20)).isToDraw());
	}

	@Test
	public void aGopOfMoreThan128FramesIsNoLoss() throws Exception {
		start(1);
		for (ITXRTPData frame : CameraFrames.read("src/test/resources/long-gop.h264", 0,
				CODEC_H264, SAMPLE_FPS))
			assertNotNull("reserved " + frame.getHeader().getReserved(), process(frame));
	}

	@Test
	public void thinningQueuesTheFramesItDoesNotShow() throws Exception {
		start(1);
		decoder.setSkipRate(3);
		String drawn = "";
		BitmapData out = null;
		for (int i = 0; i < 7; i++) {
			out = process(frames.get(i));
			drawn += out.isToDraw() ? "D" : "-";
		}
		assertEquals("D--D--D", drawn);
		assertShowsFrame(out.getBitmap());
		assertEquals(7, decoder.getFrameCnt());
		assertEquals(3, decoder.getFrameCntDecoded());
	}

	@Test
	public void theListenerHearsTheDecodeRateOfTheLastTwentyFrames() throws Exception {
		start(1);
		for (int i = 0; i < 25; i++) {
			decoder.getInput_queue().put(frames.get(i));
			Object rate = rates.poll(10, TimeUnit.SECONDS);
			assertTrue("rate " + rate, rate instanceof Double);
			// the first interval runs from the epoch; from frame 21 on it is out of the window
			if (i >= 20)
				assertTrue("rate " + rate, (Double) rate > 1);
		}
	}

	@Test
	public void yuvOutputComesOnTheByteQueue() throws Exception {
		start(1);
		decoder.setYUVtoRGB(false);
		decoder.setOutput_queue_bytearray(new LinkedBlockingQueue<byte[]>());
		ByteBuffer buffer = ByteBuffer.allocateDirect(320 * 180 * 3 / 2);
		decoder.setByteBuffer(buffer);
		process(frames.get(0));
		byte[] yuv = decoder.getOutput_queue_bytearray().poll();
		assertEquals(320 * 180 * 3 / 2, yuv.length);
		// the caller's buffer of the frame's size is the one decoded into
		byte[] own = new byte[yuv.length];
		buffer.get(0, own);
		assertArrayEquals(yuv, own);
		// luma of the black and the white bar, at the top and on the last row
		for (int y : new int[] { 40, 179 }) {
			assertTrue((yuv[y * 320 + 20] & 0xff) < 20);
			assertTrue((yuv[y * 320 + 300] & 0xff) > 230);
		}
	}

	@Test
	public void aFishEyeChannelComesInTheFishEyeSize() throws Exception {
		List<ITXRTPData> own = read(0, CODEC_H264);
		start(1);
		decoder.SetFishEyePosition(2, 0.5f, 90);
		assertArrayEquals(new float[] { 2, 0.5f, 90 }, ITXNative.fishEyePosition, 0);
		int width = ITXNative.getFishEyeOutWidth(), height = ITXNative.getFishEyeOutHeight();
		BitmapData out = null;
		for (int i = 0; i < 5; i++) {
			out = process(own.get(i));
			out.setIsFishEye(true);
		}
		assertEquals(width, out.getBitmap().getWidth());
		assertEquals(height, out.getBitmap().getHeight());
		assertEquals(width, out.getItxHeader().getWidth());
		assertEquals(height, out.getItxHeader().getHeight());
		assertShowsFrame(out.getBitmap());
		out.setIsFishEye(false);
		out = process(own.get(5));
		assertEquals(320, out.getBitmap().getWidth());
		assertEquals(320, out.getItxHeader().getWidth());
	}

	@Test
	public void snapshotIsAJpegOfTheFrame() throws Exception {
		start(1);
		Bitmap frame = process(frames.get(0)).getBitmap();
		File file = File.createTempFile("snapshot", ".jpg");
		ITXDecoder2.saveFrameToPath(frame, file.getPath());
		FileInputStream in = new FileInputStream(file);
		assertEquals(0xff, in.read());
		assertEquals(0xd8, in.read());
		in.close();
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(frame.getWidth(), saved.getWidth());
		int blue = saved.getPixel(140 * frame.getWidth() / 320, 40);
		assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 50);
	}

	@Test
	public void greyFrameCheck() throws Exception {
		start(1);
		assertTrue(ITXDecoder2.testPixels(process(frames.get(0)).getBitmap()));
		Bitmap grey = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		grey.eraseColor(0xff888888);
		assertFalse(ITXDecoder2.testPixels(grey));
		for (int i = 1; i <= 3; i++)
			grey.setPixel(i * 1000 % 320, i * 1000 / 320, Color.rgb(i * 60, 0, 0));
		assertTrue(ITXDecoder2.testPixels(grey));
	}

	@Test
	public void teardownReleasesTheCodecsAndEndsTheThread() throws Exception {
		start(1);
		assertTrue(process(frames.get(0)).isToDraw());
		decoder.destroyDecoderObject();
		assertNull(process(frames.get(1)));
		assertTrue(process(frames.get(10)).isToDraw());
		Thread thread = decoder.thread;
		decoder.stopDecode();
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void dropsWhatItCannotTakeAndDecodesNoRtpOnlyData() throws Exception {
		start(1);
		ITXRTPData key = frames.get(0);
		byte[] sps = key.getHeader().getSps(), pps = key.getHeader().getPps();
		byte[] invalid = { (byte) 0xff, 0, 0, 1 };
		BlockingQueue<ITXRTPData> in = decoder.getInput_queue();
		in.put(new ITXRTPData(null, key.getRtpHeader(), key.getPayload(), key.getSps()));
		in.put(changed(key, 2, 0, 320, sps, pps));
		in.put(changed(key, 1, 1, 320, sps, pps));
		in.put(changed(key, 1, -1, 320, sps, pps));
		in.put(changed(key, 1, 0, -320, sps, pps));
		in.put(changed(key, 1, 0, 320, invalid, pps));
		in.put(changed(key, 1, 0, 320, sps, invalid));
		BitmapData out = process(key);
		assertSame(key.getHeader(), out.getItxHeader());
		assertEquals(1, decoder.getFrameCnt());
	}

	@Test
	public void theDefaultQueueStartsAtFiveFrames() throws Exception {
		decoder = new ITXDecoder2();
		decoder.useDefaultQueue(true);
		decoder.startDecode();
		for (int i = 0; i < 4; i++)
			decoder.getInput_queue().put(frames.get(i));
		Thread.sleep(500);
		assertFalse(decoder.isDoProcess());
		assertTrue(decoder.getOutput_queue_bmdata().isEmpty());
		decoder.getInput_queue().put(frames.get(4));
		for (int i = 0; i < 5; i++)
			assertNotNull(decoder.getOutput_queue_bmdata().poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void movingAverageKeepsTheLastValues() {
		MovingAverage average = new MovingAverage(20);
		for (int i = 1; i <= 25; i++)
			average.add(i);
		assertEquals(20, average.getSize());
		assertEquals(310, average.getTotal());
	}

	/* Plays a device with mounted storage and the given free space; returns the recording folder. */
	public static File device(int freeMiB) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		int blocks = freeMiB * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
		return new File(storage, "smartview");
	}

	/* Records frames from..to-1 and returns the track of the one MP4 left in the folder. */
	Track record(int from, int to) throws Exception {
		File folder = device(2000);
		start(1);
		assertTrue(decoder.startRecordingWithHandler(null));
		for (int i = from; i < to; i++)
			process(frames.get(i));
		// the frames as they came, the key frames behind the PPS and SPS of their header
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (ITXRTPData frame : read(0, CODEC_H264).subList(from, to)) {
			if (frame.getHeader().getSps() != null) {
				stream.write(frame.getHeader().getPps());
				stream.write(frame.getHeader().getSps());
			}
			stream.write(frame.getPayload());
		}
		assertArrayEquals(stream.toByteArray(),
				Files.readAllBytes(new File(folder, "tmp.avc").toPath()));
		decoder.stopRecording();
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".mp4"));
		return MovieCreator.build(files[0].getPath()).getTracks().get(0);
	}

	static long fps(Track track) {
		return track.getTrackMetaData().getTimescale() / track.getSampleDurations()[0];
	}

	@Test
	public void recordingStartedMidGopMakesAnMp4AtTheStreamsRate() throws Exception {
		Track track = record(5, 30);
		assertEquals(20, track.getSamples().size());
		assertEquals(SAMPLE_FPS, fps(track));
	}

	@Test
	public void recordingWithoutARateEstimateIsMuxedAt15Fps() throws Exception {
		Track track = record(0, 10);
		assertEquals(10, track.getSamples().size());
		assertEquals(15, fps(track));
	}

	@Test
	public void recordingIsRefusedUnder1500MiBFree() throws Exception {
		File folder = device(1499);
		start(1);
		assertFalse(decoder.startRecordingWithHandler(null));
		process(frames.get(0));
		assertFalse(decoder.isRecording());
		assertFalse(folder.exists());
	}

	@Test
	public void stopRecordingTellsTheHandlerWhyButNotForLackOfSpace() {
		device(2000);
		decoder = new ITXDecoder2();
		List<Integer> told = new ArrayList<Integer>();
		assertTrue(decoder.startRecordingWithHandler(new Handler(
				Looper.getMainLooper(), message -> told.add(message.what))));
		decoder.stopRecording(ITXDecoder2.RECORDING_ERR_VIDEO_LOSS);
		assertTrue(decoder.isRecording());
		decoder.stopRecording(ITXDecoder2.RECORDING_ERR_NOT_ENOUGH_SPACE);
		assertFalse(decoder.isRecording());
		decoder.stopRecording(ITXDecoder2.RECORDING_ERR_TIME_EXPIRED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(ITXDecoder2.RECORDING_ERR_VIDEO_LOSS,
				ITXDecoder2.RECORDING_ERR_TIME_EXPIRED), told);
	}
}
