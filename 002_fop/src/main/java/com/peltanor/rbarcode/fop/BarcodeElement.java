/*
 * Turns barcode markup held in an FOP extension element into an SVG document that FOP can lay out.
 * processNode calls the parent's processing and then createBasicDocument. Later, getDOMDocument or
 * getDimension triggers toSVG lazily. toSVG takes the root's first child element as the barcode
 * type, collects that element's children into properties, has a generator paint the barcode
 * through Batik's SVGGraphics2D, and swaps the SVG in for the markup. The rendered flag stops
 * repeat conversion after a success and picks the namespace reported by getNamespaceURI.
 */
package com.peltanor.rbarcode.fop;

import com.peltanor.rbarcode.common.BarcodeGeneratorFactory;
import com.peltanor.rbarcode.common.IBarcodeGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.util.Properties;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.fop.apps.FOPException;
import org.apache.fop.fo.FONode;
import org.apache.fop.fo.PropertyList;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;

public class BarcodeElement extends BarcodeObj {

	/**
	 * Width and height come from the generator's image in toSVG, and both are reset to 0 when
	 * conversion throws.
	 */
	private float width;

	private float height;

	/**
	 * Becomes true only after a successful conversion, once doc holds SVG rather than the barcode
	 * markup.
	 */
	private boolean rendered = false;

	public BarcodeElement(FONode parent) {
		super(parent);
	}

	@Override
	public void processNode(String elementName, Locator locator, Attributes attlist, PropertyList propertyList)
			throws FOPException {

		super.processNode(elementName, locator, attlist, propertyList);

		createBasicDocument();

	}

		public void toSVG() {
			try{
			if (!rendered) {

				Properties props = new Properties();

				Properties additionalProps = new Properties();

				Node bcElement = doc.getFirstChild();

				Node barTypeElement = null;

				NodeList rootChildren = bcElement.getChildNodes();

				// Text and whitespace nodes are skipped. If no element child exists,
				// barTypeElement stays null, the next line throws, and the catch block sets the
				// size to 0 x 0.
				for (int i = 0; i < rootChildren.getLength(); i++) {
					if (rootChildren.item(i).getNodeType() == Node.ELEMENT_NODE) {
						barTypeElement = rootChildren.item(i);
						break;
					}
				}

				NodeList list = barTypeElement.getChildNodes();

				for (int i = 0; i < list.getLength(); i++) { 

					if (list.item(i) == null)
						continue;

					if (list.item(i).getNodeType() != Node.ELEMENT_NODE)
						continue;

					if (list.item(i).getNodeName() == null)
						continue;

					// Each name/value pair keeps its original case. For example, a name of x with
					// a value of 1 gives additionalProps x=1, and a missing name or value stays an
					// empty string.
					if (list.item(i).getNodeName().equalsIgnoreCase("additionalProperties")) {

						String name = "";
						String val = "";

						NodeList additionalChildren = list.item(i).getChildNodes();
						for (int j = 0; j < additionalChildren.getLength(); j++) {

							Node child = additionalChildren.item(j);

							if (child.getNodeName().equalsIgnoreCase("name"))
								name = child.getFirstChild().getNodeValue();
							if (child.getNodeName().equalsIgnoreCase("value"))
								val = child.getFirstChild().getNodeValue();
						}

						additionalProps.put (name,val);
						
					} else {

						// Any other element becomes an uppercased key holding its first child's
						// text, so a message element containing 123 gives MESSAGE=123.
						String name = list.item(i).getNodeName();
						String val = list.item(i).getFirstChild().getNodeValue();
						props.put(name.toUpperCase(), val);
					}

				}
				// The nested Properties object travels inside props under this fixed,
				// non-uppercased key.
				props.put("additionalProperties", additionalProps);

				// The type element's own name selects the generator.
				IBarcodeGenerator generator = BarcodeGeneratorFactory.getGenerator(barTypeElement.getNodeName());

				generator.createBarcode(props);

				Image image = generator.createImage();

				// Get a DOMImplementation.
				DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();

				// Create an instance of org.w3c.dom.Document.
				String svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
				Document svgdocument = impl.createDocument(svgNS, "svg", null);

				// Create an instance of the SVG Generator.
				SVGGraphics2D svgGraphics = new SVGGraphics2D(svgdocument);

				// The image is used only for its size, which becomes the SVG canvas size and the
				// width and height attributes.
				int w = image.getWidth(null);
				int h = image.getHeight(null);

				svgGraphics.setSVGCanvasSize(new Dimension(w, h));

				svgGraphics.setColor (Color.black);
				generator.paintBarcode(svgGraphics);

				Element root = svgGraphics.getRoot();

				// The painted root is imported into a fresh document, because its nodes belong to
				// svgdocument.
				Document sdoc = impl.createDocument(svgNS, "svg", null);

				Node node = sdoc.importNode(root, true);

				((SVGOMDocument) sdoc).getRootElement().appendChild(node);

				sdoc.getDocumentElement().setAttributeNS(null, "width", "" + w);
				sdoc.getDocumentElement().setAttributeNS(null, "height", "" + h);

				width = w;
				height = h;

				doc = sdoc;

				// Set once the SVG replaces the markup; on failure the caught throwable leaves
				// the size at 0 x 0 and the document unchanged.
				rendered = true;

			}
			} catch (Throwable t) {
				// Any throwable, including a missing text child, is caught here, so rendered stays
				// false and a later call retries.
				t.printStackTrace();
				width = 0;
				height = 0;
			} 
		}

	/**
	 * return the DOM Document containing the SVG.
	 */
	public Document getDOMDocument() {
		toSVG();
		return doc;
	}

	/**
	 * return the namespace uri of the document implementation
	 */
	public String getNamespaceURI() {
		// Before conversion, doc still holds markup in the element's own namespace.
		if (!rendered)
			return NAMESPACE;
		else
			return SVGDOMImplementation.SVG_NAMESPACE_URI;
	}

	/**
	 * Returns the size of the barcode, rendering it to SVG first if needed.
	 */
	public Point2D getDimension(Point2D view) {
		// Conversion must run first, because the size is only known after rendering.
		toSVG();

		return new Point2D.Float(width, height);
	}

}
