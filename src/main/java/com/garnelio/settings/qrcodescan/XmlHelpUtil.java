/*
 * Thin wrapper around one XStream instance for converting objects to XML and back. The no-argument
 * constructor builds a DOM-driver instance with annotation autodetection, while the other uses the
 * caller's configured instance.
 */
package com.garnelio.settings.qrcodescan;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.io.OutputStream;

public class XmlHelpUtil {

	private XStream mXstream;

	public XmlHelpUtil() {
		mXstream = new XStream(new DomDriver());
		mXstream.autodetectAnnotations(true);
	}

	public XmlHelpUtil(XStream xstream) {
		mXstream = xstream;
	}

	public XStream getXStream() {
		return mXstream;
	}

	public String JavaObjToXml(Object source) {
		return mXstream.toXML(source);
	}

	public void JavaObjToXml(Object source, OutputStream out) {
		mXstream.toXML(source, out);
	}

	/**
	 * Fills the given object from the XML and returns the result.
	 */
	public Object XmlToObj(String xml, Object source) {
		return mXstream.fromXML(xml, source);
	}

	public Object XmlToObj(InputStream in, Object source) {
		return mXstream.fromXML(in, source);
	}

}
