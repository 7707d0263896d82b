// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PresenceHelper
{
    private Collection _tuples = new ArrayList();

    public PresenceHelper(String document) throws Exception
    {
	NodeList nl = DocumentBuilderFactory.newInstance()
	    .newDocumentBuilder()
	    .parse(new InputSource(new StringReader(document)))
	    .getElementsByTagName("tuple");
	for (int i = 0; i < nl.getLength(); i++) {
	    _tuples.add(tuple((Element)nl.item(i)));
	}
    }

    Object tuple(Element e)
    {
	return new PresenceTuple(e.getAttribute("status"));
    }

    public Collection getTuples()
    {
	return _tuples;
    }
}
