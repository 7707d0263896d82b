/*
 * Keeps one IM collaboration session per servlet, shared by its requests and opened with the
 * username, password and serviceUrl init parameters. init stores these, fails if any is absent,
 * then calls login, which subclasses override to fetch services after the base login. login opens
 * the session only while _loggedIn is false, so repeated calls reuse it. onError and reset clear
 * the session so that the next login reconnects.
 */
package com.meltatra.im.client.servlet;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.CollaborationSessionListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseServlet extends HttpServlet
    implements CollaborationSessionListener
{
    CollaborationSession	_session;
    boolean			_loggedIn = false;
    String			_username;
    String			_password;
    String			_serviceUrl;
    String			_docRoot;
    private CollaborationSessionFactory _factory;
    ServletContext		_servletContext;

    public void init(ServletConfig config)
	throws ServletException
    {
	super.init(config);

        try {
	    _servletContext = config.getServletContext();
	    // Context root URL as text; subclasses build redirect targets from it.
	    _docRoot = _servletContext.getResource("/").toString();

            _factory = new CollaborationSessionFactory();
            _username = config.getInitParameter("username");
            if (_username == null) {
		throw new ServletException("Missing username");
	    }

	    _password = config.getInitParameter("password");
            if (_password == null) {
		throw new ServletException("Missing password");
	    }

	    _serviceUrl = config.getInitParameter("serviceUrl");
            if (_serviceUrl == null) {
		throw new ServletException("Missing serviceUrl");
	    }

	    login();
	} catch (Exception e) {
	    // Only the message survives, so a missing parameter surfaces as e.g. "Missing password".
	    throw new ServletException(e.getMessage());
	}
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

    /**
     * Synchronized so concurrent requests cannot open two sessions; a failed attempt is logged,
     * leaves _loggedIn false and yields false instead of throwing.
     */
    synchronized boolean login()
	throws Exception
    {
	try {
	    if (!_loggedIn) {
		_session = _factory.getSession(_serviceUrl, _username,
					       _password, this);
		_loggedIn = true;
            }
	} catch (Exception e) {
	    _servletContext.log("login failed", e);
        }

	return _loggedIn;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) 
	throws ServletException, IOException
    {
        PrintWriter out = res.getWriter();
	try {
	    // Writes only the unavailable notice; a successful login produces an empty response.
	    if (!login()) {
		out.println("<p>iIM service on " + _serviceUrl +
			    " unavailable</p>");
		out.close();
		_loggedIn = false;
		_session = null;
		return;
	    }
	} catch (Exception e) {
	    reset();
	    throw new ServletException(e.getMessage());
	} finally {
	    out.close();
	}
    }
    
    public String getServletInfo()
    {
	return "Base ICP Servlet";
    }

    void reset()
    {
	if (_session != null) {
	    _session.logout();
	}
	_loggedIn = false;
	_session = null;
    }

    /**
     * Called when the server connection breaks; the session is dropped without logout so the next
     * login opens a fresh one.
     */
    public synchronized void onError(CollaborationException e) {
	_servletContext.log("server connection broken", e);
	_loggedIn = false;
	_session = null;
    }

}
