package fendelin.gw.gl.sap.file;

// One value of a lot file line, read by the templates as $name.message
public class MessageBean {

	/**
	 * Null until setMessage is called.
	 */
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
