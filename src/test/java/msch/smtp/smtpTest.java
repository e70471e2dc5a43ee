/*
 * One test a job of the client, each against a peer on loopback that replies with the lines a
 * test gives it and records every line it receives.
 */
package msch.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Each test starts a new Peer for every connection it makes, since a Peer accepts one client,
 * replays its lines once and then ends.
 */
class smtpTest {
	/**
	 * The textual loopback address serves both as the host the client connects to and as the name
	 * startCommunicationSaysHello expects after HELO.
	 */
	static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
	/**
	 * This is the header line the client sends by default, and setUpSetsServerAndHeaders shows
	 * that setXMailer("") drops it.
	 */
	static final String MAILER = "X-Mailer: J. Doe's JAVA smtp client, version: 1.00";

	// Sends all its replies at once, then closes its side for writing, so a reply read past
	// them is the end of the stream.
	static class Peer extends Thread {
		final ServerSocket listener;
		final String[] replies;
		final List<String> lines = new ArrayList<String>();

		Peer(String... replies) throws IOException {
			this.replies = replies;
			// Port 0 lets the system pick a free port, and the socket is bound here rather than in
			// run, so port() is valid as soon as the constructor returns and a client can connect
			// before accept is reached.
			listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			start();
		}

		public void run() {
			// Both the listener and the accepted socket are closed when run ends, so a second
			// connection to this Peer would be refused.
			try (ServerSocket l = listener; Socket s = l.accept()) {
				Writer out = new OutputStreamWriter(s.getOutputStream(), "US-ASCII");
				for (String reply : replies)
					out.write(reply + "\r\n");
				out.flush();
				// After this, any further read by the client meets end of stream, which
				// statusTellsServerClosedConnection relies on.
				s.shutdownOutput();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
				// The loop ends only when the client closes its socket, so the recorded lines are
				// complete only after client.close().
				for (String line; (line = in.readLine()) != null; )
					lines.add(line);
			} catch (IOException e) {
				// Recording the failure as a line makes the test's list comparison fail with the
				// cause in view.
				lines.add("peer failed: " + e);
			}
		}

		int port() {
			return listener.getLocalPort();
		}

		// the lines received, once the client has closed its socket
		List<String> received() throws InterruptedException {
			// The wait is bounded at five seconds, and once join returns the thread's additions to
			// lines are visible to the caller.
			join(5000);
			return lines;
		}
	}

	// a client connected to the peer, whose greeting it has read
	static smtp connected(Peer peer) {
		smtp client = new smtp();
		// The server set here is the one the no-argument connect uses, and that call consumes the
		// greeting, so the test's later replies line up with later commands.
		client.smtp(HOST, peer.port());
		assertTrue(client.connect().OK());
		return client;
	}

	@Test
	void setUpSetsServerAndHeaders() throws Exception {
		// The replies are the greeting, 354 for DATA, and 250 for the final dot line.
		Peer peer = new Peer("220 ready", "354 go", "250 queued");
		smtp client = connected(peer);
		assertTrue(client.sendData("text").OK());
		client.close();
		// With no subject given, the client sends an empty Subject header and the default mailer
		// header, then a blank line, the body, and a lone dot.
		assertEquals(Arrays.asList("DATA", "Subject:", MAILER, "", "text", "."), peer.received());

		peer = new Peer("220 ready", "354 go", "250 queued");
		client = new smtp();
		// Without arguments no server is set, so connect(HOST, port) supplies it.
		client.smtp();
		client.setXMailer("");
		client.setReplyTo("me@example.org");
		assertTrue(client.connect(HOST, peer.port()).OK());
		assertTrue(client.sendData("S", "text").OK());
		client.close();
		assertEquals(Arrays.asList("DATA", "Subject:S", "Reply-To: me@example.org", "", "text", "."), peer.received());
	}

	@Test
	void connectReadsGreeting() throws Exception {
		connected(new Peer("220 mail ready")).close();
		smtp client = new smtp();
		// A greeting outside the success range fails connect, and Response holds the raw reply
		// line.
		client.smtp(HOST, new Peer("554 no service").port());
		smtpStatus status = client.connect();
		assertFalse(status.OK());
		assertEquals("554 no service", status.Response());
		client.close();

		// The cast selects the String overload, and a null host fails locally with code 600.
		status = new smtp().connect((String) null);
		assertFalse(status.OK());
		assertEquals("600 Host not specified", status.Response());

		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// Connecting to a port that has just been closed is refused, and the exception text comes
		// back prefixed.
		status = new smtp().connect(HOST, closed.getLocalPort());
		assertFalse(status.OK());
		assertTrue(status.Response().startsWith("Exception! "), status.Response());
	}

	@Test
	void startCommunicationSaysHello() throws Exception {
		assertStep(smtp::startCommunication, "250 hello", "HELO " + HOST);
		// The greeting spans two lines, the first marked by a hyphen after its code, and HELO must
		// still succeed.
		smtp client = connected(new Peer("220-first line", "220 second line", "250 hello"));
		assertTrue(client.startCommunication().OK());
		client.close();

		client = connected(new Peer("220 ready", "501 bad name"));
		assertFalse(client.startCommunication().OK());
		client.close();
	}

	@Test
	void sendFromNameGivesSender() throws Exception {
		// The 550 reply shows that each call reads its own reply in order.
		Peer peer = new Peer("220 ready", "250 ok", "550 refused");
		smtp client = connected(peer);
		assertTrue(client.sendFromName("<a@example.org>").OK());
		smtpStatus status = client.sendFromName("<b@example.org>");
		assertFalse(status.OK());
		assertEquals("550 refused", status.Response());
		client.close();
		assertEquals(Arrays.asList("MAIL FROM:<a@example.org>", "MAIL FROM:<b@example.org>"), peer.received());
	}

	@Test
	void sendToNameAddsRecipients() throws Exception {
		// Both 250 and 251 count as OK, while 550 does not.
		Peer peer = new Peer("220 ready", "250 ok", "251 will forward", "550 no such user");
		smtp client = connected(peer);
		assertTrue(client.sendToName("<a@example.org>").OK());
		assertTrue(client.sendToName("<b@example.org>").OK());
		assertFalse(client.sendToName("<c@example.org>").OK());
		client.close();
		assertEquals(Arrays.asList("RCPT TO:<a@example.org>", "RCPT TO:<b@example.org>", "RCPT TO:<c@example.org>"),
			peer.received());
	}

	@Test
	void sendDataSendsMessage() throws Exception {
		Peer peer = new Peer("220 ready", "354 go", "250 queued");
		smtp client = connected(peer);
		// Line breaks are stripped from headers, so the subject becomes "Hithere"; body lines
		// starting with a dot get a second dot, a trailing dot is left alone, and a bare \n still
		// ends a line.
		client.setReplyTo("me@\r\nexample.org");
		smtpStatus status = client.sendData("Hi\r\nthere", ".first\nsecond.\n.third");
		assertTrue(status.OK());
		assertEquals("250 queued", status.Response());
		client.close();
		assertEquals(Arrays.asList("DATA", "Subject:Hithere", MAILER, "Reply-To: me@example.org", "",
			"..first", "second.", "..third", "."), peer.received());

		// When DATA is refused, only the DATA command has gone out and no headers or body follow.
		peer = new Peer("220 ready", "554 no data");
		client = connected(peer);
		status = client.sendData("Hi", "text");
		assertFalse(status.OK());
		assertEquals("554 no data", status.Response());
		client.close();
		assertEquals(Arrays.asList("DATA"), peer.received());
	}

	// one step against a peer that gives it the reply: that step's command goes out and OK is true
	static void assertStep(Function<smtp, smtpStatus> step, String reply, String command) throws Exception {
		// The peer's list must hold only the given command, so each step sends exactly one line.
		Peer peer = new Peer("220 ready", reply);
		smtp client = connected(peer);
		smtpStatus status = step.apply(client);
		assertTrue(status.OK());
		assertEquals(reply, status.Response());
		client.close();
		assertEquals(Arrays.asList(command), peer.received());
	}

	@Test
	void resetUndoesStep() throws Exception {
		assertStep(smtp::reset, "250 reset", "RSET");
	}

	@Test
	void noopKeepsLineAlive() throws Exception {
		assertStep(smtp::noop, "250 ok", "NOOP");
	}

	@Test
	void helpAsksServer() throws Exception {
		// A 214 help reply counts as OK.
		assertStep(smtp::help, "214 commands: HELO MAIL", "HELP");
		smtp client = connected(new Peer("220 ready", "500 unknown"));
		assertFalse(client.help().OK());
		client.close();
	}

	@Test
	void endCommunicationQuits() throws Exception {
		assertStep(smtp::endCommunication, "221 bye", "QUIT");
	}

	@Test
	void closeReportsSuccess() throws Exception {
		// Closing with no command sent still reports OK.
		assertTrue(connected(new Peer("220 ready")).close().OK());
	}

	@Test
	void debugPrintsExchangeOnlyWhenOn() throws Exception {
		// Two replies are queued so that each noop consumes one of them.
		smtp client = connected(new Peer("220 ready", "250 first", "250 second"));
		PrintStream standard = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured with autoflush and restored in finally even if an assertion
		// fails.
		System.setOut(new PrintStream(printed, true));
		try {
			client.setDebugOn(true);
			client.noop();
			String on = printed.toString();
			// Sent lines are printed with ">> " and received lines with "<<".
			assertTrue(on.contains(">> NOOP") && on.contains("<<250 first"), on);
			client.setDebugOn(false);
			printed.reset();
			client.noop();
			assertEquals("", printed.toString());
		} finally {
			System.setOut(standard);
		}
		client.close();
	}

	@Test
	void statusTellsServerClosedConnection() throws Exception {
		// The peer sends only its greeting, so noop reads end of stream and gets the local 600
		// status.
		smtp client = connected(new Peer("220 ready"));
		smtpStatus status = client.noop();
		assertFalse(status.OK());
		assertEquals("600 received <NULL>", status.Response());
		client.close();
	}
}
