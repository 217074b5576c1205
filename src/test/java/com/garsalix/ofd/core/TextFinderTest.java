package com.garsalix.ofd.core;

import static org.junit.Assert.assertEquals;

import com.garsalix.ofd.executes.entity.Position;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class TextFinderTest {

	@Test
	public void findsTextInATextObjectWithSeveralTextCodes() throws Exception {
		KGTextFinder finder = new KGTextFinder(DocumentHelper.parseText("<ofd:Page xmlns:ofd=\"http://www.ofdspec.org/2016\">"
				+ "<ofd:Content><ofd:Layer><ofd:TextObject ID=\"1\" Boundary=\"20 30 150 20\" Size=\"6\">"
				+ "<ofd:TextCode X=\"0\" Y=\"5\" DeltaX=\"6 6\">甲方乙</ofd:TextCode>"
				+ "<ofd:TextCode X=\"12\" Y=\"14\" DeltaX=\"6\">丙丁</ofd:TextCode></ofd:TextObject></ofd:Layer></ofd:Content></ofd:Page>"));
		// a finder made for another page before this one parses
		new KGTextFinder(DocumentHelper.parseText("<ofd:Page xmlns:ofd=\"http://www.ofdspec.org/2016\"/>"));
		finder.parseContentDoc();
		assertEquals(1, finder.textFinder("甲方", false).size());
		List<Position> found = finder.textFinder("丙丁", false);
		// Once in the page text, at the second TextCode: x 20+12, baseline 30+14 plus a sixth of the size.
		assertEquals(1, found.size());
		assertEquals(32f, found.get(0).getLlx(), 0.001f);
		assertEquals(45f, found.get(0).getLly(), 0.001f);
		assertEquals(44f, found.get(0).getUrx(), 0.001f);
	}
}
