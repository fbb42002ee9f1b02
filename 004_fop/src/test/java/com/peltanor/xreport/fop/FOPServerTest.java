/*
 * Starts the web application in an embedded Jetty server on a free port. The same servlet is also
 * mapped without init parameters. Each test posts to it over HttpURLConnection and checks the
 * answer. post stores the response code and Content-disposition header in instance fields, so
 * assertions read them right after the call that set them. PDF answers are checked through PDFBox
 * text extraction, form fields, signature verification or barcode decoding. A static buffer
 * collects what the application logs at info level, and it is shared by all tests.
 */
package com.peltanor.xreport.fop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web application from src/main/webapp, as the README's start does.
 */
public class FOPServerTest {

	/**
	 * Several tests depend on its two item texts, Apple and Pear.
	 */
	static final String ORDER = "<order><item>Apple</item><item>Pear</item></order>";

	private static Server server;
	private static String base;
	/** What the web application logs through its servlet context. */
	private static final StringBuffer log = new StringBuffer();

	/**
	 * JUnit makes a new instance for each test method, so these only ever hold the latest response
	 * of the running test.
	 */
	private int status;
	private String disposition;

	@BeforeClass
	public static void start() throws Exception {
		// the PKCS#12 file web.xml names, made as the README makes it
		if (!new File("report.p12").exists()) {
			// The keystore is made only when absent, so later runs reuse the same key. The signing
			// test later reads it under the alias given here.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "report", "-dname", "CN=Report Server", "-storetype", "PKCS12", "-keystore", "report.p12",
					"-storepass", "changeit").inheritIO().start();
			assertEquals(0, keytool.waitFor());
		}
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Classes are looked up in the test classpath first, so the webapp uses the same FOPServer
		// class that is mapped below.
		context.setParentLoaderPriority(true);
		// Only info messages are captured in log; that is where the debug test looks for the
		// logged request content.
		context.setLogger(new StdErrLog("fopserver") {
			public void info(String message, Object... args) {
				log.append(message).append('\n');
			}
		});
		// the same servlet with no init parameters
		context.addServlet(FOPServer.class, "/unconfigured");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * When body is null nothing is written, so the request stays a GET. For status 400 and above
	 * the error stream is read instead. If that stream is null, the result is an empty array.
	 */
	byte[] post(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setReadTimeout(60000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		status = c.getResponseCode();
		disposition = c.getHeaderField("Content-disposition");
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? new byte[0] : in.readAllBytes();
	}

	/** A multipart form: names and values; a value given as byte[] is sent as a file. */
	byte[] postForm(String path, Object... fields) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields alternates name and value. A byte[] value gets a file name made from its field
		// name, such as XMLFILE.xml. The boundary XyZ has to match the one in the Content-Type
		// header, and the part list ends with --XyZ--.
		for (int i = 0; i < fields.length; i += 2) {
			String file = fields[i + 1] instanceof byte[] ? "; filename=\"" + fields[i] + ".xml\"" : "";
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"" + file + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(fields[i + 1] instanceof byte[] ? (byte[]) fields[i + 1] : ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return post(path, "multipart/form-data; boundary=XyZ", body.toByteArray());
	}

	static String text(byte[] pdf) throws Exception {
		PDDocument document = PDDocument.load(pdf);
		try {
			return new PDFTextStripper().getText(document);
		} finally {
			document.close();
		}
	}

	static byte[] resource(String name) throws Exception {
		return FOPServerTest.class.getClassLoader().getResourceAsStream(name).readAllBytes();
	}

	@Test
	public void multipartXmlAndStylesheetGiveThePdf() throws Exception {
		// The UTF-8 data starts with a byte order mark, and the conversion must still succeed.
		byte[] xml = ("\ufeff" + ORDER).getBytes(StandardCharsets.UTF_8);
		byte[] pdf = postForm("/fopserver?FILENAME=order.pdf", "XMLFILE", xml, "FOFILE", resource("report.xsl"));
		assertEquals(200, status);
		assertEquals("attachment; filename=order.pdf", disposition);
		assertTrue(text(pdf).contains("Item Apple\nItem Pear"));

		// Without the FOFILE stylesheet part, the same data is refused with status 500.
		postForm("/fopserver", "XMLFILE", xml);
		assertEquals(500, status);
	}

	@Test
	public void dataFieldAndPlainBodyUseTheirTemplates() throws Exception {
		// The data comes as a form field named by DATAFIELD and includes a non-ASCII letter, which
		// must reach the PDF unchanged.
		assertTrue(text(postForm("/fopserver?DATAFIELD=DATA&TEMPLATE=report.xsl", "DATA", ORDER.replace("Pear", "Caf\u00e9"))).contains("Item Caf\u00e9"));
		// no TEMPLATE: the default template.fo prints the element names and texts
		assertTrue(text(post("/fopserver", "text/xml", ORDER.getBytes(StandardCharsets.UTF_8))).contains("item: Apple"));
	}

	@Test
	public void base64AnswersTheEncodedPdf() throws Exception {
		byte[] answer = post("/fopserver?BASE64=YES", "text/xml", ORDER.getBytes(StandardCharsets.UTF_8));
		// With BASE64=YES the body is base64 text, which decodes back into the PDF.
		assertTrue(text(Base64.getDecoder().decode(answer)).contains("item: Pear"));
	}

	@Test
	public void removeNamespacesLetsAPlainStylesheetMatch() throws Exception {
		// Prefixed elements and attributes in a namespace. The stylesheet finds its items only
		// after REMOVENS=YES has stripped the namespaces, and the second call checks that they are
		// not found without it.
		byte[] xml = "<o:order xmlns:o='urn:orders'><o:item o:id='1'>Apple</o:item></o:order>".getBytes(StandardCharsets.UTF_8);
		assertTrue(text(post("/fopserver?TEMPLATE=report.xsl&REMOVENS=YES", "text/xml", xml)).contains("Item Apple"));
		assertFalse(text(post("/fopserver?TEMPLATE=report.xsl", "text/xml", xml)).contains("Item Apple"));
	}

	@Test
	public void signedPdfVerifiesAgainstTheCertificate() throws Exception {
		// SIGN=1 asks the server to sign with the key made in start, and the certificate stored
		// under the alias report is used to check that signature.
		byte[] pdf = post("/fopserver?SIGN=1", "text/xml", ORDER.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, status);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("report.p12"), "changeit".toCharArray());
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate("report");

		PDDocument document = PDDocument.load(pdf);
		PDSignature signature = document.getLastSignatureDictionary();
		// the contents are padded with zeros after the CMS structure
		ContentInfo contents = ContentInfo.getInstance(new ASN1InputStream(signature.getContents(pdf)).readObject());
		// The signature is detached, so the bytes covered by the byte range are supplied as the
		// signed content.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)), contents);
		document.close();
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));

		// The mapping without init parameters has no key configured, so signing ends in status
		// 500.
		post("/unconfigured?SIGN=1", "text/xml", ORDER.getBytes(StandardCharsets.UTF_8));
		assertEquals(500, status);
	}

	@Test
	public void mailDeliversThePdf() throws Exception {
		// nothing listens at the SMTP port web.xml names yet
		String answer = new String(postForm("/fopserver?MAIL=1&TEMPLATE=report.xsl&DATAFIELD=DATA", "DATA", ORDER, "J4LMAILTO", "bob@localhost"), StandardCharsets.UTF_8);
		assertEquals(500, status);
		// Mail failure gives status 500 and an answer text that contains the error code.
		assertTrue(answer.contains("error code: 1"));
		// a page text from the form is shown as text, not as markup
		answer = new String(postForm("/fopserver?MAIL=1&TEMPLATE=report.xsl&DATAFIELD=DATA", "DATA", ORDER, "J4LMAILTO", "bob@localhost",
				"J4LMAILERROR", "<b>Code ERRORCODE</b>"), StandardCharsets.UTF_8);
		// The ERRORCODE placeholder in the supplied page text is replaced by the code, and the
		// markup is HTML-escaped.
		assertEquals("&lt;b&gt;Code 1&lt;/b&gt;", answer);

		// With GreenMail listening on its test SMTP port, the same kind of request now succeeds.
		// It is stopped in the finally block so the port is freed for later runs.
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.start();
		try {
			answer = new String(postForm("/fopserver?MAIL=1&TEMPLATE=report.xsl&DATAFIELD=DATA", "DATA", ORDER, "J4LMAILTO", "bob@localhost",
					"J4LMAILSUBJECT", "Order", "J4LMAILFILENAME", "order.pdf"), StandardCharsets.UTF_8);
			assertEquals(200, status);
			assertTrue(answer.contains("Mail sent successfully"));
			MimeMessage message = greenMail.getReceivedMessages()[0];
			assertEquals("Order", message.getSubject());
			// The attachment is the second body part of the multipart message.
			MimeBodyPart attachment = (MimeBodyPart) ((MimeMultipart) message.getContent()).getBodyPart(1);
			assertEquals("order.pdf", attachment.getFileName());
			assertTrue(attachment.getContentType().toLowerCase().startsWith("application/pdf"));
			assertTrue(text(attachment.getInputStream().readAllBytes()).contains("Item Apple"));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void formObjectBecomesATextField() throws Exception {
		PDDocument document = PDDocument.load(postForm("/fopserver?DATAFIELD=DATA&TEMPLATE=report.xsl", "DATA", ORDER));
		try {
			// The stylesheet yields a form object named customer, and the first item's text must
			// become that AcroForm field's value.
			assertEquals("Apple", document.getDocumentCatalog().getAcroForm().getField("customer").getValueAsString());
		} finally {
			document.close();
		}
	}

	@Test
	public void stylesheetFunctionsReachThePdf() throws Exception {
		String text = text(postForm("/fopserver?DATAFIELD=DATA&TEMPLATE=report.xsl", "DATA", ORDER));
		// Each line shows one stylesheet extension function's result, in the order the stylesheet
		// prints them.
		assertTrue(text.contains("iif=yes\nreplaceStr=a-b-c\nminLines=7\nreverseStr=cba\nformatDate=05/03/2024\n"));
		assertTrue(text.contains("listOfValues=Apple|Pear"));
		// Only the century of the current date is checked, because the rest changes from run to
		// run.
		assertTrue(text.matches("(?s).*currentDate=20\\d\\d.*"));
	}

	@Test
	public void barcodeMarkupGivesTheSymbol() throws Exception {
		PDDocument document = PDDocument.load(postForm("/fopserver?DATAFIELD=DATA&TEMPLATE=report.xsl", "DATA", ORDER));
		try {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
					new PDFRenderer(document).renderImageWithDPI(1, 200))));
			assertEquals("Apple", new AztecReader().decode(bitmap).getText());
		} finally {
			document.close();
		}
	}

	@Test
	public void debugLogsOnlyTheRequestThatAsksForIt() throws Exception {
		post("/fopserver?DEBUG=ON", "text/xml", ORDER.getBytes(StandardCharsets.UTF_8));
		assertTrue(log.toString().contains("Content: " + ORDER));
		// The shared log is cleared so that only the second request, without DEBUG, is judged.
		log.setLength(0);
		post("/fopserver", "text/xml", ORDER.getBytes(StandardCharsets.UTF_8));
		assertFalse(log.toString().contains("Content: "));
	}

	@Test
	public void getIsRefused() throws Exception {
		// A null body makes this a GET, which must give status 500.
		post("/fopserver", null, null);
		assertEquals(500, status);
	}
}
