/*
 * Applies an XSLT stylesheet read from a stream to XML passed as a string and returns the result
 * as text, parsing through the reader from createXMLReader and writing into an in-memory buffer.
 */
package com.lannora.watersporter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSLT {
	public static String parseHtml(String xml, InputStream xslt)
			throws TransformerException {
		
		
		Source xmlSource = new SAXSource(createXMLReader(),
				new InputSource(new StringReader(xml)));
		Source xslSource = new StreamSource(xslt);

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		// the factory pattern supports different XSLT processors
		TransformerFactory transFact = TransformerFactory.newInstance();
		// A new factory and transformer are built on every call, and nothing is cached between
		// calls.
		Transformer trans = transFact.newTransformer(xslSource);

		StreamResult result = new StreamResult(outStream);

		trans.transform(xmlSource, result); // transform and send output

		// The bytes are decoded with the platform default charset, whatever output encoding the
		// stylesheet declares.
		return outStream.toString();
	} /* end parseHtml() */

	private static XMLReader createXMLReader() throws TransformerException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// XSLT patterns match on namespace URIs, which the reader reports only when namespace
			// aware.
			spf.setNamespaceAware(true);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			// Every external entity or DTD reference gets the same inline reader, so nothing is
			// fetched from the systemId.
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			return reader;
		} catch (ParserConfigurationException e) {
			// Both configuration and SAX failures are wrapped, so callers handle only
			// TransformerException.
			throw new TransformerException(e);
		} catch (SAXException e) {
			throw new TransformerException(e);
		}
	}
}
