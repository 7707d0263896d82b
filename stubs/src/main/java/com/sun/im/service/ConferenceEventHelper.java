// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

import org.w3c.dom.Element;

public class ConferenceEventHelper extends PresenceHelper
{
    public ConferenceEventHelper(String event) throws Exception
    {
	super(event);
    }

    Object tuple(Element e)
    {
	ConferenceEventTuple t = new ConferenceEventTuple();
	t.destination = e.getAttribute("destination");
	t.status = e.getAttribute("status");
	return t;
    }
}
