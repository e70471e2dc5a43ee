/*
 * Drives an SMTP mail exchange as a client over one socket, sending one command line and reading
 * one reply line per step. The expected order is connect (which reads the greeting),
 * startCommunication, sendFromName, sendToName per recipient, sendData, endCommunication and
 * close, with reset after a failed step. Each step calls send, which records LastCmd and sets
 * _StatusOK, then recv, which reads the reply unless that write failed. Each returns a new
 * smtpStatus whose OK comes from the reply-code prefix; codes starting with 600 are made locally.
 * The steps are synchronized on the instance, so threads cannot interleave commands and replies.
 */
package msch.smtp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class smtp
{
    // class member variables:
    ////////////////////////////////////////////////////////////
    
    // Version of this client
    protected String Version = "1.00";

    // the last command sent to the server
    protected String LastCmd;

    // Host and port of the server
    protected String Host;
    /**
     * Used unless smtp(host, port) or connect(host, port) replaces it.
     */
    protected int    Port = 25;

    //connection to the mail-server:
    protected Socket            Server;
    protected BufferedReader ServerInputStream;
    
    // did the last command reach the server?
    protected boolean _StatusOK = true;

    // This information is included in the communication with the server
    protected String X_Mailer = new String();
    /**
     * sendData writes the X-Mailer and Reply-To headers only when these are non-empty.
     */
    protected String replyTo = new String();
    
    // if set to true debug messages are sent to standard output
    public boolean debugOn = false;

    
    // Sets host, port and the default header values
    public void smtp(String sHost, int sPort) {
	Host = sHost;
	Port = sPort;
	// Rebuilt from Version on every call, replacing any value given earlier to setXMailer.
	X_Mailer = new StringBuffer("J. Doe's JAVA smtp client, version: ").append(Version).toString();

	// an empty replyTo means no Reply-To header is sent:
	replyTo = "";
    }

    // Sets the default header values without a host
    public void smtp() {
	smtp("", 25);
    }
    
    public void setXMailer(String nX_Mailer) {
	X_Mailer = nX_Mailer;
    }	

    public void setReplyTo(String nReplyTo) {
	replyTo = nReplyTo;
    }

    public smtpStatus connect(String nHost) {
		// The stored host is kept for later connect() calls and is also the HELO argument in
		// startCommunication.
		Host = nHost;
		return connect();
    }
    
    public smtpStatus connect(String nHost, int nPort) {
		Host = nHost;
		Port = nPort;
		return connect();
    }

    
    /**
    Connect to the server set on this instance
    <BR>
    Returns the following StatusINformation:
       <UL>
       <LI>OK = true -> connection was successfull
       <LI>Response = Message received from server 
	   </UL>
                  */
    ////////////////////////////////////////
	public synchronized smtpStatus connect() {
		smtpStatus Status = new smtpStatus();
		
		debug("Connecting to " + Host + " at port " + Port);

		Status._OK = true;
		// Only a null host is rejected here; a bad or unreachable host makes the Socket
		// constructor throw, which the catch below turns into a failed status.
		if (Host == null) {  // no host given
			Status._Response = "600 Host not specified";
			Status._OK = false;
			return Status;
		}
		
		// Connect to the host:
		
		try {
			// A socket left open by an earlier connect is closed before it is replaced.
			if (Server != null) Server.close();
			Server = new Socket(Host, Port);
			if (Server == null) {
			debug("600 Error while connecting to smtp server");
			Status._OK = false;
			Status._Response = "600 Error while connecting to smtp server";
			} else {
			debug("Connected");
	
			// The reader uses the platform default charset and is shared with recv, which reads
			// every later reply from it.
			ServerInputStream = new BufferedReader(new InputStreamReader(Server.getInputStream()));
			if (ServerInputStream == null) {
				debug("Failed to setup input stream.");
				Status._OK = false;
				Status._Response = "600 Error setting up input stream";
				Server = null;
			}
			}

		} catch (Exception e) {
			// The response holds the exception text instead of a numeric code, and clearing Server
			// makes the greeting read below be skipped.
			String Response = new StringBuffer("Exception! ").append(e.toString()).toString();
			debug(Response);
			Status._OK = false;
			Status._Response = Response;
			Server = null;
		}
		// Connected and input stream opened
		// now read the status line returned by the server
		// we must check for the 220 which indicates that the connection was
		// succesfull
		if (Server != null) {
	
			// get welcome message from server and check if it was OK
	
			Status._Response = recv();
			// For example "220 mail ready" gives OK true, while "554 no service" or a locally made
			// 600 line gives false.
			Status._OK = Status._Response.trim().startsWith("220");
		}
		
		return Status;
	}

    // ****************************
    // Close communication
    //
    // Returns smtpStatus
    // ****************************
	public synchronized smtpStatus close() {
		smtpStatus Status = new smtpStatus();

		debug("Closing socket");
		Status._OK = true;
		try {
			// Requires a prior successful connect, since Server is used here without a null check.
			Server.close();
		} catch (IOException e) {
			debug("Failure in Server.close()");
			Status._OK = false;
			Status._Response = "600 could not close server connection";
		}
		return Status;
	}

	// ****************************
	//   Start SMTP-Communication
	// Returns smtpStatus
	// ****************************
	public synchronized smtpStatus startCommunication() {
		smtpStatus Status = new smtpStatus();

		Status._OK = true;
	
		// Send HELO with the host name

		send(new StringBuffer("HELO ").append(Host).toString());
	
		Status._Response = recv();
		// Up to two lines are read: the first must start with 220 before a second is read, and OK
		// needs the last line read to start with 250, so a single first reply of 250 gives OK true.
		Status._OK = Status._Response.trim().startsWith("220");
	
		// get second message from server and check if it was OK
	
		if (Status._OK) {
			Status._Response = recv();
		}
		Status._OK = Status._Response.trim().startsWith("250");
		return Status;
	}

    // ****************************
    //   End SMTP-Communication
    //
    // Returns smtpStatus
    // ****************************
	public synchronized smtpStatus endCommunication() {
		smtpStatus Status = new smtpStatus();

		// Send quit

		send("QUIT");

		// get reply from server and check if it was OK

		Status._Response = recv();
		// Only 221 counts as a successful QUIT.
		Status._OK = Status._Response.trim().startsWith("221");
		return Status;
	}

	// private method to send some data to the SMTP server
	private void send(String StringToSend)
	{
		debug(">> " + StringToSend);
		// Kept so that recv can print the command next to a reply it did not expect.
		LastCmd = StringToSend;
		try {
		DataOutputStream smtpOut=new DataOutputStream(Server.getOutputStream());
		// Each command ends in CRLF; writeBytes keeps only the low byte of each char, so only
		// ASCII text goes out unchanged.
		smtpOut.writeBytes(StringToSend+"\r\n");
		_StatusOK = true;
		} catch (IOException e) {
		System.err.println("Caught exception while sending command to server");
		_StatusOK = false;
		}
	}

	// receive a message from the server:
	private String recv()
	{
	    String s = "";

	    if (! _StatusOK)
			return "600 Failed sending command to Server";
		try {
			// Reads exactly one line, so a reply spread over several lines is consumed one line
			// per recv call.
			s = ServerInputStream.readLine();
			debug("<<" + s);
		} catch (IOException e) {
			System.err.println("Caught exception while reading");
			s = "600 Caught IOException while reading from server";
		}
	
		// readLine returns null at end of stream, which happens when the server has closed the
		// connection.
		if (s == null) {
			debug("Read a null line from server");
			s = "600 received <NULL>";
		}
		// everything fine, simply return the string received:
		if (  (s.trim().startsWith("250")) ||
			  (s.trim().startsWith("251")) ||
			  (s.trim().startsWith("220")) ||
			  (s.trim().startsWith("221")) ||
			  (s.trim().startsWith("211")) ||
			  (s.trim().startsWith("214")) ||
			  (s.trim().startsWith("354")) ) {
		
			return s;
		}
		
		debug("Result from Server has Error!");
		debug(new StringBuffer("Sent:     '").append(LastCmd).append("'").toString());
		debug(new StringBuffer("Received: '").append(s).append("'").toString());
		return s;
	}
	// ****************************
	// Send from name
	//
	// Returns smtpStatus
	// ****************************

	public synchronized smtpStatus sendFromName(String from) {
		smtpStatus Status = new smtpStatus();
	
		Status._OK = true;
	
		// send MAIL FROM command to the server
	
		send(new StringBuffer("MAIL FROM:").append(singleLine(from)).toString());
	
		Status._Response = recv();
		// The sender is accepted on a reply starting with 220 or 250.
		Status._OK = (!Status._Response.trim().startsWith("220") && !Status._Response.trim().startsWith("250")) ? false : true;
		return Status;
	}

	// ****************************
	// Add destination user name
	//
	// Returns smtpStatus
	// ****************************
	public synchronized smtpStatus sendToName(String to)
	{
		smtpStatus Status = new smtpStatus();
	
		Status._OK = true;
	
		// Send RCPT TO command to the server
		
		send(new StringBuffer("RCPT TO:").append(singleLine(to)).toString());
		
		Status._Response = recv();
		// 251 is accepted like 250, so a recipient the server will forward still counts as added.
		Status._OK = (!Status._Response.trim().startsWith("250") && !Status._Response.trim().startsWith("251")) ? false : true;
		return Status;
	}

	// ****************************
	// Send mail data 
	// This method sends the given text with an empty subject.
	//
	// Returns smtpStatus
	// ****************************

	public synchronized smtpStatus sendData(String txt)
	{
		// An empty subject still produces a Subject: header line.
		return sendData("", txt);
	}
	
	// ****************************
	// Send mail data 
	// This method sends subject and text.
	//
	// Returns smtpStatus
	// ****************************

	public synchronized smtpStatus sendData(String subject, String txt)
	{
		smtpStatus Status = new smtpStatus();
	
		Status._OK = true;
	
		// Send DATA command to the server
		
		send("DATA");
		
		Status._Response = recv();
		// Only 354 lets the message go out; otherwise nothing more is sent and the DATA reply is
		// returned as the status.
		Status._OK = (!Status._Response.trim().startsWith("354") ? false : true);
		if (Status._OK)
		{
			// Header lines go out back to back with no reply read, as the server answers only
			// after the final dot.
			send(new StringBuffer("Subject:").append(singleLine(subject)).toString());
	
			if (!"".equals(X_Mailer)) send(new StringBuffer("X-Mailer: ").append(singleLine(X_Mailer)).toString());
			if (!"".equals(replyTo)) send(new StringBuffer("Reply-To: ").append(singleLine(replyTo)).toString());
			// send adds its own CRLF, so this one empty line ends the headers.
			send("");
			send(dotStuff(txt));
			// A line holding only a dot ends the data; dotStuff has already doubled any leading
			// dot in the text, so the message cannot end early.
			send(".");
		
			Status._Response = recv();
			// 250 means the server accepted the whole message.
			Status._OK = Status._Response.trim().startsWith("250");
		}
		
		return Status;
	}

	// ****************************
	// CallThis method to reset the connection,  
	// this is best the method to be used when receiving a error using the protocol.
	//
	// Returns smtpStatus
	// ****************************

	public synchronized smtpStatus reset()
	{
		smtpStatus Status = new smtpStatus();
		// Send RSET command to the server
		
		Status._OK = true;
		send("RSET");
		
		Status._Response = recv();
		// RSET drops the sender and recipients given so far while the connection stays open; OK
		// needs 250.
		Status._OK = Status._Response.trim().startsWith("250");
		return Status;
	}

	// ****************************
	// Send no operation to connection:
	//
	// Returns smtpStatus
	// ****************************

	public synchronized smtpStatus noop()
	{
		smtpStatus Status = new smtpStatus();
	
		// Send NOOP command to the server
		
		Status._OK = true;
		send("NOOP");
		
		Status._Response = recv();
		Status._OK = Status._Response.trim().startsWith("250");
		return Status;
	}
	// ****************************
	// Get help message from server
	//
	// Returns smtpStatus
	// ****************************

	public synchronized smtpStatus help()
	{
		smtpStatus Status = new smtpStatus();
	
		// Send HELP command to the server
		
		Status._OK = true;
		send("HELP");
		
		Status._Response = recv();
		// HELP succeeds on 214, and only the first line of the help text is read.
		Status._OK = Status._Response.trim().startsWith("214");
		return Status;
	}

   

	// Turn on debug messages
	public void setDebugOn(boolean on) {
		debugOn = on;
	}

	// Helper method to write debug messages to standard output
	private void debug(String msg) {
		// Output goes to standard output only while debugOn is true.
		if (debugOn)
			System.out.println(msg);
	}

	// Removes line breaks so that a value stays on a single protocol line
	private static String singleLine(String value) {
		if (value == null)
			return null;
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Every CR and LF is dropped wherever it stands, not replaced, so "a\r\nb" becomes
			// "ab".
			if (c != '\r' && c != '\n')
				out.append(c);
		}
		return out.toString();
	}

	// Doubles a leading dot on every line of the message text (RFC 5321 4.5.2)
	private static String dotStuff(String txt) {
		if (txt == null)
			return null;
		StringBuffer out = new StringBuffer(txt.length());
		// Starts true so that a dot at the very start of the text is doubled too.
		boolean lineStart = true;
		for (int i = 0; i < txt.length(); i++) {
			char c = txt.charAt(i);
			if (lineStart && c == '.')
				out.append('.');
			out.append(c);
			// Only LF starts a new line: "x\n.y" becomes "x\n..y", while a dot after a lone CR is
			// left alone.
			lineStart = (c == '\n');
		}
		return out.toString();
	}

}
