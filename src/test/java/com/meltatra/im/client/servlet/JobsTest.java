package com.meltatra.im.client.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Each job against the stand-in IM server in its own process, with users
// at sockets; the web jobs through web.xml in an embedded Jetty.
public class JobsTest
{
    static int _port;
    static Process _server;
    static Server _jetty;
    static String _base;

    @BeforeClass
    public static void setUp()
	throws Exception
    {
	// Binding port 0 picks a free port; it is closed at once so the child server can bind the same
	// number.
	ServerSocket ss = new ServerSocket(0);
	_port = ss.getLocalPort();
	ss.close();
	startServer();
	// Port 0 again; the port Jetty actually got is read back from its first connector when
	// building _base.
	_jetty = new Server(new InetSocketAddress("localhost", 0));
	WebAppContext web = new WebAppContext("src/main/webapp", "/");
	// Jetty asks the test's class loader before the webapp's own, so the servlets use the classes
	// on the test class path.
	web.setParentLoaderPriority(true);
	_jetty.setHandler(web);
	_jetty.start();
	// The servlet holders named in web.xml are looked up after start, and their serviceUrl is set
	// to the child server's port.
	for (String name : new String[] {"FetchPresence", "StartConference"}) {
	    web.getServletHandler().getServlet(name)
		.setInitParameter("serviceUrl", "localhost:" + _port);
	}
	_base = "http://localhost:" +
	    ((ServerConnector)_jetty.getConnectors()[0]).getLocalPort();
    }

    static void startServer()
	throws IOException
    {
	_server = java("com.sun.im.service.StandInServer", "" + _port);
	// Blocks until the server prints its banner, which it does only after binding, so no test
	// connects before it listens.
	new BufferedReader(new InputStreamReader(
	    _server.getInputStream())).readLine();
    }

    @AfterClass
    public static void tearDown()
	throws Exception
    {
	_jetty.stop();
	_server.destroy();
    }

    static HttpURLConnection get(String path)
	throws IOException
    {
	HttpURLConnection c = (HttpURLConnection)
	    new URL(_base + path).openConnection();
	// Redirects are not followed, so the icon test can see the 302 status and its Location header.
	c.setInstanceFollowRedirects(false);
	return c;
    }

    static String body(String path)
	throws IOException
    {
	// The delimiter never matches, so next() returns the whole body as one token.
	return new Scanner(get(path).getInputStream()).useDelimiter("$^").next();
    }

    static Process java(String... args)
	throws IOException
    {
	// Uses the same JVM as the test, with target/classes as the class path; stderr is merged into
	// the stdout pipe that startServer reads.
	List command = new ArrayList(Arrays.asList(System.getProperty(
	    "java.home") + "/bin/java", "-cp", "target/classes"));
	command.addAll(Arrays.asList(args));
	return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    static int threads(String type)
	throws InterruptedException
    {
	// The 500 ms pause lets threads started or ended by the last request settle before counting.
	Thread.sleep(500);
	int n = 0;
	for (Thread t : Thread.getAllStackTraces().keySet()) {
	    // Counts only threads in this JVM, where Jetty runs, matched by class-name suffix; for
	    // example "ServiceSession" matches com.sun.im.service.ServiceSession, which extends
	    // Thread.
	    n += t.getClass().getName().endsWith(type) ? 1 : 0;
	}
	return n;
    }

    /**
     * A user speaking the server's line protocol directly over a socket, seen by the server as a
     * logged-in name.
     */
    static class User
    {
	Socket _socket;
	BufferedReader _in;
	PrintWriter _out;

	User(String name)
	    throws IOException
	{
	    _socket = new Socket("localhost", _port);
	    // After 25 s without input, a read throws SocketTimeoutException instead of hanging.
	    _socket.setSoTimeout(25000);
	    _in = new BufferedReader(new InputStreamReader(
		_socket.getInputStream()));
	    // Autoflush sends each line as soon as it is printed.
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
	    // Skips pushed lines such as INVITE, RSVP or EVENT until one contains the text; at end of
	    // stream readLine gives null and the loop throws NullPointerException.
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
	// The server formats the line as "INVITE <id> <inviter> <text>", so the second word is the
	// conference id, for example c1.
	String id = alice.expect("Welcome!").split(" ")[1];
	bob.expect("INVITE " + id + " conference_master Welcome!");
	alice.send("ACCEPT " + id);
	// Accepting sends an "on" event first, which expect skips; the "off" event follows once the
	// tool, on seeing the RSVP, leaves the conference.
	alice.expect("destination=\"conference_master\" status=\"off\"");
	// waitFor is true only if the tool's process exits within 30 s.
	assertTrue(p.waitFor(30, TimeUnit.SECONDS));
	alice._socket.close();
	bob._socket.close();
    }

    @Test
    public void presenceAsXmlShowsTheCurrentStatus()
	throws Exception
    {
	User alice = new User("alice");
	HttpURLConnection c = get("/FetchPresence?entity=alice&format=xml");
	assertTrue(c.getContentType().startsWith("text/xml"));
	assertEquals("<presence entity=\"alice\"><tuple status=\"OPEN\"/>" +
		     "</presence>", new Scanner(c.getInputStream()).nextLine());
	alice.send("STATUS AWAY");
	alice.expect("OK");
	assertTrue(body("/FetchPresence?entity=alice&format=xml")
		   .contains("status=\"AWAY\""));
	// dave never logged in, and the server reports absent users as CLOSED.
	assertTrue(body("/FetchPresence?entity=dave&format=xml")
		   .contains("status=\"CLOSED\""));
	// A request with an empty entity and then a normal request must leave the ServiceSession
	// thread count unchanged; getResponseCode runs the first request without reading its body.
	int sessions = threads("ServiceSession");
	get("/FetchPresence?entity=").getResponseCode();
	body("/FetchPresence?entity=alice&format=xml");
	assertEquals(sessions, threads("ServiceSession"));
	alice._socket.close();
    }

    @Test
    public void presenceAsIconRedirectsToTheStatusGif()
	throws Exception
    {
	User alice = new User("alice");
	// FORWARDED and BUSY both map to the offline icon.
	String[][] icons = {{"OPEN", "online"}, {"AWAY", "away"},
			    {"IDLE", "idle"}, {"FORWARDED", "offline"},
			    {"BUSY", "offline"}};
	String location = null;
	for (int i = 0; i < icons.length; i++) {
	    alice.send("STATUS " + icons[i][0]);
	    alice.expect("OK");
	    HttpURLConnection c = get("/FetchPresence?entity=alice");
	    assertEquals(302, c.getResponseCode());
	    location = c.getHeaderField("Location");
	    assertEquals(_base + "/images/im_" + icons[i][1] + "_13x13.gif",
			 location);
	}
	// Follows the last redirect by hand and checks that the webapp serves the GIF.
	HttpURLConnection c = (HttpURLConnection)
	    new URL(location).openConnection();
	assertEquals("image/gif", c.getContentType());
	alice._socket.close();
    }

    @Test(timeout = 60000)
    public void webConferenceInvitesAndTheServletLeavesOnAcceptance()
	throws Exception
    {
	User alice = new User("alice");
	User bob = new User("bob");
	String page = body("/StartConference?initiator=alice&entity=bob" +
			   "&autoclose=3000");
	assertTrue(page.contains("<body onLoad=\"closeWindow(3000)\">"));
	assertTrue(page.contains("Your conference is being set up..."));
	// Here the inviter is conference_agent; the id is taken from alice's invite, as in the
	// command-line test.
	String id = alice.expect("Welcome!").split(" ")[1];
	bob.expect("INVITE " + id + " conference_agent Welcome!");
	bob.send("ACCEPT " + id);
	bob.expect("destination=\"conference_agent\" status=\"off\"");
	assertTrue(body("/StartConference?initiator=dave&entity=bob")
		   .contains("not logged in"));
	// Starts a second conference that nobody answers; after 31 s, no LeaverThread may remain in
	// this JVM.
	body("/StartConference?initiator=alice&entity=bob");
	Thread.sleep(31000);
	assertEquals(0, threads("LeaverThread"));
	alice._socket.close();
	bob._socket.close();
    }

    @Test
    public void loginErrorsAndLoginAgainOnceTheServiceIsBack()
	throws Exception
    {
	assertTrue(body("/FetchPresence").contains("Missing Entity"));
	// Waits for the process to exit, then a further 500 ms, so the servlets' connections see the
	// server gone.
	_server.destroy();
	_server.waitFor();
	Thread.sleep(500);
	assertTrue(body("/FetchPresence?entity=alice")
		   .contains("service on localhost:" + _port + " unavailable"));
	assertTrue(body("/StartConference?initiator=alice&entity=bob")
		   .contains("unavailable"));
	// Restarts the server on the same port; a CLOSED answer shows that the servlet logged in
	// again.
	startServer();
	assertTrue(body("/FetchPresence?entity=alice&format=xml")
		   .contains("CLOSED"));
    }
}
