/*
 * Immutable holder for one channel as the channel list delivers it; CanaliAdapter shows the name
 * and tags each row with the id and status.
 */
package com.app.beconn_stb;

/**
 * Un canale della lista canali: id, nome e stato come li manda android_app_canali.php.
 */
public class CanaleBeconn {
	private String id;
	private String name;
	private String status;

	public CanaleBeconn(String id, String name, String status) {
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
