package com.melsalix.stream;

/**
 * The I-codec header that the camera sends before each frame.
 */
public class ITXHeader {

	private byte frameType;// 1 key frame, 0 P frame, 5 no-data frame
	private byte codecType;
	private int channelId;
	private int width;
	private int height;
	private int reserved;// place of the frame in its GOP: 0 on the key frame, then 1, 2, ...
	private long timeStamp;// seconds
	private int subSec;// units of 5 ms
	private byte[] sps;// Annex-B SPS NAL unit of a key frame, null when none
	private byte[] pps;// Annex-B PPS NAL unit of a key frame, null when none

	public ITXHeader(byte frameType, byte codecType, int channelId,
			int width, int height, int reserved, long timeStamp, int subSec,
			byte[] sps, byte[] pps) {
		this.frameType = frameType;
		this.codecType = codecType;
		this.channelId = channelId;
		this.width = width;
		this.height = height;
		this.reserved = reserved;
		this.timeStamp = timeStamp;
		this.subSec = subSec;
		this.sps = sps;
		this.pps = pps;
	}

	public byte getFrameType() {
		return frameType;
	}

	public byte getCodecType() {
		return codecType;
	}

	public int getChannelId() {
		return channelId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getReserved() {
		return reserved;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getSubSec() {
		return subSec;
	}

	public byte[] getSps() {
		return sps;
	}

	public byte[] getPps() {
		return pps;
	}

	@Override
	public String toString() {
		return "ITXHeader [frameType=" + frameType + ", codecType=" + codecType
				+ ", channelId=" + channelId + ", size=" + width + "x" + height
				+ ", reserved=" + reserved + ", time=" + timeStamp + "."
				+ subSec * 5 + ", sps=" + (sps == null ? 0 : sps.length)
				+ ", pps=" + (pps == null ? 0 : pps.length) + "]";
	}
}
