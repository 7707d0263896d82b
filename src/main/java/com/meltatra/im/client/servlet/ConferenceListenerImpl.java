/*
 * Sets up a conference, invites the initiator plus the given entities with a "Welcome!" message,
 * and records who joins. An accepted RSVP and a conference event tuple with status "on" each add
 * the destination to _participants. Both also wake the LeaverThread by setting its _accepted flag
 * under its monitor. main is a command-line driver that logs in, starts one such conference and
 * exits after 20 seconds.
 */
package com.meltatra.im.client.servlet;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ConferenceListenerImpl
    implements ConferenceListener, InviteMessageStatusListener
{
    private Conference _conference;
    private ArrayList _participants = new ArrayList();
    private LeaverThread _leaver;

    public ConferenceListenerImpl(ConferenceSession s,
				  String initiator,
				  String[] entities)
	throws CollaborationException
    {
	_conference = s.setupConference(this, 30);

	// The leaver starts before the invite is sent, so its wait runs alongside the invitation.
	_leaver = new LeaverThread(_conference);
	_leaver.start();

	Message inviteMessage = _conference.createInviteMessage();
	MessagePart part = inviteMessage.newPart();
	part.setContent("Welcome!");
	inviteMessage.addPart(part);
	inviteMessage.addRecipient(initiator);
	for (int i = 0; i < entities.length; i++) {
	    inviteMessage.addRecipient(entities[i]);
	}

	_conference.invite(30, inviteMessage, this);
    }

    public synchronized void onRsvp(String destination,
				    Message message,
				    boolean accepted)
    {
	if (accepted) {
	    _participants.add(destination);
	    // Setting the flag inside the leaver's monitor means a leaver that has not yet begun
	    // waiting sees it and skips the wait.
	    synchronized (_leaver) {
		_leaver._accepted = true;
		_leaver.notify();
	    }
	}
    }

    /**
     * Variant without a message; delegates with a null message.
     */
    public void onRsvp(String destination, boolean accepted)
    {
	onRsvp(destination, null, accepted);
    }

    public synchronized void onError(CollaborationException e)
    {
	e.printStackTrace();
    }
    
    public void onMessageAdded(Message message)
    {
    }

    public void onEvent(String event)
    {
	try {
	    // Parse failures are printed and swallowed, so a bad event never reaches the caller.
	    ConferenceEventHelper ceh = new ConferenceEventHelper(event);
	    Iterator i = ceh.getTuples().iterator();
	    while (i.hasNext()) {
		ConferenceEventTuple cet = (ConferenceEventTuple)i.next();
		if (cet.status.equals("on")) {
		    _participants.add(cet.destination);
		    synchronized (_leaver) {
			_leaver._accepted = true;
			_leaver.notify();
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void main(String[] args)
    {
	// Expects server, initiator and comma-separated entities; fewer arguments throw before any
	// login.
	String server = args[0];
	String initiator = args[1];
	String sEntities = args[2];

	ArrayList alEntities = new ArrayList();
	// StringTokenizer skips empty tokens, so "a,,b" gives two entities.
	StringTokenizer st = new StringTokenizer(sEntities, ",");
	while (st.hasMoreTokens()) {
	    alEntities.add(st.nextToken());
	}
	String[] aEntities = new String[alEntities.size()];
	int j = 0;
	Iterator i = alEntities.iterator();
	while (i.hasNext()) {
	    aEntities[j++] = (String)i.next();
	}

	try {
	    CollaborationSessionFactory factory;
	    factory = new CollaborationSessionFactory();
	    
	    CollaborationSession session;

	    session = factory.getSession(server, "conference_master",
					 "PASSWORD_PLACEHOLDER", null);

	    ConferenceSession cs = (ConferenceSession)session.
		accessService("conference");
	    new ConferenceListenerImpl(cs, initiator, aEntities);
	    // Keeps the session open 20 seconds for the invitations, then logs out; System.exit also
	    // ends the leaver thread.
	    Thread.sleep(20000);
	    session.logout();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	System.exit(0);
    }

}
