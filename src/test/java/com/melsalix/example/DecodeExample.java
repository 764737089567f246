package com.melsalix.example;

import android.os.Handler;
import android.os.Looper;

import com.melsalix.decoder.BitmapData;
import com.melsalix.decoder.CameraFrames;
import com.melsalix.decoder.ITXDecoder2;
import com.melsalix.decoder.ITXDecoder2Test;
import com.melsalix.stream.ITXRTPData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, a caller's part: feeds an H.264 stream (-Dexample.input, default the
 * tests' sample) as camera frames through the default queues while recording, saves each drawn
 * frame as JPEG and the MP4 into target/example/. Run: mvn -B -q test -Dtest=DecodeExample
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeExample {

	@Test
	public void run() throws Exception {
		List<ITXRTPData> frames = CameraFrames.read(
				System.getProperty("example.input", CameraFrames.SAMPLE), 0,
				CameraFrames.CODEC_H264, CameraFrames.SAMPLE_FPS);
		File out = new File("target/example");
		out.mkdirs();
		for (File old : out.listFiles())
			old.delete();
		// the device: mounted storage with room for recording
		File recordings = ITXDecoder2Test.device(4000);

		ITXDecoder2 decoder = new ITXDecoder2();
		decoder.useDefaultQueue(true);
		decoder.startDecode();
		decoder.startRecordingWithHandler(new Handler(Looper.getMainLooper()));
		CameraFrames.send(frames, decoder.getInput_queue());

		int drawn = 0;
		for (int i = 0; i < frames.size(); i++) {
			BitmapData frame = decoder.getOutput_queue_bmdata().poll(10, TimeUnit.SECONDS);
			if (frame == null)
				break;
			System.out.println("frame " + i + ": channel " + frame.getItxHeader().getChannelId()
					+ ", " + frame.getBitmap().getWidth() + "x" + frame.getBitmap().getHeight()
					+ (frame.isToDraw() ? ", drawn" : ", not drawn"));
			if (frame.isToDraw())
				ITXDecoder2.saveFrameToPath(frame.getBitmap(),
						String.format("%s/frame-%03d.jpg", out, drawn++));
		}
		decoder.stopRecording();
		decoder.stopDecode();
		for (File mp4 : recordings.listFiles())
			Files.copy(mp4.toPath(), new File(out, mp4.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		System.out.printf("%d frames in, %d decoded, %d saved as JPEG, decode rate %.1f fps, "
				+ "output in %s%n", frames.size(), decoder.getFrameCntDecoded(), drawn,
				decoder.getDecodeFpsMovingAverage(), out);
	}
}
