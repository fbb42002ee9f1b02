package com.peltanor.rbarcode.common;

import com.peltanor.raztec.AztecCodeFacade;

/**
 * Gives the generator for a bar type element's name, or null for an unknown type.
 */
public class BarcodeGeneratorFactory {

	public static IBarcodeGenerator getGenerator(String barType) {
		// Matching ignores case, so AZTEC and Aztec give the same generator.
		if ("aztec".equalsIgnoreCase(barType))
			return new AztecCodeFacade();
		return null;
	}
}
