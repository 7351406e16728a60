/*
 * Mutable holder for a parsed reply: a success flag, an untyped data payload, two separate message
 * fields and flag, which setFlag turns from null into an empty string.
 */
package com.obrario.edumanager.bean;

/**
 * The envelope of every server reply. flag is never null, since callers compare it directly.
 */
public class JsonResult {
	private boolean success;
	/**
	 * data is typed Object, so callers cast it to whatever shape they expect.
	 */
	private Object data;
	private String message;
	private String msg;
	/**
	 * Starting as an empty string keeps flag non-null even when setFlag is never called, as for a
	 * reply without a flag.
	 */
	private String flag = "";
	private String resetpws;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag == null ? "" : flag;
	}

	public String getResetpws() {
		return resetpws;
	}

	public void setResetpws(String resetpws) {
		this.resetpws = resetpws;
	}
}
