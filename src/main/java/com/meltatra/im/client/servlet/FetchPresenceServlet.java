/*
 * Serves the presence of the entity named in the request. It returns the raw presence document
 * when format is xml, otherwise a redirect to a status icon or, with redirects off, the icon
 * bytes. login extends the base login by fetching the presence service whenever a session is held.
 * getImageURL and writeImage map each presence tuple's status to an icon in the same way, and the
 * last recognised status wins. Any failure resets the shared session and is logged.
 */
package com.meltatra.im.client.servlet;

import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceSession;
import com.sun.im.service.PresenceTuple;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FetchPresenceServlet extends BaseServlet
{

    private PresenceSession	_presenceSession;
  
    public static final String 	STATUS_OPEN_GIF =
	"images/im_online_13x13.gif";
    public static final String 	STATUS_CLOSED_GIF =
	"images/im_offline_13x13.gif";
  
    public static final String 	STATUS_IDLE_GIF =
	"images/im_idle_13x13.gif";
  
    public static final String 	STATUS_AWAY_GIF =
	"images/im_away_13x13.gif";
  
    // Set this to true to use redirect to the icon file.
    // use false to output the icon file
    private static boolean USE_REDIRECT = true;
  
    /**
     * Icon bytes for writeImage, one per status shown.
     */
    byte[] openIcon;
    byte[] closedIcon;
    byte[] idleIcon;
    byte[] awayIcon;

    public void init(ServletConfig config)
	throws ServletException
    {
	super.init(config);
    }

    private byte[] loadIcon(String path)
	throws IOException
    {
        FileInputStream fip = new FileInputStream(path);
        int size = fip.available();
        byte[] b = new byte[size];
        fip.read(b);
        return b;
    }

    boolean login()
	throws Exception
    {
	super.login();

        // Re-fetched on every successful call, so a session reopened after onError gets a matching
        // presence service.
        if (super._loggedIn) {
	    _presenceSession = (PresenceSession)
		super._session.accessService("presence");
	}

	return super._loggedIn;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException
    {
        PrintWriter out = res.getWriter();
	try {
	    String entity = req.getParameter("entity");
	    String format = req.getParameter("format");

	    // Login is checked before the entity, so a request without one still connects.
	    if (!login()) {
		out.println("<p>iIM service on " + super._serviceUrl +
			    " unavailable</p>");
		out.close();
		return;
	    }

	    if (entity == null) {
		out.println("<p>Missing Entity</p>");
		out.close();
		return;
	    }

	    String pi = _presenceSession.fetch(entity);
       
	    // Any other format value, or none, takes the icon path.
	    if (format != null && format.equals("xml")) {
		res.setContentType("text/xml");
		out.println(pi);
	    } else if (USE_REDIRECT) {
		res.sendRedirect(getImageURL(pi, _docRoot + req.getContextPath()));
	    } else {
		res.setContentType("image/gif");
		writeImage(pi,res.getOutputStream());
	    }
	} catch (Exception e) {
	    // Resetting makes the next request log in again; the client gets whatever was written so
	    // far.
	    reset();
	    _servletContext.log(e.getMessage(), e);
	    return;
	} finally {
	    out.close();
	}
    }
    
    public String getImageURL(String pi, String baseURL) throws Exception  {

	PresenceHelper ph = new PresenceHelper(pi);
	// Starts at the offline icon, so a document with no tuples maps to offline. Unknown statuses
	// keep the previous choice; tuples OPEN then AWAY give images/im_away_13x13.gif.
	String url = STATUS_CLOSED_GIF;
      
	Iterator i = ph.getTuples().iterator();
	while (i.hasNext()) {
	    PresenceTuple t = (PresenceTuple)i.next();

	    if (t.getStatus().equals("OPEN"))  { 
		url = STATUS_OPEN_GIF;
	    } else if (t.getStatus().equals("CLOSED")) {
		url = STATUS_CLOSED_GIF;
	    } else if (t.getStatus().equals("FORWARDED")) {
		url = STATUS_CLOSED_GIF;
	    } else if (t.getStatus().equals("AWAY")) {
		url = STATUS_AWAY_GIF;
	    } else if (t.getStatus().equals("IDLE")) {
		url = STATUS_IDLE_GIF;
	    }
	}
	return url;
    }

    public void writeImage(String pi, OutputStream out) throws Exception 
    {
	PresenceHelper ph = new PresenceHelper(pi);
	// Stays null when no tuple has a known status, and then nothing is written.
	byte[] b = null;
      
	Iterator i = ph.getTuples().iterator();
	while (i.hasNext()) {
	    PresenceTuple t = (PresenceTuple)i.next();

	    if (t.getStatus().equals("OPEN")) {
		b = openIcon;
	    } else if (t.getStatus().equals("CLOSED")) {
		b = closedIcon;
	    } else if (t.getStatus().equals("FORWARDED")) {
		b = closedIcon;
	    } else if (t.getStatus().equals("AWAY")) {
		b = awayIcon;
	    } else if (t.getStatus().equals("IDLE")) {
		b = idleIcon;
	    }
	}

	if (b != null) {
	    out.write(b);
        }
    }

    public String getServletInfo()
    {
	return "ICP FetchPresence Servlet";
    }

}
