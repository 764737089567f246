/*
 * Runs a maximum-priority background thread that takes ITXRTPData frames from input_queue, checks
 * their header fields, tracks a per-channel GOP sequence, prepends SPS/PPS to the payload and
 * passes it to per-channel ITXNative decoders that fill a reused BitmapData or a direct YUV
 * ByteBuffer. Results go to output_queue_bmdata, and YUV copies go to output_queue_bytearray. The
 * queues must be set through the setters or useDefaultQueue before startDecode. Channel ids from
 * frame headers index every per-channel array and are checked against nCh first. While recording,
 * each accepted payload is appended to a temporary .avc file that stopRecording turns into a
 * timestamped .mp4 through ITXNative.itxMuxer.
 */
package com.melsalix.decoder;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.melsalix.android.PlayerListener;
import com.melsalix.stream.ITXRTPData;
import com.melsalix.util.MovingAverage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This decoder is responsible for consuming video frames from the input queue
 * and converting the frames into bitmaps.
 *
 */
public class ITXDecoder2  implements Runnable{

	public static final boolean USE_BMDATA_POOL = false;

	/**
	 * Destination of the YUV path used when yuvTOrgb is false; it is reallocated in run whenever
	 * its capacity does not match the current frame size, so a buffer passed to setByteBuffer is
	 * kept only if it already fits.
	 */
	private ByteBuffer bytebuffer;

	// handle channel
	private int chId;

	/**
	 * Per-frame state of the decode loop held in fields; payload may be replaced by a copy with
	 * PPS and SPS prepended before decoding.
	 */
	private byte[] payload;
	private byte codecType;
	private byte frameType;

	/**
	 * Only frames whose running frameCnt is a multiple of skipRate are decoded with outputFrame
	 * true, and the very first frame always is; with skipRate 3, counts 0, 3 and 6 produce output.
	 * A value of 0 or less leaves every frame after the first with outputFrame false.
	 */
	private int skipRate = 1;// skip rate
	/**
	 * Counts frames from every channel together, so skipRate applies to the mixed stream rather
	 * than per channel.
	 */
	private int frameCnt = 0;// frame count for skip frame
	private int frameCntDecoded = 0;// decoded frame count
	/**
	 * Volatile because startDecode and stopDecode write it from other threads while the decode
	 * thread reads it on each pass of the loop.
	 */
	private volatile boolean isRunning = true;

	/**
	 * One BitmapData per channel, reused and put into output_queue_bmdata again for every decoded
	 * frame; makeDecoderObj replaces the whole array.
	 */
	BitmapData[] bmdata_array;
	// for MP4 recording
	private boolean isRecording = false;
	private Handler recordingHandler = null;

	/**
	 * Passed as the message "what" to recordingHandler by stopRecording(int), except
	 * RECORDING_ERR_NOT_ENOUGH_SPACE, which is never sent.
	 */
	public static final int RECORDING_ERR_NORMAL = 0;
	public static final int RECORDING_ERR_RESTART = 1;
	public static final int RECORDING_ERR_TIME_EXPIRED = 2;
	public static final int RECORDING_ERR_NOT_ENOUGH_SPACE = 3;
	public static final int RECORDING_ERR_STORAGE_LIMIT_REACHED = 4;
	public static final int RECORDING_ERR_EMPTY_FRAME = 5;
	public static final int RECORDING_ERR_VIDEO_LOSS = 6;
	public static final int RECORDING_DEBUG = 255;

	/**
	 * Recording state; -1 marks a value not yet set, and initRecordingValue restores every one of
	 * these except videoTrackIndex and minumumSpaceForRecording. The free-space minimum is in MiB,
	 * matching the MiB figures computed from StatFs.
	 */
	private int recordingWidth = -1;
	private int recordingHeight = -1;
	private int videoTrackIndex = -1;
	private long recordingStartTime = -1, minumumSpaceForRecording = 1500;
	private long recordingEstimatedFps = -1;
	private long recordingStartTimestamp = -1, recordingEndTimestamp = -1;
	private long recordingFrameCount = 0;

	public BlockingQueue<byte[]> output_queue_bytearray = null;
	public BlockingQueue<BitmapData> output_queue_bmdata = null;
	public BlockingQueue<ITXRTPData> input_queue = null;

	/**
	 * Gate for consuming input_queue: it turns on once the queue holds the start threshold and
	 * turns off when the queue is empty.
	 */
	private boolean doProcess = false;
	/**
	 * Static and mutable, so useDefaultQueue and setQueueSizeToStart change the threshold for
	 * every instance.
	 */
	private static int DEFAULT_INPUT_QUEUE_SIZE_TO_START = 10;
	private static final int DEFAULT_INPUT_QUEUE_SIZE = 20;
	private static final int DEFAULT_INPUT_QUEUE_SIZE_BUFFER = 2;
	private static final int DEFAULT_OUTPUT_QUEUE_SIZE = 2;

	private int nCh;
	private int current_view_cnt;
	private int itxDecoderIndex[];
	/**
	 * Codec type the channel's native decoder was made for; 0 means none, so the first frame of
	 * each channel creates one.
	 */
	private int init_codec[];// codec check
	private boolean skipframe[];// false : no skip, true : skip
	/**
	 * Last accepted reserved byte of each channel, kept as a sign-extended byte value.
	 */
	private long gop[];// gop sequence.
	/**
	 * True selects decoding into bitmaps; false selects the YUV ByteBuffer path.
	 */
	private boolean yuvTOrgb;
	private PlayerListener playerListener = null;

	public PlayerListener getPlayerListener() {
		return playerListener;
	}

	/**
	 * The listener receives the decode fps after every processed frame.
	 */
	public void setPlayerListener(PlayerListener playerListener) {
		this.playerListener = playerListener;
	}

	Thread thread;
	final static String name = "ITXDecoder2";

	/**
	 * Single-channel decoder.
	 */
	public ITXDecoder2() {
		this(1);
	}

	/*
	 * 멀티 채널용 생성자
	 */
	public ITXDecoder2(int nCh) {
		// The thread is created here but only started by startDecode; a Thread can be started
		// once, so startDecode can run once per instance.
		this.nCh = nCh;
		current_view_cnt = this.nCh;

		itxDecoderIndex = new int[nCh];
		init_codec = new int[nCh];
		skipframe = new boolean[nCh];
		gop = new long[nCh];

		yuvTOrgb = true;

		for (int i = 0; i < nCh; i++) {
			init_codec[i] = 0x0;
			skipframe[i] = false;
			gop[i] = 0;
		}

		thread = new Thread(this, name);
		thread.setPriority(Thread.MAX_PRIORITY);
		// Decode Fps Calculation Queue Size
		movingAverageDecode = new MovingAverage(
				LIVEVIEW_FPS_MOV_QUEUE_SIZE);
	}

	private MovingAverage movingAverageDecode;

	/**
	 * Stores the native init result for the channel and allocates a fresh bmdata_array, so the
	 * bitmaps of all channels are recreated on their next frame.
	 */
	private void makeDecoderObj(byte codecType, int channel) {
		itxDecoderIndex[channel] = ITXNative.itxDecodeInit2(codecType, channel);
		bmdata_array = new BitmapData[nCh];
	}

	/**
	 * Releases the native decoder objects of all channels.
	 */

	public void destroyDecoderObject() {
		// Resetting init_codec to 0 makes the next frame of each channel create its native decoder
		// again.
		for (int i = 0; i < nCh; i++) {
			itxDecoderIndex[i] = ITXNative.itxDecodeDelete2(i);
		}

		for (int i = 0; i < nCh; i++) {
			init_codec[i] = 0x0;
		}
	}

	public void startDecode() {
		isRunning = true;
		thread.start();
	}

	/**
	 * Clearing isRunning ends the loop after the current pass, and the interrupt wakes a take()
	 * blocked on an empty queue; its InterruptedException is caught in run, and the loop then sees
	 * isRunning false and exits.
	 */
	public void stopDecode() {
		isRunning = false;
		if (thread != null) {
			try {
				thread.interrupt();
				thread = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only the mounted state counts as writable; read-only or absent storage returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* initialize all recording values */
	private void initRecordingValue() {
		recordingWidth = -1;
		recordingHeight = -1;
		recordingStartTime = -1;
		recordingStartTimestamp = -1;
		recordingEndTimestamp = -1;
		recordingFrameCount = 0;
		recordingEstimatedFps = -1;
	}

	/* start recording */
	public void startRecording() {
		// Any leftover tmp.avc is deleted because recorded data is always appended to that file.
		// recordingStartTime drives the 5-minute limit in run. No space check is done here.
		File path = Environment.getExternalStorageDirectory();
		path = new File(path.getAbsolutePath() + "/smartview");
		path.mkdirs();
		
		File file = new File(path, "tmp" + ".avc");
		if (file.exists())
			file.delete();

		recordingStartTime = System.currentTimeMillis();
		isRecording = true;
	}

	/* start recording and set Handler */
	public boolean startRecordingWithHandler(Handler handler) {
		// Free space is measured in MiB, for example 400,000 available blocks of 4096 bytes give
		// 1,638,400,000 bytes, which is 1562 MiB and is enough against the 1500 minimum. The root
		// directory is measured when external storage is not mounted.
		recordingHandler = handler;

		// check for minimum space for recording
		StatFs stat;

		if (isExternalStorageWritable())
			stat = new StatFs(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
		else
			stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());

		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		long freeSpace = ((availableBlocks * blockSize) / 1024L / 1024L);
		if (freeSpace >= minumumSpaceForRecording) {
			startRecording();
			return true;
		}

		isRecording = false;
		initRecordingValue();
		return false;
	}

	/* stop recording */
	public synchronized void stopRecording() {
		// Synchronized with saveBytesToSnapshotPath, so no frame is appended while the temporary
		// file is muxed and deleted. The estimated fps is used when known, otherwise 15, and the
		// .mp4 is named from the current time.
		File path = Environment.getExternalStorageDirectory();

		File file = new File(path.getAbsolutePath() + "/smartview", "tmp" + ".avc");
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH-mm-ss_SSS");

		long fps = recordingEstimatedFps > 0 ? recordingEstimatedFps : 15;
		if (file.exists()) {
			ITXNative.itxMuxer(path.getAbsolutePath() + "/smartview/" + "tmp"
					+ ".avc", path.getAbsolutePath() + "/smartview/"
					+ sdf.format(date) + ".mp4", fps);
			file.delete();
		}

		isRecording = false;
		initRecordingValue();
	}

	/* stop recording with reason */
	public void stopRecording(int cause) {
		// RECORDING_ERR_VIDEO_LOSS only notifies and keeps recording; every other cause stops and
		// muxes first, and RECORDING_ERR_NOT_ENOUGH_SPACE then sends no message.
		if (cause != RECORDING_ERR_VIDEO_LOSS)
			stopRecording();

		if (recordingHandler != null) {
			if (cause != RECORDING_ERR_NOT_ENOUGH_SPACE) {
				recordingHandler.sendEmptyMessage(cause);
			}
		}
	}

	/**
	 * Records the first frame size if run has not already done so, then appends to the fixed
	 * temporary file.
	 */
	private synchronized void saveBytesToSnapshotPath(byte[] data, int width, int height) {
		File path = Environment.getExternalStorageDirectory();
		String filePath = path.getAbsolutePath() + "/smartview/" + "tmp"
				+ ".avc";
		if (recordingWidth == -1 && recordingHeight == -1) {
			recordingWidth = width;
			recordingHeight = height;
		}

		saveBytesToPath(data, filePath, true); // recording data only appended
	}

	/**
	 * The file is opened and closed for each frame, and the buffer is sized to the data so it is
	 * written in one call. An empty array makes the BufferedOutputStream constructor throw
	 * IllegalArgumentException, which is not caught here.
	 */
	private void saveBytesToPath(byte[] data, String filePath, boolean isAppended) {
		try {

			File file = new File(filePath);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file, isAppended);
			BufferedOutputStream bos = new BufferedOutputStream(fos,
					data.length);

			bos.write(data);
			bos.flush();
			bos.close();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the file with a JPEG at quality 100; I/O errors are only printed.
	 */
	public static void saveFrameToPath(Bitmap data, String filePath) {
		try {

			File file = new File(filePath);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);

			data.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards to a native setter that takes no channel argument.
	 */
	public void SetFishEyePosition(float section, float distance,
			float direction) {
		ITXNative.itxSetFishEyeSetPosition(section, distance, direction);
	}

	@Override
	public void run() {
		Log.e(getClass().getSimpleName(), "Start Live View...");

		int decodeResult = 0;
		ITXRTPData txqdata = null;

		while (isRunning) {
			try {
				if (input_queue != null) {
					// if the input_queue reaches the threshold, start the task
					int currSize = input_queue.size();

					// Hysteresis, for example with a threshold of 10 the loop waits for 10 queued
					// items, then keeps taking until the queue is empty. A threshold of 0 lets it
					// reach take() almost at once, where it blocks.
					if (doProcess != true
							&& currSize >= DEFAULT_INPUT_QUEUE_SIZE_TO_START) {
						doProcess = true;
					} else if (currSize == 0) {
						doProcess = false;
					}
				}

				if (doProcess != true)
					continue;

				// Consume the queue
				txqdata = input_queue.take();
			} catch (Exception e) {
				// Also catches InterruptedException from stopDecode or interruptDecoder; txqdata
				// is cleared so nothing stale is decoded.
				Log.i("ITX Decoder", "Catch e " + e.getMessage());
				txqdata = null;
			}

			if (txqdata == null)
			{
				continue;
			}

			try {
				int width = 0, height = 0;

				// frames without I-codec header carry only RTP data and are not decoded
				if (txqdata.getHeader() == null) { // RTP Header check

					// Frames without a header are read but never decoded, recorded or sent on.
					payload = txqdata.getPayload();
					frameType = 1;

					int widthmb = txqdata.getSps().pic_width_in_mbs_minus1;
					boolean framemb = txqdata.getSps().frame_mbs_only_flag;
					int heightmb = txqdata.getSps().pic_height_in_map_units_minus1;
					int top = txqdata.getSps().frame_crop_top_offset;
					int bottom = txqdata.getSps().frame_crop_bottom_offset;

					chId = 0;

					continue;
				} else {

					/*
					 * accept only frame types 1, 0 and 5
					 */
					if ((txqdata.getHeader().getFrameType() == 1
							|| txqdata.getHeader().getFrameType() == 0 || txqdata
									.getHeader().getFrameType() == 5) == false) {
						continue;
					}

					// Type 5 frames are decoded later as type 1.
					frameType = txqdata.getHeader().getFrameType();
					codecType = txqdata.getHeader().getCodecType();
					width = txqdata.getHeader().getWidth();
					height = txqdata.getHeader().getHeight();
					chId = txqdata.getHeader().getChannelId();
					payload = txqdata.getPayload();

					// ignore frames of channels this decoder does not handle
					if (chId < 0 || chId >= nCh) {
						Log.e(name, "Invalid channel id " + chId);
						continue;
					}

					if (width < 0 || height < 0) {
						Log.e(name, "Invalid frame size " + width + "x" + height);
						continue;
					}

					// skip type 0 frames of 3840x2160 and larger streams
					if (width >= 3840 && height >= 2160
							&& frameType == 0) {
						continue;
					}

					// GOP counting
					if (frameType == 0) {
						// A type 0 frame is accepted only if its reserved byte is exactly one more
						// than the channel's last value; any gap marks the channel as skipping.
						// For example, with gop 3, reserved 4 is accepted and gop becomes 4, while
						// reserved 6 sets skip and leaves gop at 3. Any other frame type resets
						// gop to its own reserved value and clears skip. The byte cast makes
						// values of 0x80 and above negative, on both sides, so 0x7f is followed
						// by 0x80.
						if ((byte) (gop[chId]
								+ 1) != (byte) (txqdata.getHeader()
										.getReserved() & 0xFF)) {
							skipframe[chId] = true;
						} else {
							gop[chId] = (byte) (txqdata.getHeader()
									.getReserved() & 0xFF);
						}
					} else {
						gop[chId] = (byte) (txqdata.getHeader().getReserved() & 0xFF);
						skipframe[chId] = false;
					}

					// skip type 0 frames of codec type 2
					if (txqdata.getHeader().getCodecType() == 2
							&& txqdata.getHeader().getFrameType() == 0) {
						continue;
					}

					// Switch codec and create decoder object.
					if (init_codec[chId] != codecType) {
						makeDecoderObj(codecType, chId);
						init_codec[chId] = codecType;
					}

					// Get SPS/PPS from I codec header
					byte[] sps = ITXSpsPps.get_sps_from_icodec(txqdata
							.getHeader());
					byte[] pps = ITXSpsPps.get_pps_from_icodec(txqdata
							.getHeader());

					// Prepend sps and pps to the payload
					if (sps != null) {
						if (sps[0] == (byte) 0xff) {
							Log.e(name,
									"sps is needed, but Invalid sps because of Icodec Header "
											+ txqdata.getHeader().toString());
							continue;
						}

						byte[] spsPayload = new byte[payload.length
								+ sps.length];
						int cnt = 0;
						if (sps.length > 0) {
							System.arraycopy(sps, cnt, spsPayload, 0,
									sps.length);
							cnt += sps.length;
						}
						System.arraycopy(payload, 0, spsPayload, cnt,
								payload.length);
						payload = spsPayload;
					}

					// PPS is prepended after SPS, so the final payload order is PPS, then SPS,
					// then the frame data.
					if (pps != null) {
						if (pps[0] == (byte) 0xff) {
							Log.e(name,
									"pps is needed, but Invalid sps because of Icodec Header "
											+ txqdata.getHeader().toString());
							continue;
						}

						byte[] ppsPayload = new byte[payload.length
								+ pps.length];
						int cnt = 0;
						if (pps.length > 0) {
							System.arraycopy(pps, cnt, ppsPayload, 0,
									pps.length);
							cnt += pps.length;
						}
						System.arraycopy(payload, 0, ppsPayload, cnt,
								payload.length);
						payload = ppsPayload;
					}
				}

				// Negative sizes were rejected above; a zero size falls back to 320x180.
				if (width == 0)
					width = 320;
				if (height == 0)
					height = 180;

				// A missing entry is created at the native fish-eye output size. A fish-eye entry
				// is replaced when that output size changes, and a non-fish-eye entry is replaced
				// when the frame size changes.
				if (bmdata_array[chId] == null
						|| (bmdata_array[chId].getIsFishEye() == true && (bmdata_array[chId]
								.getBitmap().getWidth() != ITXNative
								.getFishEyeOutWidth() || bmdata_array[chId]
								.getBitmap().getHeight() != ITXNative
								.getFishEyeOutHeight()))) {
					Log.d("LiveView", "Create Bitmap data");
					bmdata_array[chId] = new BitmapData(
							ITXNative.getFishEyeOutWidth(),
							ITXNative.getFishEyeOutHeight(), 32);

				} else if (bmdata_array[chId].getIsFishEye() == false
						&& (bmdata_array[chId] == null
								|| bmdata_array[chId].getBitmap().getWidth() != width
								|| bmdata_array[chId].getBitmap().getHeight() != height)) {
					Log.d("LiveView", "Create Bitmap data");
					bmdata_array[chId] = new BitmapData(width, height, 32);
				}

				boolean outputFrame = true;

				if (frameType == 5) // No Data Frame is decoded as frame type 1
					frameType = 1;

				if (frameCnt > 0) {
					if (skipRate > 0 && ((frameCnt % skipRate) == 0)) {
						outputFrame = true;
					} else {
						outputFrame = false;
					}
				} else {
					outputFrame = true;
				}
				frameCnt += 1;

				// A type 0 frame on a skipping channel gets decodeResult -1, so it is neither
				// decoded nor queued for drawing.
				if (skipframe[chId] == true
						&& frameType == 0) {
					decodeResult = -1;
				}

				
				
				// Decoding happens for type 1 frames or channels not skipping, and it clears the
				// skip flag; after a GOP gap, type 0 frames stay undecoded until the next type 1
				// frame. The fish-eye path rewrites the header size so consumers see the bitmap's
				// size.
				if (yuvTOrgb == true) {
					if (frameType == 1
							|| skipframe[chId] != true) {
						skipframe[chId] = false;
						if (bmdata_array[chId].getIsFishEye()) {
							decodeResult = ITXNative
									.itxDecodeToFishEyeBitmap(
											bmdata_array[chId].getBitmap(),
											payload, width, height, frameType,
											codecType, chId, outputFrame);
							txqdata.getHeader().setHeight(
									ITXNative.getFishEyeOutHeight());
							txqdata.getHeader().setWidth(
									ITXNative.getFishEyeOutWidth());
						} else
							decodeResult = ITXNative.itxDecodeToBitmap(
									bmdata_array[chId].getBitmap(),
									payload, width, height, frameType,
									codecType, chId, outputFrame);
					}
				} else {
					// 4:2:0 frame size, for example 1920x1080 needs 3,110,400 bytes.
					// A buffer of another size, or none, is replaced by one of the frame size.
					if (bytebuffer == null || bytebuffer.capacity() != width * height * 3 / 2)
						bytebuffer = ByteBuffer.allocateDirect(width * height * 3
								/ 2);
					// The buffer is copied into a new array for each output, so the next decode
					// into the shared buffer cannot change data already queued; put blocks while
					// that queue is full.
					if (skipframe[chId] != true) {
						decodeResult = ITXNative.itxDecodeToByteBuffer(
								bytebuffer, payload, width, height, frameType,
								codecType, chId);
						if (decodeResult > 0 && output_queue_bytearray != null) {
							byte[] yuv = new byte[bytebuffer.capacity()];
							bytebuffer.rewind();
							bytebuffer.get(yuv);
							output_queue_bytearray.put(yuv);
						}
					}
				}

				// Measured on every frame, even when not recording.
				StatFs stat;
				if (isExternalStorageWritable())
					stat = new StatFs(Environment.getExternalStorageDirectory()
							.getAbsolutePath());
				else
					stat = new StatFs(Environment.getRootDirectory()
							.getAbsolutePath());
				if (isRecording) // record
				{
					// initialize recording width/height
					if (recordingWidth == -1 && recordingHeight == -1) {
						recordingWidth = width;
						recordingHeight = height;
					}

					// estimated FPS based on 1.5s
					if (gop[chId] != 0) {
						recordingEndTimestamp = txqdata.getHeader()
								.getTimeStamp()
								* 1000L
								+ txqdata.getHeader().getSubSec() * 5L;
						recordingFrameCount += 1;
					} else // first frame of a GOP
					{
						recordingEndTimestamp = txqdata.getHeader()
								.getTimeStamp()
								* 1000L
								+ txqdata.getHeader().getSubSec() * 5L;

						// The fps is only re-estimated when the last GOP spanned at most 1500 ms.
						// The first measurement is taken as it is, for example 30 frames over
						// 1000 ms give 30; after that the estimate only moves upward, to the
						// average of the old and new values. The first GOP is never measured,
						// because the start timestamp is still -1.
						if (recordingEndTimestamp
								- recordingStartTimestamp <= 1500) {
							long fps = (long) ((recordingFrameCount)
									/ ((recordingEndTimestamp - recordingStartTimestamp) / 1000.0));
							if (fps > recordingEstimatedFps)
								recordingEstimatedFps = recordingEstimatedFps < 0 ? fps
										: (recordingEstimatedFps + fps) / 2;
						}

						// The frame that opens the new GOP is its first counted frame.
						recordingFrameCount = 1;

						recordingStartTimestamp = txqdata.getHeader()
								.getTimeStamp()
								* 1000L
								+ txqdata.getHeader().getSubSec() * 5L;
					}

					long freeSpace = ((stat.getAvailableBlocksLong() * stat
							.getBlockSizeLong()) / 1024L / 1024L);
					if (freeSpace >= minumumSpaceForRecording) {
						// A size change finishes the current file and starts a new temporary
						// file, which resets the start time, before the frame is saved, so the
						// new file begins with it.
						if (recordingWidth != width
								|| recordingHeight != height) {
							stopRecording(RECORDING_ERR_RESTART);
							startRecording();
						}

						try {
							saveBytesToSnapshotPath(payload, recordingWidth,
									recordingHeight);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 300000 ms caps one recording at 5 minutes.
						if ((System.currentTimeMillis() - recordingStartTime) >= 300000) { // 5minute
							// A time-expired recording is stopped and not restarted; isRecording
							// becomes false.
							stopRecording(RECORDING_ERR_TIME_EXPIRED);
						}
					} else
						stopRecording(RECORDING_ERR_STORAGE_LIMIT_REACHED);
				}

				// A positive result sends a drawable frame; 0 sends the same object with headers
				// but marked not to draw; a negative result marks the channel as skipping. put
				// blocks while the output queue is full, which paces decoding to the consumer.
				if (decodeResult > 0 && skipframe[chId] != true) {
					bmdata_array[chId].setItxHeader(txqdata.getHeader());
					bmdata_array[chId].setRtpHeader(txqdata.getRtpHeader());
					bmdata_array[chId].setToDraw(true);

					output_queue_bmdata.put(bmdata_array[chId]);
					frameCntDecoded += 1;
				} else if (decodeResult == 0) {
					bmdata_array[chId].setItxHeader(txqdata.getHeader());
					bmdata_array[chId].setRtpHeader(txqdata.getRtpHeader());
					bmdata_array[chId].setToDraw(false);
					
					Log.e("ITXDecoder2", "sps Data 2 ");
					output_queue_bmdata.put(bmdata_array[chId]);
					Log.e("ITXDecoder2", "sps Data 3 ");
					
				}  else {
					skipframe[chId] = true;
					bmdata_array[chId].setToDraw(false);
				}

				// Decode Time
				long decodeTime = System.currentTimeMillis() - lastSystemtime;
				movingAverageDecode.add(decodeTime);
				lastSystemtime = System.currentTimeMillis();

				// Set Decode fps to playerListener
				if (playerListener != null)
					playerListener.playerCallback(
							1, 0, 0,
							getDecodeFpsMovingAverage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private long lastSystemtime;
	private static int LIVEVIEW_FPS_MOV_QUEUE_SIZE = 20;

	/**
	 * Every channel then ignores type 0 frames until it receives a type 1 frame.
	 */
	public void setSkipFrame() {
		for (int i = 0; i < nCh; i++) {
			skipframe[i] = true;
		}
	}

	/**
	 * With false, YUV copies are produced only if output_queue_bytearray has been set.
	 */
	public void setYUVtoRGB(boolean yuvTOrgb) {
		this.yuvTOrgb = yuvTOrgb;
	}

	public void setByteBuffer(ByteBuffer buffer) {
		bytebuffer = buffer;
	}

	public BlockingQueue<byte[]> getOutput_queue_bytearray() {
		return output_queue_bytearray;
	}

	public void setOutput_queue_bytearray(
			BlockingQueue<byte[]> output_queue_bytearray) {
		this.output_queue_bytearray = output_queue_bytearray;
	}

	public BlockingQueue<BitmapData> getOutput_queue_bmdata() {
		return output_queue_bmdata;
	}

	public void setOutput_queue_bmdata(
			BlockingQueue<BitmapData> output_queue_bmdata) {
		this.output_queue_bmdata = output_queue_bmdata;
	}

	public BlockingQueue<ITXRTPData> getInput_queue() {
		return input_queue;
	}

	public void setInput_queue(BlockingQueue<ITXRTPData> input_queue) {
		this.input_queue = input_queue;
	}

	public void useDefaultQueue(boolean enable) {
		if (enable) {
			// With the default queue the threshold is 20 / 4 = 5 with input capacity 20; otherwise
			// it is 2 * 0 = 0 with capacity 2. The threshold is static and affects every instance,
			// and producers must use the new input queue returned by getInput_queue.
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = DEFAULT_INPUT_QUEUE_SIZE / 4;
			setInput_queue(new LinkedBlockingQueue<ITXRTPData>(
					DEFAULT_INPUT_QUEUE_SIZE));
			setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(
					DEFAULT_OUTPUT_QUEUE_SIZE));
		} else {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = DEFAULT_INPUT_QUEUE_SIZE_BUFFER * 0;
			setInput_queue(new LinkedBlockingQueue<ITXRTPData>(
					DEFAULT_INPUT_QUEUE_SIZE_BUFFER));
			setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(
					DEFAULT_OUTPUT_QUEUE_SIZE));
		}
	}

	/**
	 * Pixels are compared as signed ints, so both bounds are negative numbers. Only when pixel 0
	 * lies strictly between them are the samples at indexes 0, 1000, 2000 and 3000 compared. Any
	 * equal pair returns false. That comparison needs at least 3001 pixels.
	 */
	public static boolean testPixels(Bitmap bmap) {
		int width = bmap.getWidth();
		int height = bmap.getHeight();

		int[] pixels = new int[width * height];
		Log.i("BITMAP", "width = " + width + ", height = " + height);

		bmap.getPixels(pixels, 0, width, 0, 0, width, height);

		if (pixels[0] > 0xFF808080 && pixels[0] < 0xFF909090)
		{
			if (pixels[0] == pixels[1000] || pixels[0] == pixels[2000]
					|| pixels[0] == pixels[3000] || pixels[1000] == pixels[2000]
					|| pixels[1000] == pixels[3000]
					|| pixels[2000] == pixels[3000]) {

				Log.e("BITMAP", String.format("%x %x %x %x", pixels[0],
						pixels[1000], pixels[2000], pixels[3000]));
				return false;
			} else {
				Log.d("BITMAP", String.format("%x %x %x %x", pixels[0],
						pixels[1000], pixels[2000], pixels[3000]));
			}
		}

		return true;
	}

	public boolean isDoProcess() {
		return doProcess;
	}

	public int getSkipRate() {
		return skipRate;
	}

	public void setSkipRate(int skipRate) {
		this.skipRate = skipRate;
	}

	public int getFrameCnt() {
		return frameCnt;
	}

	public int getFrameCntDecoded() {
		return frameCntDecoded;
	}

	/**
	 * The average interval is the total divided by the sample count, so 20 samples totalling 1000
	 * ms give 1000 * 20 / 1000 = 20 fps. A zero total yields Infinity or NaN from the double
	 * division.
	 */
	public Double getDecodeFpsMovingAverage() {
		int itemCount = movingAverageDecode.getSize();
		double movAvgTime = movingAverageDecode.getTotal();
		return 1000 * itemCount / movAvgTime;
	}

	/**
	 * Changes the static start threshold shared by all instances.
	 */
	public void setQueueSizeToStart(boolean enable) {
		if (enable) {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = 4;
		} else {
			DEFAULT_INPUT_QUEUE_SIZE_TO_START = 0;
		}
	}

	/**
	 * Wakes a blocked take() without stopping the loop; the thread field is null after stopDecode.
	 */
	public void interruptDecoder() {
		thread.interrupt();
	}

	public int getCurrentViewCnt() {
		return current_view_cnt;
	}

	public void setCurrentViewCnt(int current_view_cnt) {
		this.current_view_cnt = current_view_cnt;
	}
}
