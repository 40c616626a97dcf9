/*
 * SAX handler that turns a book list XML document into KMBook objects: a book start tag creates a
 * book with its lowercased id attribute, the text of each child element is gathered by characters
 * and stored on that book when the element ends, and the book end tag appends it to the list
 * returned by getItemsList.
 */
package com.privorix.km;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KMBookListParsingHandler extends DefaultHandler {

	boolean										currentElement		= false;
	String										currentValue			= "";
	Attributes									currentAttributes	= null;
	KMBook										mBook							= null;

	private ArrayList<KMBook>		itemsList					= new ArrayList<KMBook>();

	public ArrayList<KMBook> getItemsList() {

		return itemsList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentElement = true;
		// The text buffer is reset at every start tag because characters may deliver one element's
		// text in several pieces, which are joined.
		currentValue = "";
		currentAttributes = attributes;

		if (localName.equals("book")) // item tag begins
		{
			// Initialize a new book
			mBook = new KMBook();
			mBook.setId(attributes.getValue("id").toLowerCase());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Clearing the flag makes characters ignore text that follows a closing tag, such as
		// whitespace between elements.
		currentElement = false;

		// Tag names are matched ignoring case, unlike the case-sensitive book check in
		// startElement, and unrecognized tags are skipped.
		if (localName.equalsIgnoreCase("version")) {
			mBook.setVersion(currentValue);
		} else if (localName.equalsIgnoreCase("title")) {
			mBook.setTitle(currentValue);
		} else if (localName.equalsIgnoreCase("description")) {
			mBook.setDescription(currentValue);
		} else if (localName.equalsIgnoreCase("price")) {
			mBook.setPrice(currentValue);
		} else if (localName.equalsIgnoreCase("rating")) {
			mBook.setRating(currentValue);
		} else if (localName.equalsIgnoreCase("thumbnailPath")) {
			mBook.setThumbnailURLString(currentValue);
		} else if (localName.equalsIgnoreCase("preview")) {
			mBook.setPreviewURLString(currentValue);
		} else if (localName.equalsIgnoreCase("content")) {
			mBook.setContentURLString(currentValue);
		} else if (localName.equalsIgnoreCase("publisher")) {
			mBook.setPublicationName(currentValue);
		} else if (localName.equalsIgnoreCase("language")) {
			mBook.setPublicationLanguage(currentValue);
		} else if (localName.equalsIgnoreCase("year")) {
			mBook.setPublicationYear(currentValue);
		} else if (localName.equalsIgnoreCase("book")) {
			itemsList.add(mBook);
		}

		currentAttributes = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (currentElement) {
			currentValue = currentValue + new String(ch, start, length);
		}
	}
}
