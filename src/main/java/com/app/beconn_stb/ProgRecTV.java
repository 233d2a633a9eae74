/*
 * Immutable id and name pair for one scheduled recording, as its list source sends it.
 */
package com.app.beconn_stb;

/**
 * Una registrazione programmata: id e nome come li manda android_app_get_list_prg_rec.php.
 */
public class ProgRecTV {
	private String id;
	private String name;

	public ProgRecTV(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
