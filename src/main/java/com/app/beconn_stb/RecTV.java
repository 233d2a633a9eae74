/*
 * Immutable record of one recording, with the id, name and single-letter status its list source
 * sends.
 */
package com.app.beconn_stb;

/**
 * Una registrazione: id, nome e stato (r, v o s) come li manda android_app_get_list_rec.php.
 */
public class RecTV {
	private String id;
	private String name;
	private String status;

	public RecTV(String id, String name, String status) {
		this.id = id;
		this.name = name;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}
}
