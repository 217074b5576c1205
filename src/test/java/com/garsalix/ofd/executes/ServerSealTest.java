/*
 * Tests stamping an OFD document with seals fetched from a local stub seal server and signed
 * through it. One stub serves the whole class, and its URL, stored certificates and logs are what
 * the assertions compare against. The per-form test starts its own stub for each form. Each case
 * builds a fresh one-page document and runs the seal's before, execute on page 1 and after, in
 * that order. It then reads the first signature back with OfdSignDetails and requires it to
 * verify. The cases cover wrong passwords, unknown seal names, a server timestamp, signing logs
 * and listeners, image seals, and a signature completed outside with a separately held key.
 */
package com.garsalix.ofd.executes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsalix.TestOfd;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.SM2;
import com.garsalix.exception.KGErrorPwdException;
import com.garsalix.kgcore.LogEntity;
import com.garsalix.kgcore.SaveLogListener;
import com.garsalix.kgcore.enmu.KGServerTypeEnum;
import com.garsalix.ofd.GarsaLixHummer;
import com.garsalix.ofd.User;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.executes.entity.SignInfo;
import com.garsalix.ofd.seal.SealUtil;
import com.garsalix.ofd.signinter.SignatureInterByKey;
import com.garsalix.ofd.signinter.SignatureInterByServer;
import com.garsalix.ofd.signinter.SignatureInterNoCert;
import com.garsalix.ofd.signinter.tsa.impl.TimeStampByServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.lingala.zip4j.ZipFile;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.sealserver.SealServer;

public class ServerSealTest {

	/**
	 * KEYSN and PWD pass the stub's password check, while "000000" is the password the tests
	 * expect it to refuse. V2 and V4 are seal names the stub holds for KEYSN, and the first test
	 * reads V2 back as a version 2 seal.
	 */
	static final String KEYSN = "KG20240001", PWD = "123456", V2 = "示例单位公章", V4 = "示例单位合同专用章";

	/**
	 * Shared by every test except the per-form one. It is started once before the class and
	 * stopped once after it.
	 */
	static SealServer server;
	/**
	 * Read from the stub only after start, so no test hard-codes an address.
	 */
	static String url;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// The form name "AUTO" matches KGServerTypeEnum.AUTO.name(), which the per-form test
		// passes the same way.
		server = new SealServer(0, "AUTO");
		server.start();
		url = server.getUrl();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Each call writes to out.ofd inside a folder that tmp.newFolder makes new, so repeated calls
	 * within one test keep their outputs apart.
	 */
	GarsaLixHummer hummer() throws Exception {
		File out = new File(tmp.newFolder(), "out.ofd");
		return GarsaLixHummer.createInstance(TestOfd.create(tmp.getRoot(), "合同正文").getPath(), null, out.getPath());
	}

	/** before(), execute(page 1), after() as doExecute calls them */
	static void stamp(OfdElectronicSeal4KG seal, ZipFile zip) throws Exception {
		// before is the step that loads the seal; the per-form test reads getSealMsg right after
		// it. Because of that, execute must come after before and not in any other order.
		seal.setXY(50, 50);
		seal.before();
		seal.execute(new int[]{1}, zip);
		seal.after();
	}

	/**
	 * Opens a new ZipFile on the same file, so the details see what execute and after wrote. On
	 * failure, the assertion message is the signature's own fail reason.
	 */
	static SignInfo verify(ZipFile zip) throws Exception {
		OfdSignDetails details = new OfdSignDetails();
		details.execute(new int[]{1}, new ZipFile(zip.getFile()));
		SignInfo info = details.getSignInfos().get(0);
		assertTrue(info.getFailReason(), info.verifySign(details));
		return info;
	}

	/**
	 * The seal and its SignatureInterByServer refer to each other, and signing goes through the
	 * stub as the user built from KEYSN.
	 */
	static OfdElectronicSeal4KG serverSeal(String name) {
		OfdElectronicSeal4KG seal = new OfdElectronicSeal4KG(url, KEYSN, PWD, name);
		seal.setInfomation(new SignatureInterByServer(seal, url, new User().buildByKeySn(KEYSN)));
		return seal;
	}

	@Test
	public void stampsWithASealFetchedFromTheServerAndSignedByIt() throws Exception {
		GarsaLixHummer hummer = hummer();
		stamp(serverSeal(V2), hummer.getZipFile());
		SignInfo info = verify(hummer.getZipFile());
		assertEquals(V2, info.getSealInfo().getSealName());
		// Version "2" together with certificate bytes equal to the stub's user certificate shows
		// that both the seal and the signature came from the server.
		assertEquals("2", info.getSealInfo().getVersion());
		assertArrayEquals(server.getUserCert(KEYSN), info.getSealInfo().getCert());

		// the certificate handed in as a stream that comes in two parts
		hummer = hummer();
		OfdElectronicSeal4KG seal = serverSeal(V2);
		// The certificate is split at byte 100, so the reader must join two streams to get it.
		// This assumes the certificate is longer than 100 bytes.
		byte[] cert = server.getUserCert(KEYSN);
		((SignatureInterByServer) seal.getInter()).setCer(new SequenceInputStream(new ByteArrayInputStream(cert, 0, 100),
				new ByteArrayInputStream(cert, 100, cert.length - 100)));
		stamp(seal, hummer.getZipFile());
		assertArrayEquals(cert, verify(hummer.getZipFile()).getSealInfo().getCert());
	}

	@Test
	public void takesTheSealFromEachServerFormItIsSetTo() throws Exception {
		// Five forms are tried, each against its own stub started with the form's name. The
		// finally block stops that stub even when an assertion fails.
		for (KGServerTypeEnum form : new KGServerTypeEnum[]{KGServerTypeEnum.AUTO, KGServerTypeEnum.NET,
				KGServerTypeEnum.CA0, KGServerTypeEnum.AUTO_GM, KGServerTypeEnum.GA}) {
			SealServer formServer = new SealServer(0, form.name());
			formServer.start();
			try {
				String formUrl = formServer.getUrl();
				for (int index = 0; index < 2; index++) {
					// Index 0 picks the seal by number 0 and index 1 picks it by name. After
					// before, each must resolve to the expected seal and report a width of 40.
					OfdElectronicSeal4KG seal = index == 0 ? new OfdElectronicSeal4KG(formUrl, KEYSN, PWD, 0)
							: new OfdElectronicSeal4KG(formUrl, KEYSN, PWD, V4);
					seal.setType(form);
					seal.setInfomation(new SignatureInterByServer(seal, formUrl, new User().buildByKeySn(KEYSN)));
					seal.before();
					assertEquals(form + "/" + index, index == 0 ? V2 : V4, SealUtil.getSeal(seal.getSealMsg()).getSealName());
					assertEquals(40f, seal.getSealWidth(), 0f);
				}
				// For a wrong password, before must throw KGErrorPwdException for CA0 and must not
				// throw for any other form. The assertion in each branch enforces its half.
				OfdElectronicSeal4KG wrong = new OfdElectronicSeal4KG(formUrl, KEYSN, "000000", V2);
				wrong.setType(form);
				wrong.setInfomation(new SignatureInterByServer(wrong, formUrl, new User().buildByKeySn(KEYSN)));
				try {
					wrong.before();
					// only CA0 checks the password unasked
					assertTrue(form.name(), form != KGServerTypeEnum.CA0);
				} catch (KGErrorPwdException e) {
					assertEquals(KGServerTypeEnum.CA0, form);
				}
			} finally {
				formServer.stop();
			}
		}
	}

	@Test
	public void refusesAWrongPasswordAndASealTheUserDoesNotHold() throws Exception {
		OfdElectronicSeal4KG seal = new OfdElectronicSeal4KG(url, KEYSN, "000000", V2);
		seal.setInfomation(new SignatureInterByServer(seal, url, new User().buildByKeySn(KEYSN)));
		// On this stub's AUTO form the password is not checked unasked, so this call is what makes
		// before throw. The exception message must contain KEYSN.
		seal.forceValidatePwd();
		try {
			seal.before();
			fail();
		} catch (KGErrorPwdException e) {
			assertTrue(e.getMessage().contains(KEYSN));
		}
		// A name the user does not hold fails in before with IllegalArgumentException. Its message
		// embeds KEYSN and the name in brackets.
		try {
			serverSeal("李四个人章").before();
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(KEYSN + "用户没有名称为【李四个人章】的印章.", e.getMessage());
		}
	}

	@Test
	public void timestampsTheSignatureOnTheServer() throws Exception {
		GarsaLixHummer hummer = hummer();
		OfdElectronicSeal4KG seal = new OfdElectronicSeal4KG(url, KEYSN, PWD, V4);
		SignatureInterByServer inter = new SignatureInterByServer(seal, url, new User().buildByKeySn(KEYSN));
		// The timestamp comes from the stub and ends up inside the signature value.
		inter.setTimeStampInter(new TimeStampByServer());
		seal.setInfomation(inter);
		stamp(seal, hummer.getZipFile());
		SignInfo info = verify(hummer.getZipFile());
		// Element 4 of the SES signature stored in SignedValue.dat is a bit string that wraps the
		// CMS timestamp token.
		ASN1Sequence signedValue = ASN1Sequence.getInstance(TestOfd.read(hummer.getZipFile().getFile(),
				"Doc_0/Signs/Sign_0/SignedValue.dat"));
		TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(
				((DERBitString) signedValue.getObjectAt(4)).getBytes()));
		// The token must validate against the stub's server certificate using the BC provider.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(server.getServerCert()));
		String time = info.getSealInfo().getTimeStamp();
		Time signingTime = Time.getInstance(
				token.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0));
		// The seal info's timestamp equals the token's signing time as a GeneralizedTime string
		// cut to its first 14 characters, that is yyyyMMddHHmmss without the zone letter.
		assertEquals(new DERGeneralizedTime(signingTime.getDate()).getTimeString().substring(0, 14), time);
		assertTrue(info.validsigndate(time, info.getSealInfo().getSignDate()));
	}

	@Test
	public void sendsTheSigningLogOrHandsItToAListener() throws Exception {
		// Only the increase is checked, because earlier tests also log to the shared stub.
		int before = server.getLogs().size();
		OfdElectronicSeal4KG seal = serverSeal(V2);
		// After saveLog, stamping sends one log to the stub. That log has LOGSORT "13" and carries
		// the document ID, the document name and the extra parameters given here.
		seal.saveLog("DOC-1", "合同.ofd", "盖章", "p1", "p2");
		stamp(seal, hummer().getZipFile());
		assertEquals(before + 1, server.getLogs().size());
		Map<String, String> log = server.getLogs().get(before);
		assertEquals(KEYSN, log.get("KEYSN"));
		assertEquals("13", log.get("LOGSORT"));
		assertEquals("DOC-1", log.get("DOCUMENTID"));
		assertEquals("合同.ofd", log.get("DOCUMENTNAME"));
		assertEquals("p2", log.get("EXTPARAM2"));

		List<LogEntity> heard = new ArrayList<LogEntity>();
		// With a listener added, the log goes to the listener instead of the stub. The stub's
		// count only reaches before + 2 after the third stamp, not the second.
		SaveLogListener listener = heard::add;
		seal = serverSeal(V2);
		seal.saveLog("DOC-2", "b.ofd", null, null, null);
		seal.addSaveLogListener(listener);
		stamp(seal, hummer().getZipFile());
		assertEquals(1, heard.size());
		assertEquals("DOC-2", heard.get(0).getDocumentID());
		// The entry the listener receives carries the same SIGNSN as the first log the stub
		// stored.
		assertEquals(log.get("SIGNSN"), heard.get(0).getSignSN());

		seal = serverSeal(V2);
		seal.saveLog("DOC-3", "c.ofd", null, null, null);
		seal.addSaveLogListener(listener);
		// Removing the listener before stamping sends the log to the stub again. That gives before
		// + 2 logs on the stub while the listener still holds 1.
		seal.removeSaveLogListener(listener);
		stamp(seal, hummer().getZipFile());
		assertEquals(1, heard.size());
		assertEquals(before + 2, server.getLogs().size());
		assertEquals("DOC-3", server.getLogs().get(before + 1).get("DOCUMENTID"));
	}

	@Test
	public void stampsAnImageSealSignedByTheServer() throws Exception {
		// A 120 x 120 PNG with a filled circle serves as the seal image, placed at 40 x 40.
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillOval(10, 10, 100, 100);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);

		GarsaLixHummer hummer = hummer();
		OfdElectronicSeal4Image seal = new OfdElectronicSeal4Image(png.toByteArray(), "png", 40, 40);
		// The URL and KEYSN, together with a server signing interface that has no seal, give a
		// signature whose certificate is the stub's user certificate.
		seal.setISignatureInfo(url, KEYSN);
		seal.setInfomation(new SignatureInterByServer(null, url, new User().buildByKeySn(KEYSN)));
		seal.setXY(50, 50);
		seal.before();
		seal.execute(new int[]{1}, hummer.getZipFile());
		seal.after();
		SignInfo info = verify(hummer.getZipFile());
		assertArrayEquals(server.getUserCert(KEYSN), info.getSealInfo().getCert());

		// with the URL alone the server signs the seal with its own key
		hummer = hummer();
		seal = new OfdElectronicSeal4Image(png.toByteArray(), "png", 40, 40);
		// With no KEYSN and SignatureInterNoCert, the Seal.esl itself is signed with the stub's
		// own key, which is checked below.
		seal.setISignatureInfo(url, null);
		seal.setInfomation(new SignatureInterNoCert());
		seal.setXY(50, 50);
		seal.before();
		seal.execute(new int[]{1}, hummer.getZipFile());
		seal.after();
		ASN1Sequence esl = ASN1Sequence.getInstance(TestOfd.read(hummer.getZipFile().getFile(), "Doc_0/Signs/Sign_0/Seal.esl"));
		// The signed data is a DER sequence of esl element 0 and the first two elements of esl
		// element 1. Element 2 of esl element 1 holds the SM3withSM2 signature over that data.
		ASN1Sequence signInfo = (ASN1Sequence) esl.getObjectAt(1);
		Signature sm2 = Signature.getInstance("SM3withSM2", "BC");
		sm2.initVerify(server.getServerCert().getPublicKey());
		sm2.update(new DERSequence(new ASN1Encodable[]{esl.getObjectAt(0), signInfo.getObjectAt(0), signInfo.getObjectAt(1)}).getEncoded());
		assertTrue(sm2.verify(((DERBitString) signInfo.getObjectAt(2)).getBytes()));
	}

	@Test
	public void signsOutsideWithTheSealFromTheServer() throws Exception {
		GarsaLixHummer hummer = hummer();
		// A fresh SM2 key pair and a certificate built from it act as the signer outside the
		// library.
		AsymmetricCipherKeyPair key = SM2.getInstance().ecc_key_pair_generator.generateKeyPair();
		KGBase64 base64 = new KGBase64();
		String cert = base64.encode(CertUtil.buildCert(key));
		OfdElectronicSeal4KG seal = new OfdElectronicSeal4KG(url, KEYSN, PWD, V2);
		// SignatureInterByKey leaves the stamped file waiting for a signature and exposes the
		// digest through getToSignData.
		seal.setInfomation(new SignatureInterByKey(cert, seal));
		stamp(seal, hummer.getZipFile());
		// the outside key signs the digest handed out (SM2 over e); the signature goes back into the file
		ECPrivateKeyParameters d = (ECPrivateKeyParameters) key.getPrivate();
		// e is the handed digest read as a non-negative integer, and n is the curve order.
		BigInteger n = d.getParameters().getN(), e = new BigInteger(1, base64.decode(seal.getToSignData())), r, s;
		do {
			// k has at most n.bitLength() - 1 bits, so it is below n.
			BigInteger k = new BigInteger(n.bitLength() - 1, new SecureRandom());
			// r = (e + x1) mod n, where x1 is the affine x coordinate of kG.
			r = e.add(d.getParameters().getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			// s = (1 + d)^-1 · (k - r·d) mod n, computed with the private scalar d.
			s = d.getD().add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d.getD()))).mod(n);
		} while (r.signum() == 0 || s.signum() == 0);
		// The signature is a DER SEQUENCE of the two INTEGERs, which doSignature takes in base64
		// under "GM".
		byte[] signature = new DERSequence(new ASN1Encodable[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
		// The signature is written into the folder that stamping created, together with the same
		// base64 certificate.
		hummer.doSignature(base64.encode(signature), seal.getSignDirPath(), hummer.getZipFile().getFile().getPath(), "GM", cert);
		SignInfo info = verify(hummer.getZipFile());
		assertEquals(V2, info.getSealInfo().getSealName());
		// The certificate read back must be the outside one, not the stub's.
		assertArrayEquals(base64.decode(cert), info.getSealInfo().getCert());
	}
}
