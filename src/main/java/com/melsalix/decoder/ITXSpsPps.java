package com.melsalix.decoder;

import com.melsalix.stream.ITXHeader;

/**
 * Reads the SPS and PPS that an I-codec header carries.
 */
public class ITXSpsPps {

	public static byte[] get_sps_from_icodec(ITXHeader header) {
		return nonEmpty(header.getSps());
	}

	public static byte[] get_pps_from_icodec(ITXHeader header) {
		return nonEmpty(header.getPps());
	}

	private static byte[] nonEmpty(byte[] data) {
		return data == null || data.length == 0 ? null : data;
	}
}
