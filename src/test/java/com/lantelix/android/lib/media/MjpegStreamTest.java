package com.lantelix.android.lib.media;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MjpegStreamTest {

	@Test
	public void openReadsTheCameraFramesPastTwoSecondsUntilClosed() throws Exception {
		String base = StubServer.ensureStarted();
		MjpegStream stream = MjpegStream.open(base + "/cam/OpenCam.mjpg");
		// a camera streams on: more frames than 2 s hold at the stub's 5 fps
		for (int frames = 0; frames < 12; frames++)
			assertTrue(stream.readFrame() > 1000);
		stream.close();
		assertThrows(IOException.class, () -> MjpegStream.open(base + "/cam/broken/OpenCam"));
	}

	@Test
	public void framesWithoutContentLengthEndAtTheJpegEndMarker() throws Exception {
		byte[] a = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		byte[] b = { (byte) 0xFF, (byte) 0xD8, 9, (byte) 0xFF, (byte) 0xD9 };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] jpeg : new byte[][] { a, b }) {
			body.write("--x\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			body.write(jpeg);
			body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		MjpegStream stream = new MjpegStream("test", new ByteArrayInputStream(body.toByteArray()));
		assertEquals(a.length, stream.readFrame());
		assertEquals(b.length, stream.readFrame());
	}
}
