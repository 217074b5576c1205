/*
 * Tests OfdAnnotations and DeleteAnnotations on OFD packages made by TestOfd, running each job
 * through DocumentJobRunner. The first test adds a text annotation and a rectangle from a Base64
 * string and checks the XML written for them and for the document's annotation index. It then
 * deletes by subtype and by creator until the page files, the index and the reference in
 * Document.xml are all gone. The second test moves the index to a path that Document.xml names,
 * and checks that deletion follows it and matches whole page folder names only.
 */
package com.garsalix.ofd.annotation;

import static com.garsalix.ofd.DocumentJobRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.TestOfd;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.GarsaLixHummer;
import com.garsalix.ofd.executes.OfdWatermark;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.File;

import net.lingala.zip4j.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File ofd;

	/**
	 * Reads an entry under Doc_0 as text; the assertions expect null for an entry that is absent.
	 */
	private String x(String entry) throws Exception {
		return TestOfd.text(ofd, "Doc_0/" + entry);
	}

	@Test
	public void addFromStringThenDeleteBySubtypeAndCreator() throws Exception {
		ofd = TestOfd.create(tmp.getRoot(), "一", "二");// MaxUnitID 105
		// Deleting from a document that has no annotations at all fails with a message saying the
		// document has no annotations.
		DeleteAnnotations none = new DeleteAnnotations();
		none.setCreator("张三");
		try {
			run(none, GarsaLixHummer.createInstance(ofd.getPath(), null).getZipFile());
			fail();
		} catch (RuntimeException e) {
			assertEquals("该文档中没有注释", e.getMessage());
		}
		KGBase64 base64 = new KGBase64();
		// Each annotation is a '|'-separated field list coded in Base64, and the coded strings are
		// joined with '|'. The first list becomes a text annotation and the second a Rectangle, as
		// the assertions below show.
		String text = base64.encode("0|1|10|20|60|12|批注|宋体|12|0|1|0|#FF336699|张三".getBytes());
		String rect = base64.encode("2|1|10|10|60|40|2|#FF0000FF|李四".getBytes());
		assertTrue(new OfdAnnotations().addAnnotationByStr(ofd.getPath(), text + "|" + rect));
		// MaxUnitID rises from 105 to 113, so the two annotations and their parts take eight new
		// IDs.
		assertTrue(x("Document.xml").contains("<ofd:MaxUnitID>113</ofd:MaxUnitID>"));
		assertTrue(x("Document.xml").contains("<ofd:Annotations>Annotations.xml</ofd:Annotations>"));
		assertTrue(x("Annotations.xml").contains("<ofd:Page PageID=\"10\"><ofd:FileLoc>Pages/Page_0/Annotation.xml</ofd:FileLoc>"));
		String annot = x("Pages/Page_0/Annotation.xml");
		// the page has no Area of its own, so the box is the document's PageArea
		assertTrue(annot.contains("<ofd:Appearance Boundary=\"0 0 210 297\""));
		// The text takes the document's own 宋体 (ID 2).
		assertTrue(annot.contains("<ofd:Annot Type=\"Path\" ID=\"107\" Creator=\"张三\""));
		assertTrue(annot.contains("<ofd:TextObject Boundary=\"10.0 20.0 60.0 12.0\" Font=\"2\" Size=\"12.0\" Italic=\"false\" Weight=\"700\""));
		// The colour "#FF336699" reads as alpha FF followed by RGB: 0x33, 0x66 and 0x99 give 51
		// 102 153, and FF gives Alpha 255.
		assertTrue(annot.contains("<ofd:FillColor Value=\"51 102 153\" Alpha=\"255\"/>"));
		assertTrue(annot.contains(">批注</ofd:TextCode>"));
		assertTrue(annot.contains("Creator=\"李四\""));
		assertTrue(annot.contains("Subtype=\"Rectangle\""));
		// The rectangle fields 10, 10, 60 and 40 are used as two corners, (10,10) and (60,40), and
		// the closed path runs through all four corners. Its colour "#FF0000FF" gives 0 0 255.
		assertTrue(annot.contains("<ofd:StrokeColor Value=\"0 0 255\" Alpha=\"255\"/><ofd:AbbreviatedData>"
				+ "M 10.0 10.0 L 60.0 10.0 L 60.0 40.0 L 10.0 40.0 C</ofd:AbbreviatedData>"));

		ZipFile zip = GarsaLixHummer.createInstance(ofd.getPath(), null).getZipFile();
		DeleteAnnotations delete = new DeleteAnnotations();
		delete.setSubtype(AnnoteType.Rectangle);
		// Deleting by the Rectangle subtype removes only the second annotation; the text
		// annotation with the other creator stays.
		run(delete, zip);
		annot = x("Pages/Page_0/Annotation.xml");
		assertTrue(annot.contains("张三"));
		assertFalse(annot.contains("李四"));

		// The last annotation goes on page 1; page 2 then finds nothing left.
		delete = new DeleteAnnotations();
		delete.setCreator("张三");
		run(delete, zip);
		// Once a page's last annotation goes, its Annotation.xml is removed. The index and the
		// Document.xml reference go too, once no page has annotations left.
		assertNull(x("Pages/Page_0/Annotation.xml"));
		assertNull(x("Annotations.xml"));
		assertFalse(x("Document.xml").contains("Annotations"));

		// Watermarks write FileLoc from the package root ("/Doc_0/...").
		OfdWatermark w = new OfdWatermark();
		w.setText("水印");
		w.setCreator("水印");
		// The watermark has no page list, so the runner fills in every page, and each page gets an
		// annotation file.
		run(w, zip);
		assertTrue(x("Annotations.xml").contains("/Doc_0/Pages/Page_1/Annotation.xml"));
		// Reusing this job keeps the page list the runner filled in on its first run, which covers
		// both pages here.
		delete.setCreator("水印");
		run(delete, zip);
		assertNull(x("Pages/Page_0/Annotation.xml"));
		assertNull(x("Pages/Page_1/Annotation.xml"));
		assertNull(x("Annotations.xml"));
		assertFalse(x("Document.xml").contains("Annotations"));
		// No annotation entries are left, and the package is back to five entries.
		assertEquals(5, zip.getFileHeaders().size());
	}

	@Test
	public void deleteReadsTheDeclaredIndexAndMatchesWholePageFolders() throws Exception {
		// Eleven pages make the folders Page_0 to Page_10, so page 11's folder name begins with
		// "Page_1".
		ofd = TestOfd.create(tmp.getRoot(), "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11");
		ZipFile zip = new ZipFile(ofd);
		// Index 10 is zero-based here: both calls write into Page_10, which is the folder of page
		// 11.
		assertTrue(new OfdAnnotations().addAnnotations(zip, 10));
		assertTrue(new OfdAnnotations().addAnnotation_WaterMark(zip, 10, "200", 0, 0, 50, 50, "128", "5", "水印", false));
		assertTrue(x("Pages/Page_10/Annotation.xml").contains("<ofd:Annot Type=\"Watermark\" ID=\"200\" Creator=\"水印\""));
		// Document.xml names the index Annots/Index.xml, which gives FileLoc from the package root.
		GarsaLixUtils.writeToZip(zip, "Doc_0/Annots/Index.xml", x("Annotations.xml").replace("Pages/", "/Doc_0/Pages/").getBytes("UTF-8"));
		// The old index is removed, so only the entry that Document.xml will name remains.
		zip.removeFile("Doc_0/Annotations.xml");
		GarsaLixUtils.writeToZip(zip, "Doc_0/Document.xml", x("Document.xml").replace(">Annotations.xml<", ">Annots/Index.xml<").getBytes("UTF-8"));

		DeleteAnnotations delete = new DeleteAnnotations();
		delete.setCreator("水印");
		delete.setPagen(new int[] { 2 });// Page_1 has none; Page_10 is not its folder
		run(delete, zip);
		assertTrue(x("Pages/Page_10/Annotation.xml").contains("水印"));
		// Page 11 is Page_10, so this run removes its watermark. Being the last annotation, it
		// also takes the moved index and the Document.xml reference with it.
		delete.setPagen(new int[] { 11 });
		run(delete, zip);
		assertNull(x("Pages/Page_10/Annotation.xml"));
		assertNull(x("Annots/Index.xml"));
		assertFalse(x("Document.xml").contains("Annotations"));
	}
}
