/*
 * Writes a DOM tree as XML in the given encoding by recursing from the document element. Elements
 * and attributes are written under their local names, and namespace declarations are dropped. Only
 * text and CDATA content is kept, and it is written escaped, so comments and processing
 * instructions are lost. getLocalName is null for nodes built without namespace support, so the
 * DOM should come from a namespace-aware parser.
 */
package com.peltanor.xreport.fop;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM back as XML without namespaces: elements and attributes under their local names,
 * no prefixes and no xmlns declarations.
 */
public class XMLDocumentWriter {

	public void write(Document document, OutputStream out, String encoding) throws IOException {
		Writer writer = new OutputStreamWriter(out, encoding);
		writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
		write(document.getDocumentElement(), writer);
		// Flushing rather than closing pushes the encoder's buffered bytes into out and leaves the
		// stream open for the caller.
		writer.flush();
	}

	private void write(Node node, Writer writer) throws IOException {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			writer.write("<" + node.getLocalName());
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				// Skips both prefixed declarations such as xmlns:o and the default xmlns
				// attribute.
				if ("xmlns".equals(attribute.getPrefix()) || "xmlns".equals(attribute.getNodeName()))
					continue;
				writer.write(" " + attribute.getLocalName() + "=\"" + escape(attribute.getNodeValue()) + "\"");
			}
			writer.write(">");
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				write(child, writer);
			writer.write("</" + node.getLocalName() + ">");
		} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			writer.write(escape(node.getNodeValue()));
		}
	}

	static String escape(String s) {
		// & is replaced first so that entities added by the later replacements are not escaped
		// again; "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
