/*
 * Reads every seal signature in an OFD package and turns each into a SignInfo collected in
 * signInfos. execute follows OFD.xml to the Signatures list. For each Signature not typed Sign, it
 * loads the signature XML for method, hash type, stamped pages and boundary, then the binary
 * SignedValue it points to. The SignedValue is decoded as an ASN.1 structure whose element
 * positions depend on the header version: version "4" uses GeneralizedTime dates and places the
 * signature, certificate and optional timestamp differently from other versions. The certificate
 * bytes are parsed as X.509 to derive the user name from the issuer, and getTimeStamp pulls the
 * time out of an embedded timestamp token.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.KGDateUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.executes.entity.SealInfo;
import com.garsalix.ofd.executes.entity.SignInfo;
import com.garsalix.ofd.utils.GarsaLixUtils;
import com.kinggrid.gm.utils.DateUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 读取ofd文档中的签章信息
 */
public class OfdSignDetails extends KGExecute{
	
	/**
	 * Filled by execute with one SignInfo per processed Signature; execute appends and never
	 * clears it, so repeated calls accumulate entries.
	 */
	private List<SignInfo> signInfos = new ArrayList<SignInfo>();
	
	/**
	 * The archive last passed to execute, kept for getZipFile.
	 */
	private ZipFile zipFile; 	

	/**
	 * Throws when OFD.xml has no Signatures reference. Signature paths are resolved relative to
	 * the Signatures file, and SignedValue paths relative to each signature file.
	 */
	@Override
	protected void execute(int[] pagens, ZipFile zipFile) throws DocumentException, ZipException, IOException {
		this.zipFile = zipFile;
        Document ofdDocument = GarsaLixUtils.getDocument(zipFile, "OFD.xml");
        Element signaturesElement = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
        if (signaturesElement == null) {
            throw new RuntimeException("该文档中没有签章");
        }
        String signaturesPath = signaturesElement.getTextTrim();
        signaturesPath = KGCommonUtils.converPath(signaturesPath, "");
        Document signaturesDoc = GarsaLixUtils.getDocument(zipFile, signaturesPath);
        List signatureEles = signaturesDoc.selectNodes("/ofd:Signatures/ofd:Signature");
        for (int i = 0; i < signatureEles.size(); i++) {
        	Element signatureElement = (Element) signatureEles.get(i);
        	// 跳过 Type 为 Sign 的签名
        	if(signatureElement.attributeValue("Type") != null && "Sign".equals(signatureElement.attributeValue("Type"))){
        		continue;
        	}
            String signaturePath = signatureElement.attributeValue("BaseLoc");
            signaturePath = KGCommonUtils.converPath(signaturePath, signaturesPath);
            // signPath is the signature file's directory: everything before the last '/'.
            String signPath = signaturePath.substring(0, signaturePath.lastIndexOf("/"));
            
            SealInfo sealInfo = new SealInfo();
            // The index is the position in the full Signature list, skipped Sign entries included,
            // so a Sign entry in first place gives the first seal index 2.
            sealInfo.setIndex(i + 1);
            sealInfo.setSignPath(signPath);
            
            Document signatureDocument = GarsaLixUtils.getDocument(zipFile, signaturePath);
            Element signatureMethodEle = (Element) signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:SignatureMethod");
            String signatureMethod = signatureMethodEle.getTextTrim();
            sealInfo.setSignType(signatureMethod);
            
            Element references = (Element) signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:References");
            String hashType = references.attributeValue("CheckMethod");
            sealInfo.setHashType(hashType);
            
            List stampAnnots = signatureDocument.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:StampAnnot");
            int[] pages = new int[stampAnnots.size()];
            for(int j=0; j<stampAnnots.size(); j++) {
            	Element stampAnnot = (Element) stampAnnots.get(j);
            	String pageRef = stampAnnot.attribute("PageRef").getStringValue();
            	// converPage's map numbers pages from 1; each PageRef is compared with the page
            	// elements' ID attributes, and a PageRef matching no page leaves 0 in pages[j].
            	Map<Integer, Element> map = GarsaLixUtils.converPage(zipFile);
            	for(int k=0; k<map.size(); k++) {
            		Element element = map.get(k + 1);
            		if(pageRef.equals(element.attribute("ID").getStringValue())) {
            			pages[j] = k+1;
            			break;
            		}
            	}
            }
            sealInfo.setPagen(pages);
            
            // The seal rectangle comes from the first StampAnnot only; Boundary is "x y width
            // height", so "10 20 40 30" gives llx 10, lly 20, urx 50, ury 50.
            Element boundary = (Element) signatureDocument.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:StampAnnot").get(0);
            String[] boun = boundary.attributeValue("Boundary").split(" ");
            sealInfo.setLlx(Float.parseFloat(boun[0]));
            sealInfo.setLly(Float.parseFloat(boun[1]));
            sealInfo.setUrx(Float.parseFloat(boun[0])+Float.parseFloat(boun[2]));
            sealInfo.setUry(Float.parseFloat(boun[1])+Float.parseFloat(boun[3]));
            
            
            String signedValuePath = signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedValue").getText();
            signedValuePath = KGCommonUtils.converPath(signedValuePath, signaturePath);
            
            ASN1Sequence sequence = null;
            ASN1InputStream asn1In = null;
            // The stream is closed in finally even when readObject fails; the top-level object
            // must be an ASN.1 sequence.
            try {
                FileHeader fileHeader = zipFile.getFileHeader(signedValuePath);
                asn1In = new ASN1InputStream(zipFile.getInputStream(fileHeader));
                sequence = (ASN1Sequence) asn1In.readObject();
            } finally {
                if (asn1In != null) {
                    asn1In.close();
                }
            }
            sealInfo.setSesSignature(sequence.getEncoded());
            // Element 0 of the signature holds the signed content, whose element 1 is the seal;
            // the seal's element 0 holds the header at 0, the ID string at 1 and the property
            // sequence at 2.
            ASN1Sequence toSign = (ASN1Sequence) sequence.getObjectAt(0);
            ASN1Sequence eseal = (ASN1Sequence) toSign.getObjectAt(1);
            sealInfo.setEseal(eseal.getEncoded());
            ASN1Sequence esealInfo = (ASN1Sequence) eseal.getObjectAt(0);
            ASN1Sequence header = (ASN1Sequence) esealInfo.getObjectAt(0);
            
            DERIA5String esidstring = (DERIA5String)esealInfo.getObjectAt(1);
            String esid = esidstring.getString();
            sealInfo.setEsid(esid);
            
            // The version integer at header position 1 selects the layouts below; only the exact
            // text "4" takes the first branches.
            ASN1Integer version = (ASN1Integer) header.getObjectAt(1);
            String ver = version.toString();
            sealInfo.setVersion(ver);
            String sealID = ((ASN1String) header.getObjectAt(0)).getString();
            sealInfo.setSealID(sealID);
            
            
            String sealVid = ((ASN1String) header.getObjectAt(2)).getString();
            sealInfo.setSealVid(sealVid);
            
            ASN1Sequence property = (ASN1Sequence) esealInfo.getObjectAt(2);
            BigInteger type = ((ASN1Integer)property.getObjectAt(0)).getValue();
            sealInfo.setType(type);
            
            String sealName = ((ASN1String)property.getObjectAt(1)).getString();
            sealInfo.setSealName(sealName);
            
            // In version 4 the property sequence carries a cert type at 2 and a certificate list
            // at 3, followed by three GeneralizedTime values at 4 to 6; other versions hold three
            // UTCTime values at 3 to 5, in the order creation, validity start, validity end.
            if (ver.equals("4")) {
            	try {
					 Date date = ((ASN1GeneralizedTime) property.getObjectAt(4)).getDate();
					 sealInfo.setCreateDate(KGDateUtils.dateTime(date));
                    
                     date = ((ASN1GeneralizedTime) property.getObjectAt(5)).getDate();
                     sealInfo.setValidStart(KGDateUtils.dateTime(date));

                     date = ((ASN1GeneralizedTime) property.getObjectAt(6)).getDate();
                     sealInfo.setValidEnd(KGDateUtils.dateTime(date));
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
            	
            	String certtype = ((ASN1Integer)property.getObjectAt(2)).toString();
            	sealInfo.setCerttype(certtype);
            	
            	DLSequence certseq = (DLSequence)property.getObjectAt(3);
            	sealInfo.setCertList(certseq);
            	
            } else {
            	String date = ((ASN1UTCTime) property.getObjectAt(3)).getTime();
            	sealInfo.setCreateDate(KGDateUtils.formatUTCTime(date));

                date = ((ASN1UTCTime) property.getObjectAt(4)).getTime();
                sealInfo.setValidStart(KGDateUtils.formatUTCTime(date));

                date = ((ASN1UTCTime) property.getObjectAt(5)).getTime();
                sealInfo.setValidEnd(KGDateUtils.formatUTCTime(date));
            }
            sealInfo.setToSignData(((ASN1Sequence) sequence.getObjectAt(0)).getEncoded());
            byte[] signData = null;
            String signDate = "";
            byte[] certData = null;
            
            // Version 4 takes the signature bits from element 3, the signing time as
            // GeneralizedTime from signed content element 2, and the certificate octets from
            // element 1. Other versions take the signature from element 1, the time as text inside
            // a bit string at signed content element 2, and the certificate from signed content
            // element 5.
            if (ver.equals("4")) {
            	signData = ((DERBitString) sequence.getObjectAt(3)).getBytes();
            	Date date = null;
				try {
					date = ((ASN1GeneralizedTime) toSign.getObjectAt(2)).getDate();
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
            	signDate = KGDateUtils.dateTime(date);
            	certData = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
            } else {
            	signData = ((DERBitString) sequence.getObjectAt(1)).getBytes();
            	String signString = new String(((DERBitString) toSign.getObjectAt(2)).getBytes());
            	Date date = null;
            	// A 15-character time string is parsed with a four-digit-year pattern, any other
            	// length with a two-digit-year pattern.
            	if(signString.length() == 15) {
            		date = KGDateUtils.parseUTC2Date(signString, "yyyyMMddHHmmss");
            	} else {
            		date = KGDateUtils.parseUTC2Date(signString, "yyMMddHHmmss");
            	}
            	
                signDate = KGDateUtils.dateTime(date);
                certData = ((DEROctetString) toSign.getObjectAt(5)).getOctets();
            }
            
            sealInfo.setSignData(signData);
            sealInfo.setSignDate(signDate);            
            sealInfo.setCert(certData);
            // The hash bit string sits at signed content position 3 in both layouts.
            byte[] hash = ((DERBitString)toSign.getObjectAt(3)).getBytes();
            sealInfo.setHash(hash);
            
            
            if (ver.equals("4")) {
            	int num = sequence.size();
            	// A fifth element is read only in version 4; its bits are decoded again as a
            	// sequence for getTimeStamp and also kept in raw form.
            	if (num == 5) {
            		DERBitString tsData = (DERBitString)sequence.getObjectAt(4);
            		 sealInfo.setTimeStamp(getTimeStamp( ASN1Sequence.getInstance(tsData.getBytes()))); 
            		 sealInfo.setTimeData(tsData.getBytes());
            	}
            }
            
            // certData, taken from whichever layout applied, must decode as an X.509 certificate
            // sequence.
            X509CertificateStructure certificateStructure = X509CertificateStructure.getInstance(ASN1Sequence.getInstance(certData));
            TBSCertificateStructure tbsCertificateStructure = certificateStructure.getTBSCertificate();
            String userName = tbsCertificateStructure.getIssuer().toString();
            // The user name is the issuer text between the first '=' and the first ',', so
            // "CN=Demo, O=Org" gives "Demo"; an issuer without a comma makes substring throw.
            userName = userName.substring(userName.indexOf("=") + 1, userName.indexOf(","));
            sealInfo.setUserName(userName);
            SignInfo signInfo = new SignInfo(sealInfo, certificateStructure);
            signInfos.add(signInfo);
        }        
	}

	/**
	 * Reads the signing time from a timestamp token: element 1 is a tagged object wrapping
	 * SignedData, and only the first SignerInfo is examined. Its authenticated attributes are
	 * scanned for the constant OID; when several match, the last one's UTCTime wins, and the
	 * result is formatted by DateUtils.convertString.
	 */
	public String getTimeStamp(ASN1Sequence timeStampToken) {
	    ASN1TaggedObject content = (ASN1TaggedObject) timeStampToken.getObjectAt(1);
		ASN1Sequence obj = (ASN1Sequence) content.getObject();
		SignedData signedDataObj = SignedData.getInstance(obj);
	    ASN1Set SignerInfoSet = signedDataObj.getSignerInfos();
	    Iterator<ASN1Encodable> signerInfoIterator = SignerInfoSet.iterator();
	    SignerInfo signerInfo = null;
	    if (signerInfoIterator.hasNext()) {
	        signerInfo = SignerInfo.getInstance((ASN1Sequence) signerInfoIterator.next());
	    }
	    
	    Date date = null;
	    ASN1Set attributes = signerInfo.getAuthenticatedAttributes();
	    for (int k = 0; k < attributes.size(); ++k) {
	        ASN1Sequence attribute = (ASN1Sequence) attributes.getObjectAt(k);
	        String attributeId = ((ASN1ObjectIdentifier) attribute.getObjectAt(0)).getId();
	        if ( attributeId.equals("1.2.840.113549.1.9.5")) {
	            ASN1Set set = (ASN1Set)(attribute.getObjectAt(1));
	            try {
					date = ((ASN1UTCTime)(set.getObjectAt(0))).getDate();
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
	        }
	    }
	    return DateUtils.convertString(date);
	}

	public ZipFile getZipFile() {
		return zipFile;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<SignInfo> getSignInfos() {
		return signInfos;
	}
}
