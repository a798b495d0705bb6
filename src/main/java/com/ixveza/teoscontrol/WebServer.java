/*
 * Runs a minimal HTTP/1.0 server on its own thread that handles one connection at a time. From
 * each connection it reads only the request line, passes the path after "/" up to the first space
 * to ApiRequest.Process, and writes the bytes back as JSON with a CORS header. A "reboot" request
 * also queues a reboot command through AdbUtil after the response is flushed. start runs the
 * accept loop on a new thread; stop closes the server socket, which makes a blocked accept throw
 * and ends that thread.
 */
package com.ixveza.teoscontrol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

public class WebServer implements Runnable{

    private Date startTime;

    private final int mPort;
    private ServerSocket mServerSocket;
    private boolean mIsRunning;
    private static final String TAG = "TEOS CONTROL";

    public WebServer(int port) {
        mPort = port;
        startTime = new Date();
    }

    public void start() {
        Log.i(TAG, "Webserver started");
        mIsRunning = true;
        new Thread(this).start();
    }

    public void stop() {
        try {
            Log.i(TAG, "Webserver stopped");
            mIsRunning = false;
            if (mServerSocket != null) {
                // A blocked accept then throws SocketException, which run logs before returning.
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing the server socket.", e);
        }
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public void run() {
        try {
            mServerSocket = new ServerSocket(mPort);
            // Each connection is handled to the end before the next accept, so a silent client
            // delays others by up to the 500 ms read timeout.
            while (! Thread.currentThread().isInterrupted()) {
                Socket socket = mServerSocket.accept();
                handle(socket);
                socket.close();
            }
        } catch (SocketException e) {
            Log.e(TAG, "Webserver error: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Webserver IO error: " + e.getMessage());
        }
    }

    private void writeServerError(PrintStream output) {
        output.println("HTTP/1.0 500 Internal Server Error");
        output.flush();
    }

    private void writeUnauthorizedError(PrintStream output) {
        output.println("HTTP/1.0 403 Unauthorized");
        output.flush();
    }

    /**
     * Respond to a request from a client.
     * @param socket The client socket.
     */
    private void handle(Socket socket) throws IOException {
        Log.i(TAG, "Webserver handling request");

        BufferedReader reader = null;
        PrintStream output = null;
        String request = null;

        try {
            try {
                // After 500 ms without data, reads throw SocketTimeoutException and the connection
                // is closed with no response.
                socket.setSoTimeout(500);

                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                output = new PrintStream(socket.getOutputStream());

                reader.ready();
                String line = reader.readLine();

                // For "GET /status HTTP/1.1", start is 5 and end is 11, giving "status"; a query
                // such as "x?params=1" is kept as part of the request.
                if (line != null && line.startsWith("GET /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    // A request line without a space after the path, such as "GET /status", uses
                    // the rest of the line.
                    if (end < 0) end = line.length();
                    request = line.substring(start, end);
                }

                Log.i(TAG, "Request = " + request);

                // Non-GET methods and empty connections get only a 500 status line.
                if (request == null) {
                    writeServerError(output);
                    output.close();
                    reader.close();
                    return;
                }

                byte[] res = ApiRequest.Process(request);

                if (res == null) {
                    writeServerError(output);
                    output.close();
                    reader.close();
                    return;
                }

                // Header lines end in CRLF, and Content-Length is the byte count of the API
                // result.
                output.print("HTTP/1.0 200 OK\r\n");
                output.print("Content-Type: application/json\r\n");
                output.print("Content-Length: " + res.length + "\r\n");
                output.print("Access-Control-Allow-Origin: *\r\n"); // Necessary for cross origin api access
                output.print("\r\n");
                output.write(res);
                output.flush();

                // Queued only after the full response has been flushed to the client.
                if (request.equals("reboot"))
                {
                    AdbUtil.enqueueCommand("reboot", 1, ApplicationExt.getAppContext());
                }
            }
            catch (SocketTimeoutException e1) {
                Log.e("TEOSLOGGING", "Socket timout reached");
                if (output != null) output.close();
                if (reader != null) reader.close();
                return;
            }

        } catch (Exception e) {
            // Any other failure, including one thrown by ApiRequest, gets a 500 status line; the
            // streams are then closed below.
            Log.e("TEOSLOGGING", "Socket exception: " + e.getMessage());
            if (output != null) writeServerError(output);
        }

        // Closing a socket's stream also closes the socket, so the later socket.close() in run
        // finds it already closed.
        if (output != null) {
            output.close();
        }
        if (reader != null) {
            reader.close();
        }
    }
}
