/*
 * Loads a PDF, gives it a new AcroForm whose default font is Helvetica, and turns each Hashtable
 * of string attributes in formObjects into a text field with one widget on the given page, then
 * saves the document to out. Numeric attributes go through number(), so absent ones fall back to
 * page 1, x and y 0, width 100 and height 20. The document is closed in the finally block even
 * when a step throws.
 */
package com.peltanor.xreport.fop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Adds the form objects found by XMLFormObjectExtractor to a PDF as text fields. Positions and
 * sizes are in points, x and y measured from the top left corner of the page (page 1 by default).
 */
public class FormGenerator {

	public void process(Vector formObjects, InputStream pdf, OutputStream out) throws IOException {
		PDDocument document = PDDocument.load(pdf);
		try {
			PDAcroForm form = new PDAcroForm(document);
			document.getDocumentCatalog().setAcroForm(form);
			PDResources resources = new PDResources();
			resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			form.setDefaultResources(resources);
			// Default appearance: the font resource registered as Helv, at 10 points, in gray
			// level 0 (black); the name must match the key put into the resources above.
			form.setDefaultAppearance("/Helv 10 Tf 0 g");

			for (int i = 0; i < formObjects.size(); i++) {
				Hashtable formObject = (Hashtable) formObjects.elementAt(i);
				// The page attribute is 1-based, while PDFBox counts pages from 0.
				PDPage page = document.getPage((int) number(formObject, "page", 1) - 1);
				float height = number(formObject, "height", 20);
				// The y attribute counts down from the page top, but PDF coordinates count up from
				// the bottom, so it is flipped. On an 842-point page with y 100 and height 20, top
				// is 742 and the rectangle spans 722 to 742.
				float top = page.getMediaBox().getHeight() - number(formObject, "y", 0);

				PDTextField field = new PDTextField(form);
				field.setPartialName((String) formObject.get("name"));
				form.getFields().add(field);

				PDAnnotationWidget widget = field.getWidgets().get(0);
				widget.setRectangle(new PDRectangle(number(formObject, "x", 0), top - height, number(formObject, "width", 100), height));
				widget.setPage(page);
				widget.setPrinted(true);
				// The widget must also sit in the page's annotation list to appear on that page.
				page.getAnnotations().add(widget);

				// The value is set last, once the field has its rectangle, page and default
				// appearance.
				if (formObject.get("value") != null)
					field.setValue((String) formObject.get("value"));
			}
			document.save(out);
		} finally {
			document.close();
		}
	}

	private static float number(Hashtable formObject, String name, float defaultValue) {
		String value = (String) formObject.get(name);
		// A present but non-numeric value throws NumberFormatException.
		return value == null ? defaultValue : Float.parseFloat(value);
	}
}
