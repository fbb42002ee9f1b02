package com.peltanor.rbarcode.fop;

import java.util.HashMap;

import org.apache.fop.fo.ElementMapping;
import org.apache.fop.fo.FONode;

/**
 * Maps the barcode namespace for FOP: the root element barcode makes a BarcodeElement, every other
 * element a BarcodeObj.
 */
public class BarcodeElementMapping extends ElementMapping {

	public BarcodeElementMapping() {
		namespaceURI = BarcodeObj.NAMESPACE;
	}

	protected void initialize() {
		// The null check builds the map only on the first call.
		if (foObjs == null) {
			foObjs = new HashMap<String, Maker>();
			foObjs.put("barcode", new BarcodeElementMaker());
			// DEFAULT catches every element name other than barcode, such as aztec or code.
			foObjs.put(DEFAULT, new BarcodeObjMaker());
		}
	}

	static class BarcodeElementMaker extends ElementMapping.Maker {
		public FONode make(FONode parent) {
			return new BarcodeElement(parent);
		}
	}

	static class BarcodeObjMaker extends ElementMapping.Maker {
		public FONode make(FONode parent) {
			return new BarcodeObj(parent);
		}
	}
}
