/*
 * Runs a small FO document through FOP to PDF, renders the first page with PDFBox and decodes it
 * with AztecReader. This checks that barcode markup inside fo:instream-foreign-object ends up as a
 * readable Aztec symbol.
 */
package com.peltanor.rbarcode.fop;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;

public class BarcodeElementTest {

	/**
	 * The barcode root element uses the namespace of BarcodeObj.NAMESPACE, which
	 * BarcodeElementMapping maps to a BarcodeElement; the 30 mm page with 5 mm margins leaves a 20
	 * mm body.
	 */
	static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
			+ "<fo:layout-master-set><fo:simple-page-master master-name='A4' page-width='30mm' page-height='30mm' margin='5mm'>"
			+ "<fo:region-body display-align='center'/></fo:simple-page-master></fo:layout-master-set>"
			+ "<fo:page-sequence master-reference='A4'><fo:flow flow-name='xsl-region-body'><fo:block text-align='center'>"
			+ "<fo:instream-foreign-object>"
			+ "<barcode xmlns='http://peltanor.com/j4lbarcode/fop'>"
			+ "<aztec><code>Invoice 4711</code><moduleSize>2</moduleSize><margin>4</margin></aztec>"
			+ "</barcode></fo:instream-foreign-object></fo:block></fo:flow></fo:page-sequence></fo:root>";

	@Test
	public void barcodeMarkupPutsTheSymbolIntoThePdf() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		FopFactory fopFactory = FopFactory.newInstance();
		Fop fop = fopFactory.newFop("application/pdf", fopFactory.newFOUserAgent(), pdf);
		// An identity transform feeds the FO text as SAX events into FOP's handler, which writes
		// the PDF into the byte stream.
		TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(FO)),
				new SAXResult(fop.getDefaultHandler()));

		PDDocument document = PDDocument.load(pdf.toByteArray());
		try {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
					new PDFRenderer(document).renderImageWithDPI(0, 200))));
			assertEquals("Invoice 4711", new AztecReader().decode(bitmap).getText());
		} finally {
			// The document is closed even when decoding fails.
			document.close();
		}
	}
}
