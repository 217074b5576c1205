/*
 * Tests stamping and signing an OFD document with no server. The cases cover image seals signed
 * without a certificate, held version 2 and version 4 seals completed by an outside SM2 key, a
 * plain signature without a seal, and helpers that read seals. Each case builds a document in a
 * temporary folder and runs before, execute and after on it. It then reads the result back from
 * the zip as XML or DER and checks it with the shared helpers. Those helpers verify
 * SignedValue.dat against the SM3 of Signature.xml, recompute every Reference digest, and render
 * StampAnnots as strings. A single SM2 key signs both the seal bodies and the document signatures.
 */
package com.garsalix.ofd.executes;

import static org.junit.Assert.*;

import com.garsalix.TestOfd;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.GarsaLixHummer;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.core.BuildZWSealData;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.enmu.KGQfzModeEnum;
import com.garsalix.ofd.enmu.SigType;
import com.garsalix.ofd.enmu.XYType;
import com.garsalix.ofd.seal.Seal;
import com.garsalix.ofd.seal.SealUtil;
import com.garsalix.ofd.signinter.SignatureInterByKey;
import com.garsalix.ofd.signinter.SignatureInterNoCert;
import com.garsalix.ofd.signinter.SignatureInterSign;
import com.garsalix.ofd.utils.GarsaLixUtils;
import com.kinggrid.gm.parse.VersionParser;
import com.kinggrid.gm.ses.v2.SesSignatureV2;
import com.kinggrid.gm.ses.v4.SesSignature;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import net.lingala.zip4j.ZipFile;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stamping without a server, driven from behind the licence check as GarsaLixHummer.doExecute
 * drives an executor, and read back out of the zip.
 */
public class StampingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The caller's own SM2 key and certificate, also the seal maker's in the held seals. */
	static final AsymmetricCipherKeyPair KEY = SM2.getInstance().ecc_key_pair_generator.generateKeyPair();
	/**
	 * Built lazily by cert() from KEY and kept for the whole class, so every seal and signature
	 * carries the same certificate bytes.
	 */
	static byte[] cert;
	static final KGBase64 B64 = new KGBase64();

	/**
	 * An 80 x 80 transparent image with a red ring. The tests compare stored image bytes with a
	 * fresh call byte for byte.
	 */
	static byte[] png() throws Exception {
		BufferedImage image = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.drawOval(2, 2, 76, 76);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] cert() throws Exception {
		return cert != null ? cert : (cert = CertUtil.buildCert(KEY));
	}

	/** before(), execute(pages, zip), after() in doExecute's order. */
	static void run(AbstractSign sign, File ofd, int... pages) throws Exception {
		// Each run opens the file with a new instance, so it sees the signatures that earlier runs
		// wrote.
		ZipFile zip = GarsaLixHummer.createInstance(ofd.getPath(), null).getZipFile();
		if (sign instanceof OfdElectronicSeal4Image) // KGExecute.before() is empty for the others
			((OfdElectronicSeal4Image) sign).before();
		sign.execute(pages, zip);
		sign.after();
	}

	static Document xml(File ofd, String entry) throws Exception {
		return DocumentHelper.parseText(TestOfd.text(ofd, entry));
	}

	static String value(File ofd, String entry, String name) throws Exception {
		// Matching by local name ignores the ofd namespace prefix, and only the first match is
		// read.
		return xml(ofd, entry).selectSingleNode("//*[local-name()='" + name + "']").getText();
	}

	/**
	 * Returns the 32-byte SM3 digest of the whole array.
	 */
	static byte[] sm3(byte[] data) {
		SM3Digest d = new SM3Digest();
		d.update(data, 0, data.length);
		byte[] out = new byte[32];
		d.doFinal(out, 0);
		return out;
	}

	/** Parses SignedValue.dat as an SES_Signature and verifies it against the SM3 of Signature.xml. */
	static Object verified(File ofd, String dir) throws Exception {
		// VersionParser picks the version 2 or version 4 structure from the bytes, and the caller
		// checks the returned type. verify receives the digest, with null for its other arguments.
		Object ses = VersionParser.parseSesSignatureVersion(TestOfd.read(ofd, dir + "/SignedValue.dat")).signatureObject();
		byte[] digest = sm3(TestOfd.read(ofd, dir + "/Signature.xml"));
		if (ses instanceof SesSignatureV2)
			((SesSignatureV2) ses).verify(digest, null, null, null, null);
		else
			((SesSignature) ses).verify(digest, null, null, null, null);
		return ses;
	}

	/** Checks every Reference of the Signature.xml against the entry it names; gives their count. */
	static int references(File ofd, String dir) throws Exception {
		int n = 0;
		for (Object o : xml(ofd, dir + "/Signature.xml").selectNodes("//*[local-name()='Reference']")) {
			Element e = (Element) o;
			// FileRef begins with '/', which is dropped to get the zip entry name. CheckValue must
			// be the base64 SM3 of that entry.
			byte[] data = TestOfd.read(ofd, e.attributeValue("FileRef").substring(1));
			assertEquals(e.attributeValue("FileRef"), B64.encode(sm3(data)), e.elementText("CheckValue"));
			n++;
		}
		return n;
	}

	/** The StampAnnots of the Signature.xml as "PageRef Boundary[ / Clip]", joined by "|". */
	static String annots(File ofd, String dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object o : xml(ofd, dir + "/Signature.xml").selectNodes("//*[local-name()='StampAnnot']")) {
			Element e = (Element) o;
			// Each annot renders as PageRef then Boundary, for example "10 100.0 150.0 40.0 40.0",
			// with " / " and the Clip appended when a clip is present.
			sb.append(sb.length() > 0 ? "|" : "").append(e.attributeValue("PageRef")).append(" ").append(e.attributeValue("Boundary"));
			if (e.attributeValue("Clip") != null)
				sb.append(" / ").append(e.attributeValue("Clip"));
		}
		return sb.toString();
	}

	/** The StampAnnot IDs of the Signature.xml, joined by " ". */
	static String ids(File ofd, String dir) throws Exception {
		String ids = "";
		for (Object o : xml(ofd, dir + "/Signature.xml").selectNodes("//*[local-name()='StampAnnot']/@ID"))
			ids += (ids.isEmpty() ? "" : " ") + ((org.dom4j.Attribute) o).getValue();
		return ids;
	}

	static OfdElectronicSeal4Image imageSeal() throws Exception {
		return imageSeal(40f);
	}

	static OfdElectronicSeal4Image imageSeal(float width) throws Exception {
		// Only the width varies here; the height is always 40, and signing needs no certificate.
		OfdElectronicSeal4Image seal = new OfdElectronicSeal4Image(png(), "png", width, 40f);
		seal.setInfomation(new SignatureInterNoCert());
		return seal;
	}

	static byte[] v2Seal() throws Exception {
		// A version 2 seal body built from a name, the shared certificate, the image, a 40 x 40
		// size and two time strings. sealHelpers shows that the trailing 5 yields a valid end five
		// years from now.
		byte[] tbs = GarsaLixUtils.getToSignDataByBuildSealData("合同专用章", cert(), png(), "png", 40f, 40f,
				"260101000000Z", "260101000000Z", 5);
		// Wraps tbs and KEY's SM2 signature over it into the seal bytes.
		return new BuildSealData(null, null, null, null, null, null, null, null, 0).getSealData(tbs, SM2.getInstance().sign(KEY, tbs));
	}

	static byte[] v4Seal() throws Exception {
		// A version 4 body uses 15-character times, an ESID and empty arrays for the three
		// optional lists, and is also signed by KEY.
		byte[] tbs = GarsaLixUtils.getToSignDataByBuildZWSealData("公章", cert(), 1, png(), "png", 40f, 40f,
				"20260101000000Z", "20260101000000Z", 5, "11010000000001", new String[0], new boolean[0], new String[0]);
		return BuildZWSealData.getSealData(tbs, SM2.getInstance().sign(KEY, tbs));
	}

	/** The caller's SM2 signature over a digest e = SM3(Z||M) that it was handed. */
	static byte[] signDigest(final byte[] e) throws Exception {
		// Overriding calculateE makes SM2Signer use the handed digest as e instead of hashing Z||M
		// itself. That is why generateSignature needs no update call first.
		SM2Signer signer = new SM2Signer() {
			protected BigInteger calculateE(byte[] message) {
				return new BigInteger(1, e);
			}
		};
		signer.init(true, KEY.getPrivate());
		return signer.generateSignature();
	}

	@Test
	public void imageSealSignedLocallyTwice() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "第一页", "第二页");
		OfdElectronicSeal4Image seal = imageSeal();
		seal.setXY(100, 150);
		// The first seal goes on page 1 at (100, 150). The second goes on page 2 at (10, 20) and
		// gets its own folder, Sign_1.
		run(seal, ofd, 1);
		seal = imageSeal();
		seal.setXY(10, 20);
		run(seal, ofd, 2);

		assertEquals("/Doc_0/Signs/Signatures.xml", value(ofd, "OFD.xml", "Signatures"));
		Document signatures = xml(ofd, "Doc_0/Signs/Signatures.xml");
		// After two signatures MaxSignId is 2, and IDs 1 and 2 point at Sign_0 and Sign_1.
		assertEquals("2", signatures.getRootElement().elementText("MaxSignId"));
		assertEquals("Sign_0/Signature.xml Sign_1/Signature.xml",
				signatures.valueOf("//*[@ID='1']/@BaseLoc") + " " + signatures.valueOf("//*[@ID='2']/@BaseLoc"));
		// Pages 1 and 2 carry the IDs 10 and 11 in PageRef.
		assertEquals("10 100.0 150.0 40.0 40.0", annots(ofd, "Doc_0/Signs/Sign_0"));
		assertEquals("11 10.0 20.0 40.0 40.0", annots(ofd, "Doc_0/Signs/Sign_1"));
		// two pages, Document.xml, PublicRes.xml and its own Seal.esl; then Sign_0's three files too
		assertEquals(5, references(ofd, "Doc_0/Signs/Sign_0"));
		assertEquals(8, references(ofd, "Doc_0/Signs/Sign_1"));
		assertTrue(verified(ofd, "Doc_0/Signs/Sign_0") instanceof SesSignatureV2);
		assertTrue(verified(ofd, "Doc_0/Signs/Sign_1") instanceof SesSignatureV2);
		// The image inside the second signature must equal the PNG byte for byte.
		assertArrayEquals(png(), B64.decode(GarsaLixUtils.getImageFromSignature(TestOfd.read(ofd, "Doc_0/Signs/Sign_1/SignedValue.dat"))));
	}

	/**
	 * The last document built by place, kept so a test can read it after place returns or throws.
	 */
	File placed;
	boolean inBlock; // the tagged text object of page 2 sits in a PageBlock

	/**
	 * Builds pageCount pages of text, with page 2 holding "合同签署处甲方", adds a custom tag tree, runs
	 * the seal on the given pages and returns Sign_0's annots. pageCount must be at least 2.
	 */
	String place(OfdElectronicSeal4Image seal, int pageCount, int... pages) throws Exception {
		String[] texts = new String[pageCount];
		Arrays.fill(texts, "正文");
		texts[1] = "合同签署处甲方";
		File ofd = placed = TestOfd.create(tmp.getRoot(), texts);
		// a semantic tree whose node "Seal" refers to the text object (ID 103) of page 2 (ID 11)
		ZipFile zip = new ZipFile(ofd);
		// Registers CustomTags.xml in Document.xml so that the tree lookup can find the tag file.
		GarsaLixUtils.writeToZip(zip, "Doc_0/Document.xml", TestOfd.text(ofd, "Doc_0/Document.xml")
				.replace("</ofd:Document>", "<ofd:CustomTags>CustomTags.xml</ofd:CustomTags></ofd:Document>").getBytes("UTF-8"));
		GarsaLixUtils.writeToZip(zip, "Doc_0/CustomTags.xml", ("<ofd:CustomTags xmlns:ofd=\"http://www.ofdspec.org/2016\">"
				+ "<ofd:CustomTag><ofd:FileLoc>Tags/Tag.xml</ofd:FileLoc></ofd:CustomTag></ofd:CustomTags>").getBytes("UTF-8"));
		GarsaLixUtils.writeToZip(zip, "Doc_0/Tags/Tag.xml", ("<t:Doc xmlns:t=\"urn:t\"><t:Seal><t:ObjectRef PageRef=\"11\">103"
				+ "</t:ObjectRef></t:Seal></t:Doc>").getBytes("UTF-8"));
		// Page_1 is the second page; its text object is wrapped in PageBlock ID 99 so the lookup
		// must search inside blocks.
		if (inBlock)
			GarsaLixUtils.writeToZip(zip, "Doc_0/Pages/Page_1/Content.xml", TestOfd.text(ofd, "Doc_0/Pages/Page_1/Content.xml")
					.replace("<ofd:TextObject", "<ofd:PageBlock ID=\"99\"><ofd:TextObject")
					.replace("</ofd:Layer>", "</ofd:PageBlock></ofd:Layer>").getBytes("UTF-8"));
		run(seal, ofd, pages);
		return annots(ofd, "Doc_0/Signs/Sign_0");
	}

	@Test
	public void placements() throws Exception {
		OfdElectronicSeal4Image s = imageSeal();
		s.setXY(XYType.LOWER_RIGHT, 20, 30); // A4 210 x 297
		// On A4, x = 210 - 20 = 190 and y = 297 - 30 = 267, giving the same boundary on both
		// pages.
		assertEquals("10 190.0 267.0 40.0 40.0|11 190.0 267.0 40.0 40.0", place(s, 2, 1, 2));
		s = imageSeal();
		s.setXYPercent(XYType.TOP_LEFT, 0.5f, 0.5f); // the seal's centre
		// Half of 210 is 105, and minus half the width of 20 gives 85. Half of 297 is 148.5, and
		// minus 20 gives 128.5.
		assertEquals("11 85.0 128.5 40.0 40.0", place(s, 2, 2));
		s = imageSeal();
		// At 72 pixels per inch, 283.46457 px is 100 mm, and minus half the seal of 20 gives 80.
		s.setCenterXYpx(XYType.TOP_LEFT, 283.46457f, 283.46457f); // 100 mm
		assertEquals("11 80.0 80.0 40.0 40.0", place(s, 2, 2));
		s = imageSeal();
		s.setText("甲方");
		s.setTextOffset(5, -5);
		// "甲方" spans x 45..55 and y 30.83..35.83 on page 2 only; centred, then offset
		assertEquals("11 35.0 8.333332 40.0 40.0", place(s, 2, 1, 2));
		s = imageSeal();
		s.setTree("Seal"); // centred on Boundary 20 30 150 10
		// The centre of the tag's boundary is (95, 35), and minus 20 on each axis gives (75, 15).
		assertEquals("11 75.0 15.0 40.0 40.0", place(s, 2, 1, 2));
		s = imageSeal();
		s.setTree("Seal");
		inBlock = true;
		// Wrapping the object in a PageBlock must not change where the seal lands.
		assertEquals("11 75.0 15.0 40.0 40.0", place(s, 2, 1, 2));
		inBlock = false;
		// a missing text, or a node on a page after setEndPage, is refused and nothing is signed
		OfdElectronicSeal4Image text = imageSeal(), tree = imageSeal();
		text.setText("乙方");
		tree.setTree("Seal");
		tree.setEndPage(1);
		for (OfdElectronicSeal4Image refused : Arrays.asList(text, tree)) {
			try {
				place(refused, 2, 1, 2);
				fail();
			} catch (org.dom4j.DocumentException e) {
				// Both refusals surface as a DocumentException whose message starts with "Not find
				// the".
				assertTrue(e.getMessage().startsWith("Not find the"));
			}
			// Afterwards there must be no Signatures.xml and no Signatures entry in OFD.xml.
			// assertNull relies on TestOfd.text giving null for an absent entry.
			assertNull(TestOfd.text(placed, "Doc_0/Signs/Signatures.xml"));
			assertFalse(TestOfd.text(placed, "OFD.xml").contains("Signatures"));
		}
		s = imageSeal();
		s.qfz(2, KGQfzModeEnum.ALLPAGE, 100); // two seals, each halved over two pages
		// In each pair, the first page gets the whole seal at x 190. The second page shifts it
		// left by half of 40 to x 170 and clips with "20.0 0 20.0 40.0", so only the right half
		// shows. Pages 3 and 4 repeat this.
		assertEquals("10 190.0 100.0 40.0 40.0|11 170.0 100.0 40.0 40.0 / 20.0 0 20.0 40.0|"
				+ "12 190.0 100.0 40.0 40.0|13 170.0 100.0 40.0 40.0 / 20.0 0 20.0 40.0", place(s, 4, 1, 2, 3, 4));
		// Annot IDs count up from 1 across all four annots of one signature.
		assertEquals("1 2 3 4", ids(placed, "Doc_0/Signs/Sign_0"));
		// a fractional width is sliced whole (20 and 20); the same instance run again goes on with pages 3 and 4
		s = imageSeal(40.5f);
		s.qfz(2, KGQfzModeEnum.ALLPAGE, 100);
		place(s, 4, 1, 2);
		// Running the same instance again on the same file writes Sign_1 for pages 3 and 4. The
		// boundary keeps the width 40.5 while the clip still uses 20.
		run(s, placed, 3, 4);
		assertEquals("12 190.0 100.0 40.5 40.0|13 170.0 100.0 40.5 40.0 / 20.0 0 20.0 40.0", annots(placed, "Doc_0/Signs/Sign_1"));
		s = imageSeal();
		s.qfz(2, KGQfzModeEnum.ODDPAGE, 100);
		// With three pages, pages 1 and 3 (IDs 10 and 12) form the pair and page 2 gets nothing.
		assertEquals("10 190.0 100.0 40.0 40.0|12 170.0 100.0 40.0 40.0 / 20.0 0 20.0 40.0", place(s, 3, 1, 2, 3));
		s = imageSeal();
		s.qfzBilateralOff(100);
		// Each page boundary gets a seal at x 190 on the earlier page and at x -20 on the next,
		// with no clip. Page 2 carries both, and page 3 carries only the one at -20.
		assertEquals("10 190.0 100.0 40.0 40.0|11 -20.0 100.0 40.0 40.0|11 190.0 100.0 40.0 40.0|12 -20.0 100.0 40.0 40.0",
				place(s, 3, 1, 2, 3));
	}

	@Test
	public void signsAfterFolderTenWithoutMaxSignId() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "正文");
		ZipFile zip = new ZipFile(ofd);
		// The document claims a Signature with ID 11 at Sign_10, but its Signatures.xml has no
		// MaxSignId.
		GarsaLixUtils.writeToZip(zip, "OFD.xml", TestOfd.text(ofd, "OFD.xml").replace("</ofd:DocBody>",
				"<ofd:Signatures>/Doc_0/Signs/Signatures.xml</ofd:Signatures></ofd:DocBody>").getBytes("UTF-8"));
		GarsaLixUtils.writeToZip(zip, "Doc_0/Signs/Signatures.xml", ("<ofd:Signatures xmlns:ofd=\"http://www.ofdspec.org/2016\">"
				+ "<ofd:Signature ID=\"11\" BaseLoc=\"Sign_10/Signature.xml\"/></ofd:Signatures>").getBytes("UTF-8"));
		OfdElectronicSeal4Image seal = imageSeal();
		seal.setXY(10, 20);
		run(seal, ofd, 1);
		// The new folder is numbered after Sign_10, making Sign_11, and the new ID is 12, one
		// above the highest existing ID.
		assertEquals("Doc_0/Signs/Sign_11", seal.getSignDirPath());
		assertEquals("Sign_11/Signature.xml", xml(ofd, "Doc_0/Signs/Signatures.xml").valueOf("//*[@ID='12']/@BaseLoc"));
		// Annot IDs start again at 1 inside each signature.
		assertEquals("1", ids(ofd, "Doc_0/Signs/Sign_11"));
	}

	@Test
	public void heldV2SealSignedWithAnOutsideKey() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "正文");
		String dir = null;
		for (int i = 0; i < 2; i++) {
			OfdElectronicSeal stamp = new OfdElectronicSeal();
			byte[] seal = v2Seal();
			stamp.setSealMsg(seal);
			// Size 30 from setSealSize overrides the 40 built into the seal, as the annots check
			// shows.
			stamp.setSealSize(30, 30);
			stamp.setXY(50, 60);
			stamp.setInfomation(new SignatureInterByKey(B64.encode(cert()), null));
			run(stamp, ofd, 1);
			dir = stamp.getSignDirPath();
			if (i == 0) { // finished from the digest handed out
				assertEquals("Doc_0/Signs/Sign_0", dir);
				// getToSignData is the base64 digest to sign. signDigest signs it, and doSignature
				// writes the result under "GM" with the certificate.
				new GarsaLixHummer().doSignature(B64.encode(signDigest(B64.decode(stamp.getToSignData()))), dir, ofd.getPath(), "GM",
						B64.encode(cert()));
			} else { // or by the caller from the to-sign data, as a whole SES_Signature
				GarsaLixHummer hummer = new GarsaLixHummer();
				// toSignData returns the DER to-be-signed structure for that folder. It is paired
				// with KEY's signature into a two-element sequence and written through the
				// byte-array overload.
				byte[] toSign = hummer.toSignData(ofd.getPath(), dir);
				byte[] ses = new DERSequence(new ASN1Encodable[] {ASN1Primitive.fromByteArray(toSign),
						new DERBitString(SM2.getInstance().sign(KEY, toSign))}).getEncoded();
				hummer.doSignature(ses, dir, ofd.getPath());
			}
			assertEquals("10 50.0 60.0 30.0 30.0", annots(ofd, dir));
			// Seal.esl holds the held seal bytes unchanged.
			assertArrayEquals(seal, TestOfd.read(ofd, dir + "/Seal.esl"));
			assertTrue(verified(ofd, dir) instanceof SesSignatureV2);
		}
		// The second pass got the next folder, Sign_1.
		assertEquals("Doc_0/Signs/Sign_1", dir);
	}

	@Test
	public void v4SealSignedWithAnOutsideKey() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "正文", "附件");
		OfdElectronicSeal stamp = new OfdElectronicSeal();
		stamp.setSealMsg(v4Seal());
		stamp.setSealSize(40, 40);
		// On the A4 width of 210, x = 210 - 50 = 160, and y stays 60. The annot lands on page 2,
		// which has ID 11.
		stamp.setXY(XYType.UPPER_RIGHT, 50, 60);
		stamp.setInfomation(new SignatureInterByKey(B64.encode(cert()), null));
		run(stamp, ofd, 2);
		String dir = stamp.getSignDirPath();
		// "GB" is passed for the version 4 seal, where the version 2 test passes "GM".
		new GarsaLixHummer().doSignature(B64.encode(signDigest(B64.decode(stamp.getToSignData()))), dir, ofd.getPath(), "GB",
				B64.encode(cert()));
		assertEquals("11 160.0 60.0 40.0 40.0", annots(ofd, dir));
		assertTrue(verified(ofd, dir) instanceof SesSignature);
	}

	@Test
	public void signatureWithoutASeal() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "正文");
		final byte[] cert = cert();
		OfdElectronicSeal sign = new OfdElectronicSeal();
		sign.setSigType(SigType.Sign);
		// The interface supplies the certificate and a plain SM2 signature over whatever bytes it
		// is given.
		sign.setInfomation(new SignatureInterSign() {
			public byte[] getCert() {
				return cert;
			}

			public byte[] getSignData(byte[] toSignData) {
				return SM2.getInstance().sign(KEY, toSignData);
			}
		});
		run(sign, ofd, 1);
		String dir = "Doc_0/Signs/Sign_0";
		assertEquals("Sign", xml(ofd, "Doc_0/Signs/Signatures.xml").valueOf("//*[@ID='1']/@Type"));
		// A Sign type leaves no StampAnnot and no Seal.esl. Its 3 references are the one page,
		// Document.xml and PublicRes.xml.
		assertEquals("", annots(ofd, dir));
		assertNull(TestOfd.read(ofd, dir + "/Seal.esl"));
		assertEquals(3, references(ofd, dir));

		// Here SignedValue.dat is a CMS ContentInfo wrapping SignedData. The signer's
		// messageDigest attribute must be the SM3 of Signature.xml, and the signature covers the
		// DER of the authenticated attributes.
		SignedData cms = SignedData.getInstance(ContentInfo.getInstance(TestOfd.read(ofd, dir + "/SignedValue.dat")).getContent());
		SignerInfo signer = SignerInfo.getInstance(cms.getSignerInfos().getObjectAt(0));
		Attribute digest = new AttributeTable(signer.getAuthenticatedAttributes()).get(CMSAttributes.messageDigest);
		assertArrayEquals(sm3(TestOfd.read(ofd, dir + "/Signature.xml")),
				DEROctetString.getInstance(digest.getAttrValues().getObjectAt(0)).getOctets());
		java.security.Signature sm2 = java.security.Signature.getInstance("SM3withSM2", "BC");
		sm2.initVerify(java.security.cert.CertificateFactory.getInstance("X.509", "BC")
				.generateCertificate(new ByteArrayInputStream(cert)));
		sm2.update(signer.getAuthenticatedAttributes().getEncoded());
		assertTrue(sm2.verify(signer.getEncryptedDigest().getOctets()));
	}

	@Test
	public void sealHelpers() throws Exception {
		Seal v2 = SealUtil.getSeal(v2Seal());
		String localNewYear = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1767225600000L)); // 2026-01-01Z
		// Only the year is compared, as a prefix of the valid end.
		String inFiveYears = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 5);
		// The create date and the valid start both format in the local zone, so they are compared
		// with the locally formatted value of the same instant.
		assertEquals("合同专用章 GM 2 40x40 " + localNewYear + " " + localNewYear, v2.getSealName() + " " + v2.getSealType() + " "
				+ v2.getHeaderVer() + " " + v2.getWidth() + "x" + v2.getHeight() + " " + v2.getCreateDate() + " " + v2.getValidStart());
		assertTrue(v2.getValidEnd().startsWith(inFiveYears));
		assertArrayEquals(png(), B64.decode(v2.getSealPicData()));
		Seal v4 = SealUtil.getSeal(v4Seal());
		assertEquals("公章 GB 4 11010000000001 2026-01-01 00:00:00", v4.getSealName() + " " + v4.getSealType() + " "
				+ v4.getHeaderVer() + " " + v4.getEsid() + " " + v4.getValidStart());
		assertTrue(v4.getValidEnd().startsWith(inFiveYears));
		assertArrayEquals(cert(), B64.decode(v4.getSignatureCertData()));
		assertArrayEquals(png(), B64.decode(GarsaLixUtils.getImageFromSeal(v4Seal())));

		// Renders a text seal image at 120 x 100, and the PNG read back must have exactly those
		// pixel dimensions.
		byte[] text = GarsaLixUtils.getSealPicData("合同专用章", 120f, 100f, new Font("宋体", Font.BOLD, 20), "FF0000", 0, 2, null);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(text));
		assertEquals(120, image.getWidth());
		assertEquals(100, image.getHeight());
	}
}
