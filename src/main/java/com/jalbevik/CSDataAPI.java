/*
 * Fetches tabular data from a local ZeroMQ request/reply server and turns its text reply into rows
 * of two strings. Both fetch methods join a command name and its parameters with "@|+", replace
 * the shared static context, send over a REQ socket and parse the reply the same way. getCSData
 * retries up to four times, while getCSCurve first checks the server with a ping.
 */
package com.jalbevik;

import java.util.Arrays;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class CSDataAPI {

	/**
	 * Shared by every call, each of which destroys and replaces it, closing sockets left from
	 * earlier calls.
	 */
	static ZContext ctx = new ZContext();
	String txt;
	boolean create;

	public static void main(String[] args) {
		
		String symbol="[Swap_Nap_FP_1]/8.9*0.14+[Swap_Jet_NWE_FP_1]/7.88*0.07+[Swap_EBOB_FP_1]/8.33*0.21+[Swap_IPE_GO_FP_1]/7.45*0.47+[Swap_FO_NWE_1_FP_1]/6.35*0.09-[Swap_Dated_Brent_1]";
				
		String start = "01-Jan-2019";
		String end = "06-Jul-2022";
		
		String[][] arraylist=CSDataAPI.getCSData(symbol, start, end);
		String rows = Arrays.deepToString(arraylist);
		System.out.println(rows.substring(1, Math.min(100, rows.length())));

	}

	public static String[][] getCSData(String symbol, String start, String end) {
		String[][] arraylist = null;
		String parasep = "@|+";
		String colid = "\\!\\|\\%";
		String rowid = "\\%\\|\\!";
		boolean success=false;
		int count=0;
		// Request fields in order: command, symbol, the literal "null", start, end, "true".
		String txt = new StringBuilder("getData").append(parasep).append(symbol).append(parasep).append("null")
				.append(parasep).append(start).append(parasep).append(end).append(parasep).append("true").toString();
		
		ctx.destroy();
		ctx = new ZContext();
		ZMQ.Socket socket = ctx.createSocket(ZMQ.REQ);
		socket.connect("tcp://127.0.0.1:5560");
		socket.setSendTimeOut(30000); //30 secs
		socket.setReceiveTimeOut(30000);
		// Relaxed mode lets a retry send again after a missed reply, and correlation drops late
		// replies to earlier sends.
		socket.setReqRelaxed(true);
		socket.setReqCorrelate(true);
		
		// up to 4 attempts; failures are ignored and retried
		for (;count < 4 && !success;count++) {			
			try {
				socket.send(txt);
				String result = socket.recvStr();
				// Example: "x%|!a!|%1%|!b!|%2" splits into ["x", "a!|%1", "b!|%2"], the first
				// piece is dropped, giving [[a,1],[b,2]].
				String[] rowlist = result.split(rowid, -1);
				arraylist = new String[rowlist.length - 1][2];
				for (int i = 1; i <= rowlist.length - 1; i++) {
					String[] row = rowlist[i].split(colid, -1);
					arraylist[i - 1][0] = row[0];
					arraylist[i - 1][1] = row[1];
				}
				success=true;
			} catch (Exception e) {
			}
		}
		ctx.destroy();
		return arraylist;
	}

	public static String[][] getCSCurve(String symbol, String curvedate, String end) {
		String[][] arraylist = null;
		String parasep = "@|+";
		String colid = "\\!\\|\\%";
		String rowid = "\\%\\|\\!";
		
		String txt = new StringBuilder("getCurve").append(parasep).append(symbol).append(parasep).append("null")
				.append(parasep).append(curvedate).append(parasep).append(end).toString();
		
		//test if api server is up and running!
		ctx.destroy();
		ctx = new ZContext();
		ZMQ.Socket socket = ctx.createSocket(ZMQ.REQ);
		socket.connect("tcp://127.0.0.1:5560");
		socket.setReceiveTimeOut(10000);
		// A 10 second ping; without a reply the curve request is never sent and null is returned.
		socket.send("ping");
		String result = socket.recvStr();
		ctx.destroy();
		
		if (result!=null) {
			ctx = new ZContext();
			socket = ctx.createSocket(ZMQ.REQ);
			socket.connect("tcp://127.0.0.1:5560");
			socket.setReceiveTimeOut(120000);
			socket.send(txt);
			result = socket.recvStr();
			try {
				String[] rowlist = result.split(rowid, -1);
				arraylist = new String[rowlist.length-1][2];
				for (int i = 1; i <= rowlist.length - 1; i++) {
					String[] row = rowlist[i].split(colid,-1);
					arraylist[i - 1][0] = row[0];
					arraylist[i - 1][1] = row[1];
				}
			} catch (Exception e) {
				// Any parse failure returns null rather than partly filled rows.
				arraylist = null;
			}
			ctx.destroy();
			return arraylist;
		} else {
			return arraylist;
		}
	}
	
}
