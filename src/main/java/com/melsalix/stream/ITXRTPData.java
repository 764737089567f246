package com.melsalix.stream;

import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * One frame received from a camera: its I-codec header (null for RTP-only data), the raw RTP
 * header and the H.264 payload as Annex-B NAL units.
 */
public class ITXRTPData {

	private ITXHeader header;
	private byte[] rtpHeader;
	private byte[] payload;
	private SeqParameterSet sps;

	public ITXRTPData(ITXHeader header, byte[] rtpHeader, byte[] payload,
			SeqParameterSet sps) {
		this.header = header;
		this.rtpHeader = rtpHeader;
		this.payload = payload;
		this.sps = sps;
	}

	public ITXHeader getHeader() {
		return header;
	}

	public byte[] getRtpHeader() {
		return rtpHeader;
	}

	public byte[] getPayload() {
		return payload;
	}

	public SeqParameterSet getSps() {
		return sps;
	}
}
