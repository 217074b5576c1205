/*
 * Reads a license file, decodes it with a custom Base64 alphabet, parses it as XML and enforces it
 * each time license() is called. The first call builds the singleton under a lock; later calls
 * reload when the file's modification time changes. Static fields hold the parsed state: allowed
 * methods per class, the enable flag, expiry date, machine codes and company name. Unless the flag
 * is "0", a license with machine codes must contain the local CPU-list property plus the MAC
 * string; without codes, the expiry date is checked instead.
 */
package com.garsalix.authorization;

import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.exception.KGLicenseException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 授权校验：校验是否合法，是否过期
 *
 */
public class KGLicense {

	/**
	 * Set once by license(); a non-null value means the file has been read at least once.
	 */
	private static KGLicense license = null;
	
	private static final String BASE64TABLE = "=ABCDEFGHIJKLabcdefghijklmnopqrstuvwxyzMNOPQRSTUVWXYZ0123456789+/";
	private static final String LIC = "/iSignature_Cloud_API.lic";
	/**
	 * Class name to its allowed method names, each followed by a comma, e.g. "sign,verify,";
	 * cleared and refilled by every readLic.
	 */
	private static final Map<String, String> AUTH_MAP = new HashMap<String, String>();
	private static String enableAuthorization = null;
	/**
	 * Accepted machine codes; when empty, license() checks the expiry date instead.
	 */
	private static List<String> lic = new ArrayList<String>();
	private static String issue_date = null;
	private static String filePath = null;
	/**
	 * Modification time recorded at the last read; -1 means nothing has been read, which makes
	 * isReplaced report a change.
	 */
	private static long lastModified = -1;
	private static String mac = null;
	private static String companyName;
	
	public static String getCompanyName(){
		license();
		return companyName;
	}
	

	/**
	 * Runs only the global check; the class and method names are not consulted, and a failure is
	 * thrown as KGLicenseException.
	 */
	public static void authorization(String clazzName, String methodName){
		license();
	}
	
	/**
	 * The trailing comma in the search keeps names exact: "sign" matches in "sign,verify," but not
	 * in "signAll,".
	 */
	public static boolean authorizationNoEx(String clazzName, String methodName){
		license();
		String val = AUTH_MAP.get(clazzName);
		if(val != null && val.indexOf(methodName + ",") != -1)
			return true;
		else
			return false;
	}
	/**
	 * 授权验证
	 */
	public static void license(){
		// Double-checked creation under the AUTH_MAP lock lets only one thread do the first read.
		if(license == null){
			synchronized(AUTH_MAP){
				if(license == null){
					KGLicense _license = new KGLicense();
					//收集参数
					readLic(_license.getLicenseFromLic());
					license = _license;
				}
			}
		}
		// Reloads only when a file at filePath still exists and its modification time differs from
		// the recorded one.
		if(license.isReplaced()){
			readLic(license.getLicenseFromLic());
		}
		
		// Any value other than "0", including null when the item is absent, enforces the check.
		if(!"0".equals(enableAuthorization)){
			if(lic.size() != 0){
			    String cpuMessage = System.getProperty("sun.cpu.isalist");
				String mac = license.getMacfromOs();
				// String concatenation turns an unset sun.cpu.isalist property into the text
				// "null" in the machine code.
				String licenseMsg = cpuMessage + mac;
				if(!lic.contains(licenseMsg))
					throw new KGLicenseException("iSignature_OFD_API中间件未授权，请联系该软件提供商。");
			}else{
				Date date = KGDateUtils.parse2Date(issue_date, "yyyy-MM-dd");
				if(KGDateUtils.compareDate(new Date(), date) >= 0)
					throw new KGLicenseException("您使用的授权已到期，请联系厂商更新授权！");
			}
		}
		
	}
	
	/**
	 * True before any read; afterwards only an existing file at filePath with a changed time
	 * counts as replaced.
	 */
	private boolean isReplaced(){
		if(lastModified == -1)
			return true;
		if(filePath != null){
			File file = new File(filePath);
			if(file.exists()){
				long newLastModified = file.lastModified();
				return newLastModified != lastModified;
			}else{
				return false;
			}
		}else{
			return false;
		}
		
	}
	
	/**
	 * 获取授权信息
	 */
	private static void readLic(String content){
		// Cleared before the null check, so a missing file leaves no class permitted.
		AUTH_MAP.clear();
		if(content == null)
			throw new KGLicenseException("授权文件iSignature_Cloud_API.lic不存在。");
		try{
			Document document = DocumentHelper.parseText(content);
			// The OFD section must exist even if it lists no classes; the flag, dates, codes and
			// company come from the PDF section.
			Node OFDnode = document.selectSingleNode("/kinggrid/iSignature_OFD_API");
			if(OFDnode == null)
				throw new KGLicenseException("iSignature_OFD_API中间件未授权，请联系该软件提供商。");
			
			Node node = document.selectSingleNode("/kinggrid/iSignature_PDF_API/item[@name='enableAuthorization']");
			if(node != null){
				enableAuthorization = node.getText();
			}
			
			// selectSingleNode gives null for a missing item, so expiredDateTime and company must
			// be present for getText to succeed.
			issue_date = document.selectSingleNode("/kinggrid/iSignature_PDF_API/item[@name='expiredDateTime']").getText();
			
			Node licNode = document.selectSingleNode("/kinggrid/iSignature_PDF_API/item[@name='license']");
			// A single non-empty license item takes precedence; otherwise every nested license
			// under the licenses item is added.
			if(licNode != null && !"".equals(licNode.getText())){
				lic.add(licNode.getText());
			}else{
				Node licensesNode = document.selectSingleNode("/kinggrid/iSignature_PDF_API/item[@name='licenses']");
				if(licensesNode != null){
					List<Node> list = licensesNode.selectNodes("item[@name='license']");
					for(Node licenseNode : list){
						lic.add(licenseNode.getText());
					}
				}
			}
			
			List<Element> clazzNames = document.selectNodes("/kinggrid/iSignature_OFD_API/className");
			for(int i=0; i<clazzNames.size(); i++){
				Element element = clazzNames.get(i);
				String clazzName = element.attributeValue("name"); // className name
				List<Element> methodNames = element.selectNodes("methodName"); //methodName List
				StringBuilder builder = new StringBuilder();
				for(int k=0; k<methodNames.size(); k++){
					Element methodName = methodNames.get(k);
					builder.append(methodName.getText()).append(",");
				}
				// Repeated entries for one class merge with the new methods first, e.g. "b," then
				// "a," gives "b,a,".
				String methods = AUTH_MAP.get(clazzName);
				if(methods != null)
					builder.append(methods);
				AUTH_MAP.put(clazzName, builder.toString());
			}
			
			companyName = document.selectSingleNode("/kinggrid/iSignature_PDF_API/item[@name='company']").getText();
			
			System.out.println("-------------------------------------------------------------------------------------\n");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("iSignature_OFD_API中间件授权单位名称：").append(companyName).append("\n\n");
			
			// The banner only reports the mode; the actual enforcement is in license().
			if("0".equals(enableAuthorization)){
				if(lic.size() == 0){
					stringBuilder.append("授权模式：项目授权");
				}
			}else{
				if(lic.size() == 0){
					stringBuilder.append("过期时间：").append(issue_date);
					
					InputStream in = null;
					try{
						in = KGLicense.class.getResourceAsStream("module.txt");
						// The buffer is sized by available() and filled by one read call.
						byte[] buff = new byte[in.available()];
						in.read(buff);
						stringBuilder.append("\n\n").append(new String(buff, "UTF-8"));
					}catch(IOException e){
						throw new RuntimeException(e);
					}finally{
						if(in != null){
							try{
								in.close();
							}catch(IOException e){
								;
							}
						}
					}
				}else{
					stringBuilder.append("授权模式：绑定机器码");
				}
				
			}
			stringBuilder.append("\n");
			System.out.println(stringBuilder.toString());
			
			System.out.println("-------------------------------------------------------------------------------------");
		}catch(DocumentException e){
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Source order: explicit filePath, then the decoded path of the classpath resource, then the
	 * raw resource stream when no file exists at that path, e.g. inside a jar.
	 */
	private String getLicenseFromLic(){
		InputStream in = null;
		String license = null;
		try{
			File file = null;
			if(filePath != null){
				file = new File(filePath);
			}else{
				URL url = KGLicense.class.getResource(LIC);
				if(url != null){
					// URL paths escape characters such as spaces as %20, so the path is decoded
					// before use as a file name.
					filePath = URLDecoder.decode(url.getPath(), "UTF-8");
					file = new File(filePath);
				}
				
			}
			if(file != null && file.exists()){
				lastModified = file.lastModified();
				in = new FileInputStream(file);
			}else{
				// A classpath stream has no file time, so the current time is recorded instead.
				lastModified = System.currentTimeMillis();
				in = KGLicense.class.getResourceAsStream(LIC);
			}
			if(in == null)
				throw new KGLicenseException("请按要求放置授权文件iSignature_Cloud_API.lic.");
			in = new BufferedInputStream(in);
			byte[] buff = new byte[in.available()];
			in.read(buff);
			KGBase64 base64 = new KGBase64();
			base64.setBase64Table(BASE64TABLE);
			// The file text uses the custom alphabet; the decoded bytes are read as UTF-8 XML.
			license = new String(base64.decode(new String(buff)), "UTF-8");
		}catch(IOException e){
			throw new RuntimeException(e);
		}finally{
			close(in);
		}
		return license;
	}
	
	/**
	 * Takes effect for the first read only if called before license(); later it redirects
	 * isReplaced and subsequent reloads.
	 */
	public static void setLicenseFilePath(String licenseFilePath){
		filePath = licenseFilePath;
	}
	
	/**
	 * 获取当前机器mac
	 */
	private String getMacfromOs(){
		// Cached in a static field, so the system commands run at most once while the value is
		// non-null.
		if(mac == null){
			String osName =  System.getProperty("os.name"); // 获取操作系统名称
			// Any OS name without "Windows" is treated as Linux-like and queried through ifconfig.
			if(osName.indexOf("Windows") != -1){
				mac = getMACfromWindows();
			}else{
				mac = getMACfromLinux();
			}
		}
		return mac;
	}
	
	private String getMACfromWindows() {
		StringBuilder mac = new StringBuilder();
		BufferedReader bufferedReader = null; 

		try {  
	        Process process = Runtime.getRuntime().exec("ipconfig -all");  
	        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));  
	  
	        String line = null;  
	        
	        // matches() needs the whole text after the first colon to be one whitespace character
	        // and six dash-separated two-character groups.
	        Pattern pattern = Pattern.compile("([\\s]{1}[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}){1}$");
	        while ((line = bufferedReader.readLine()) != null) {
	        	int index = line.indexOf(":");
	        	if(index != -1){
	        		String endline = line.substring(index + 1);
	        		Matcher matcher = pattern.matcher(endline);
	        		if(matcher.matches()){
	        			// The last 18 characters are that space plus the 17-character address;
	        			// addresses of every matching adapter are concatenated in output order.
	        			mac.append(line.substring(line.length() - 18));
	        		}
	        	}
	        }
	    } catch (IOException e) {
	    	throw new RuntimeException(e);
	    }finally{
	    	close(bufferedReader);
	    }
		return mac.toString();
	}
	
	private String getMACfromLinux(){
		StringBuilder mac = new StringBuilder();
		
		// Tries eth0 to eth9, then em0 to em9, and only falls back to ifconfig -a when neither
		// yields anything.
		ifConfig("eth", mac);
		if(mac.length() == 0)
			ifConfig("em", mac);
		if(mac.length() == 0)
			ifConfigAll(mac);
		
		return mac.toString();
	}
	
	private void ifConfig(String arg, StringBuilder mac){
		
		for(int i = 0; i < 10; i++){
			BufferedReader bufferedReader = null; 
			try{
				Process processn = Runtime.getRuntime().exec("ifconfig " + arg + i);
				bufferedReader = new BufferedReader(new InputStreamReader(processn.getInputStream())); 
				String line = null;
				while((line = bufferedReader.readLine()) != null){
					if(line.indexOf("HWaddr") != -1){
						// Takes the last 18 characters of the first HWaddr line and stops reading
						// this interface.
						mac.append(line.substring(line.length() - 18));
						break;
					}
				}
			}catch(IOException e){
				throw new RuntimeException(e);
			}finally{
				close(bufferedReader);
			}
			
		}
	}
	
	private void ifConfigAll(StringBuilder mac){
		BufferedReader br = null;
				try {
				        Process p = Runtime.getRuntime().exec ("ifconfig -a");
				        br= new BufferedReader(new InputStreamReader(p.getInputStream()));
				        String line;
				        while ((line = br.readLine()) != null) {
				            // Any six colon-separated word groups match; each match is appended
				            // with a trailing space, giving one space-separated string.
				            Pattern pat = Pattern.compile("\\b\\w+:\\w+:\\w+:\\w+:\\w+:\\w+\\b");
				            Matcher mat = pat.matcher(line);
				            if (mat.find()) {
				                mac.append(mat.group(0) +" ");
				     }
				   }
				        return;
			  } catch (IOException e) {
				  throw new RuntimeException(e);
			 }finally{
				 close(br);
			 }
	}
	
	/**
	 * Close failures are ignored so cleanup in finally blocks never replaces an earlier exception.
	 */
	private static void close(Closeable able){
		try{
			if(able != null)
				able.close();
		}catch(IOException e){
			;
		}
	}
	
	/**
	 * Runs the check once from the command line and throws if it fails.
	 */
	public static void main(String[] args){
		license();
	}

}
