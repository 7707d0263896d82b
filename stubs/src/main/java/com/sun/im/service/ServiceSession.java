// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// One logged-in connection to the IM server, giving the presence and
// conference services; its thread reads what the server sends.
class ServiceSession extends Thread
    implements CollaborationSession, PresenceSession, ConferenceSession
{
    private Socket _socket;
    private BufferedReader _in;
    private PrintWriter _out;
    private CollaborationSessionListener _listener;
    private BlockingQueue _replies = new LinkedBlockingQueue();
    private Map _conferences = new Hashtable();

    ServiceSession(String serviceUrl, String user, String password,
		   CollaborationSessionListener listener)
	throws CollaborationException
    {
	_listener = listener;
	int colon = serviceUrl.lastIndexOf(':');
	try {
	    _socket = new Socket(serviceUrl.substring(0, colon),
		Integer.parseInt(serviceUrl.substring(colon + 1)));
	    _in = new BufferedReader(new InputStreamReader(
		_socket.getInputStream(), "UTF-8"));
	    _out = new PrintWriter(new OutputStreamWriter(
		_socket.getOutputStream(), "UTF-8"), true);
	} catch (IOException e) {
	    throw new CollaborationException(serviceUrl + ": " + e);
	}
	setDaemon(true);
	start();
	request("LOGIN " + user + " " + password);
    }

    public void run()
    {
	try {
	    String line;
	    while ((line = _in.readLine()) != null) {
		String[] w = line.split(" ", 4);
		ServiceConference c = (ServiceConference)
		    _conferences.get(w.length > 1 ? w[1] : "");
		if (w[0].equals("RSVP") && c != null) {
		    c._statusListener.onRsvp(w[2], w[3].equals("accepted"));
		} else if (w[0].equals("EVENT") && c != null) {
		    c._listener.onEvent(line.substring(line.indexOf('<')));
		} else if (!w[0].equals("INVITE")) {
		    _replies.add(line);
		}
	    }
	} catch (IOException e) {
	}
	boolean broken = !_socket.isClosed();
	logout();
	_replies.add("ERROR connection closed");
	if (broken && _listener != null) {
	    _listener.onError(new CollaborationException("connection broken"));
	}
    }

    synchronized String request(String line)
	throws CollaborationException
    {
	if (_socket.isClosed()) {
	    throw new CollaborationException("not connected");
	}
	_out.println(line);
	String reply = null;
	try {
	    reply = (String)_replies.poll(30, TimeUnit.SECONDS);
	} catch (InterruptedException e) {
	}
	if (reply == null || !reply.startsWith("OK")) {
	    throw new CollaborationException(line + ": " + reply);
	}
	return reply.substring(2).trim();
    }

    public Object accessService(String service)
    {
	if (service.equals("presence") || service.equals("conference")) {
	    return this;
	}
	return null;
    }

    public void logout()
    {
	try {
	    _socket.close();
	} catch (IOException e) {
	}
    }

    public String fetch(String entity)
	throws CollaborationException
    {
	return request("FETCH " + entity);
    }

    public Conference setupConference(ConferenceListener listener, int access)
	throws CollaborationException
    {
	ServiceConference c = new ServiceConference(this, request("SETUP"),
						    listener);
	_conferences.put(c._id, c);
	return c;
    }
}
