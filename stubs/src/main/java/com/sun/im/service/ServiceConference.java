// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

import java.util.Iterator;

class ServiceConference implements Conference
{
    private ServiceSession _session;
    String _id;
    ConferenceListener _listener;
    InviteMessageStatusListener _statusListener;

    ServiceConference(ServiceSession session, String id,
		      ConferenceListener listener)
    {
	_session = session;
	_id = id;
	_listener = listener;
    }

    public InviteMessage createInviteMessage()
    {
	return new ServiceMessage();
    }

    public void invite(int timeout, Message message,
		       InviteMessageStatusListener listener)
	throws CollaborationException
    {
	_statusListener = listener;
	ServiceMessage m = (ServiceMessage)message;
	Iterator i = m._recipients.iterator();
	while (i.hasNext()) {
	    _session.request("INVITE " + _id + " " + i.next() + " " +
			     m._content);
	}
    }

    public void leave()
    {
	try {
	    _session.request("LEAVE " + _id);
	} catch (CollaborationException e) {
	    throw new IllegalStateException(e.getMessage());
	}
    }
}
