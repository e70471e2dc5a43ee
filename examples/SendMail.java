/*
 * Sends one mail through msch.smtp, printing each step's outcome; after the build run it as
 * java -cp target/classes examples/SendMail.java HOST PORT FROM SUBJECT TEXT TO...
 */
import msch.smtp.smtp;
import msch.smtp.smtpStatus;

public class SendMail {
	public static void main(String[] args) {
		smtp client = new smtp();
		client.setDebugOn(true);
		client.smtp(args[0], Integer.parseInt(args[1]));
		// without a connection there is no session to reset or end
		if (!show("connect", client.connect()))
			return;
		boolean ok = show("startCommunication", client.startCommunication())
			&& show("sendFromName", client.sendFromName(args[2]));
		for (int i = 5; ok && i < args.length; i++)
			ok = show("sendToName", client.sendToName(args[i]));
		ok = ok && show("sendData", client.sendData(args[3], args[4]));
		if (!ok)
			show("reset", client.reset());
		show("endCommunication", client.endCommunication());
		show("close", client.close());
	}

	private static boolean show(String step, smtpStatus status) {
		System.out.println(step + ": OK=" + status.OK() + " " + status.Response());
		return status.OK();
	}
}
