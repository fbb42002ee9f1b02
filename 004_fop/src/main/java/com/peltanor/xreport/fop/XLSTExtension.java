/*
 * Static string helpers: a conditional pick, regex replacement, line padding, reversal, Arabic
 * shaping, date formatting and pipe-joining of DOM node values. The methods share no state.
 */
package com.peltanor.xreport.fop;

import com.peltanor.xreport.Util;

import java.text.AttributedString;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.batik.gvt.text.ArabicTextHandler;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XLSTExtension {

	public static void main(String[] args) {
		toArabic("");
		
	}
	
	public static String iif (String condition, String val, String valElse){
		
		if (condition==null) return valElse;
		
		// Only "true" or "1", in any letter case, selects val; any other text, such as "yes",
		// yields valElse.
		if (condition.equalsIgnoreCase("true") || condition.equalsIgnoreCase("1")) 
			return val;
		else
			return valElse;
	}
	
	public static String replaceStr (String inStr, String searchStr, String replaceStr){
		// searchStr is a regular expression, so characters such as "." or "|" act as regex
		// operators.
		return inStr.replaceAll(searchStr, replaceStr);
		
	}
	
	
	public static String minLines (String ps, int lines){
	
		String s=ps;
    	// Turning CRLF and lone CR into LF lets one count cover all three line-ending styles; e.g.
    	// "a\r\nb" with lines=3 counts one break and appends two "\r\n" to the unchanged original.
    	s=s.replaceAll("\r\n","\r");
    	s=s.replaceAll("\r","\n");
    	int p= s.indexOf("\n");

    	int count=0;
    	while (p>=0){
    		count ++;
    		p=s.indexOf("\n",p+1);
    	}
    	for (int i=count; i<lines; i++)
    		ps = ps + "\r\n";

    	return ps;
		
	}

	public static String reverseStr(String inStr){
		String s = "";
		for (int i=0; i<inStr.length(); i++)
			s = inStr.charAt(i) + s;
		
		return s;
	}
	
	/**
	 * Shapes the argument: reversed, then each Arabic letter in its contextual form.
	 */
	public static String toArabic (String inStr) {
		   // Forms are assigned to the already reversed sequence, so each letter's contextual form
		   // follows the reversed order.
		   AttributedString text = new AttributedString(reverseStr (inStr));
		   AttributedString formed = ArabicTextHandler.assignArabicForms(text);
		   return ArabicTextHandler.createSubstituteString(formed.getIterator());
		 }
	
	public static String currentDate(String format) {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dfOut = new SimpleDateFormat(format);
		try {
			return dfOut.format(c.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

	/**************************************************************************
	 * Formats a date using the default input format yyyy-MM-dd'T'HH:mm:ssZ.
	 * @param inputDate
	 * @param outputFormat
	 * @return
	 */
	public static String formatDate(String inputDate,String outputFormat) {
		 return formatDate(inputDate, "yyyy-MM-dd'T'HH:mm:ssZ", outputFormat);
	}

	public static String formatDate(String inputDate, String inputFormat, String outputFormat) {
		if (inputDate.trim().equalsIgnoreCase(""))
			return "";
		// Double quotes become single quotes, which SimpleDateFormat uses to quote literal text.
		inputFormat=Util.replaceAll(inputFormat,"\"","'");
		SimpleDateFormat dfIn = new SimpleDateFormat(inputFormat);
		SimpleDateFormat dfOut = new SimpleDateFormat(outputFormat);
		try {
			return dfOut.format(dfIn.parse(inputDate));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If parsing or formatting fails, the caller gets the input back unchanged.
		return inputDate;

	}
	
	public static String listOfValues(NodeList nlist) {
		String list="";
		String value="";
		for (int i=0; i<nlist.getLength();i++) {
			Node n = nlist.item(i);
			// Attributes contribute their value and elements their first child's value; e.g.
			// attributes "a" and "b" give "a|b".
			if (n.getNodeType()==Node.ATTRIBUTE_NODE) 
				value = n.getNodeValue();
			else if (n.getNodeType() == Node.ELEMENT_NODE && n.getChildNodes().getLength()>0 ) {
				value=n.getFirstChild().getNodeValue();
			} 
			
			if (i>0) list +="|"; 
			list += value;
		}
		return list;
	}
}
