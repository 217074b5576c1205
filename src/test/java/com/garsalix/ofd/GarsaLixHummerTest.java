/*
 * Checks GarsaLixHummer on OFD packages made by TestOfd: opening a file, counting pages, reading
 * page sizes, finding text positions, and opening with a separate output path. It also checks that
 * a path with no file behind it is refused, and that doExecute is refused without a licence. The
 * last test confirms that pages are found through the document OFD.xml names, not through a fixed
 * Doc_0 folder.
 */
package com.garsalix.ofd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.TestOfd;
import com.garsalix.exception.KGLicenseException;
import com.garsalix.ofd.executes.OfdWatermark;
import com.garsalix.ofd.executes.entity.PageSize;
import com.garsalix.ofd.executes.entity.Position;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GarsaLixHummerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensAnOfdAndFindsPagesSizesAndText() throws Exception {
		// Two pages are created, and the searched text appears only on the second.
		File ofd = TestOfd.create(tmp.getRoot(), "第一页", "合同签署处甲方");
		GarsaLixHummer hummer = GarsaLixHummer.createInstance(ofd.getPath(), null);
		assertEquals(2, hummer.getPageOfNumber());
		// Page numbers are one-based here; page 2 measures 210 by 297.
		PageSize size = hummer.getGarsaLixHummerUtils().getPageSize(2);
		assertEquals(210f, size.getWidth(), 0f);
		assertEquals(297f, size.getHeight(), 0f);

		List<Position> positions = hummer.getGarsaLixHummerUtils().getPositionByText(2, "甲方", true);
		assertEquals(1, positions.size());
		// The text object starts at x 20 and each character is 5 wide: "甲方" is characters 5 and 6.
		assertEquals(45f, positions.get(0).getLlx(), 0.01f);
		// The same text is absent from page 1, so that search finds nothing.
		assertEquals(0, hummer.getGarsaLixHummerUtils().getPositionByText(1, "甲方", true).size());

		File out = new File(tmp.getRoot(), "out.ofd");
		// With an output path the instance's zip is the output file, and it still reads the two
		// pages of the source.
		GarsaLixHummer copy = GarsaLixHummer.createInstance(ofd.getPath(), null, out.getPath());
		assertEquals(2, copy.getPageOfNumber());
		assertEquals(out.getPath(), copy.getZipFile().getFile().getPath());
	}

	@Test
	public void refusesAPathThatIsNotAFile() throws Exception {
		try {
			// A path with nothing behind it fails with a ZipException whose message says the file
			// does not exist.
			GarsaLixHummer.createInstance(new File(tmp.getRoot(), "none.ofd").getPath(), null);
			fail();
		} catch (ZipException e) {
			assertTrue(e.getMessage().contains("文件不存在"));
		}
	}

	@Test
	public void doExecuteIsRefusedWithoutALicence() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "正文");
		GarsaLixHummer hummer = GarsaLixHummer.createInstance(ofd.getPath(), null);
		OfdWatermark watermark = new OfdWatermark();
		watermark.setText("样本");
		hummer.addExecute(watermark);
		try {
			// With a watermark queued and no licence set, doExecute throws KGLicenseException with
			// a message about authorisation.
			hummer.doExecute();
			fail();
		} catch (KGLicenseException e) {
			assertTrue(e.getMessage().contains("授权"));
		}
	}

	@Test
	public void pagesComeFromTheDocumentThatOfdXmlNames() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "正文");
		ZipFile zip = new ZipFile(ofd);
		// Copies Doc_0's Document.xml to Doc_1 with its page folder renamed to Page_9, then points
		// OFD.xml at Doc_1.
		String document = TestOfd.text(ofd, "Doc_0/Document.xml").replace("Page_0", "Page_9");
		GarsaLixUtils.writeToZip(zip, "Doc_1/Document.xml", document.getBytes("UTF-8"));
		GarsaLixUtils.writeToZip(zip, "OFD.xml", TestOfd.text(ofd, "OFD.xml").replace("Doc_0", "Doc_1").getBytes("UTF-8"));
		// Page 1's BaseLoc now comes from Doc_1's Document.xml, which shows the lookup follows
		// OFD.xml.
		assertEquals("Pages/Page_9/Content.xml", GarsaLixUtils.getpageElement(zip, 1).attributeValue("BaseLoc"));
		// The content placed under Doc_1/Pages/Page_9 holds replaced text. Finding that text on
		// page 1 proves the content is read from there and not from Doc_0.
		GarsaLixUtils.writeToZip(zip, "Doc_1/Pages/Page_9/Content.xml", TestOfd.text(ofd, "Doc_0/Pages/Page_0/Content.xml").replace("正文", "附文").getBytes("UTF-8"));
		assertEquals(1, GarsaLixHummer.createInstance(ofd.getPath(), null).getGarsaLixHummerUtils().getPositionByText(1, "附文", true).size());
	}
}
