/*
 * Starts a conference from a GET request once the initiator's presence shows them available, then
 * returns an HTML page that can close itself. login extends the base login by fetching both the
 * conference and presence services. init adds an optional loginUrl, used to redirect initiators
 * who are not available. The invitations and their tracking are handed to a new
 * ConferenceListenerImpl; the conference session listener methods here do nothing.
 */
package com.meltatra.im.client.servlet;

import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceSession;
import com.sun.im.service.PresenceTuple;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StartConferenceServlet extends BaseServlet
    implements ConferenceSessionListener
{
    private ConferenceSession _conferenceSession;
    private PresenceSession _presenceSession;
    private String _loginUrl;

    public void init(ServletConfig config)
	throws ServletException
    {
	super.init(config);

        try {
            // Optional; when absent, an unavailable initiator gets an error message instead of a
            // redirect.
            _loginUrl = config.getInitParameter("loginUrl");
	} catch (Exception e) {
	    throw new ServletException(e.getMessage());
	}
    }

    boolean login()
	throws Exception
    {
	super.login();

        if (super._loggedIn) {
	    _conferenceSession = (ConferenceSession)
		super._session.accessService("conference");

	    _presenceSession = (PresenceSession)
		super._session.accessService("presence");
        }

	return super._loggedIn;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException
    {
	res.setContentType("text/html");
        PrintWriter out = res.getWriter();
	// Milliseconds before the result window closes; a missing or non-numeric value leaves 0, which
	// disables closing. For autoclose=3000 the body calls closeWindow(3000).
	int iAutoClose = 0;
	String sAutoClose = req.getParameter("autoclose");
	if (sAutoClose != null) {
	    try {
		iAutoClose = Integer.parseInt(sAutoClose);
	    } catch (NumberFormatException e) {
	    }
	}

	try {
	    // All entity values are invited, e.g. entity=a&entity=b gives two.
	    String[] entity = req.getParameterValues("entity");
	    String initiator = req.getParameter("initiator");
		
	    if (!login()) {
		out.println("<p>iIM service on " + super._serviceUrl +
			    " unavailable</p>");
		out.close();
		// Clears the session state so the next request retries from scratch.
		reset();
		return;
	    }

	    if (entity == null) {
		out.println("Missing Entity");
		out.close();
		return;
	    }

	    // see if "initiator" is actually logged in
	    if (!isAvailable(initiator)) {
		if (_loginUrl != null) {
		    res.sendRedirect(_loginUrl);
		} else {
		    out.println("<p>Error: You are not logged in to iPlanet Instant Messenger.  You need to do so in order to the conference service.</p>");
		}
		return;
	    }

	    // No reference is kept; the constructor sends the invitations and starts the leaver
	    // thread.
	    new ConferenceListenerImpl(_conferenceSession, initiator, entity);
	    writeOutput(out, iAutoClose);
	} catch (Exception e) {
	    // Any failure, including one from the constructor above, renders the error page with the
	    // stack trace.
	    writeError(out, e);
	} finally {
	    out.close();
	}
    }

    private void writeError(PrintWriter out, Exception e)
    {
	out.println("<html>");
	out.println("<head>");
	out.println("</head>");
	out.println("<body>");
	out.println("<p>");
	out.println("The conference was not set up.  Please make sure");
	out.println("That you are not running iPlanet Instant Messenger");
	out.println("</p>");
	out.println("<p>");
	// _serviceUrl is used as the host part of this link.
	out.println("<dd><a href=\"http://" + _serviceUrl +
		    "/iim.jnlp\">Launch iPlanet Instant Messenger</a>");
	out.println("</p>");
	out.println("<br></br><p>");
	out.println("<u>Exception details:</u>");
	out.println("</p>");
	out.println("<pre>");
	e.printStackTrace(out);
	out.println("</pre>");
	out.println("</body>");
	out.println("</html>");
    }

    private void writeOutput(PrintWriter out, int iAutoClose)
    {
	out.println("<html>");
	out.println("<head>");

	out.println("<script language=\"javascript\">");
	out.println("function closeWindow(time)");
	out.println("{"); 
	// Defaults to 5000 ms when called without a time.
	out.println("t=(time==null)?5000:time; timerID=setTimeout(\"window.close()\", t)");
	out.println("}");
	out.println("</script>");

	out.println("</head>");

	// Only a positive value wires closeWindow to onLoad.
	if (iAutoClose > 0) {
	  out.println("<body onLoad=\"closeWindow(" + iAutoClose + ")\">");
	} else {
	  out.println("<body>");
	}

	out.println("<p>Your conference is being set up...</p>");

	out.println("</body>");
	out.println("</html>");
    }

    private boolean isAvailable(String entity)
	throws Exception
    {
	// Only the first tuple decides: CLOSED gives false and any other status gives true, e.g. AWAY
	// counts as available; no tuples gives false.
	String pi = _presenceSession.fetch(entity);
	PresenceHelper ph = new PresenceHelper(pi);

	Iterator i = ph.getTuples().iterator();
	while (i.hasNext()) {
	    PresenceTuple t = (PresenceTuple)i.next();
	    if (t.getStatus().equals("CLOSED")) {
		return false;
	    } else {
		return true;
	    }
	}

	return false;
    }

    // ConferenceSessionListener interface methods
    public void onInvite(Conference conference, InviteMessage message){}
    public void onEvent(String event) {}
    
    public static void main(String[] args) {
    }

    public String getServletInfo()
    {
	return "ICP StartConference Servlet";
    }

}
