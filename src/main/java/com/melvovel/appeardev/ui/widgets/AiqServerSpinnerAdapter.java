/*
 * Lists the server choices for a spinner, fixed in the constructor: four preset servers, each with
 * a display name from string resources, a host, a port and an SSL flag, followed by one entry
 * marked custom with an empty host. Each row shows Server.toString, the localized name.
 */
package com.melvovel.appeardev.ui.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dmatics.kompis.R;

public class AiqServerSpinnerAdapter extends ArrayAdapter<AiqServerSpinnerAdapter.Server> {

	private Context context;

	public AiqServerSpinnerAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;

		loadEntries();
	}

	/**
	 * Narrows the return type to Server so callers such as the reselect spinner need no cast.
	 */
	public Server getItem(int pos) {
		return super.getItem(pos);
	}

	private void loadEntries() {
		add(new Server(context.getResources().getString(R.string.login_servers_dev), "dev.server.example", 0, false));
		add(new Server(context.getResources().getString(R.string.login_servers_ci), "ci.server.example", 8080, false));
		add(new Server(context.getResources().getString(R.string.login_servers_stage), "stage.server.example", 443, true));
		add(new Server(context.getResources().getString(R.string.login_servers_prod), "prod.server.example", 0, true));

		// add custom item
		Server customServer = new Server(context.getResources().getString(R.string.login_servers_custom), "", 0);
		customServer.setIsCustomServer(true);
		add(customServer);
	}

	/**
	 * Inner (non-static) class, so each Server holds a reference to its adapter and can be created
	 * only through an adapter instance.
	 */
	public class Server {

		private String name, url;
		private int port;
		private boolean useSSL, isCustom;

		public Server(String name, String url, int port) {
			this.name = name;
			this.url = url;
			this.port = port;
			this.useSSL = false;
			this.isCustom = false;
		}

		public Server(String name, String url, int port, boolean useSSL) {
			this.name = name;
			this.url = url;
			this.port = port;
			this.useSSL = useSSL;
			this.isCustom = false;
		}

		public void setIsCustomServer(boolean isCustom) {
			this.isCustom = isCustom;
		}

		public String getUrl() {
			return url;
		}

		public int getPort() {
			return port;
		}

		public boolean isSecure() {
			return useSSL;
		}

		public boolean isCustom() {
			return isCustom;
		}

		/**
		 * ArrayAdapter's default row view shows toString, so the name, not the host, appears in
		 * the list.
		 */
		public String toString() {
			return name;
		}
	}
}
