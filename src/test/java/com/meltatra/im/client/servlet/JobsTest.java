package com.meltatra.im.client.servlet;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Each job against the stand-in IM server in its own process, with users
// at sockets.
public class JobsTest
{
    static int _port;
    static Process _server;

    @BeforeClass
    public static void startServer()
	throws Exception
    {
	ServerSocket ss = new ServerSocket(0);
	_port = ss.getLocalPort();
	ss.close();
	_server = java("com.sun.im.service.StandInServer", "" + _port);
	new BufferedReader(new InputStreamReader(
	    _server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer()
    {
	_server.destroy();
    }

    static Process java(String... args)
	throws IOException
    {
	List command = new ArrayList(Arrays.asList(System.getProperty(
	    "java.home") + "/bin/java", "-cp", "target/classes"));
	command.addAll(Arrays.asList(args));
	return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    static class User
    {
	Socket _socket;
	BufferedReader _in;
	PrintWriter _out;

	User(String name)
	    throws IOException
	{
	    _socket = new Socket("localhost", _port);
	    _socket.setSoTimeout(25000);
	    _in = new BufferedReader(new InputStreamReader(
		_socket.getInputStream()));
	    _out = new PrintWriter(_socket.getOutputStream(), true);
	    send("LOGIN " + name + " pw");
	    expect("OK");
	}

	void send(String line)
	{
	    _out.println(line);
	}

	String expect(String text)
	    throws IOException
	{
	    String line;
	    while (!(line = _in.readLine()).contains(text)) {
	    }
	    return line;
	}
    }

    @Test(timeout = 60000)
    public void commandLineConferenceInvitesAndLeavesOnAcceptance()
	throws Exception
    {
	User alice = new User("alice");
	User bob = new User("bob");
	Process p = java("com.meltatra.im.client.servlet.ConferenceListenerImpl",
			 "localhost:" + _port, "alice", "bob,carol");
	String id = alice.expect("Welcome!").split(" ")[1];
	bob.expect("INVITE " + id + " conference_master Welcome!");
	alice.send("ACCEPT " + id);
	alice.expect("destination=\"conference_master\" status=\"off\"");
	assertTrue(p.waitFor(30, TimeUnit.SECONDS));
	alice._socket.close();
	bob._socket.close();
    }
}
