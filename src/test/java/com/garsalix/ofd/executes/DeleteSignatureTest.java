/*
 * Tests DeleteSignature on an OFD stamped several times with StampingTest's image seal. The
 * helpers stamp page 1, run the deletion straight through execute, and read back the entries under
 * Doc_0/Signs along with the references in OFD.xml and Signatures.xml. The test deletes the last
 * signature and checks that a new one does not reuse its ID or folder. It then deletes them all
 * and checks that a lone signature takes the signature list and its OFD.xml reference with it.
 */
package com.garsalix.ofd.executes;

import static org.junit.Assert.*;

import com.garsalix.TestOfd;
import com.garsalix.ofd.GarsaLixHummer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeleteSignatureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void stamp(File ofd) throws Exception {
		OfdElectronicSeal4Image seal = StampingTest.imageSeal();
		// Every stamp goes at the same point, (10,10) on page 1.
		seal.setXY(10, 10);
		StampingTest.run(seal, ofd, 1);
	}

	static void delete(File ofd, boolean lastOne) throws Exception {
		DeleteSignature delete = new DeleteSignature();
		delete.setDeleteLastOneSeal(lastOne);
		// before() and after() are KGExecute's empty ones
		delete.execute(new int[] {1}, GarsaLixHummer.createInstance(ofd.getPath(), null).getZipFile());
	}

	/** The entries under Doc_0/Signs/, and the Signatures reference of OFD.xml. */
	static String state(File ofd) throws Exception {
		// substring(12) drops the 12-character prefix "Doc_0/Signs/". The names are sorted so the
		// result does not depend on the order of entries in the zip.
		List<String> names = new ArrayList<String>();
		for (FileHeader header : new ZipFile(ofd).getFileHeaders())
			if (header.getFileName().startsWith("Doc_0/Signs/"))
				names.add(header.getFileName().substring(12));
		java.util.Collections.sort(names);
		return names + " " + StampingTest.xml(ofd, "OFD.xml").valueOf("//*[local-name()='Signatures']");
	}

	static String baseLocs(File ofd) throws Exception {
		// Gives MaxSignId followed by the BaseLoc of IDs 1 to 4, separated by spaces. An absent ID
		// leaves an empty field, so gaps show up as double spaces.
		return StampingTest.xml(ofd, "Doc_0/Signs/Signatures.xml").valueOf("concat(//*[local-name()='MaxSignId'], ' ', "
				+ "//*[@ID='1']/@BaseLoc, ' ', //*[@ID='2']/@BaseLoc, ' ', //*[@ID='3']/@BaseLoc, ' ', //*[@ID='4']/@BaseLoc)");
	}

	@Test
	public void deletesTheLastSignatureAndAllOfThem() throws Exception {
		File ofd = TestOfd.create(tmp.getRoot(), "正文");
		for (int i = 0; i < 3; i++)
			stamp(ofd);
		delete(ofd, true);
		assertEquals("[Sign_0/Seal.esl, Sign_0/Signature.xml, Sign_0/SignedValue.dat, Sign_1/Seal.esl, Sign_1/Signature.xml, "
				+ "Sign_1/SignedValue.dat, Signatures.xml] /Doc_0/Signs/Signatures.xml", state(ofd));
		// After the last of three signatures is deleted, MaxSignId stays at 3 while ID 3 and
		// Sign_2 are gone.
		assertEquals("3 Sign_0/Signature.xml Sign_1/Signature.xml  ", baseLocs(ofd));
		// MaxSignId keeps the next signature off the deleted one's ID and folder
		stamp(ofd);
		assertEquals("4 Sign_0/Signature.xml Sign_1/Signature.xml  Sign_3/Signature.xml", baseLocs(ofd));
		StampingTest.verified(ofd, "Doc_0/Signs/Sign_3");

		// Passing false deletes every signature, but the page content must survive.
		delete(ofd, false);
		assertEquals("[] ", state(ofd));
		assertNotNull(TestOfd.read(ofd, "Doc_0/Pages/Page_0/Content.xml"));
		stamp(ofd);
		// Once all signatures are gone, numbering starts again at ID 1 in Sign_0.
		assertEquals("1 Sign_0/Signature.xml   ", baseLocs(ofd));
		// the only signature takes Signatures.xml and OFD.xml's reference with it
		delete(ofd, true);
		assertEquals("[] ", state(ofd));
	}
}
