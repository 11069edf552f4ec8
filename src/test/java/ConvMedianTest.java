import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.IntBinaryOperator;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

public class ConvMedianTest {

	ConvMedian sketch;
	Random random = new Random(1);

	@Before
	public void start() throws InterruptedException {
		sketch = new ConvMedian();
		PApplet.runSketch(new String[] { "--bgcolor=#ECE9D8", "ConvMedian" }, sketch);
		for (int i = 0; i < 250 && sketch.frameCount < 2; i++)
			Thread.sleep(20);
		sketch.noLoop();
		Thread.sleep(200); // a frame under way ends; from here the test alone draws
	}

	@After
	public void stop() {
		sketch.frame.dispose();
		sketch.dispose();
	}

	/** A picture of the window's size, pixel (x, y) coloured rgb(x, y). */
	static PImage picture(IntBinaryOperator rgb) {
		PImage p = new PImage(512, 384);
		for (int i = 0; i < p.pixels.length; i++)
			p.pixels[i] = 0xFF000000 | rgb.applyAsInt(i % 512, i / 512);
		return p;
	}

	/** The window's pixels after key k and one frame with the mouse at (mx, my) over src. */
	int[] lens(PImage src, char k, int mx, int my) {
		sketch.img = src;
		sketch.key = k;
		sketch.keyPressed();
		sketch.mouseX = mx;
		sketch.mouseY = my;
		sketch.draw();
		sketch.loadPixels();
		return sketch.pixels;
	}

	static boolean inSquare(int x, int y, int mx, int my) {
		return x >= mx - 40 && x < mx + 40 && y >= my - 40 && y < my + 40;
	}

	/** The 3x3 kernel k, row by row over divisor d, at (x, y) of src, clipped to 0..255; like the
	 * sketch, it clamps the flat index, not each axis. */
	static int filter(PImage src, int x, int y, int[] k, int d) {
		int c = 0;
		for (int s = 0; s < 24; s += 8) {
			int sum = 0;
			for (int j = 0; j < 9; j++)
				sum += k[j] * (src.pixels[PApplet.constrain(x + j % 3 - 1 + (y + j / 3 - 1) * 512, 0, 512 * 384 - 1)] >> s & 0xFF);
			c |= PApplet.constrain(sum / d, 0, 255) << s;
		}
		return c;
	}

	/** Each pixel of the window, the label's corner aside, is want(x, y) to within tol per channel. */
	static void assertWindow(int[] out, IntBinaryOperator want, int tol) {
		for (int y = 0; y < 384; y++)
			for (int x = 0; x < 512; x++)
				if (x < 15 || x >= 150 || y >= 45)
					for (int s = 0; s < 24; s += 8)
						assertEquals(x + "," + y, want.applyAsInt(x, y) >> s & 0xFF, out[x + y * 512] >> s & 0xFF, tol);
	}

	@Test
	public void startLoadsPictureAndFontInBlurMode() {
		assertEquals(512, sketch.width);
		assertEquals(384, sketch.height);
		assertEquals(512, sketch.img.width);
		assertEquals(384, sketch.img.height);
		assertNotNull(sketch.fontA);
		assertTrue(sketch.Blur);
		assertEquals("Blur", sketch.Mode);
	}

	@Test
	public void blurLensTakesTheMeanInsideTheSquareOnly() {
		PImage src = picture((x, y) -> random.nextInt());
		int[] mean = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		assertWindow(lens(src, 'b', 200, 150),
				(x, y) -> inSquare(x, y, 200, 150) ? filter(src, x, y, mean, 9) : src.pixels[x + y * 512], 1);
	}

	@Test
	public void deblurLensSharpensAndClipsAtCornersAndOutsideTheWindow() {
		PImage src = picture((x, y) -> random.nextInt());
		int[] sharpen = { 0, -1, 0, -1, 5, -1, 0, -1, 0 };
		for (int[] m : new int[][] { { 300, 200 }, { 0, 0 }, { 511, 383 }, { -50, 600 } })
			assertWindow(lens(src, 'd', m[0], m[1]),
					(x, y) -> inSquare(x, y, m[0], m[1]) ? filter(src, x, y, sharpen, 1) : src.pixels[x + y * 512], 0);
	}

	@Test
	public void medianLensKeepsFlatAreasAndRemovesOutliersPerChannel() {
		PImage flat = picture((x, y) -> x == 200 && y == 150 ? 0xFF003C : 0x808080);
		assertWindow(lens(flat, 'm', 200, 150), (x, y) -> 0x808080, 0);
		// Each pixel of a checkerboard has five of its own colour around it and four of the other:
		// per channel, five of 10 and four of 200 give 10, and the board stays as it is.
		PImage board = picture((x, y) -> (x + y) % 2 == 0 ? 0x0AC80A : 0xC80AC8);
		assertWindow(lens(board, 'm', 200, 150), (x, y) -> board.pixels[x + y * 512], 0);
	}

	@Test
	public void keysSetOneModeWithItsLabelAndOtherKeysKeepIt() {
		PImage grey = picture((x, y) -> 0x808080);
		String[] modes = { "Blur", "Deblur", "Median" };
		int[] fills = { 0x0000FF, 0xFF0000, 0x00FF00 };
		for (int i = 0; i < 3; i++) {
			int[] out = lens(grey, "bdm".charAt(i), 200, 150);
			assertArrayEquals(new boolean[] { i == 0, i == 1, i == 2 },
					new boolean[] { sketch.Blur, sketch.Deblur, sketch.Median });
			assertEquals(modes[i], sketch.Mode);
			int fill = fills[i] & 0xF0F0F0; // the glyphs are smoothed, so match each channel's top bits
			assertTrue(modes[i], IntStream.of(out).limit(45 * 512).anyMatch(c -> (c & 0xF0F0F0) == fill));
		}
		int[] out = lens(grey, 'x', 200, 150);
		assertArrayEquals(new boolean[] { false, false, true }, new boolean[] { sketch.Blur, sketch.Deblur, sketch.Median });
		assertEquals("Median", sketch.Mode);
		assertWindow(out, (x, y) -> 0x808080, 0);
	}
}
