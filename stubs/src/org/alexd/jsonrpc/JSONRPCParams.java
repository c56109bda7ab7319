/*
 * Stand-in for the org.alexd.jsonrpc client library, which no registry here serves: the protocol
 * versions that the app names.
 */
package org.alexd.jsonrpc;

public class JSONRPCParams {
	public enum Versions { VERSION_2 }
}
