/*
 * Builds a seal signed by the stub seal server. The seal carries the certificate the server holds
 * for key serial KG20240001, and getSignData sends the data to the server's URL with that key
 * serial to be signed with SM3. The joined seal must pass verifyZWSeal and give back its name
 * through SealUtil. The server starts on a free port and is stopped in finally, even when a step
 * fails.
 */
package com.garsalix.ofd.core;

import static org.junit.Assert.assertEquals;

import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.seal.SealUtil;

import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.junit.Test;

import stubs.sealserver.SealServer;

public class ServerSignedSealTest {

	@Test
	public void buildsAV4SealSignedByTheServer() throws Exception {
		SealServer server = new SealServer(0, "AUTO");
		server.start();
		try {
			// The start and end both take the current time in GeneralizedTime string form.
			String now = new DERGeneralizedTime(new Date()).getTimeString();
			BuildZWSealData builder = new BuildZWSealData("服务器签名章", server.getUserCert("KG20240001"), 1, "png",
					new byte[]{1, 2, 3}, 40f, 40f, now, now, 2, "11010000000001X", new String[0], new boolean[0], new String[0]);
			byte[] toSign = builder.GetToSignData();
			byte[] signature = BuildZWSealData.getSignData(toSign, server.getUrl(), null, "KG20240001", KGHashType.HASH_TYPE_SM3);
			byte[] seal = BuildZWSealData.getSealData(toSign, signature);
			// checked with the certificate the seal carries: the user's, whose key is on the server
			new VerifyBeforeSign(null).verifyZWSeal(seal);
			assertEquals("服务器签名章", SealUtil.getSeal(seal).getSealName());
		} finally {
			server.stop();
		}
	}
}
