/*
 * Tests FOProcessor directly, without the server. The pdf helper renders a fixed note through
 * template.fo and returns the PDF bytes as a string so tests can search its raw content. The tests
 * cover the effect of a user configuration file, namespace removal from XML, and Arabic shaping in
 * the stylesheet extension.
 */
package com.peltanor.xreport.fop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FOProcessorTest {

	static String pdf(FOProcessor processor) throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		processor.process(new ByteArrayInputStream("<note>Hello</note>".getBytes(StandardCharsets.UTF_8)),
				FOProcessorTest.class.getClassLoader().getResourceAsStream("template.fo"), pdf);
		// ISO-8859-1 maps each byte to exactly one char, so binary PDF bytes survive and
		// uncompressed text operators can be searched.
		return new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void configFileChangesWhatFopDoes() throws Exception {
		// content streams are compressed unless the configuration turns the filters off
		assertFalse(pdf(new FOProcessor()).contains("(note: Hello)"));
		// The configuration sets the PDF renderer's filter list to null, which turns off stream
		// compression. With that, the text operator (note: Hello) appears literally in the output.
		File config = new File("target/fopUserConfig.xml");
		FileWriter writer = new FileWriter(config);
		writer.write("<fop version='1.0'><renderers><renderer mime='application/pdf'>"
				+ "<filterList><value>null</value></filterList></renderer></renderers></fop>");
		writer.close();
		FOProcessor processor = new FOProcessor();
		processor.setConfigFile(config.getPath());
		assertTrue(pdf(processor).contains("(note: Hello)"));
	}

	@Test
	public void removeNSKeepsLocalNamesOnly() throws Exception {
		String xml = "<o:order xmlns:o='urn:o' xmlns='urn:d' o:id='7'><item>A &amp; B</item></o:order>";
		byte[] out = new FOProcessor().removeNSFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
		// Both namespace declarations and the o prefix are gone, o:id is written as id, and the
		// escaped ampersand stays escaped.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order id=\"7\"><item>A &amp; B</item></order>",
				new String(out, StandardCharsets.UTF_8));
	}

	@Test
	public void toArabicShapesItsArgument() {
		// two beh letters: reversed into visual order, final form then initial form
		assertEquals("\ufe90\ufe91", XLSTExtension.toArabic("\u0628\u0628"));
	}
}
