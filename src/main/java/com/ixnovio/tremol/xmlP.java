/*
 * Parses a whole XML string into a DOM Document through a fresh default builder, and malformed
 * input throws instead of giving a result.
 */
package com.ixnovio.tremol;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Parses the receipt XML that PrintBon prints. */
public class xmlP {
	public Document getDomElement(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}
}
