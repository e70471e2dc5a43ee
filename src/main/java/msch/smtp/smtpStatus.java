/*
 * Holds one command's outcome: whether its reply code matched, and the reply line itself.
 */
package msch.smtp;

/* Status of connection 
*  OK = true if all is fine 
* Response - base 600 used for an error
*/
	public class smtpStatus {
		boolean _OK = false;
		String _Response;
		
		public String Response() {
			return (_Response);
		}

		public boolean OK() {
			return (_OK);
		}
	}
