/*
 * Stand-in for the org.alexd.jsonrpc client library, which no registry here serves: the failure of
 * a call (a JSON-RPC error, an HTTP error or an I/O failure).
 */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {
	public JSONRPCException(String message) {
		super(message);
	}

	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
