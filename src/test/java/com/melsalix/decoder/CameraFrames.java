package com.melsalix.decoder;

import com.melsalix.stream.ITXHeader;
import com.melsalix.stream.ITXRTPData;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Splits an Annex-B H.264 stream into frames as a camera delivers them: one frame a slice, the
 * key frame (type 1, reserved 0) carrying the SPS and PPS in its header, the P frames (type 0)
 * counting reserved up, time-stamped at the rate that the SPS gives, else at fps.
 */
public class CameraFrames {

	public static final String SAMPLE = "src/test/resources/sample.h264";
	public static final int SAMPLE_FPS = 10;
	public static final byte CODEC_H264 = 1;
	private static final long START_SECONDS = 1781568000L;

	public static List<ITXRTPData> read(String path, int channel,
			byte codecType, int fps) throws IOException {
		byte[] stream = Files.readAllBytes(Paths.get(path));
		List<ITXRTPData> frames = new ArrayList<ITXRTPData>();
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		byte[] sps = null, pps = null;
		SeqParameterSet params = null;
		int width = 0, height = 0, reserved = 0;
		for (byte[] nal : nalUnits(stream)) {
			int type = nal[4] & 0x1f;
			if (type == 7) {
				sps = nal;
				params = H264Utils.readSPS(ByteBuffer.wrap(nal, 5, nal.length - 5));
				if (params.vuiParams != null && params.vuiParams.timing_info_present_flag)
					fps = params.vuiParams.time_scale / 2 / params.vuiParams.num_units_in_tick;
				int crop = params.frame_cropping_flag ? 2 : 0;
				width = (params.pic_width_in_mbs_minus1 + 1) * 16 - crop
						* (params.frame_crop_left_offset + params.frame_crop_right_offset);
				height = (params.pic_height_in_map_units_minus1 + 1) * 16
						* (params.frame_mbs_only_flag ? 1 : 2) - crop
						* (params.frame_crop_top_offset + params.frame_crop_bottom_offset);
			} else if (type == 8) {
				pps = nal;
			} else {
				payload.write(nal, 0, nal.length);
				if (type == 1 || type == 5) {
					boolean key = type == 5;
					reserved = key ? 0 : reserved + 1;
					long ms = frames.size() * 1000L / fps;
					ITXHeader header = new ITXHeader((byte) (key ? 1 : 0),
							codecType, channel, width, height, reserved,
							START_SECONDS + ms / 1000, (int) (ms % 1000 / 5),
							key ? sps : null, key ? pps : null);
					frames.add(new ITXRTPData(header, rtpHeader(frames.size(), ms),
							payload.toByteArray(), params));
					payload.reset();
				}
			}
		}
		return frames;
	}

	/* Puts the frames on the queue from a thread of their own, as a camera's receiver does. */
	public static void send(List<ITXRTPData> frames, BlockingQueue<ITXRTPData> queue) {
		new Thread(() -> {
			try {
				for (ITXRTPData frame : frames)
					queue.put(frame);
			} catch (InterruptedException e) {
			}
		}).start();
	}

	/* The NAL units of the stream, each behind a four-byte start code. */
	private static List<byte[]> nalUnits(byte[] stream) {
		List<byte[]> nals = new ArrayList<byte[]>();
		int start = -1;
		for (int i = 0; i <= stream.length; i++) {
			boolean startCode = i + 2 < stream.length && stream[i] == 0
					&& stream[i + 1] == 0 && stream[i + 2] == 1;
			if (start >= 0 && (startCode || i == stream.length)) {
				int end = i;
				while (end > start && stream[end - 1] == 0)
					end--;
				ByteArrayOutputStream nal = new ByteArrayOutputStream();
				nal.write(new byte[] { 0, 0, 0, 1 }, 0, 4);
				nal.write(stream, start, end - start);
				nals.add(nal.toByteArray());
			}
			if (startCode) {
				start = i + 3;
				i += 2;
			}
		}
		return nals;
	}

	/* RTP version 2, payload type 96, the sequence number and a 90 kHz time stamp. */
	private static byte[] rtpHeader(int sequence, long ms) {
		return ByteBuffer.allocate(12).put((byte) 0x80).put((byte) 96)
				.putShort((short) sequence).putInt((int) (ms * 90))
				.putInt(0x1715).array();
	}
}
