/*
 * Draws seal and text images with the project's image helpers and checks the output by its pixel
 * size and a few chosen pixel colours. SquareSeal and EllipseSeal render seals to PNG bytes or a
 * stream. ImageUtils adds text around an image and turns it by quarter turns, and KGCommonUtils
 * writes a text image to a file. The read helper decodes bytes back to a BufferedImage, so the
 * checks work on decoded pixels.
 */
package com.garsalix.ofd.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.img.seal.EllipseSeal;
import com.garsalix.ofd.img.seal.SquareSeal;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SealImagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BufferedImage read(byte[] data) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	private static void assertSize(int width, int height, BufferedImage image) {
		// Width and height are joined into one string so a mismatch shows both in the failure
		// message.
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	public void sealImagesHaveTheRequestedSize() throws Exception {
		SquareSeal square = new SquareSeal();
		square.setImageWidth(283);
		square.setImageHigth(113);
		square.setText("示例单位专用章", new Font("宋体", Font.BOLD, 25));
		square.setBorder(3);
		square.setAngle(-45d);
		BufferedImage image = read(square.squarePng());
		assertSize(283, 113, image);
		// The frame is drawn in the text colour, red by default, inside it is white.
		assertEquals(Color.RED.getRGB(), image.getRGB(1, 1));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(20, 20));
		square.setAlpha(5);// half transparent
		// The top byte of an ARGB pixel is alpha; 127 of 255 is half opaque.
		assertEquals(127, read(square.squarePng()).getRGB(20, 20) >>> 24);
		// Each of three lines goes below the one before.
		assertTrue(lowestInk("A\nB\nC") > lowestInk("A\nB\n") + 10);

		EllipseSeal ellipse = new EllipseSeal(113, 42, 3);
		ellipse.setTextFont(new Font("宋体", Font.BOLD, 26));
		ellipse.init();
		ellipse.drawEllipseText(120, 0.1f, "示例单位");
		ellipse.drawCenter("★", new Font("宋体", Font.PLAIN, 20));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ellipse.save("png", out);
		// Drawn at twice the size.
		image = read(out.toByteArray());
		assertSize(226, 84, image);
		// x = 113 is the middle of the 226-pixel width, near the top edge.
		assertEquals(Color.RED.getRGB(), image.getRGB(113, 3));

		KGTextInfo inside = new KGTextInfo();
		inside.setSignText("甲");
		inside.setFontName("宋体");
		inside.setFontSize(12);
		inside.setPosType(TextInfoPosType.CENTER_MIDDLE);
		KGTextInfo below = new KGTextInfo();
		below.setSignText("2026-01-01");
		below.setFontName("宋体");
		below.setFontSize(16);
		below.setPosType(TextInfoPosType.OUT_SOUTH_MIDDLE);
		BufferedImage base = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		// The height of one 16-point line; the date placed outside below the image should make it
		// that much taller, while the centred text leaves the size unchanged.
		int line = base.getGraphics().getFontMetrics(new Font("宋体", Font.PLAIN, 16)).getHeight();
		image = ImageUtils.addText(base, Arrays.asList(inside, below));
		assertSize(200, 100 + line, image);
		// A quarter turn swaps width and height.
		image = ImageUtils.rotate(image, 1);
		assertSize(100 + line, 200, image);

		// A quarter turn right takes the top-left corner to the top-right, one left to the bottom-left.
		BufferedImage strip = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
		strip.setRGB(0, 0, Color.RED.getRGB());
		assertEquals(Color.RED.getRGB(), ImageUtils.rotate(strip, 1).getRGB(9, 0));
		assertEquals(Color.RED.getRGB(), ImageUtils.rotate(strip, -1).getRGB(0, 39));
		strip = new BufferedImage(41, 10, BufferedImage.TYPE_INT_RGB);
		strip.setRGB(0, 0, Color.RED.getRGB());
		// With an odd width of 41, the corner lands at y = 40, the last row of the 41-tall result.
		assertEquals(Color.RED.getRGB(), ImageUtils.rotate(strip, -1).getRGB(0, 40));

		File file = tmp.newFile("text.png");
		KGCommonUtils.createImage("示例文本", new Font("宋体", Font.PLAIN, 32), Color.BLUE, file, 150, 60);
		image = ImageIO.read(file);
		assertSize(150, 60, image);

		// The test accepts main either finishing or failing with FileNotFoundException when it
		// saves.
		try {
			EllipseSeal.main(new String[0]);// draws, then saves to d:/tmp, which is not here
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Returns the lowest row holding any non-white pixel, scanning up from y = 190 over x from 10
	 * to 89; 0 means no ink was found. A third line of text should push this row down by more than
	 * 10 pixels.
	 */
	private static int lowestInk(String text) throws Exception {
		SquareSeal seal = new SquareSeal();
		seal.setImageHigth(200);
		seal.setText(text, new Font("Dialog", Font.PLAIN, 20));
		BufferedImage image = read(seal.squarePng());
		for (int y = 190; y > 10; y--) {
			for (int x = 10; x < 90; x++) {
				if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
					return y;
				}
			}
		}
		return 0;
	}
}
