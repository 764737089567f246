package com.melsalix.decoder;

import android.graphics.Bitmap;

import com.melsalix.stream.ITXHeader;

/**
 * A decoded frame as the decoder hands it to the caller.
 */
public class BitmapData {

	private Bitmap bitmap;
	private boolean isFishEye = false;
	private ITXHeader itxHeader;
	private byte[] rtpHeader;
	private boolean toDraw = false;

	public BitmapData(int width, int height, int bitsPerPixel) {
		bitmap = Bitmap.createBitmap(width, height,
				bitsPerPixel == 32 ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean getIsFishEye() {
		return isFishEye;
	}

	public void setIsFishEye(boolean isFishEye) {
		this.isFishEye = isFishEye;
	}

	public ITXHeader getItxHeader() {
		return itxHeader;
	}

	public void setItxHeader(ITXHeader itxHeader) {
		this.itxHeader = itxHeader;
	}

	public byte[] getRtpHeader() {
		return rtpHeader;
	}

	public void setRtpHeader(byte[] rtpHeader) {
		this.rtpHeader = rtpHeader;
	}

	public boolean isToDraw() {
		return toDraw;
	}

	public void setToDraw(boolean toDraw) {
		this.toDraw = toDraw;
	}
}
