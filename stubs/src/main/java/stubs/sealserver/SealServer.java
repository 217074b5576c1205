/*
 * Stand-in for the seal server (签章服务器) that KGHttpUtils, ServerSignUtil and DbStepHttp talk to:
 * one URL, IMsgServer messages over HTTP POST. Written for this project from those callers; it
 * makes its users, keys, certificates and seals when it is built, and signs, timestamps, keeps
 * logs and changes passwords for real.
 */
package stubs.sealserver;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.MD5;
import com.garsalix.encrypt.SM2;
import com.garsalix.kgcore.IMsgServer;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.core.BuildZWSealData;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.img.seal.SquareSeal;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * The server form (AUTO, NET, CA0, AUTO_GM, GA) decides how seals are written into the reply of
 * GETNETFILESIGNATURES, the way KGHttpUtils.parserSignData reads each form back:
 * NET: the signature number is a 65-character Base64 table, the data that table and the seal in it;
 * CA0: 32 characters (the seal's MD5), a table, the seal in it; AUTO_GM (and GETSIGNATUREBYSM2
 * whatever the form): "{id}" and plain Base64; AUTO: the three in turn, seal by seal.
 * GA answers CHECKSIGNBYALL/GETKEYSIGNINFO with the GA record.
 */
public class SealServer {

	/** users made at start: keySN, usercode, name, unit, password, seal names (the second one is v4) */
	public static final String[][] USERS = {
			{"KG20240001", "zhangsan", "张三", "示例单位", "123456", "示例单位公章", "示例单位合同专用章"},
			{"KG20240002", "lisi", "李四", "示例单位", "654321", "李四个人章"}};

	private static final String STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	private static final String GA_TABLE = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final String[] LOG_FIELDS = {"KEYSN", "SIGNSN", "LOGSORT", "LOGTYPE", "LOGIP", "LOGMEMO",
			"DOCUMENTID", "DOCUMENTNAME", "EXTPARAM1", "EXTPARAM2"};
	private static final String[] REQUEST_FIELDS = {"OPTION", "COMMAND", "KEYSN", "VIRTUALKEYNUMBER", "USERCODE",
			"SIGNATURENAME", "CERTTEXT", "SIGNDATA", "TOSIGNDATA", "PASSWORD", "NEWPWD"};

	private final HttpServer http;
	private final String form;
	private final List<User> users = new ArrayList<User>();
	private final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final PrivateKey serverKey;
	private final X509Certificate serverCert;
	private final TimeStampResponseGenerator tsa;

	static class User {
		String keySN, usercode, name, unit, pwdMd5;
		AsymmetricCipherKeyPair keyPair;
		byte[] cert;
		List<SealEntry> seals = new ArrayList<SealEntry>();
	}

	static class SealEntry {
		String name, table;
		int no;
		byte[] data;
	}

	public SealServer(int port, String form) throws Exception {
		this.form = form;
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		// the server's own key (GETSIGNBYENCODER) and timestamp certificate
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
		kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair kp = kpg.generateKeyPair();
		serverKey = kp.getPrivate();
		X500Name name = new X500Name("CN=Seal Server,O=Example");
		long now = System.currentTimeMillis();
		serverCert = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
						new Date(now + 3650L * 86400000), name, kp.getPublic())
						.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
						.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BouncyCastleProvider.PROVIDER_NAME).build(serverKey)));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME)
						.build("SM3withSM2", serverKey, serverCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.156.10197.6.1"));
		tsa = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

		int no = 1000;
		for (String[] u : USERS) {
			User user = new User();
			user.keySN = u[0];
			user.usercode = u[1];
			user.name = u[2];
			user.unit = u[3];
			user.pwdMd5 = MD5.stringToMD5(u[4], "UTF-8");
			user.keyPair = SM2.getInstance().ecc_key_pair_generator.generateKeyPair();
			user.cert = CertUtil.buildCert(user.keyPair);
			for (int i = 5; i < u.length; i++) {
				SealEntry seal = new SealEntry();
				seal.name = u[i];
				seal.no = no++;
				seal.table = shuffledTable();
				seal.data = buildSeal(user, u[i], i == 6);
				user.seals.add(seal);
			}
			users.add(user);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
	}

	/** the seal, signed with its holder's key: v2 through BuildSealData, v4 through BuildZWSealData */
	private static byte[] buildSeal(User user, String name, boolean v4) throws Exception {
		SquareSeal square = new SquareSeal();
		square.setImageWidth(160);
		square.setImageHigth(160);
		square.setText(name);
		byte[] png = square.squarePng();
		SM2 sm2 = SM2.getInstance();
		if (v4) {
			String now = new DERGeneralizedTime(new Date()).getTimeString();
			BuildZWSealData seal = new BuildZWSealData(name, user.cert, 1, "png", png, 40f, 40f, now, now, 5,
					UUID.randomUUID().toString(), new String[0], new boolean[0], new String[0]);
			byte[] toSign = seal.GetToSignData();
			return BuildZWSealData.getSealData(toSign, sm2.sign(user.keyPair, toSign));
		}
		String now = new DERUTCTime(new Date()).toString();
		BuildSealData seal = new BuildSealData(name, user.cert, "png", png, 40f, 40f, now, now, 5);
		byte[] toSign = seal.getToSignData();
		return seal.getSealData(toSign, sm2.sign(user.keyPair, toSign));
	}

	private static String shuffledTable() {
		List<Character> chars = new ArrayList<Character>();
		for (char c : STD.toCharArray()) {
			chars.add(c);
		}
		Collections.shuffle(chars);
		StringBuilder sb = new StringBuilder();
		for (Character c : chars) {
			sb.append(c);
		}
		return sb.toString();
	}

	private static String encode(String table, byte[] data) {
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(table);
		return base64.encode(data);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** the SAVELOG entries received, field name to value */
	public List<Map<String, String>> getLogs() {
		return logs;
	}

	/** DER certificate of the user with this keySN */
	public byte[] getUserCert(String keySN) {
		return findUser(keySN, null).cert;
	}

	/** the server's own certificate (GETSIGNBYENCODER, timestamps) */
	public X509Certificate getServerCert() {
		return serverCert;
	}

	private User findUser(String keySN, String usercode) {
		for (User user : users) {
			if (user.keySN.equals(keySN) || user.usercode.equals(usercode)) {
				return user;
			}
		}
		throw new IllegalArgumentException("用户不存在：" + (keySN != null ? keySN : usercode));
	}

	private void exchange(HttpExchange exchange) {
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				body.write(buf, 0, n);
			}
			IMsgServer msg = new IMsgServer();
			msg.MsgVariant(body.toByteArray());
			Map<String, String> req = new LinkedHashMap<String, String>();
			for (String name : REQUEST_FIELDS) {
				req.put(name, msg.GetMsgByName(name));
			}
			Map<String, String> log = new LinkedHashMap<String, String>();
			for (String name : LOG_FIELDS) {
				log.put(name, msg.GetMsgByName(name));
			}
			// the reply keeps the request's charset
			msg.MsgTextClear();
			try {
				answer(req, log, msg);
			} catch (Exception e) {
				msg.MsgTextClear();
				msg.FError = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			byte[] reply = msg.MsgVariant();
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}

	private void answer(Map<String, String> req, Map<String, String> log, IMsgServer reply) throws Exception {
		String option = String.valueOf(req.get("OPTION"));
		String keySN = req.get("KEYSN") != null ? req.get("KEYSN") : req.get("VIRTUALKEYNUMBER");
		KGBase64 base64 = new KGBase64();
		if ("GETNETFILESIGNATURES".equals(option) || "GETSIGNATUREBYSM2".equals(option)) {
			User user = findUser(keySN, req.get("USERCODE"));
			String wanted = req.get("SIGNATURENAME");
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (SealEntry seal : user.seals) {
				if (wanted != null && !"".equals(wanted) && !wanted.equals(seal.name)) {
					continue;
				}
				String f = "GETSIGNATUREBYSM2".equals(option) ? "AUTO_GM" : form;
				if ("AUTO".equals(f)) {
					f = new String[]{"NET", "AUTO_GM", "CA0"}[i % 3];
				}
				String signSN, data;
				if ("NET".equals(f)) {
					signSN = seal.table;
					data = seal.table + encode(seal.table, seal.data);
				} else if ("AUTO_GM".equals(f)) {
					signSN = "{" + seal.no + "}";
					data = encode(STD, seal.data);
				} else {
					signSN = String.valueOf(seal.no);
					data = MD5.stringToMD5(new String(seal.data, "ISO-8859-1"), "ISO-8859-1") + seal.table
							+ encode(seal.table, seal.data);
				}
				sb.append(i++ == 0 ? "" : ";").append(signSN).append(',').append(seal.name).append(",esl,40,40,").append(data);
			}
			reply.SetMsgByName("USERINFO", user.keySN + "," + user.name + "," + user.unit + "," + user.pwdMd5);
			reply.SetMsgByName("NETFILESIGNATURES", sb.toString());
		} else if ("CHECKSIGNBYALL".equals(option) && "GETKEYSIGNINFO".equals(req.get("COMMAND"))) {
			User user = findUser(keySN, null);
			StringBuilder sb = new StringBuilder();
			for (SealEntry seal : user.seals) {
				sb.append(sb.length() == 0 ? "" : ";").append(seal.no).append(',').append(user.keySN).append(',')
						.append(base64.encode(seal.name.getBytes("GBK"))).append(",,esl,40,40,,,")
						.append(GA_TABLE).append(encode(GA_TABLE, seal.data)).append(',')
						.append(base64.encode(user.unit.getBytes("GBK"))).append(',').append(user.usercode).append(',')
						.append(base64.encode(user.name.getBytes("GBK")));
			}
			reply.SetMsgByName("SIGNPOWER", sb.toString());
		} else if ("SIGNCONTEXT".equals(option)) {
			// "CERTTEXT" asks for the certificate only; anything else is Base64 data to sign
			User user = findUser(keySN, req.get("USERCODE"));
			String text = req.get("CERTTEXT");
			if (text != null && !"CERTTEXT".equals(text)) {
				reply.SetMsgByName("SIGNRESULT", base64.encode(SM2.getInstance().sign(user.keyPair, base64.decode(text))));
			}
			reply.SetMsgByName("CERTCONTEXT", base64.encode(user.cert));
			reply.SetMsgByName("STATUS", "OK");
		} else if ("GETSIGNBYENCODER".equals(option)) {
			Signature signature = Signature.getInstance("SM3withSM2", BouncyCastleProvider.PROVIDER_NAME);
			signature.initSign(serverKey);
			signature.update(base64.decode(req.get("SIGNDATA")));
			reply.SetMsgByName("SIGNINFO", base64.encode(signature.sign()));
			reply.SetMsgByName("STATUS", "OK");
		} else if ("TIMESTAMPSIGN".equals(option)) {
			byte[] data = base64.decode(req.get("TOSIGNDATA"));
			SM3Digest sm3 = new SM3Digest();
			byte[] hash = new byte[32];
			sm3.update(data, 0, data.length);
			sm3.doFinal(hash, 0);
			BigInteger serial = BigInteger.valueOf(System.nanoTime());
			reply.SetMsgByName("TIMESTAMPSIGNDATA", base64.encode(tsa.generate(
					new TimeStampRequestGenerator().generate(TSPAlgorithms.SM3, hash, serial), serial, new Date()).getEncoded()));
		} else if ("SAVELOG".equals(option)) {
			logs.add(log);
			reply.SetMsgByName("STATUS", "OK");
		} else if ("MODIFYVIRTUALPASSWORD2".equals(option)) {
			User user = findUser(keySN, req.get("USERCODE"));
			if (req.get("PASSWORD") == null || !user.pwdMd5.equals(MD5.stringToMD5(req.get("PASSWORD"), "UTF-8"))) {
				throw new IllegalArgumentException("用户【" + user.keySN + "】原密码不正确");
			}
			user.pwdMd5 = MD5.stringToMD5(req.get("NEWPWD"), "UTF-8");
			reply.SetMsgByName("STATUS", "OK");
		} else {
			throw new IllegalArgumentException("不支持的操作：" + option);
		}
	}

	/** java stubs.sealserver.SealServer PORT FORM (FORM: AUTO, NET, CA0, AUTO_GM or GA) */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: SealServer PORT AUTO|NET|CA0|AUTO_GM|GA");
			System.exit(2);
		}
		SealServer server = new SealServer(Integer.parseInt(args[0]), args[1]);
		server.start();
		System.out.println("seal server (" + args[1] + ") at " + server.getUrl());
		for (String[] u : USERS) {
			System.out.println("user keySN=" + u[0] + " usercode=" + u[1] + " password=" + u[4]);
		}
	}
}
