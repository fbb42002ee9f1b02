package com.peltanor.xreport.fop;

import com.peltanor.xreport.iforms.XMLFormObjectExtractor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.apps.PageSequenceResults;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FOProcessor {

	private FopFactory fopFactory;

	private static boolean initialized = false;

	private String userConfigFile = null;

	/**
	 * The logging setup in init runs once per JVM, because the flag is static; each instance still
	 * gets its own FopFactory.
	 */
	public FOProcessor() {
		this.init();
		fopFactory = FopFactory.newInstance();
	}

	/**
	 * Sets a user configuration file for the fop factory. Ignored if null or empty.
	 * 
	 * @param configFile
	 */
	public void setConfigFile(String configFile) {
		// The path is stored even when null or empty, but only a non-empty value reaches the
		// factory; a load failure is printed and the previous configuration stays in effect.
		userConfigFile = configFile;
		if (userConfigFile != null && userConfigFile.length() > 0) {
			try {
				fopFactory.setUserConfig(userConfigFile);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void init() {
		if (!initialized) { // avoid init twice
			// Turn off the log by default
			LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
			initialized = true;
		}
	}

	private static XMLReader createReader() throws TransformerException {
		try {
			SAXParser reader = new SAXParser();
			// Turning off external entities and external DTD loading keeps the parser from
			// fetching or expanding outside resources named in the input.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return reader;
		} catch (SAXException e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * Parses the input into a DOM and writes it back through XMLDocumentWriter in the same
	 * encoding, returning the bytes so the caller can read them again.
	 */
	public byte[] removeNSFromXML(InputStream xmlStream, String encoding) throws Exception {

		DOMParser parser = new DOMParser();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		InputSource is = new InputSource(xmlStream);
		is.setEncoding(encoding);

		parser.parse(is);

		Document document = parser.getDocument();
		ByteArrayOutputStream os2 = new ByteArrayOutputStream();
		XMLDocumentWriter dw = new XMLDocumentWriter();
		dw.write(document, os2, encoding);
		return os2.toByteArray();

	}

	/**
	 * Defaults the XML encoding to UTF-8 and keeps namespaces.
	 */
	public void process(InputStream xmlStream, InputStream xsltStream, OutputStream os) throws Exception {
		process(xmlStream, "UTF-8", xsltStream, os, false);
	}

	public void process(InputStream xmlStream, InputStream xsltStream, OutputStream os, boolean removeNS) throws Exception {
		process(xmlStream, "UTF-8", xsltStream, os, removeNS);

	}

	public void process(InputStream xmlStream, String xmlEncoding, InputStream xsltStream, OutputStream os) throws Exception {
		process(xmlStream, xmlEncoding, xsltStream, os, false);
	}

	public void process(InputStream xmlStream, String xmlEncoding, InputStream xsltStream, OutputStream os, boolean removeNS) throws Exception {

		ByteArrayOutputStream fo = new ByteArrayOutputStream();

		// The stripped document replaces the caller's stream, so the original stream is closed
		// here and later steps read only the in-memory copy.
		if (removeNS) {
			byte[] bytes = removeNSFromXML(xmlStream, xmlEncoding);
			xmlStream.close();
			xmlStream = new ByteArrayInputStream(bytes);
		}

		// generateFO closes the buffer it writes to; toByteArray still works on a closed
		// ByteArrayOutputStream.
		generateFO(xmlStream, xmlEncoding, xsltStream, fo);

		XMLFormObjectExtractor extractor = new XMLFormObjectExtractor();

		byte[] foData = fo.toByteArray();

		// The FO bytes are scanned for form objects before rendering, so the choice of plain or
		// form-filled output depends on the generated FO, not on the input XML.
		Vector formObjectsVector = extractor.process(new ByteArrayInputStream(foData));

		// With no form objects the PDF goes straight to the caller's stream; otherwise it is
		// buffered in memory and passed to FormGenerator, which writes the final output.
		if (formObjectsVector.size() == 0) {
			generatePDF(new ByteArrayInputStream(foData), os);
		} else {
			// render to a temporary PDF first, then add the form objects to it
			ByteArrayOutputStream tmpPdfos = new ByteArrayOutputStream();
			generatePDF(new ByteArrayInputStream(foData), tmpPdfos);
			FormGenerator gen = new FormGenerator();
			gen.process(formObjectsVector, new ByteArrayInputStream(tmpPdfos.toByteArray()), os);

		}

	}

	/**
	 * Converts an FO document (passed as an InputStream) into a PDF document
	 * (written to an OutputStream).
	 * 
	 * @param foIn
	 *            InputStream that contains the XSL:FO formatted document.
	 * @param outStream
	 *            OutputStream the PDF document is written to.
	 * @throws Exception
	 *             If the TrAX setup, the XSLT processing or the rendering fails,
	 *             or in case of an I/O problem
	 */
	public void generatePDF(InputStream foIn, OutputStream outStream) throws Exception {

		// The caller's stream is wrapped in a buffer, and closing that buffer in finally also
		// closes outStream, so the caller cannot write to it after this returns.
		OutputStream out = null;

		try {

			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
			// Setup output stream. Note: Using BufferedOutputStream
			// for performance reasons (helpful with FileOutputStreams).
			out = new BufferedOutputStream(outStream);

			// Construct fop with desired output format
			Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);

			// Setup JAXP using identity transformer
			TransformerFactory factory = new TransformerFactoryImpl();
			// An identity transformer copies the FO unchanged into FOP's SAX handler; no
			// stylesheet is applied at this stage.
			Transformer transformer = factory.newTransformer();

			// Setup input stream
			Source src = new SAXSource(createReader(), new InputSource(foIn));

			// Resulting SAX events (the generated FO)
			// must be piped through to FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			// Start transformation and rendering process
			transformer.transform(src, res);

			// Result processing
			FormattingResults foResults = fop.getResults();
			// The page sequence results are read but not used.
			List pageSequences = foResults.getPageSequences();
			Iterator it = pageSequences.iterator();
			while (it.hasNext()) {
				PageSequenceResults pageSequenceResults = (PageSequenceResults) it.next();
			}

		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * The encoding is used both as the stylesheet's system id argument and to decode the XML; out
	 * is always closed, even if the transform fails.
	 */
	public void generateFO(InputStream xml, String xmlEncoding, InputStream xslt, OutputStream out) throws IOException, TransformerException {

		try {
			// Setup XSLT
			TransformerFactory factory = new TransformerFactoryImpl();
			Transformer transformer = factory.newTransformer(new StreamSource(xslt, xmlEncoding));

			// Setup input for XSLT transformation
			Source src = new SAXSource(createReader(), new InputSource(new InputStreamReader(xml, xmlEncoding)));

			// The generated FO is written to the output stream
			Result res = new StreamResult(out);

			// Start XSLT transformation
			transformer.transform(src, res);
		} finally {
			out.close();
		}
	}

	public static void main(String[] args) {

		try {
			FOProcessor proc = new FOProcessor();

			proc.process(new FileInputStream("c:\\dw\\c\\qsysprt.xml"), "UTF-8", new FileInputStream("c:\\dw\\c\\a1.fo"), new FileOutputStream("c:\\dw\\c\\report2.pdf"), true);

			System.out.println("OK");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
