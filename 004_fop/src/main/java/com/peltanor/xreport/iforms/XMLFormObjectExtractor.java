package com.peltanor.xreport.iforms;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the form objects in an FO document: the elements of the namespace
 * http://peltanor.com/xreport/iforms (textfield), each given as a Hashtable of its attributes
 * (name, value, page, x, y, width, height).
 */
public class XMLFormObjectExtractor {

	public static final String NAMESPACE = "http://peltanor.com/xreport/iforms";

	/**
	 * Form objects are returned in document order. A document without such elements gives an empty
	 * Vector.
	 */
	public Vector process(InputStream fo) throws Exception {
		final Vector formObjects = new Vector();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// External entities and external DTDs are not loaded while parsing.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.newSAXParser().parse(fo, new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Any element in the namespace counts, whatever its local name. Attributes are
				// keyed by local name, so their prefixes are lost.
				if (NAMESPACE.equals(uri)) {
					Hashtable formObject = new Hashtable();
					for (int i = 0; i < attributes.getLength(); i++)
						formObject.put(attributes.getLocalName(i), attributes.getValue(i));
					formObjects.addElement(formObject);
				}
			}
		});
		return formObjects;
	}
}
