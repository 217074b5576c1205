/*
 * Stand-in for the GB electronic stamp system (REST, JSON over HTTP POST) that
 * ConnectStampSystemUtil calls: /api/randomN, /api/getSealByEsid and /api/textSign, each checking
 * the appid and the checkCode as that class computes them. It makes its SM2 key, certificate and
 * one v4 (GB/T 38540) seal when it starts. Written for this project from its callers.
 */
package stubs.stampsystem;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.SM2;
import com.garsalix.ofd.core.BuildZWSealData;
import com.garsalix.ofd.core.CertUtil;
import com.garsalix.ofd.core.SesSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.util.encoders.Hex;

public class StampSystem {

	private final String appid;
	private final String salt;
	private final String esid;
	/**
	 * The SM2 key pair and its certificate are made anew in each constructor call and kept only in
	 * memory, so seals and signatures from an earlier run carry a different key, where a real
	 * stamp system keeps its seals from one run to the next.
	 */
	private final AsymmetricCipherKeyPair keyPair;
	private final byte[] cert;
	private final byte[] seal;
	// randomN values handed out and not used yet; each is good for one request
	private final Set<String> randoms = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;
	private final KGBase64 base64 = new KGBase64();

	/**
	 * Port 0 takes a free port. The esid names the one seal it holds (14 characters make a "GB"
	 * seal).
	 */
	public StampSystem(int port, String appid, String salt, String esid) throws IOException {
		this.appid = appid;
		this.salt = salt;
		this.esid = esid;
		keyPair = SM2.getInstance().ecc_key_pair_generator.generateKeyPair();
		cert = CertUtil.buildCert(keyPair);
		seal = makeSeal();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/api/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private byte[] makeSeal() throws IOException {
		BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(8));
		g.drawOval(8, 8, 144, 144);
		g.fillOval(60, 60, 40, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		long now = System.currentTimeMillis();
		BuildZWSealData builder = new BuildZWSealData("印章系统测试章", cert, 1, "png", png.toByteArray(), 40f, 40f,
				utc(new Date(now)), utc(new Date(now - 24L * 3600 * 1000)), 5, esid,
				new String[0], new boolean[0], new String[0]);
		byte[] toSign = builder.GetToSignData();
		return BuildZWSealData.getSealData(toSign, SM2.getInstance().sign(keyPair, toSign));
	}

	private static String utc(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date) + "Z";
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			for (int len; (len = in.read(buff)) != -1;) {
				body.write(buff, 0, len);
			}
			reply = answer(exchange.getRequestURI().getPath(), JSONObject.parseObject(body.toString("UTF-8")));
		} catch (Exception e) {
			reply = result("9999", "系统异常：" + e);
		}
		byte[] out = reply.toJSONString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private JSONObject answer(String path, JSONObject request) throws Exception {
		if (request == null || !appid.equals(request.getString("appid"))) {
			return result("1001", "appid无效");
		}
		if ("/api/randomN".equals(path)) {
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			String randomN = Hex.toHexString(random);
			randoms.add(randomN);
			return result("0", "成功").fluentPut("randomN", randomN);
		}
		String randomN = request.getString("randomN");
		if (randomN == null || !randoms.remove(randomN)) {
			return result("1002", "随机数无效或已使用");
		}
		// Base64 of the lowercase hex SHA-256 of randomN + salt
		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest((randomN + salt).getBytes("UTF-8"));
		if (!base64.encode(Hex.toHexString(sha256).getBytes("UTF-8")).equals(request.getString("checkCode"))) {
			return result("1003", "checkCode校验失败");
		}
		if ("/api/getSealByEsid".equals(path)) {
			// This stub holds only the one seal named by the constructor's esid and answers 1004
			// for any other, where a real stamp system can look up many seals by esid.
			if (!esid.equals(request.getString("esid"))) {
				return result("1004", "印章不存在：" + request.getString("esid"));
			}
			return result("0", "成功").fluentPut("sealData", base64.encode(seal));
		}
		if ("/api/textSign".equals(path)) {
			// The sealCode is checked against the same single esid, so text signing works only
			// with that one seal.
			if (!esid.equals(request.getString("sealCode"))) {
				return result("1004", "印章不存在：" + request.getString("sealCode"));
			}
			// base64Content is the data hash itself (the client sends sm3 "0": no hashing here)
			byte[] hash = base64.decode(request.getString("base64Content"));
			DERSequence toSign = SesSignature.getToSignData(seal, utc(new Date()), hash, request.getString("propertyInfo"));
			byte[] signature = SM2.getInstance().sign(keyPair, toSign.getEncoded());
			DERSequence sesSignature = SesSignature.getSesSignature(
					(DLSequence) ASN1Primitive.fromByteArray(toSign.getEncoded()), cert, signature, null);
			return result("0", "成功").fluentPut("sigData", base64.encode(sesSignature.getEncoded()));
		}
		return result("1404", "接口不存在：" + path);
	}

	private static JSONObject result(String code, String message) {
		JSONObject result = new JSONObject();
		result.put("code", code);
		result.put("message", message);
		return result;
	}

	/**
	 * Arguments: port [appid [salt [esid]]].
	 */
	public static void main(String[] args) throws IOException {
		String appid = args.length > 1 ? args[1] : "appid";
		String salt = args.length > 2 ? args[2] : "salt";
		String esid = args.length > 3 ? args[3] : "11010000000001";
		StampSystem system = new StampSystem(Integer.parseInt(args[0]), appid, salt, esid);
		system.start();
		System.out.println("stamp system at " + system.getUrl() + " appid=" + appid + " salt=" + salt + " esid=" + esid);
	}
}
