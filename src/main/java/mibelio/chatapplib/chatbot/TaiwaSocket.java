/*
 * Line-based client to a chatbot server. createTaiwaSocket connects off the main thread. The
 * constructor sets a read timeout, wraps the streams and hands the socket to the receiver; init
 * then sends the user id, "android-" plus the version, and "<noLearning>", one line each. send and
 * sendAsync write lines. readAsync starts a thread that dispatches each line to the receiver until
 * end of stream or a non-timeout error. stop closes the socket, which ends that loop.
 */
package mibelio.chatapplib.chatbot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TaiwaSocket extends Socket {
    private static final String TAG = "TaiwaSocket";

    private PrintWriter out;
    private BufferedReader in;
    /**
     * Read only at construction, so changing server or port affects only sockets created
     * afterward.
     */
    public static String server = "chatbot-server.example";
    public static int port = 2088;
    private Receiver receiver;

    /**
     * A failed connection is only logged, and the receiver then never gets init.
     */
    public static void createTaiwaSocket(String userId, String version, Receiver receiver) {
        AsyncTask.execute(() -> {
            try {
                Log.d(TAG,"Socket creation");
                TaiwaSocket socket = new TaiwaSocket(receiver);
                socket.init(userId, version); //compte utilisateur et Version de l'app
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public TaiwaSocket(Receiver receiver) throws IOException {
        // Connects immediately and blocks, which is why construction runs inside
        // AsyncTask.execute.
        super(server, port);
        this.receiver = receiver;
        // After 5000 ms without data, a blocked readLine throws SocketTimeoutException instead of
        // waiting forever.
        setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(getInputStream()));
        out = new PrintWriter(getOutputStream());
        // Runs before the handshake lines in createTaiwaSocket, so anything the receiver sends
        // from inside init reaches the server first.
        receiver.init(this);
    }

    private void init(String userFireId,String version){
        //Envoie de l'id de l'utilisateur
        //et de la version de l'appli
        Log.d(TAG,"init");
        send(userFireId);
        send("android-"+version);
        send("<noLearning>");
    }

    /**
     * PrintWriter does not throw on write errors, so a failed send goes unnoticed here. Each
     * message is flushed as its own line.
     */
    public void send(String message) {
        Log.d(TAG,"Envoie : "+message);
        out.write(message);
        out.println();
        out.flush();
    }

    public void sendAsync(final String message) {
        Log.d(TAG,"sendAsync");
        // AsyncTask.execute uses a serial executor, so queued messages go out in call order.
        AsyncTask.execute(() -> send(message));
    }

    private String read() throws IOException {
        // Returns null once the server ends the stream.
        String str = in.readLine();
        Log.d(TAG,"Reception : "+str);
        return str;
    }

    public void readAsync() {
        Thread thread=new Thread(() -> {
            Log.d(TAG,"readAsyncB : ");
            // isConnected stays true after close once the socket has connected, so the loop
            // actually ends through the null return or the break below.
            while(isConnected()) {
                try {
                    String message = read();
                    if(message!=null) {
                        // "R:hello" reaches receiveMessage as "hello".
                        if (message.startsWith("R:")) {
                            receiver.receiveMessage(message.substring(2));
                        } else {
                            //Ici envoies des données n'interessant pas, recu sans que le préfixe R soit présent.
                            receiver.receiveData(message.substring(2));
                        }
                    }
                    else {
                        // Returning here skips the end-of-loop log.
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only a read timeout leaves the connection usable; a reset or any other
                    // failure ends the loop.
                    if(isClosed() || !(e instanceof SocketTimeoutException)){
                        break;
                    }
                }
            }
            Log.d(TAG,"End readAsyncB: ");
        });
        thread.start();
    }

    public void stop() {
        try {
            // Closing makes a blocked readLine in the read thread throw, and because isClosed is
            // then true, the loop breaks.
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
