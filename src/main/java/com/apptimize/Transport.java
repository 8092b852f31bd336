package com.apptimize;

public interface Transport {
	/**
	 * Opens connection
	 * */
	public void open();

	/**
	 * Closes connection
	 * */
	public void close();

	/**
	 * Send binary data to server
	 * */
	public void send(byte[] data);

	/**
	 * Incoming data queue
	 * */
	public void receive(byte[] data);

	/**
	 * Hook for caller to receive callbacks on events
	 * */
	ResultHandler getCallback();
}
