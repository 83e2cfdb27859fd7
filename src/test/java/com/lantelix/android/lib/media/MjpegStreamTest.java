/*
 * Tests MJPEG frame reading and the view that draws the frames, under Robolectric with native
 * graphics so JPEGs really decode and canvases hold real pixels. The stream tests read either from
 * the stub server or from an in-memory multipart body built by parts. The view tests build a view
 * on a 480 x 320 surface with shownView, then feed it a stream or set bitmaps directly and check
 * what it reports or draws.
 */
package com.lantelix.android.lib.media;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.lantelix.android.roadcam.SurfaceHost;
import com.lantelix.android.roadcam.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegStreamTest {

	@Test
	public void openReadsTheCameraFramesPastTwoSecondsUntilClosed() throws Exception {
		String base = StubServer.ensureStarted();
		// readFrame returns the byte length of the frame it read, as the Content-Length test below
		// shows, so each check of more than 1000 bytes means a real JPEG arrived rather than an
		// empty part.
		MjpegStream stream = MjpegStream.open(base + "/cam/OpenCam.mjpg");
		// a camera streams on: more frames than 2 s hold at the stub's 5 fps
		for (int frames = 0; frames < 12; frames++)
			assertTrue(stream.readFrame() > 1000);
		stream.close();
		// A path the stub serves as broken must make open itself throw an IOException, rather than
		// return a stream that fails on its first read.
		assertThrows(IOException.class, () -> MjpegStream.open(base + "/cam/broken/OpenCam"));
	}

	/** A multipart body of the JPEG frames, without Content-Length. */
	static byte[] parts(byte[]... jpegs) throws IOException {
		// The parts have no closing "--x--" boundary, so the body ends right after the last frame
		// and a reader sees end of stream there.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] jpeg : jpegs) {
			body.write("--x\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			body.write(jpeg);
			// This CRLF sits between a frame's end marker and the next boundary, and it must not
			// be counted in the frame, since the test below expects exactly each JPEG's length.
			body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		return body.toByteArray();
	}

	@Test
	public void framesWithoutContentLengthEndAtTheJpegEndMarker() throws Exception {
		// Only the FF D8 start and FF D9 end markers matter for framing here, not the bytes
		// between them. Because no Content-Length is sent, the reader must scan to FF D9, so
		// readFrame returns 7 and then 5.
		byte[] a = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		byte[] b = { (byte) 0xFF, (byte) 0xD8, 9, (byte) 0xFF, (byte) 0xD9 };
		// This constructor takes a name and any InputStream, which lets the test skip HTTP.
		MjpegStream stream = new MjpegStream("test", new ByteArrayInputStream(parts(a, b)));
		assertEquals(a.length, stream.readFrame());
		assertEquals(b.length, stream.readFrame());
	}

	/** A view on a shown 480 x 320 surface. */
	static MjpegView shownView() {
		MjpegView view = new MjpegView(RuntimeEnvironment.getApplication());
		// SurfaceHost.create gives the view a surface whose holder can lock a canvas. Robolectric
		// reports no size, so surfaceChanged supplies 480 x 320 by hand.
		SurfaceHost.create(view);
		view.surfaceChanged(view.getHolder(), 0, 480, 320);
		view.setDisplayMode(4); // the layout's default: best fit
		return view;
	}

	static Bitmap red() {
		// The bitmap is only 8 x 8, so at original size and centered it covers just the middle of
		// 480 x 320 and leaves the corners unpainted.
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		return image;
	}

	@Test
	public void aFrameThatDoesNotDecodeIsSkipped() throws Exception {
		MjpegView view = shownView();
		// This is a one-element array so the anonymous listener can store the error it receives.
		Exception[] error = new Exception[1];
		view.setOnErrorListener(new MjpegView.PlaybackListener() {
			public void onError(int errorCode, Exception e) {
				error[0] = e;
			}

			public void onStartPlaying() {
			}
		});
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		red().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// This frame has valid JPEG markers but cannot decode. Playback must skip it without
		// reporting it, or the first error caught would not be the EOFException.
		byte[] corrupt = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		view.startPlayback(new MjpegStream("test", new ByteArrayInputStream(parts(corrupt, jpeg.toByteArray()))), 0);
		// the first error is the stream's end, after the good frame is shown
		TestSupport.await(() -> error[0] != null);
		assertTrue(String.valueOf(error[0]), error[0] instanceof EOFException);
		// A current picture proves that the good JPEG after the corrupt one was decoded and shown.
		assertNotNull(view.getCurPic());
	}

	@Test
	public void aNewDisplayModeAppliesToTheNextFrame() throws Exception {
		MjpegView view = shownView();
		// Canvas keeps its target bitmap in the private field mBitmap, so reflection lets the test
		// read the pixels the view drew on the locked canvas.
		Field surface = Canvas.class.getDeclaredField("mBitmap");
		surface.setAccessible(true);
		view.setDisplayMode(1); // original size, centered
		view.setCurPic(red());
		// In mode 1 the 8 x 8 picture is centered in 480 x 320, so pixel (2, 2) at the corner
		// stays black. After mode 8 the same pixel turns red, which shows that the new mode took
		// effect at the next setCurPic.
		assertEquals(Color.BLACK, ((Bitmap) surface.get(view.getHolder().lockCanvas())).getPixel(2, 2));
		view.setDisplayMode(8); // fill the view
		view.setCurPic(red());
		assertEquals(Color.RED, ((Bitmap) surface.get(view.getHolder().lockCanvas())).getPixel(2, 2));
	}
}
