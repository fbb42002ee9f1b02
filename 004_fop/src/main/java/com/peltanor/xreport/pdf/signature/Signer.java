/*
 * Signs a PDF with a key loaded once by loadKey, which must run before either sign method.
 * sign(pdf, out) adds a signature dictionary and saves incrementally. While saving, PDFBox calls
 * back sign(InputStream) with the bytes to be covered, and that method returns a detached CMS
 * SignedData built from the privateKey and certificateChain fields. Those two fields are the only
 * state the methods share.
 */
package com.peltanor.xreport.pdf.signature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs PDF documents with the private key and certificate chain of a PKCS#12 file
 * (a detached PKCS#7 signature, SHA-256).
 */
public class Signer implements SignatureInterface {

	private PrivateKey privateKey;

	private Certificate[] certificateChain;

	public void loadKey(String p12File, String password) throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(p12File);
		try {
			keyStore.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		// The first alias that holds a key entry wins, and any later ones are ignored. The key is
		// read with the same password as the store.
		Enumeration aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
				certificateChain = keyStore.getCertificateChain(alias);
				return;
			}
		}
		throw new KeyStoreException("No private key in " + p12File);
	}

	public void sign(InputStream pdf, OutputStream out) throws IOException {
		PDDocument document = PDDocument.load(pdf);
		try {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setSignDate(Calendar.getInstance());
			document.addSignature(signature, this);
			// An incremental save appends the signature after the loaded bytes instead of
			// rewriting them. It is this save that triggers the callback below.
			document.saveIncremental(out);
		} finally {
			document.close();
		}
	}

	/**
	 * The CMS signature of the signed byte ranges, called by PDFBox while saving.
	 */
	public byte[] sign(InputStream content) throws IOException {
		try {
			// Builds the JCA name from the key type: an RSA key gives SHA256withRSA. JCA calls the
			// EC signature ECDSA, so an EC key gives SHA256withECDSA.
			String algorithm = "SHA256with" + ("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm());
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(algorithm).build(privateKey), (X509Certificate) certificateChain[0]));
			// The whole chain is embedded so that a verifier can build the path to the signer's
			// certificate.
			generator.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));
			// false leaves the content out of the CMS structure, so the signature stays detached
			// and the PDF bytes themselves are what it covers. The content is read fully into
			// memory first.
			return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
		} catch (Exception e) {
			// The callback may throw only IOException, so checked CMS, operator and certificate
			// errors are wrapped.
			throw new IOException(e);
		}
	}
}
