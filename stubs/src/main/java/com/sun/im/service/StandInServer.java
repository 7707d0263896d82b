// Stand-in for the IM server behind the client API: a line-based text
// server on loopback that holds who is logged in, with which status, and
// the conferences. It does no sign-in check. See README.md.
package com.sun.im.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StandInServer extends Thread
{
    private static Map _users = new HashMap();
    private static Map _conferences = new HashMap();
    private static Map _inviters = new HashMap();
    private static int _count = 0;

    private Socket _socket;
    private PrintWriter _out;
    private String _user;
    private String _status;

    StandInServer(Socket socket)
    {
	_socket = socket;
    }

    public static void main(String[] args)
	throws IOException
    {
	int port = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
	ServerSocket ss = new ServerSocket(port, 50,
					   InetAddress.getLoopbackAddress());
	System.out.println("IM stand-in server on localhost:" + port);
	while (true) {
	    new StandInServer(ss.accept()).start();
	}
    }

    public void run()
    {
	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(
		_socket.getInputStream(), "UTF-8"));
	    _out = new PrintWriter(new OutputStreamWriter(
		_socket.getOutputStream(), "UTF-8"), true);
	    String line;
	    while ((line = in.readLine()) != null) {
		synchronized (_users) {
		    _out.println(handle(line.trim().split(" +", 4)));
		}
	    }
	} catch (IOException e) {
	}
	synchronized (_users) {
	    if (_users.get(_user) == this) {
		_users.remove(_user);
	    }
	}
	try {
	    _socket.close();
	} catch (IOException e) {
	}
    }

    private String handle(String[] w)
    {
	String command = w[0].toUpperCase();
	if (command.equals("LOGIN") && w.length > 1) {
	    _user = w[1];
	    _status = "OPEN";
	    _users.put(_user, this);
	    return "OK";
	}
	if (_user == null) {
	    return "ERROR log in first";
	}
	if (command.equals("STATUS") && w.length > 1) {
	    _status = w[1].toUpperCase();
	    return "OK";
	}
	if (command.equals("FETCH") && w.length > 1) {
	    StandInServer s = (StandInServer)_users.get(w[1]);
	    return "OK <presence entity=\"" + w[1] + "\"><tuple status=\"" +
		(s == null ? "CLOSED" : s._status) + "\"/></presence>";
	}
	if (command.equals("SETUP")) {
	    String id = "c" + ++_count;
	    List members = new ArrayList();
	    members.add(_user);
	    _conferences.put(id, members);
	    return "OK " + id;
	}
	List members = (List)_conferences.get(w.length > 1 ? w[1] : "");
	if (members == null) {
	    return "ERROR unknown command or conference";
	}
	if (command.equals("INVITE") && w.length > 2) {
	    _inviters.put(w[1] + " " + w[2], _user);
	    send(w[2], "INVITE " + w[1] + " " + _user + " " +
		 (w.length > 3 ? w[3] : ""));
	    return "OK";
	}
	if (command.equals("ACCEPT") || command.equals("DECLINE")) {
	    String inviter = (String)_inviters.remove(w[1] + " " + _user);
	    if (inviter == null) {
		return "ERROR not invited";
	    }
	    boolean accepted = command.equals("ACCEPT");
	    send(inviter, "RSVP " + w[1] + " " + _user + " " +
		 (accepted ? "accepted" : "declined"));
	    if (accepted) {
		members.add(_user);
		event(w[1], members, "on");
	    }
	    return "OK";
	}
	if (command.equals("LEAVE") && members.remove(_user)) {
	    event(w[1], members, "off");
	    return "OK";
	}
	return "ERROR unknown command";
    }

    private void event(String id, List members, String status)
    {
	Iterator i = members.iterator();
	while (i.hasNext()) {
	    send((String)i.next(), "EVENT " + id + " <event conference=\"" +
		 id + "\"><tuple destination=\"" + _user + "\" status=\"" +
		 status + "\"/></event>");
	}
    }

    private void send(String user, String line)
    {
	StandInServer s = (StandInServer)_users.get(user);
	if (s != null) {
	    s._out.println(line);
	}
    }
}
