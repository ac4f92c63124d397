package com.gallaza.moulinrouge;

/**
 * The signed-in customer, stored as JSON under "USER"; the password stays in memory only.
 */
public class USER {
	public String id, name, surname, email, phone, birth, title;
	/**
	 * transient keeps the password out of the JSON saved under "USER", so it is null after a
	 * restart.
	 */
	public transient String pass;

	public USER(String id, String name, String surname, String email, String phone, String pass, String birth, String title) {
		this.id = id;
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.phone = phone;
		this.pass = pass;
		this.birth = birth;
		this.title = title;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}
}
