package com.peltanor.rbarcode.fop;

import org.apache.fop.fo.FONode;
import org.apache.fop.fo.XMLObj;

/**
 * Element of the barcode namespace; its markup is kept as DOM in the enclosing BarcodeElement.
 */
public class BarcodeObj extends XMLObj {

	/**
	 * This must match the xmlns of the markup; elements in any other namespace are not mapped
	 * here.
	 */
	public static final String NAMESPACE = "http://peltanor.com/j4lbarcode/fop";

	public BarcodeObj(FONode parent) {
		super(parent);
	}

	public String getNamespaceURI() {
		return NAMESPACE;
	}

	/**
	 * Prefix used when the markup is written out.
	 */
	public String getNormalNamespacePrefix() {
		return "barcode";
	}
}
