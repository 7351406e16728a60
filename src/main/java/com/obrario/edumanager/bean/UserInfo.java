/*
 * Plain bean: every getter returns its field itself and every setter stores what it is given, with
 * no copies or checks, so a caller that edits a returned list or the tag array edits the stored
 * user. Unset fields stay null.
 */
package com.obrario.edumanager.bean;

import java.util.List;
import java.util.Map;

/**
 * The logged-in user, read from the login reply and kept as JSON in preferences. type is the
 * active role, set on the client.
 */
public class UserInfo {
	private String userid;
	private String token;
	/**
	 * usertype holds all the roles the server lists; this class never keeps type in step with it,
	 * so choosing a role is up to the caller.
	 */
	private List<String> usertype;
	private String type;
	/**
	 * classes and subjects are raw maps whose keys come from the JSON that fills them.
	 */
	private List<Map> classes;
	private List<Map> subjects;
	private String username;
	private String usercod;
	private String userimage;
	private String rctoken;
	/**
	 * tag is an array, unlike the list-typed fields.
	 */
	private String[] tag;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public List<String> getUsertype() {
		return usertype;
	}

	public void setUsertype(List<String> usertype) {
		this.usertype = usertype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Map> getClasses() {
		return classes;
	}

	public void setClasses(List<Map> classes) {
		this.classes = classes;
	}

	public List<Map> getSubjects() {
		return subjects;
	}

	public void setSubjects(List<Map> subjects) {
		this.subjects = subjects;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsercod() {
		return usercod;
	}

	public void setUsercod(String usercod) {
		this.usercod = usercod;
	}

	public String getUserimage() {
		return userimage;
	}

	public void setUserimage(String userimage) {
		this.userimage = userimage;
	}

	public String getRctoken() {
		return rctoken;
	}

	public void setRctoken(String rctoken) {
		this.rctoken = rctoken;
	}

	public String[] getTag() {
		return tag;
	}

	public void setTag(String[] tag) {
		this.tag = tag;
	}
}
