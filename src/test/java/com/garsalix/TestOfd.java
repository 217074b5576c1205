/*
 * Writes minimal OFD zip files for tests and reads entries back. create lays out OFD.xml,
 * Document.xml with a 210 × 297 page area, PublicRes.xml with one font of ID 2, and for each text
 * a Content.xml holding one layer and one TextObject. read and text open the zip afresh on each
 * call and return null for a missing entry.
 */
package com.garsalix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Small OFD files for the tests: one A4 page per text, each page holding the text as one
 * TextObject, and reading entries back.
 */
public class TestOfd {

	private static final String NS = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";

	public static File create(File dir, String... pageTexts) throws IOException {
		// createTempFile adds a random infix, so each call makes a new file; a null dir uses the
		// default temp directory.
		File file = File.createTempFile("test", ".ofd", dir);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		put(zip, "OFD.xml", "<ofd:OFD " + NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody><ofd:DocInfo>"
				+ "<ofd:DocID>test</ofd:DocID><ofd:CreationDate>2026-01-01</ofd:CreationDate></ofd:DocInfo>"
				+ "<ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
		StringBuilder pages = new StringBuilder();
		for (int i = 0; i < pageTexts.length; i++) {
			// Page i gets ID 10+i and lives at Doc_0/Pages/Page_i/Content.xml, relative to the
			// folder of Document.xml.
			pages.append("<ofd:Page ID=\"").append(10 + i).append("\" BaseLoc=\"Pages/Page_").append(i)
					.append("/Content.xml\"/>");
			String text = pageTexts[i];
			StringBuilder deltaX = new StringBuilder();
			// One DeltaX of 5 per gap between characters: "abc" gives "5 5", and a one-character
			// text gives an empty list.
			for (int c = 1; c < text.length(); c++) {
				deltaX.append(c > 1 ? " " : "").append("5");
			}
			// Layer and text IDs are 100+2i and 101+2i, so page 0 uses 100 and 101 and page 1 uses
			// 102 and 103; the text goes in unescaped, so it must not contain XML special
			// characters.
			put(zip, "Doc_0/Pages/Page_" + i + "/Content.xml", "<ofd:Page " + NS + "><ofd:Content><ofd:Layer ID=\""
					+ (100 + i * 2) + "\"><ofd:TextObject ID=\"" + (101 + i * 2)
					+ "\" Boundary=\"20 30 150 10\" Font=\"2\" Size=\"5\"><ofd:TextCode X=\"0\" Y=\"5\" DeltaX=\""
					+ deltaX + "\">" + text + "</ofd:TextCode></ofd:TextObject></ofd:Layer></ofd:Content></ofd:Page>");
		}
		// MaxUnitID is 101+2n: for 2 pages it is 105, while the highest text ID used is 103.
		put(zip, "Doc_0/Document.xml", "<ofd:Document " + NS + "><ofd:CommonData><ofd:MaxUnitID>"
				+ (101 + pageTexts.length * 2) + "</ofd:MaxUnitID><ofd:PageArea><ofd:PhysicalBox>0 0 210 297"
				+ "</ofd:PhysicalBox></ofd:PageArea><ofd:PublicRes>PublicRes.xml</ofd:PublicRes></ofd:CommonData>"
				+ "<ofd:Pages>" + pages + "</ofd:Pages></ofd:Document>");
		put(zip, "Doc_0/PublicRes.xml", "<ofd:Res " + NS + " BaseLoc=\"Res\"><ofd:Fonts><ofd:Font ID=\"2\" "
				+ "FontName=\"宋体\" FamilyName=\"宋体\"/></ofd:Fonts></ofd:Res>");
		zip.close();
		return file;
	}

	/** The entry's bytes, or null where the OFD has no such entry. */
	public static byte[] read(File ofd, String entry) throws IOException {
		ZipFile zip = new ZipFile(ofd);
		// finally closes the zip on every path, including the null return.
		try {
			ZipEntry zipEntry = zip.getEntry(entry);
			if (zipEntry == null) {
				return null;
			}
			InputStream in = zip.getInputStream(zipEntry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			for (int len; (len = in.read(buff)) != -1;) {
				out.write(buff, 0, len);
			}
			return out.toByteArray();
		} finally {
			zip.close();
		}
	}

	public static String text(File ofd, String entry) throws IOException {
		byte[] data = read(ofd, entry);
		// Entries are decoded as UTF-8, which matches how put writes them.
		return data == null ? null : new String(data, "UTF-8");
	}

	private static void put(ZipOutputStream zip, String name, String xml) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		// Each entry gets a UTF-8 XML declaration in front, so the output of text() starts with
		// it.
		zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8"));
		zip.closeEntry();
	}
}
