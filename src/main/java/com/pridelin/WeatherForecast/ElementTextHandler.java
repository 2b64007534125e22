/*
 * Gives each SAX subclass the trimmed text of an element together with its tag name, so subclasses
 * only compare tag names and store the values.
 */
package com.pridelin.WeatherForecast;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of each element and hands it, trimmed, to endElement(qName, text).
 */
abstract class ElementTextHandler extends DefaultHandler {
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Cleared only at start tags, so an element that has children gets the text from its last
		// child's start onward, not its own whole text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		endElement(qName, text.toString().trim());
	}

	protected abstract void endElement(String qName, String text);
}
