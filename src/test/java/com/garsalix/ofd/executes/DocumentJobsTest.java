/*
 * Runs the document jobs of the executes package on packages made by TestOfd. The jobs cover text
 * and image watermarks, attachments, permissions, documents whose parts already sit at other
 * paths, and image-to-OFD conversion. Each job goes through DocumentJobRunner, and the assertions
 * read back XML under Doc_0 to check several things: IDs taken from MaxUnitID, resource
 * registration, index files and computed boundaries. Where a job fails, the test checks that the
 * part it would change is left as it was.
 */
package com.garsalix.ofd.executes;

import static com.garsalix.ofd.DocumentJobRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.TestOfd;
import com.garsalix.ofd.GarsaLixHummer;
import com.garsalix.ofd.executes.entity.PageSize;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File ofd;

	/**
	 * Also sets the ofd field, so x and TestOfd.read look at the same package that the returned
	 * zip writes to.
	 */
	private ZipFile zip(String... pages) throws Exception {
		ofd = TestOfd.create(tmp.getRoot(), pages);
		return GarsaLixHummer.createInstance(ofd.getPath(), null).getZipFile();
	}

	private String x(String entry) throws Exception {
		return TestOfd.text(ofd, "Doc_0/" + entry);
	}

	private void put(ZipFile zip, String entry, String xml) throws Exception {
		GarsaLixUtils.writeToZip(zip, "Doc_0/" + entry, xml.getBytes("UTF-8"));
	}

	/**
	 * Fills the left half of a w by h picture so the encoded image has some content, then returns
	 * it encoded in the given format.
	 */
	private static byte[] image(int w, int h, String format) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(0, 0, w / 2, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	@Test
	public void textWatermarkOnSelectedPages() throws Exception {
		ZipFile zip = zip("一", "二", "三", "四", "五");// MaxUnitID 111
		OfdWatermark w = new OfdWatermark();
		w.setText("机密");
		w.setPosition(100, 150);
		w.setFontName("黑体");
		w.setFontColor(Color.RED);
		w.setAlpha(80);
		w.setRotation(30);
		// "1,3-5" selects pages 1, 3, 4 and 5, which are folders Page_0, Page_2, Page_3 and Page_4
		// with PageIDs 10 plus the folder index.
		w.setPagen("1,3-5");
		run(w, zip);
		// The new font and the annotations take IDs from MaxUnitID+1 on: font 112, page 1 113/114 ...
		assertTrue(x("PublicRes.xml").contains("<ofd:Font ID=\"112\" FontName=\"黑体\"/>"));
		// 111 plus one font ID plus two IDs on each of four pages gives 120.
		assertTrue(x("Document.xml").contains("<ofd:MaxUnitID>120</ofd:MaxUnitID>"));
		assertTrue(x("Document.xml").contains("<ofd:Annotations>Annotations.xml</ofd:Annotations>"));
		String annots = x("Annotations.xml");
		for (int page : new int[] { 0, 2, 3, 4 }) {
			assertTrue(annots.contains("<ofd:Page PageID=\"" + (10 + page) + "\"><ofd:FileLoc>/Doc_0/Pages/Page_" + page
					+ "/Annotation.xml</ofd:FileLoc>"));
		}
		// Page 2 (PageID 11) was not selected, so it gets no entry and no file.
		assertFalse(annots.contains("PageID=\"11\""));
		assertNull(x("Pages/Page_1/Annotation.xml"));
		String annot = x("Pages/Page_0/Annotation.xml");
		// "机密" is 50 by 25; turned by 30 degrees its box is 55.8 by 46.65, centred on (100, 150).
		assertTrue(annot.contains("<ofd:Annot ID=\"113\" Type=\"Watermark\""));
		// Turning the 50 by 25 box gives 50·cos30+25·sin30 = 55.80127 wide and 50·sin30+25·cos30 =
		// 46.650635 high. Centring on (100,150) gives 100−27.900635 = 72.099365 and 150−23.325317
		// = 126.67468.
		assertTrue(annot.contains("Boundary=\"72.099365 126.67468 55.80127 46.650635\""));
		assertTrue(annot.contains("<ofd:TextObject ID=\"114\" Boundary=\"0 0 55.80127 46.650635\" Font=\"112\""));
		// The first four values are cos 30 = 0.8660254 and sin 30 = 0.5, arranged as the rotation.
		assertTrue(annot.contains("CTM=\"0.8660254 -0.5 0.5 0.8660254 0 25\""));
		assertTrue(annot.contains("<ofd:FillColor Value=\"255 0 0\" Alpha=\"80\"/>"));
		// Each of the two characters takes 25 of the 50 width.
		assertTrue(annot.contains("DeltaX=\"25 25\">机密</ofd:TextCode>"));

		// Density: a grid of copies, here one column and three rows on page 2, in the document's own font.
		OfdWatermark d = new OfdWatermark();
		d.setText("草稿");
		d.setDensity(0.5f);
		d.setPagen(new int[] { 2 });
		run(d, zip);
		annot = x("Pages/Page_1/Annotation.xml");
		// The count of opening Annot tags shows three copies on page 2.
		assertEquals(3, annot.split("<ofd:Annot ").length - 1);
		assertTrue(annot.contains("<ofd:Annot ID=\"121\""));
		// The IDs continue from 121. This copy's box is centred at x 78.4835+26.516505 = 105, the
		// middle of the 210-wide page.
		assertTrue(annot.contains("Boundary=\"78.4835 228.0495 53.03301 53.03301\""));
		// With no font name set, the text uses the document's existing font ID 2 and no font is
		// added.
		assertTrue(annot.contains("Font=\"2\""));
		try {
			// An empty page list is refused at once with an IllegalArgumentException naming
			// pagens.
			d.setPagen(new int[0]);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("pagens"));
		}
	}

	@Test
	public void imageWatermark() throws Exception {
		ZipFile zip = zip("一", "二");// MaxUnitID 105
		byte[] png = image(60, 30, "png");
		OfdWatermark w = new OfdWatermark();
		w.setImage(png);
		w.setRotation(0);
		run(w, zip);
		assertTrue(Arrays.equals(png, TestOfd.read(ofd, "Doc_0/Res/image_106.png")));
		assertTrue(x("Document.xml").contains("<ofd:DocumentRes>DocumentRes.xml</ofd:DocumentRes>"));
		// The image takes ID 106 and each of the two pages takes two more, so the IDs run 107 to
		// 110 and Page_1's annotation and image get 109 and 110.
		assertTrue(x("Document.xml").contains("<ofd:MaxUnitID>110</ofd:MaxUnitID>"));
		assertTrue(x("DocumentRes.xml").contains("<ofd:MultiMedia ID=\"106\" Type=\"Image\" Format=\"PNG\">"
				+ "<ofd:MediaFile>image_106.png</ofd:MediaFile>"));
		assertTrue(x("Annotations.xml").contains("PageID=\"11\"><ofd:FileLoc>/Doc_0/Pages/Page_1/Annotation.xml"));
		// 60 by 30 pixels at 72 per inch is 21.17 by 10.58 mm, centred on the page.
		assertTrue(x("Pages/Page_1/Annotation.xml").contains("<ofd:Annot ID=\"109\" Type=\"Watermark\""));
		// 60 px / 72 × 25.4 = 21.166666 mm and 30 px gives 10.583333 mm. Centring gives
		// (210−21.166666)/2 = 94.416664 and (297−10.583333)/2 = 143.20833. The CTM scales the
		// image to fill that box.
		assertTrue(x("Pages/Page_1/Annotation.xml").contains("Boundary=\"94.416664 143.20833 21.166666 10.583333\">"
				+ "<ofd:ImageObject ID=\"110\" Boundary=\"0 0 21.166666 10.583333\" Alpha=\"127\" ResourceID=\"106\""
				+ " CTM=\"21.166666 0 0 10.583333 0 0\"/>"));
	}

	@Test
	public void attachments() throws Exception {
		ZipFile zip = zip("一");// MaxUnitID 103
		File a = tmp.newFile("说明.txt");
		// 1536 bytes is 1.5 KB, which is the Size written in the list; the second file is left
		// empty.
		Files.write(a.toPath(), new byte[1536]);
		File b = tmp.newFile("data.v2.pdf");
		OfdAttachment att = new OfdAttachment();
		att.setAttachurl(Arrays.asList(a.getPath(), b.getPath()));
		run(att, zip);
		assertEquals(1536, TestOfd.read(ofd, "Doc_0/Attachs/说明.txt").length);
		assertEquals(0, TestOfd.read(ofd, "Doc_0/Attachs/data.v2.pdf").length);
		// MaxUnitID goes from 103 to 105, one ID per attachment.
		assertTrue(x("Document.xml").contains("<ofd:MaxUnitID>105</ofd:MaxUnitID>"));
		assertTrue(x("Document.xml").contains("<ofd:Attachments>Attachs/Attachments.xml</ofd:Attachments>"));
		String list = x("Attachs/Attachments.xml");
		assertTrue(list.contains("<ofd:Attachment ID=\"104\" Name=\"说明\" Format=\"txt\""));
		assertTrue(list.contains("Size=\"1.5\"><ofd:FileLoc>说明.txt</ofd:FileLoc>"));
		// Name is the file name up to its last dot and Format what follows, so "data.v2.pdf" gives
		// "data.v2" and "pdf".
		assertTrue(list.contains("<ofd:Attachment ID=\"105\" Name=\"data.v2\" Format=\"pdf\""));
		// A missing file fails the job and lists nothing.
		att.setAttachurl(Arrays.asList(new File(tmp.getRoot(), "gone.txt").getPath()));
		// A file that does not exist throws a ZipException, and Attachments.xml keeps its earlier
		// content.
		try {
			run(att, zip);
			fail();
		} catch (ZipException e) {
			assertEquals(list, x("Attachs/Attachments.xml"));
		}

		// A list kept elsewhere is updated where Document.xml points, with the files beside it.
		zip = zip("一");
		put(zip, "Document.xml", x("Document.xml").replace("</ofd:Document>", "<ofd:Attachments>Att.xml</ofd:Attachments></ofd:Document>"));
		put(zip, "Att.xml", "<ofd:Attachments xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:Attachment ID=\"1\" Name=\"old\"/></ofd:Attachments>");
		att.setAttachurl(Arrays.asList(a.getPath()));
		run(att, zip);
		// The new attachment is appended after the one already listed, which keeps ID 1. The file
		// goes into Doc_0 beside Att.xml rather than into Attachs/.
		assertTrue(x("Att.xml").contains("<ofd:Attachment ID=\"1\" Name=\"old\"/><ofd:Attachment ID=\"104\" Name=\"说明\""));
		assertEquals(1536, TestOfd.read(ofd, "Doc_0/说明.txt").length);
		assertNull(x("Attachs/Attachments.xml"));
	}

	@Test
	public void permissions() throws Exception {
		ZipFile zip = zip("一");
		OfdPermission p = new OfdPermission();
		p.setEdit(false);
		// The copies count is written as the Copies attribute of Print.
		p.setCopics(3);
		p.setPrintable(false);
		// The two dates use different separators and are written exactly as given.
		p.setStartDate("2026-01-01");
		p.setEndDate("2026/12/31");
		run(p, zip);
		// Only what differs from the defaults is written, and Print always.
		assertTrue(x("Document.xml").contains("<ofd:Permissions><ofd:Edit>false</ofd:Edit>"
				+ "<ofd:Print Printable=\"false\" Copies=\"3\"/>"
				+ "<ofd:ValidPeriod StartDate=\"2026-01-01\" EndDate=\"2026/12/31\"/></ofd:Permissions>"));

		String before = x("Document.xml");
		OfdPermission bad = new OfdPermission();
		bad.setStartDate("2027-01-01");
		bad.setEndDate("2026-12-31");
		try {
			// A start date later than the end date fails with a message saying the start cannot be
			// after the end. Document.xml is left byte-for-byte as before.
			run(bad, zip);
			fail();
		} catch (RuntimeException e) {
			assertEquals("起始时间不能大于结束时间！", e.getMessage());
		}
		assertEquals(before, x("Document.xml"));
	}

	@Test
	public void partsAlreadyThere() throws Exception {
		ZipFile zip = zip("一");// MaxUnitID 103
		// Moves the public resources to Res/Pub.xml and adds an annotation index under Annots plus
		// Permissions holding only an EndDate.
		put(zip, "Document.xml", x("Document.xml").replace(">PublicRes.xml<", ">Res/Pub.xml<").replace("</ofd:Document>",
				"<ofd:Annotations>Annots/Annotations.xml</ofd:Annotations><ofd:Permissions><ofd:ValidPeriod EndDate=\"2020-12-31\"/></ofd:Permissions></ofd:Document>"));
		String ns = " xmlns:ofd=\"http://www.ofdspec.org/2016\">";
		// FileLoc here is relative to the index's own folder, Annots/.
		put(zip, "Annots/Annotations.xml", "<ofd:Annotations" + ns + "<ofd:Page PageID=\"10\"><ofd:FileLoc>Page_0/Annotation.xml</ofd:FileLoc></ofd:Page></ofd:Annotations>");
		put(zip, "Annots/Page_0/Annotation.xml", "<ofd:PageAnnot" + ns + "<ofd:Annot ID=\"1\" Type=\"Link\"/></ofd:PageAnnot>");
		put(zip, "Res/Pub.xml", x("PublicRes.xml").replace("宋体", "楷体"));
		OfdPermission p = new OfdPermission();
		p.setStartDate("2026-01-01");
		p.setEndDate("2026-12-31");
		run(p, zip);
		// The existing ValidPeriod is updated in place: EndDate is replaced and StartDate is added
		// after it.
		assertTrue(x("Document.xml").contains("<ofd:ValidPeriod EndDate=\"2026-12-31\" StartDate=\"2026-01-01\"/>"));
		assertTrue(x("Res/Pub.xml").contains("<ofd:Font ID=\"104\" FontName=\"宋体\"/>"));
		OfdWatermark w = new OfdWatermark();
		w.setText("机密");
		w.setFontName("黑体");
		run(w, zip);
		// The watermark's new font goes into the relocated resource file with ID 105, and its
		// annotation takes 106.
		assertTrue(x("Res/Pub.xml").contains("<ofd:Font ID=\"105\" FontName=\"黑体\"/>"));
		// Watermarks join the page's annotations where the document lists them.
		assertTrue(x("Annots/Page_0/Annotation.xml").contains("<ofd:Annot ID=\"1\" Type=\"Link\"/><ofd:Annot ID=\"106\" Type=\"Watermark\""));
		// No index is created at the default path, because the existing one is used.
		assertNull(x("Annotations.xml"));
	}

	@Test
	public void imagesToOfd() throws Exception {
		File png = tmp.newFile("a.png");
		Files.write(png.toPath(), image(300, 150, "png"));
		File jpg = tmp.newFile("b.jpg");
		Files.write(jpg.toPath(), image(150, 600, "jpg"));
		// setUrl gives the output folder and setFilename the name without extension. createOfd
		// writes images.ofd and leaves no "images" folder behind.
		OfdImageToOfd toOfd = new OfdImageToOfd();
		toOfd.setUrl(tmp.getRoot().getPath());
		toOfd.setFilename("images");
		toOfd.setImageurl(Arrays.asList(png.getPath(), jpg.getPath()));
		toOfd.createOfd();
		File out = new File(tmp.getRoot(), "images.ofd");
		assertFalse(new File(tmp.getRoot(), "images").exists());
		GarsaLixHummer hummer = GarsaLixHummer.createInstance(out.getPath(), null);
		assertEquals(2, hummer.getPageOfNumber());
		// 96 dots per inch: 300 by 150 pixels is 79 by 39 mm, 150 by 600 is 39 by 158 mm.
		PageSize size = hummer.getGarsaLixHummerUtils().getPageSize(1);
		assertEquals(79f, size.getWidth(), 0f);
		assertEquals(39f, size.getHeight(), 0f);
		size = hummer.getGarsaLixHummerUtils().getPageSize(2);
		assertEquals(39f, size.getWidth(), 0f);
		assertEquals(158f, size.getHeight(), 0f);
		ofd = out;
		// 150 px at 96 per inch is 39.69 mm and 600 px is 158.75 mm; the fraction is dropped,
		// giving 39 and 158. The JPG is resource 2, stored as image_1.jpg.
		assertTrue(x("Pages/Page_1/Content.xml").contains("<ofd:ImageObject ID=\"6\" CTM=\"39 0 0 158 0 0\" Boundary=\"0 0 39 158\" ResourceID=\"2\"/>"));
		assertTrue(x("DocumentRes.xml").contains("<ofd:MultiMedia ID=\"2\" Type=\"Image\" Format=\"JPG\">"));
		assertTrue(x("DocumentRes.xml").contains("<ofd:MediaFile>image_1.jpg</ofd:MediaFile>"));
		// The stored image keeps its 150-pixel width.
		assertEquals(150, ImageIO.read(new java.io.ByteArrayInputStream(TestOfd.read(out, "Doc_0/Res/image_1.jpg"))).getWidth());

		// A four-letter extension names its format too.
		File jpeg = tmp.newFile("c.jpeg");
		Files.write(jpeg.toPath(), image(30, 30, "jpeg"));
		toOfd = new OfdImageToOfd();
		toOfd.setUrl(tmp.getRoot().getPath());
		toOfd.setFilename("jpeg");
		toOfd.setImageurl(Arrays.asList(jpeg.getPath()));
		// The .jpeg file is accepted and makes a one-page document.
		toOfd.createOfd();
		assertEquals(1, GarsaLixHummer.createInstance(new File(tmp.getRoot(), "jpeg.ofd").getPath(), null).getPageOfNumber());
	}
}
